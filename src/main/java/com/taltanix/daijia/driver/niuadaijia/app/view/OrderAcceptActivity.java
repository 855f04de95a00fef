/*
 * Shows an accepted order to the driver and moves it to the next step. onCreate binds the views
 * and shows or hides the transfer button from stored flags. It then fills the labels from
 * orderInfo and calls loadMemberInfo, which posts the client's phone to the server and shows the
 * returned customer type. A rejecting reply deletes the local order and closes the screen.
 * orderInfo and orderID are not declared here, so they come from OrderBaseActivity. onResume,
 * onPause and each button re-read the order by orderID and close the screen once it is gone.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.DriverApp;
import com.taltanix.daijia.driver.niuadaijia.app.adapter.AppManager;
import com.taltanix.daijia.driver.niuadaijia.app.data.CompanyInfo;
import com.taltanix.daijia.driver.niuadaijia.app.data.DriverInfo;
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.model.ApiResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.MemberdParams;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ApiAdapterFactory;
import com.taltanix.daijia.driver.niuadaijia.app.utils.HttpExcept;
import com.taltanix.daijia.driver.niuadaijia.app.utils.TimeUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.Utils;
import com.taltanix.daijia.driver.niuadaijia.app.view.fragment.ShowFragment;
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

/**
 * 接受订单
 *
 */
public class OrderAcceptActivity extends OrderBaseActivity implements View.OnClickListener {
    /**
     * Taken by casting the application context to DriverApp; used only to get the current driver.
     */
    private DriverApp mApp;
    private DriverInfo driver;
    /**
     * Built in onCreate over a new Apache-backed LiteHttpClient. loadMemberInfo sends its request
     * through it.
     */
    private HttpAsyncExecutor asyncExecutor;

