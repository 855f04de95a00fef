/*
 * Settles one order. It shows the locally stored order's fees, distance and wait, and lets the
 * driver pick a payment method and enter the amount received and a client detail. It then posts
 * the settlement to the completeTask API. Two other requests, started from onStart, fetch the
 * client's balance and car number to fill in the screen. The settlement reply decides the local
 * order's fate: it is marked status 3, replaced by or deleted against the server's copy, or
 * deleted, and the screen then closes; code -21 only shows a message. All three requests share the
 * HTTP executor built at the end of onCreate's found-order branch.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.data.CompanyInfo;
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.model.ApiResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.MemberdParams;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.OrderSettleParams;
import com.taltanix.daijia.driver.niuadaijia.app.utils.HttpExcept;
import com.taltanix.daijia.driver.niuadaijia.app.utils.NumberUtils;
import com.taltanix.daijia.driver.niuadaijia.app.utils.TimeUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;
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
 * 订单结算
 *
 */
public class OrderSettleActivity extends OrderBaseActivity implements View.OnClickListener {
    /**
     * Created only when onCreate finds the order; refresh, loadName and doSettle all send through
     * it.
     */
    private HttpAsyncExecutor asyncExecutor;
    /**
     * Amount received, parsed in onClick from the digits-only input and sent as realCash.
     */
    private Double money;
    /**
     * Client detail sent as carNumber. It is a single space when the field is optional and left
     * empty.
     */
    private String member;
    private EditText pay_money, member_detail;
    private TextView em_settle_customer_type, em_settle_customer_name;
    private TextView virtaulTextView;
    private RadioGroup radiogroup;
    /**
     * Payment method sent as payType. It stays "cash" until the radio group selects another.
     */
    private String method = "cash";
    private String payTypeStr;
    private Button refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_settle_activity);
        em_settle_customer_name = (TextView) findViewById(R.id.em_settle_customer_name);
        em_settle_customer_type = (TextView) findViewById(R.id.em_settle_customer_type);

        refresh = (Button) findViewById(R.id.refresh);
        refresh.setOnClickListener(this);

        radiogroup = (RadioGroup) findViewById(R.id.radiogroup);
        final RadioButton pay_type_01 = (RadioButton) findViewById(R.id.pay_type_01);
        final RadioButton pay_type_02 = (RadioButton) findViewById(R.id.pay_type_02);
        final RadioButton pay_type_03 = (RadioButton) findViewById(R.id.pay_type_03);
        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkID) {
                // Maps the checked button to the value the API takes: 01 is cash, 02 is balance,
                // 03 is sign. Any other ID leaves the method unchanged.
                if (pay_type_01.getId() == checkID) {
                    method = "cash";
                } else if (pay_type_02.getId() == checkID) {
                    method = "balance";
                } else if (pay_type_03.getId() == checkID) {
                    method = "sign";
                }
            }
        });


        // Looks the order up by the id held by the base screen. Without an order the screen shows
        // a message and closes.
        OrderInfo order = OrderInfo.findByID(orderID);
        if (null == order) {
            ToastUtil.showMessage(this, "订单不存在");
            finish();
        } else {

            CompanyInfo company = CompanyInfo.findByID(order.companyID);

            findViewById(R.id.settle_btn).setOnClickListener(this);
            member_detail = (EditText) findViewById(R.id.member_detail);
            pay_money = (EditText) findViewById(R.id.real_sum);

            virtaulTextView = (TextView) findViewById(R.id.em_settle_account_money);
            // Placeholder until refresh fills in the client's balance.
            virtaulTextView.setText("(0元)");
            // The amounts written below are cast to long, which drops the fraction. A shouldCash
            // of 58.9 shows, and pre-fills the amount field, as 58. A disFee of 30.5 plus a qbFee
            // of 12.8 makes 43.3 and shows as "(43元)".
            SharedPreferences sharedPreferences = App.me().getSharedPreferences();
            ((EditText) findViewById(R.id.real_sum)).setText(String.valueOf((long) order.shouldCash));
            ((TextView) findViewById(R.id.em_settle_account)).setText(order.clientPhone);
            ((TextView) findViewById(R.id.em_settle__number)).setText(order.orderNumber);
            ((TextView) findViewById(R.id.em_settle_ordertype)).setText(order.orderType);
            ((TextView) findViewById(R.id.em_settle_companyname)).setText(company.abbreviation);
            ((TextView) findViewById(R.id.em_settle_start_time)).setText(TimeUtil.getTime("MM-dd HH:mm", orderInfo.serverTime));
            ((TextView) findViewById(R.id.em_settle_kilo)).setText(String.valueOf((long) order.mileage) + "公里");
            ((TextView) findViewById(R.id.em_settle_wait)).setText(String.valueOf(order.waitedTime) + "分钟");
            ((TextView) findViewById(R.id.em_settle_kilo_money)).setText("(" + String.valueOf((long) (order.disFee + order.qbFee)) + "元)");
            ((TextView) findViewById(R.id.em_settle_wait_money)).setText("(" + String.valueOf(((long) order.waitFee)) + "元)");


            ((TextView) findViewById(R.id.em_settle__memo)).setText(orderInfo.memo);
            ((TextView) findViewById(R.id.sum)).setText(String.valueOf((long) order.shouldCash));
            /**设置客户类型*/
            String type = sharedPreferences.getString("type", "");
            // getString falls back to "" rather than null, so with no stored type this shows "()".
            if (type != null) {
                em_settle_customer_type.setText("(" + type + ")");
            } else {
                em_settle_customer_type.setText("");
            }
            /**设置客户姓名*/
            if (order.clientName != null) {
                em_settle_customer_name.setText(order.clientName);
            } else {
                em_settle_customer_name.setText("");
            }


            LiteHttpClient client = LiteHttpClient.newApacheHttpClient(this);
            asyncExecutor = HttpAsyncExecutor.newInstance(client);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    /**
     * Fetches the client's account by phone and shows data.virtual, formatted by NumberUtils, as
     * "(…元)", with a waiting dialog over the call. It runs from onStart and from the refresh
     * button.
     */
    public void refresh() {
        final ShowFragment myFragment = ShowFragment.newInstance("正在加载客户信息...");
        myFragment.show(getSupportFragmentManager(), "SHOW");
        // The params object supplies the token, appKey and timestamp sent along with the phone.
        MemberdParams param = new MemberdParams(orderInfo.clientPhone);

        Request request = new Request(App.me().getApiV1("getMemberInfo"));
        request.setMethod(HttpMethod.Post);
        List<NameValuePair> list = new LinkedList<NameValuePair>();
        list.add(new NameValuePair("phone", String.valueOf(orderInfo.clientPhone)));
        list.add(new NameValuePair("token", param.getToken()));
        list.add(new NameValuePair("appKey", param.appKey));
        list.add(new NameValuePair("timestamp", param.timestamp));

        request.setHttpBody(new UrlEncodedFormBody(list));
        asyncExecutor.execute(request, new HttpModelHandler<ApiResult>() {
            @Override
            protected void onFailure(HttpException e, Response response) {
                // The dialog is dismissed allowing state loss, so a reply that comes after the
                // fragment state has been saved still closes it.
                if (myFragment != null && myFragment.isAdded()) {
                    myFragment.dismissAllowingStateLoss();
                }
                new HttpExcept(OrderSettleActivity.this).handleException(e);
            }

            @Override
            protected void onSuccess(ApiResult result, Response response) {
                if (myFragment != null && myFragment.isAdded()) {
                    myFragment.dismissAllowingStateLoss();
                }
                // Code 0 means success. Any other code shows the server's message and leaves the
                // balance text as it was.
                if (result.code == 0) {
                    JsonElement virtual = result.data.getAsJsonObject().get("virtual");
                    double vir = virtual.getAsDouble();
                    virtaulTextView.setText("(" + NumberUtils.format(vir) + "元)");
                } else {
                    Toast.makeText(OrderSettleActivity.this, result.message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Asks the member account service for the client's car number and pre-fills the client detail
     * field when the value is not JSON null. Errors thrown while building or sending the request
     * are caught and reported to analytics so the screen keeps running.
     */
    private void loadName() {

        try {
            MemberdParams param = new MemberdParams(orderInfo.clientPhone);

            Request request = new Request(App.me().getApiV1("getMemberAccountInfo"));
            request.setMethod(HttpMethod.Post);
            List<NameValuePair> list = new LinkedList<NameValuePair>();
            list.add(new NameValuePair("phone", String.valueOf(orderInfo.clientPhone)));
            list.add(new NameValuePair("token", param.getToken()));
            list.add(new NameValuePair("appKey", param.appKey));
            list.add(new NameValuePair("timestamp", param.timestamp));

            request.setHttpBody(new UrlEncodedFormBody(list));
            asyncExecutor.execute(request, new HttpModelHandler<ApiResult>() {
                @Override
                protected void onFailure(HttpException e, Response response) {
                    new HttpExcept(OrderSettleActivity.this).handleException(e);
                }

                @Override
                protected void onSuccess(final ApiResult result, Response response) {
                    // The result is applied through runOnUiThread, so the field is written on the
                    // UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        @SuppressLint("CommitPrefEdits")
                        public void run() {
                            if (result.code == 0) {
                                JsonElement carNumber = result.data.getAsJsonObject().get("carNumber");
                                if (!carNumber.isJsonNull()) {//车牌号 不为空
                                    ((EditText) findViewById(R.id.member_detail)).setText(carNumber.getAsString());
                                }
                            } else {
                                Toast.makeText(OrderSettleActivity.this, result.message, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            MobclickAgent.reportError(this, e);
        }
    }

    @Override
    protected void onStart() {
        // Both lookups run on every start, so returning to this screen reads the balance and car
        // number again, and refresh shows its dialog each time.
        super.onStart();
        refresh();
        loadName();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refresh:
                refresh();
                break;
            case R.id.settle_btn:
                String cashText = pay_money.getText().toString();
                // Only whole numbers pass: "58" becomes 58.0, while "58.5", an empty field or "-5"
                // stop here with a prompt.
                if (!TextUtils.isEmpty(cashText) && cashText.matches("^\\d+$")) {
                    money = Double.parseDouble(cashText);
                } else {
                    Toast.makeText(OrderSettleActivity.this, "请输入实收金额", Toast.LENGTH_LONG).show();
                    return;
                }
                // The mustMemberInfo preference, false when unset, decides whether the client
                // detail is required.
                boolean mustMemberInfo = App.me().getSharedPreferences().getBoolean("mustMemberInfo", false);

                if (mustMemberInfo) {//必须填写客户信息时，不能为空
                    String memberText = member_detail.getText().toString();
                    if (TextUtils.isEmpty(memberText)) {
                        Toast.makeText(this, "请输入客户信息", Toast.LENGTH_LONG).show();
                        return;
                    }
                    member = memberText;
                    doSettle();
                } else {
                    String memberText = member_detail.getText().toString();
                    if (TextUtils.isEmpty(memberText)) {
                        // An empty optional detail is sent as one space instead of an empty value.
                        member = " ";
                    } else {
                        member = memberText;
                    }
                    doSettle();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Posts the settlement for the order. realCash is saved locally before the request, so the
     * entered amount stays stored even if the call fails. The reply code picks the outcome, and
     * any unlisted code only closes the dialog.
     */
    private void doSettle() {
        final ShowFragment myFragment = ShowFragment.newInstance("结算中...");
        myFragment.show(getSupportFragmentManager(), "SHOW");
        payTypeStr = method;
        // Read again from storage; this copy is the one updated locally and sent.
        final OrderInfo orderInfo = OrderInfo.findByID(orderID);
        if (null == orderInfo) {
            ToastUtil.showMessage(this, "订单不存在");
            finish();
        } else {
            orderInfo.realCash = money;
            orderInfo.update();
            // Built from the same values as the form, but only its token, appKey and timestamp are
            // read below.
            OrderSettleParams param = new OrderSettleParams(orderInfo.driverId, orderInfo.id, orderInfo.shouldCash, money, orderInfo.mileage,
                    orderInfo.waitedTime, orderInfo.travelTime, payTypeStr, orderInfo.timerTapTime, orderInfo.outsetTime, member);
            Request request = new Request(App.me().getApiV1("completeTask"));
            request.setMethod(HttpMethod.Post);
            List<NameValuePair> list = new LinkedList<NameValuePair>();
            list.add(new NameValuePair("driverID", String.valueOf(orderInfo.driverId)));
            list.add(new NameValuePair("orderID", String.valueOf(orderInfo.id)));
            list.add(new NameValuePair("shouldCash", String.valueOf(orderInfo.shouldCash)));
            // Sent as a double string, so an entry of 58 goes out as "58.0".
            list.add(new NameValuePair("realCash", String.valueOf(money)));
            list.add(new NameValuePair("mileage", String.valueOf(orderInfo.mileage)));
            list.add(new NameValuePair("waitedTime", String.valueOf(orderInfo.waitedTime)));
            list.add(new NameValuePair("travelTime", String.valueOf(orderInfo.travelTime)));
            list.add(new NameValuePair("payType", payTypeStr));
            list.add(new NameValuePair("waitStartTime", String.valueOf(orderInfo.timerTapTime)));
            list.add(new NameValuePair("travelBeginTime", String.valueOf(orderInfo.outsetTime)));
            list.add(new NameValuePair("carNumber", member));
            list.add(new NameValuePair("token", param.getToken()));
            list.add(new NameValuePair("appKey", param.appKey));
            list.add(new NameValuePair("timestamp", param.timestamp));

            request.setHttpBody(new UrlEncodedFormBody(list));
            asyncExecutor.execute(request, new HttpModelHandler<ApiResult>() {
                @Override
                protected void onFailure(HttpException e, Response response) {
                    if (myFragment != null && myFragment.isAdded()) {
                        myFragment.dismissAllowingStateLoss();
                    }
                    new HttpExcept(OrderSettleActivity.this).handleException(e);
                }

                @Override
                protected void onSuccess(ApiResult result, Response response) {
                    if (myFragment != null && myFragment.isAdded()) {
                        myFragment.dismissAllowingStateLoss();
                    }
                    if (result.code == 0) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showMessage(OrderSettleActivity.this, "结算成功");
                            }
                        }).start();
                        // Status 3 and the chosen payment method are saved locally, and mApp's
                        // order-execute flag is set to false before the screen closes.
                        orderInfo.status = 3;
                        orderInfo.payType = payTypeStr;
                        orderInfo.update();
                        mApp.setOrderExecute(false);
                        finish();
                    } else if (result.code == -11) {
                        ToastUtil.showMessage(OrderSettleActivity.this, "结算成功");
                        OrderInfo order = result.getData(OrderInfo.class);
                        if (order.status == 3 || order.status == 6) {
                            order.saveOrUpdate();
                        } else if (order.status == 4 || order.status == 5) {
                            order.delete();// 删除
                        } else {

                            order.delete();
                        }
                        mApp.setOrderExecute(false);
                        finish();
                    } else if (result.code == -21) {//禁止签单
                        // Signing refused: shows a fixed message when the sign option is checked,
                        // otherwise the server's message. The screen stays open.
                        if (radiogroup.getCheckedRadioButtonId() == R.id.pay_type_03) {
                            ToastUtil.showMessage(OrderSettleActivity.this, "不能签单");
                        } else {
                            ToastUtil.showMessage(OrderSettleActivity.this, result.message);
                        }
                    } else if (result.code == -10 || result.code == -12) {
                        ToastUtil.showMessage(OrderSettleActivity.this, result.message);
                        orderInfo.delete(); // 删除订单
                        mApp.setOrderExecute(false);
                        finish();
                    }
                }
            });
        }
    }
}
