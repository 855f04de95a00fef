/*
 * Order-grabbing screen: it asks the server for orders near the driver's last known location,
 * shows them in a pull-to-refresh list, and lets the driver claim one after confirming. Network
 * replies arrive in HTTP callbacks, which report to a static Handler holding only a weak reference
 * to the activity: message 0 ends the refresh, while 1 and 2 close the progress dialog and show a
 * toast. A successful claim saves the returned order locally, opens OrderAcceptActivity with its
 * id and closes this screen. The orders list is shared between the fetch callback, which rebuilds
 * it, and the adapter, which reads it by position.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.model.ApiResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.GraboneParams;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.LatlngParams;
import com.taltanix.daijia.driver.niuadaijia.app.utils.HttpExcept;
import com.taltanix.daijia.driver.niuadaijia.app.utils.TimeUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExecutor;
import com.litesuits.http.data.Json;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * 抢单
 * 
 */
public class GrabOneActivity extends BaseActivity implements XListView.IXListViewListener {

    private XListView listView;
    private Adapter adapter;
    private Button grab_one_refresh;
    /**
     * This executor is separate from the one BaseActivity keeps privately; every request in this
     * class goes through this one.
     */
    private HttpAsyncExecutor asyncExcutor;
    private MyHandler handler;
    /**
     * A new dialog is created each time a claim starts; it is dismissed by the failure callback or
     * by MyHandler for messages 1 and 2.
     */
    private ProgressDialog progressDialog;
    /**
     * Cleared and refilled only by a successful fetch; the adapter reads sizes, items and ids from
     * it directly.
     */
    private List<OrderInfo> orders = new LinkedList<OrderInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grab_one_activity);
        listView = (XListView) findViewById(R.id.grab_one_list);
        adapter = new Adapter(this);
        listView.setAdapter(adapter);
        // Loading more is turned off, so onLoadMore stays empty and fetches come only from
        // refresh.
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);

        grab_one_refresh = (Button) findViewById(R.id.grab_one_refresh);
        grab_one_refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button asks the list to refresh instead of fetching directly.
                listView.refresh();
            }
        });

        LiteHttpClient client = LiteHttpClient.newApacheHttpClient(this);
        asyncExcutor = HttpAsyncExecutor.newInstance(client);

        handler = new MyHandler(GrabOneActivity.this);
        // The first fetch runs at creation, without waiting for a pull.
        loadDataFromNet();
    }
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen"); // 统计页面
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }
    @Override
    public void onRefresh() {
        loadDataFromNet();
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * 从网络加载数据
     */
    private void loadDataFromNet() {
        // Without a cached location no request is made, but message 0 is still sent so a pending
        // refresh indicator stops.
        Location location = mApp.getLastKnownLocation();
        if (location != null) {
            LatlngParams param = new LatlngParams(location.getLatitude(), location.getLongitude());
            Request request = new Request(App.me().getApiV1("rushOrder"));
            request.setMethod(HttpMethod.Post);
            // Latitude and longitude are sent as a parameter model rather than a hand-built form
            // body.
            request.setParamModel(param);
            asyncExcutor.execute(request, new HttpModelHandler<ApiResult>() {

                @Override
                protected void onFailure(HttpException e, Response resp) {
                    // Message 0 is sent on both outcomes, so the refresh indicator stops whether
                    // or not the fetch worked.
                    handler.sendEmptyMessage(0);
                    new HttpExcept(GrabOneActivity.this).handleException(e);
                }

                @Override
                protected void onSuccess(ApiResult result, Response resp) {
                    handler.sendEmptyMessage(0);
                    // Only code 0 replaces the list; any other code keeps the previous orders and
                    // shows nothing to the driver.
                    if (result.code == 0) {
                        // A missing or non-array data field counts as no orders, so the list is
                        // cleared and shown empty. Example: a data array of two objects yields two
                        // OrderInfo entries in server order.
                        JsonArray jsonArray = result.data != null && result.data.isJsonArray() ? result.data.getAsJsonArray() : null;
                        orders.clear();
                        if (jsonArray != null) {
                            Iterator<JsonElement> iterator = jsonArray.iterator();
                            while (iterator.hasNext()) {
                                JsonElement element = iterator.next();
                                // Each element is turned back into JSON text, then parsed into an
                                // OrderInfo by the library's Json helper.
                                OrderInfo orderInfo = Json.get().toObject(element.toString(), OrderInfo.class);
                                orders.add(orderInfo);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        } else {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Adapter over the shared orders list; a position indexes the list directly, and an item id is
     * the order's id.
     */
    class Adapter extends BaseAdapter {

        private LayoutInflater inflater;

        public Adapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int position) {
            return orders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return orders.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            final OrderInfo order = orders.get(position);
            // Rows are recycled: a new row is inflated and its views looked up once, then kept in
            // the tag as a ViewHolder for reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.grab_one_item, null);
                holder = new ViewHolder();
                holder.orderNumTextView = (TextView) convertView.findViewById(R.id.grab_order_num);
                holder.consumerTextView = (TextView) convertView.findViewById(R.id.grab_order_consumer);
                holder.bookTimeTextView = (TextView) convertView.findViewById(R.id.grab_order_time);
                holder.bookAddrTextView = (TextView) convertView.findViewById(R.id.grab_order_address);
                holder.bookTypeTextView = (TextView) convertView.findViewById(R.id.grab_order_ordertype);
                holder.companyTextView = (TextView) convertView.findViewById(R.id.grab_order_company);
                holder.memoTextView = (TextView) convertView.findViewById(R.id.grab_order_memo);
                holder.button = (Button) convertView.findViewById(R.id.grab_item_btn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each field is set in both branches, so a recycled row never shows text left over
            // from an earlier order.
            if (!TextUtils.isEmpty(order.orderNumber)) {
                holder.orderNumTextView.setText(order.orderNumber);
            } else {
                holder.orderNumTextView.setText("");
            }

            // serverTime is shown as month-day and hours:minutes, without the year.
            holder.bookTimeTextView.setText(TimeUtil.getTime("MM-dd HH:mm", order.serverTime));

            if (!TextUtils.isEmpty(order.clientName)) {
                holder.consumerTextView.setText("客户姓名 ：" + order.clientName);
            } else {
                holder.consumerTextView.setText("客户姓名 ：" + "未知");
            }

            // The company field is read as a JSON object; its abbreviation may be absent or JSON
            // null, and then empty parentheses are shown.
            JsonObject company = order.company.getAsJsonObject();
            JsonElement abbreviationElement = company.get("abbreviation");
            // 公司简称可能缺失
            String abbreviation = (abbreviationElement != null && !abbreviationElement.isJsonNull())
                    ? abbreviationElement.getAsString() : null;
            if (abbreviation != null) {
                holder.companyTextView.setText("(" + abbreviation + ")");
            } else {
                holder.companyTextView.setText("()");
            }

            if (!TextUtils.isEmpty(order.fromPlace)) {
                holder.bookAddrTextView.setText("预约地点 ：" + order.fromPlace);
            } else {
                holder.bookAddrTextView.setText("预约地点 ：");
            }

            if (!TextUtils.isEmpty(order.orderType)) {
                holder.bookTypeTextView.setText("订单类型  ：" + order.orderType);
            } else {
                // An empty order type is displayed as a phone order.
                holder.bookTypeTextView.setText("订单类型  ：电话下单");
            }

            if (!TextUtils.isEmpty(order.memo)) {
                holder.memoTextView.setText("订单备注 ：" + order.memo);
            } else {
                holder.memoTextView.setText("订单备注 ：");
            }

            // The listener is set again on every bind, so a recycled button always acts on the
            // order now at this position.
            holder.button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog dialog = new AlertDialog.Builder(GrabOneActivity.this).setTitle("温馨提示")
                            .setMessage("确定要抢订单" + order.orderNumber + "吗？").setNegativeButton("取消", null)
                            .setPositiveButton("抢", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog is indeterminate and cancelable; it is kept in
                                    // the field so the handler can close it later.
                                    progressDialog = ProgressDialog.show(GrabOneActivity.this, "抢单", "正在努力帮您抢单...", true,
                                            true);
                                    // The claim sends the driver's id and the chosen order's id.
                                    GraboneParams param = new GraboneParams(mApp.getDriverId(), order.id);
                                    Request request = new Request(App.me().getApiV1("getRushOrder"));
                                    request.setMethod(HttpMethod.Post);
                                    request.setParamModel(param);
                                    asyncExcutor.execute(request, new HttpModelHandler<ApiResult>() {

                                        @Override
                                        protected void onFailure(HttpException e, Response resp) {
                                            // On a transport failure the dialog is closed here
                                            // directly and the error goes to HttpExcept, without
                                            // passing through the handler.
                                            progressDialog.dismiss();
                                            new HttpExcept(GrabOneActivity.this).handleException(e);
                                        }

                                        @Override
                                        protected void onSuccess(ApiResult result, Response resp) {
                                            Message msg = handler.obtainMessage();
                                            // what is 1 for every non-success code and becomes 2
                                            // only on success; the handler treats both alike,
                                            // closing the dialog and showing msg.obj as a toast.
                                            msg.what = 1;
                                            if (result.code == 0) {
                                                msg.what = 2;
                                                msg.obj = "恭喜你，抢单成功^_^";
                                                //保存到本地
                                                Long orderID = OrderInfo.saveJson(result.data);
                                                //跳转订单详细
                                                Intent intent = new Intent(GrabOneActivity.this,
                                                        OrderAcceptActivity.class);
                                                // The id that saveJson returns for the stored order
                                                // is passed to OrderAcceptActivity under "orderID".
                                                intent.putExtra("orderID", orderID);
                                                startActivity(intent);
                                                // finish() runs before the message is sent, so the
                                                // toast shows only if the handler's weak reference
                                                // still resolves.
                                                finish();
                                            } else if (result.code == -1) {
                                                // Code -1 maps to a parameter-error text and -2 to a
                                                // hint about the phone's clock; any other code shows
                                                // the server's message.
                                                msg.obj = "参数错误";
                                            } else if (result.code == -2) {
                                                msg.obj = "请检查手机时间设置是否正确";
                                            } else {
                                                msg.obj = result.message;
                                            }
                                            // Hands the message to MyHandler, which does the
                                            // dialog and toast work.
                                            msg.sendToTarget();
                                        }
                                    });
                                }
                            }).create();
                    dialog.show();
                }
            });
            return convertView;
        }
    }

    /**
     * Caches one row's views so that recycled rows skip repeated lookups.
     */
    class ViewHolder {
        public TextView  orderNumTextView;
        public TextView  consumerTextView;
        public TextView  bookTimeTextView;
        public TextView  bookAddrTextView;
        public TextView  bookTypeTextView;
        public TextView  companyTextView;
        public TextView  memoTextView;
        public Button button;
    }

    /**
     * Static, so it keeps no implicit reference to the activity; queued messages reach the
     * activity only through the weak reference below.
     */
    static class MyHandler extends Handler {
        // 对 Activity 的弱引用
        private WeakReference<GrabOneActivity> mOuter;

        public MyHandler(GrabOneActivity activity) {
            // 实例化
            mOuter = new WeakReference<GrabOneActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been collected, get() returns null and the message is dropped.
            GrabOneActivity outer = mOuter.get();
            // Activity 仍存在时才处理消息
            if (outer != null) {
                switch (msg.what) {
                    case 0:
                        // Only listView is checked; adapter is set beside it in onCreate before
                        // any fetch starts.
                        if (outer.listView != null) {
                            outer.listView.stopRefresh();
                            outer.listView.stopLoadMore();
                            // Stamps the list header with the current time as year-month-day
                            // hours:minutes, then redraws the rows from the shared orders list.
                            outer.listView.setRefreshTime(TimeUtil.getTime("yyyy-MM-dd HH:mm", System.currentTimeMillis()));
                            outer.adapter.notifyDataSetChanged();
                        }
                        break;
                    case 1:
                        // The dialog is cancelable and may already be gone, so it is dismissed
                        // only while it is showing.
                        if (outer.progressDialog != null && outer.progressDialog.isShowing()) {
                            outer.progressDialog.dismiss();
                        }
                        Toast.makeText(outer, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        if (outer.progressDialog != null && outer.progressDialog.isShowing()) {
                            outer.progressDialog.dismiss();
                        }
                        Toast.makeText(outer, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