    private TextView orderNumTextView;
    private TextView bookTimeTextView;
    private TextView consumerTextView;
    private TextView bookAddrTextView;
    private TextView bookTypeTextView;
    private TextView companyTextView;
    private TextView orderMemoTextView;
    private TextView order_accept_phone;//电话
    private TextView order_accept_customer;//客户类型
    /**
     * Opens the transfer screen. Whether it is visible depends on the driver type and a stored
     * flag set up in onCreate.
     */
    private Button order_accept_arrive;//转单

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_accept_activity);
        mApp = (DriverApp) DriverApp.getContext();
        driver = mApp.getDriverInfo();
        AppManager.getAppManager().addActivity(this);
        LiteHttpClient httpClient = LiteHttpClient.newApacheHttpClient(this);
        asyncExecutor = HttpAsyncExecutor.newInstance(httpClient);
        orderNumTextView = (TextView) findViewById(R.id.order_accept_ordernum);
        bookTimeTextView = (TextView) findViewById(R.id.order_accept_booktime);
        consumerTextView = (TextView) findViewById(R.id.order_accept_consumer);
        bookAddrTextView = (TextView) findViewById(R.id.order_accept_addr);
        bookTypeTextView = (TextView) findViewById(R.id.order_accept_ordertype);
        companyTextView = (TextView) findViewById(R.id.order_accept_company);
        orderMemoTextView = (TextView) findViewById(R.id.order_accept_memo);
        order_accept_phone = (TextView) findViewById(R.id.order_accept_phone);
        order_accept_customer = (TextView) findViewById(R.id.order_accept_customer);
        order_accept_arrive = (Button) findViewById(R.id.order_accept_arrive);
        findViewById(R.id.order_accept_start).setOnClickListener(this);
        order_accept_arrive.setOnClickListener(this);
        findViewById(R.id.order_accept_call).setOnClickListener(this);
        findViewById(R.id.order_accept_address).setOnClickListener(this);

        // onCreate already runs on the UI thread, so this runnable runs at once rather than later.
        // orderInfo must therefore already be set when super.onCreate returns, because nothing
        // earlier in this method assigns it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Work-car drivers are checked against allowWorkCarZhuandan and other drivers
                // against allowDriverZhuandan. Both default to false, so the button stays hidden
                // unless the matching flag was stored as true.
                if (driver.isWorkCar) {
                    boolean allowWorkCarZhuandan = App.me().getSharedPreferences().getBoolean("allowWorkCarZhuandan", false);
                    if (allowWorkCarZhuandan) {
                        order_accept_arrive.setVisibility(View.VISIBLE);
                    } else {
                        order_accept_arrive.setVisibility(View.GONE);
                    }
                } else {
                    boolean allowDriverZhuandan = App.me().getSharedPreferences().getBoolean("allowDriverZhuandan", false);
                    if (allowDriverZhuandan) {
                        order_accept_arrive.setVisibility(View.VISIBLE);
                    } else {
                        order_accept_arrive.setVisibility(View.GONE);
                    }
                }
                // loadMemberInfo reads orderInfo.clientPhone, so it is called only in this branch.
                // A missing order shows a toast and closes the screen instead.
                if (orderInfo != null) {
                    // The company lookup can return null. In that case the company label is
                    // cleared rather than showing empty brackets.
                    CompanyInfo companyInfo = CompanyInfo.findByID(orderInfo.companyID);
                    orderNumTextView.setText("工单号：" + orderInfo.orderNumber);
                    bookTimeTextView.setText(TimeUtil.getTime("MM-dd HH:mm", orderInfo.serverTime));
                    if (!TextUtils.isEmpty(orderInfo.clientName)) {
                        consumerTextView.setText("客户姓名：" + orderInfo.clientName);
                    } else {
                        consumerTextView.setText("客户姓名：未知");
                    }
                    if (companyInfo != null) {
                        companyTextView.setText("(" + companyInfo.abbreviation + ")");
                    } else {
                        companyTextView.setText("");
                    }
                    if (!TextUtils.isEmpty(orderInfo.fromPlace)) {
                        bookAddrTextView.setText("预约地点：" + orderInfo.fromPlace);
                    } else {
                        bookAddrTextView.setText("预约地点：");
                    }
                    if (!TextUtils.isEmpty(orderInfo.orderType)) {
                        bookTypeTextView.setText("订单类型 ：" + orderInfo.orderType);
                    } else {
                        // An empty order type is shown as the phone-order default, not left blank.
                        bookTypeTextView.setText("订单类型 ：电话下单");
                    }
                    if (!TextUtils.isEmpty(orderInfo.clientPhone)) {
                        order_accept_phone.setText("联系电话：" + orderInfo.clientPhone);
                    } else {
                        order_accept_phone.setText("联系电话：");
                    }
                    if (!TextUtils.isEmpty(orderInfo.memo)) {
                        orderMemoTextView.setText(orderInfo.memo);
                    } else {
                        orderMemoTextView.setText("");
                    }
                    //加载客户信息
                    loadMemberInfo();
                } else {
                    ToastUtil.showMessage(OrderAcceptActivity.this, "订单不存在");
                    finish();
                }

            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the order each time the screen comes back, because it may have been deleted in
        // the meantime, for example by the rejecting branch of loadMemberInfo. A missing order
        // closes the screen.
        orderInfo = OrderInfo.findByID(orderID);
        if (orderInfo == null) {
            finish();
        }
        // Pairs with onPageEnd and onPause in onPause, so each visible period is reported under
        // the page name "SplashScreen".
        MobclickAgent.onPageStart("SplashScreen");// 统计启动
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Repeats the onResume check, so a screen whose order has vanished is closed as it leaves
        // the foreground too.
        orderInfo = OrderInfo.findByID(orderID);
        if (orderInfo == null) {
            finish();
        }
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    /**
     * 加载用户数据
     */
    public void loadMemberInfo() {
        // This loading dialog stays up until the request ends. It is dismissed allowing state loss,
        // so a reply that comes while the screen is stopped still closes it.
        final ShowFragment myFragment = ShowFragment.newInstance("正在加载客户信息");
        myFragment.show(getSupportFragmentManager(), "SHOW");

        // MemberdParams is built from the client phone and supplies the token, appKey and
        // timestamp sent alongside it. All four go as form fields in a POST to the getMemberInfo
        // endpoint.
        MemberdParams param = new MemberdParams(orderInfo.clientPhone);
        Request request = new Request(App.me().getApiV1("getMemberInfo"));
        request.setMethod(HttpMethod.Post);
        List<NameValuePair> list = new LinkedList<NameValuePair>();
        list.add(new NameValuePair("phone", String.valueOf(orderInfo.clientPhone)));
        list.add(new NameValuePair("token", param.getToken()));
        list.add(new NameValuePair("appKey", param.appKey));
        list.add(new NameValuePair("timestamp", param.timestamp));
        UrlEncodedFormBody urlEncodedFormBody = new UrlEncodedFormBody(list);
        request.setHttpBody(urlEncodedFormBody);
        asyncExecutor.execute(request, new HttpModelHandler<ApiResult>() {
            @Override
            protected void onFailure(HttpException e, Response response) {
                // The isAdded check skips dismissing a dialog that is not attached to the fragment
                // manager.
                if (myFragment != null && myFragment.isAdded()) {
                    myFragment.dismissAllowingStateLoss();
                }
                // Error reporting for network and HTTP failures is handed to HttpExcept, bound to
                // this activity.
                HttpExcept httpExcept = new HttpExcept(OrderAcceptActivity.this);
                httpExcept.handleException(e);
            }

            @Override
            protected void onSuccess(final ApiResult result, Response response) {
                if (myFragment != null && myFragment.isAdded()) {
                    myFragment.dismissAllowingStateLoss();
                }
                // The reply is handled inside runOnUiThread, because it sets a TextView, shows a
                // Toast and may finish the activity.
                runOnUiThread(new Runnable() {
                    @Override
                    @SuppressLint("CommitPrefEdits")
                    public void run() {
                        // A code of 0 means success. data must then be a JSON object, since
                        // getAsJsonObject throws for any other JSON kind.
                        if (result.code == 0) {
                            JsonElement data = result.data;
                            // If the response has no "type" key, get returns null rather than
                            // JsonNull; both count as no type.
                            JsonElement type = data.getAsJsonObject().get("type");
                          /**
                             * 存储客户类型
                             */
                            if (type != null && !type.isJsonNull()) {
                                // Saves the type under the key "type", replacing any earlier
                                // value. When the reply has no type, the previously stored value
                                // is left untouched.
                                SharedPreferences.Editor editor = App.me().getSharedPreferences().edit();
                                editor.putString("type", type.getAsString());
                                ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
                            }
                            if (type == null || type.isJsonNull()) {
                                order_accept_customer.setText("");
                            } else {
                                order_accept_customer.setText(type.getAsString());
                            }

                        } else {
                            // For any non-zero code, the server's message is shown. The local
                            // order is fetched again and deleted if it still exists, and then the
                            // screen closes.
                            Toast.makeText(OrderAcceptActivity.this, result.message, Toast.LENGTH_LONG).show();
                            orderInfo = OrderInfo.findByID(orderID);
                            if (orderInfo != null) {
                                orderInfo.delete();
                            }
                            finish();
                        }

                    }
                });

            }


        });
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // finish only queues this activity's teardown, so the code below still runs and the
            // next screen still opens. If the order is gone, the screen simply closes.
            case R.id.order_accept_start: {
                finish();
                OrderInfo orderInfo = OrderInfo.findByID(orderID);
                if (orderInfo == null) {
                    break;
                }
                // Records the arrival time as now and sets subStatus to 2. The change is saved
                // before OrderWaitActivity opens with the same orderID.
                orderInfo.arriveBookTime = System.currentTimeMillis();
                orderInfo.subStatus = 2;
                orderInfo.update();
                Intent intent = new Intent(OrderAcceptActivity.this, OrderWaitActivity.class);
                intent.putExtra("orderID", orderID);
                startActivity(intent);
                break;
            }

            // Opens the transfer screen without changing the order and without closing this
            // screen.
            case R.id.order_accept_arrive: {
                Intent intent = new Intent();
                intent.setClass(OrderAcceptActivity.this, OrderTurnAcceptActivity.class);
                intent.putExtra("orderID", orderID);
                startActivity(intent);
                break;
            }
            case R.id.order_accept_call: {

                // Re-reads the order so that a deleted one closes the screen instead of dialing
                // its number.
                OrderInfo orderInfo = OrderInfo.findByID(orderID);
                if (orderInfo == null) {
                    finish();
                    break;
                }
                Utils.call(this, orderInfo.clientPhone);
                break;
            }
            case R.id.order_accept_address: {
                //查看客户地址

                OrderInfo orderInfo = OrderInfo.findByID(orderID);
                if (orderInfo == null) {
                    finish();
                    break;
                }
                // Viewing the client's address sets subStatus to 1, saves it and opens
                // OrderStartActivity. Unlike the start button, it leaves this screen open.
                orderInfo.subStatus = 1;
                orderInfo.update();
                Intent intent = new Intent(OrderAcceptActivity.this, OrderStartActivity.class);
                intent.putExtra("orderID", orderID);
                startActivity(intent);

                break;
            }

        }
    }

}
