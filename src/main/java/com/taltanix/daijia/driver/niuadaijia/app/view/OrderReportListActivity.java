/*
 * Shows the current driver's finished orders, read from local storage, in a pull-to-refresh list,
 * and lets the driver open the report screen or dial the client from each row. onResume and both
 * list gestures end in loadDataFromLocal, which swaps in a fresh list and notifies the adapter.
 * The adapter reads the datas field on every call, so it always draws whichever list was loaded
 * last.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.utils.TimeUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

import me.maxwin.view.XListView;

/**
 *
 * 已完成订单的报单列表
 */
public class OrderReportListActivity extends BaseActivity implements XListView.IXListViewListener{

    private XListView listView;
    /**
     * Replaced, not refilled, by each local load. It starts empty so the adapter can report zero
     * rows before onResume runs.
     */
    private List<OrderInfo> datas;
    private DriverLstAdapter adapter;
    private Button order_report_refresh;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_report_list_activity);

        listView = (XListView) findViewById(R.id.un_work_list);
        listView.setXListViewListener(this);
        datas = new LinkedList<OrderInfo>();
        adapter = new DriverLstAdapter();
        // Loading more from the footer is switched off; the pull-down header and the refresh
        // button still reload the list.
        listView.setPullLoadEnable(false);
        listView.setAdapter(adapter);
        order_report_refresh = (Button) findViewById(R.id.order_report_refresh);
        order_report_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the refresh to the list view, which has this activity registered as its
                // listener.
                listView.refresh();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
        // Reloads on every resume, so the list matches local storage each time the screen returns
        // to the foreground, for example after the report screen started from a row closes.
        loadDataFromLocal();
    }

    // 从本地加载订单
    private void loadDataFromLocal() {

        // Assigns a new list instead of filling the old one. The adapter picks it up because
        // getCount and getView read the field, not a saved reference.
        datas = OrderInfo.queryFinishTask(mApp.getDriverId());

        // Both callers, onResume and onPostExecute, already run on the UI thread, so runOnUiThread
        // runs the notify at once instead of posting it.
        runOnUiThread(new Runnable() {//启动UI线程更新界面
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }


    // 刷新
    @Override
    public void onRefresh() {
        // Refresh and load-more start the same task, so either gesture reloads the whole list from
        // local storage.
        new onLoadMoreDataTask().execute(1);
    }


    // 加载更多
    @Override
    public void onLoadMore() {
        new onLoadMoreDataTask().execute(2);
    }

    class DriverLstAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the order; getView takes row data from datas directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Child views are looked up only when a row is first inflated; a recycled row reuses
            // the holder stored in its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(
                        R.layout.em_unwork_item, null);

                holder.id = (TextView) convertView.findViewById(R.id.un_work_id);
                holder.gold = (TextView) convertView
                        .findViewById(R.id.un_work_gold);
                holder.phone = (TextView) convertView
                        .findViewById(R.id.un_work_item_phone);
                holder.time = (TextView) convertView
                        .findViewById(R.id.un_work_item_time);
                holder.add = (TextView) convertView
                        .findViewById(R.id.un_work_item_add);
                holder.createBtn = (Button) convertView.findViewById(R.id.un_work_item_create_btn);
                holder.tel_call = (RelativeLayout) convertView.findViewById(R.id.tel_call);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final OrderInfo orderInfo = datas.get(position);
            holder.id.setText(orderInfo.orderNumber);
            // Status 1 shows a placeholder instead of the client's number; any other status shows
            // the number.
            if(orderInfo.status==1){
                holder.phone.setText("接单后可见");
            }else{
                holder.phone.setText(orderInfo.clientPhone);
            }
            holder.time.setText(TimeUtil.getTime("yyyy-MM-dd HH:mm",
                    orderInfo.updated));
            holder.add.setText(orderInfo.fromPlace);
            // A non-zero amount prints as a double, so 58.0 shows as "58.0元"; zero shows as "0元".
            if(orderInfo.realCash != 0.0){
                holder.gold.setText(orderInfo.realCash+"元");
            }else{
                holder.gold.setText("0元");
            }
            // Listeners are set on every call, not only on inflation, because a recycled row must
            // act on the order now at this position.
            holder.createBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent postIntent = new Intent();
                    postIntent.setClass(OrderReportListActivity.this, OrderReportActivity.class);
                    // The report screen receives the local order id under the "orderID" extra.
                    postIntent.putExtra("orderID", orderInfo.id);
                    startActivity(postIntent);
                }
            });
            // 跳转到号码拨打页面
            holder.tel_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 跳转到号码拨打页面
                    Utils.call(OrderReportListActivity.this, orderInfo.clientPhone);
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView id;
            TextView gold;
            TextView phone;
            TextView time;
            TextView add;
            Button createBtn;
            RelativeLayout tel_call;
        }
    }

    /**
     * Reads only the local store, no network call, and only on the UI thread: onPostExecute reloads
     * the list and then closes both the refresh header and the load-more footer.
     */
    private class onLoadMoreDataTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            loadDataFromLocal();
            listView.stopLoadMore();
            listView.stopRefresh();
        }
    }


}
