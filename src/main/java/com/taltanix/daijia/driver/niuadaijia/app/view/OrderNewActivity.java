package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.adapter.AppManager;
import com.taltanix.daijia.driver.niuadaijia.app.data.CompanyInfo;
import com.taltanix.daijia.driver.niuadaijia.app.data.DriverInfo;
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.model.ApiResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.AcceptTaskParams;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.DriverParams;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.RefuseTaskParams;
import com.taltanix.daijia.driver.niuadaijia.app.utils.HttpExcept;
import com.taltanix.daijia.driver.niuadaijia.app.utils.TimeUtil;
import com.taltanix.daijia.driver.niuadaijia.app.view.fragment.ShowFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExecutor;
import com.litesuits.http.data.NameValuePair;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.content.UrlEncodedFormBody;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * Lists the new orders assigned to this driver and lets the driver accept, refuse or transfer each
 * one. Rows are rebuilt from the local order store after every server reply.
 */
public class OrderNewActivity extends BaseActivity implements XListView.IXListViewListener {

    private XListView listView;

    private DriverLstAdapter adapter;

    private List<OrderInfo> tasks;

    private long driverId;

    private HttpAsyncExecutor asyncExecutor;

    private ProgressDialog progressDialog;

    private Button new_order_refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_new_activity);
        AppManager.getAppManager().addActivity(this);
        new_order_refresh = (Button) findViewById(R.id.new_order_refresh);
        new_order_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.refresh();
            }
        });
        driverId = mApp.getDriverId();
        listView = (XListView) findViewById(R.id.new_work_list);
        // Must be non-null before the adapter is attached, because getCount() calls tasks.size().
        tasks = new LinkedList<>();
        adapter = new DriverLstAdapter();
        listView.setAdapter(adapter);
        // Only pull-to-refresh is used. onLoadMore is left empty, so paging is off.
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);

        // 初始化网络服务
        LiteHttpClient client = LiteHttpClient.newApacheHttpClient(this);
        // One executor is shared by the list load and by the accept and refuse requests.
        asyncExecutor = HttpAsyncExecutor.newInstance(client);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads every time the screen becomes visible, including on return from
        // OrderTurnActivity, so the list matches the server.
        loadDataFromNetwork();
    }

    public void onResume() {
        super.onResume();
        // The page name is passed as it stands. onPageStart here must pair with onPageEnd in
        // onPause.
        MobclickAgent.onPageStart("SplashScreen"); // 统计页面
        MobclickAgent.onResume(this); // 统计时长
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    /**
     * Posts findNewTask with driverID, token, appKey and timestamp. A reply with code 0 replaces
     * this driver's locally cached orders.
     */
    private void loadDataFromNetwork() {
        final ShowFragment myFragment = ShowFragment.newInstance("正在加载新工单。。。");
        myFragment.show(getSupportFragmentManager(), "SHOW");
        DriverParams params = new DriverParams(driverId);
        Request request = new Request(App.me().getApiV1("findNewTask"));
        request.setMethod(HttpMethod.Post);
        List<NameValuePair> list = new LinkedList<>();
        list.add(new NameValuePair("driverID", String.valueOf(driverId)));
        list.add(new NameValuePair("token", params.getToken()));
        list.add(new NameValuePair("appKey", params.appKey));
        list.add(new NameValuePair("timestamp", params.timestamp));
        request.setHttpBody(new UrlEncodedFormBody(list));

        asyncExecutor.execute(request, new HttpModelHandler<ApiResult>() {
            @Override
            protected void onSuccess(ApiResult data, Response res) {
                // The loader is dismissed allowing state loss, so a reply while stopped closes it too.
                if (myFragment != null && myFragment.isAdded()) {
                    myFragment.dismissAllowingStateLoss();
                }
                // Both pull states are stopped on any successful reply, whatever data.code is.
                listView.stopLoadMore();
                listView.stopRefresh();
                // A non-zero code leaves the cached orders and the list untouched and shows no
                // message.
                if (data.code == 0) {
                    // Deleting before saving drops orders the server no longer returns. Reversing
                    // the two steps would keep stale rows.
                    OrderInfo.deleteByDriverID(driverId);// 清空现有数据

                    JsonArray jsonArray = data.data.getAsJsonArray();

                    if (jsonArray != null) {
                        for (JsonElement jsonElement : jsonArray) {
                            OrderInfo.saveJson(jsonElement);
                        }
                    }
                    // The list shows whatever queryNewTask returns for this driver, not the raw
                    // response.
                    tasks = OrderInfo.queryNewTask(driverId);
                    // A null result is replaced with an empty list because getCount() calls
                    // size().
                    if (tasks == null) {
                        tasks = new LinkedList<>();
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onFailure(HttpException ex, Response res) {
                if (myFragment != null && myFragment.isAdded()) {
                    myFragment.dismissAllowingStateLoss();
                }
                listView.stopRefresh();
                new HttpExcept(OrderNewActivity.this).handleException(ex);
            }
        });
    }

    @Override
    public void onRefresh() {
        loadDataFromNetwork();
    }

    @Override
    public void onLoadMore() {
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the outer tasks field on every call, so reassigning tasks and then calling
     * notifyDataSetChanged() is enough to refresh.
     */
    class DriverLstAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tasks.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;

            // Rows are recycled. Every text, visibility and listener is therefore set on each
            // bind, and the empty branches write a value so a recycled row never keeps the
            // previous order's data.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.order_new_item, null);
                holder.orderNumTextView = (TextView) convertView.findViewById(R.id.order_new_ordernum);
                holder.bookTimeTextView = (TextView) convertView.findViewById(R.id.order_new_time);
                holder.consumerTextView = (TextView) convertView.findViewById(R.id.order_new_consumer);
                holder.bookAddrTextView = (TextView) convertView.findViewById(R.id.order_new_address);
                holder.bookTypeTextView = (TextView) convertView.findViewById(R.id.order_new_ordertype);
                holder.companyTextView = (TextView) convertView.findViewById(R.id.order_new_company);
                holder.memoTextView = (TextView) convertView.findViewById(R.id.order_new_memo);
                holder.acceptButton = (Button) convertView.findViewById(R.id.order_new_accept);
                holder.refuseButton = (Button) convertView.findViewById(R.id.order_new_refuse);
                holder.order_new_turn = (Button) convertView.findViewById(R.id.order_new_turn);
                holder.orderturn = (RelativeLayout) convertView.findViewById(R.id.orderturn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Held final so the button listeners below act on this row's order even after the row
            // is rebound.
            final OrderInfo order = tasks.get(position);

            holder.orderNumTextView.setText(order.orderNumber);
            // Shown as month-day hour:minute, for example "03-07 14:05".
            holder.bookTimeTextView.setText(TimeUtil.getTime("MM-dd HH:mm", order.serverTime));
            if (!TextUtils.isEmpty(order.clientName)) {
                holder.consumerTextView.setText("客户姓名 ：" + order.clientName);
            } else {
                holder.consumerTextView.setText("客户姓名 ：未知");
            }
            // The company is looked up in local storage on every bind. If it is not found, the
            // label shows "()".
            CompanyInfo companyInfo = CompanyInfo.findByID(order.companyID);
            if (companyInfo != null) {
                holder.companyTextView.setText("(" + companyInfo.abbreviation + ")");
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
                // An empty order type is shown as the phone-order default.
                holder.bookTypeTextView.setText("订单类型  ：电话下单");
            }
            if (!TextUtils.isEmpty(order.memo)) {
                holder.memoTextView.setText("订单备注 ：" + order.memo);
            } else {
                holder.memoTextView.setText("订单备注 ：");
            }
            holder.acceptButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(OrderNewActivity.this);
                    builder.setTitle("确定");
                    builder.setMessage("确定接受工单？");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The progress dialog is shown before the confirmation dialog closes,
                            // so the screen stays covered while the request runs.
                            progressDialog = ProgressDialog.show(OrderNewActivity.this, null, "正在接受工单。。。");
                            dialog.dismiss();

                            // The params object supplies token, appKey and timestamp. driverID and
                            // orderID are also sent as plain form fields.
                            AcceptTaskParams params = new AcceptTaskParams(driverId, order.id);
                            Request request = new Request(App.me().getApiV1("acceptTask"));
                            request.setMethod(HttpMethod.Post);
                            List<NameValuePair> list = new LinkedList<>();
                            list.add(new NameValuePair("driverID", String.valueOf(driverId)));
                            list.add(new NameValuePair("orderID", String.valueOf(order.id)));
                            list.add(new NameValuePair("token", params.getToken()));
                            list.add(new NameValuePair("appKey", params.appKey));
                            list.add(new NameValuePair("timestamp", params.timestamp));
                            request.setHttpBody(new UrlEncodedFormBody(list));

                            asyncExecutor.execute(request, new HttpModelHandler<ApiResult>() {
                                @Override
                                protected void onSuccess(ApiResult data, Response res) {
                                    // On code 0 the returned order is stored, this screen is
                                    // finished and OrderAcceptActivity opens with the same
                                    // orderID.
                                    if (data.code == 0) {
                                        progressDialog.dismiss();
                                        OrderInfo.saveJson(data.data);
                                        OrderNewActivity.this.finish();
                                        // 进入订单执行界面
                                        Intent intent = new Intent(OrderNewActivity.this, OrderAcceptActivity.class);
                                        intent.putExtra("orderID", order.id);
                                        startActivity(intent);
                                    } else {
                                        // The progress dialog is closed on every outcome, and the
                                        // server message is shown on failure.
                                        progressDialog.dismiss();
                                        toast(data.message);
                                    }
                                }

                                @Override
                                protected void onFailure(HttpException ex, Response res) {
                                    progressDialog.dismiss();
                                    new HttpExcept(OrderNewActivity.this).handleException(ex);
                                }
                            });


                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.show();

                }
            });

            holder.refuseButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    LayoutInflater inflater = getLayoutInflater();
                    // After show(), the window content is replaced by a second inflation of
                    // dialog_content. Its views therefore have to be found through getWindow(),
                    // not through the setView copy.
                    final AlertDialog dialogR = new AlertDialog.Builder(OrderNewActivity.this).create();
                    dialogR.setView(inflater.inflate(R.layout.dialog_content, null));
                    dialogR.show();
                    dialogR.getWindow().setContentView(inflater.inflate(R.layout.dialog_content, null));

                    final EditText edit = (EditText) dialogR.getWindow().findViewById(R.id.res_et);

                    dialogR.getWindow().findViewById(R.id.refuse_cancel).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialogR.dismiss();

                        }
                    });

                    dialogR.getWindow().findViewById(R.id.refuse_btn).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // An empty reason is refused locally. The same text is sent both as
                            // content and to RefuseTaskParams.
                            if (!TextUtils.isEmpty(edit.getText().toString())) {
                                RefuseTaskParams params = new RefuseTaskParams(driverId, order.id, edit.getText().toString());
                                Request request = new Request(App.me().getApiV1("refuseTask"));
                                request.setMethod(HttpMethod.Post);
                                List<NameValuePair> list = new LinkedList<>();
                                list.add(new NameValuePair("driverID", String.valueOf(driverId)));
                                list.add(new NameValuePair("orderID", String.valueOf(order.id)));
                                list.add(new NameValuePair("content", edit.getText().toString()));
                                list.add(new NameValuePair("token", params.getToken()));
                                list.add(new NameValuePair("appKey", params.appKey));
                                list.add(new NameValuePair("timestamp", params.timestamp));
                                request.setHttpBody(new UrlEncodedFormBody(list));

                                asyncExecutor.execute(request, new HttpModelHandler<ApiResult>() {
                                    @Override
                                    protected void onSuccess(ApiResult data, Response res) {
                                        if (dialogR != null) {
                                            dialogR.dismiss();
                                        }
                                        if (data.code == 0) {
                                            // On success the order is removed locally and the list
                                            // is re-read from storage, with no new server fetch.
                                            order.delete();
                                            tasks = OrderInfo.queryNewTask(driverId);
                                            if (tasks == null) {
                                                tasks = new LinkedList<>();
                                            }
                                            adapter.notifyDataSetChanged();
                                        } else {
                                            toast(data.message);
                                        }
                                    }

                                    @Override
                                    protected void onFailure(HttpException ex, Response res) {
                                        if (dialogR != null) {
                                            dialogR.dismiss();
                                        }
                                        new HttpExcept(OrderNewActivity.this).handleException(ex);
                                    }
                                });


                            } else {
                                toast("请填写拒绝理由");
                            }
                        }
                    });


                }
            });
            // The order's driver must exist locally, because isWorkCar is read without a null
            // check.
            final DriverInfo driverInfo = DriverInfo.findByID(order.driverId);
            // Transfer is shown only when the preference matching the driver type is set. Both
            // preferences default to false, so the button stays hidden until a preference is
            // stored.
            if (driverInfo.isWorkCar) {
                boolean allowWorkCarZhuandan = App.me().getSharedPreferences().getBoolean("allowWorkCarZhuandan", false);
                if (allowWorkCarZhuandan) {
                    holder.orderturn.setVisibility(View.VISIBLE);
                } else {
                    holder.orderturn.setVisibility(View.GONE);
                }
            } else {
                boolean allowDriverZhuandan = App.me().getSharedPreferences().getBoolean("allowDriverZhuandan", false);
                if (allowDriverZhuandan) {
                    holder.orderturn.setVisibility(View.VISIBLE);
                } else {
                    holder.orderturn.setVisibility(View.GONE);
                }
            }
            // Opens the transfer screen without finishing this one. onStart reloads the list on
            // return.
            holder.order_new_turn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(OrderNewActivity.this, OrderTurnActivity.class);
                    intent.putExtra("orderID", order.id);
                    startActivity(intent);

                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView orderNumTextView;
            TextView bookTimeTextView;
            TextView consumerTextView;
            TextView bookAddrTextView;
            TextView bookTypeTextView;
            TextView companyTextView;
            TextView memoTextView;

            Button acceptButton;
            Button refuseButton;
            Button order_new_turn;
            RelativeLayout orderturn;
        }

    }

}
