package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.common.LocationXmlBuilder;
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.data.UserLocationInfo;
import com.taltanix.daijia.driver.niuadaijia.app.model.ApiResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.OrderReportParams;
import com.taltanix.daijia.driver.niuadaijia.app.utils.HttpExcept;
import com.taltanix.daijia.driver.niuadaijia.app.utils.TimeUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.Utils;
import com.taltanix.daijia.driver.niuadaijia.app.view.fragment.ShowFragment;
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

/**
 * Shows the summary of a finished order and reports it to the server as XML built from the order,
 * the entered charge and the memo.
 */
public class OrderReportActivity extends BaseActivity implements
        View.OnClickListener {
    private LocationXmlBuilder builder;
    private EditText postCost;
    private EditText postMemo;
    private Button post;
    private OrderInfo order;
    private RelativeLayout phone_call;
    private Long orderID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_report_activity);
        phone_call = (RelativeLayout) findViewById(R.id.phone_call);
        phone_call.setOnClickListener(this);
        // A missing extra yields 0. If no order is found, the screen closes, and the return stops
        // the field reads below.
        orderID = getIntent().getLongExtra("orderID", 0L);
        order = OrderInfo.findByID(orderID);
        if (order == null) {
            ToastUtil.showMessage(this, "订单不存在");
            finish();
            return;
        }
        builder = new LocationXmlBuilder();
        postCost = (EditText) findViewById(R.id.post_cost_edt);
        postMemo = (EditText) findViewById(R.id.post_i_edt);
        post = (Button) findViewById(R.id.post);
        post.setOnClickListener(this);
        // Math.round on a double gives a long. For example, 35.5 becomes 36 and a mileage of 12.4
        // is shown as 12 km.
        Long payMoney = Math.round(order.realCash);
        Long distance = Math.round(order.mileage);
        ((TextView) findViewById(R.id.order_number)).setText("工单号："
                + order.orderNumber);
        ((TextView) findViewById(R.id.post_money)).setText(payMoney + "");
        ((TextView) findViewById(R.id.post_phone)).setText(order.clientPhone);
        ((TextView) findViewById(R.id.post_start_add)).setText(order.fromPlace);
        ((TextView) findViewById(R.id.post_start_time)).setText(TimeUtil
                .getTime("yyyy-MM-dd HH:mm", order.outsetTime));
        ((TextView) findViewById(R.id.post_end_time)).setText(TimeUtil.getTime(
                "yyyy-MM-dd HH:mm", order.finishTime));
        ((TextView) findViewById(R.id.post_total_mileage)).setText(distance
                + "公里");
        ((TextView) findViewById(R.id.post_wait_time))
                .setText(order.waitedTime + "分钟");
        // payType must be non-null. "cash" is shown as cash, and any other value is shown as a
        // signed bill.
        if (order.payType.equals("cash")) {
            ((TextView) findViewById(R.id.post_pay_type)).setText("现金");
        } else {
            ((TextView) findViewById(R.id.post_pay_type)).setText("签单");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen"); // 统计页面
        MobclickAgent.onResume(this); // 统计时长
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.post:
                // Empty fields fall back to a charge of "0" and an empty memo.
                String postCostStr = "0";    //收费总金额
                String postMemoStr = "";   //收费备注

                if (!TextUtils.isEmpty(postCost.getText().toString())) {
                    postCostStr = postCost.getText().toString();
                }
                if (!TextUtils.isEmpty(postMemo.getText().toString())) {
                    postMemoStr = postMemo.getText().toString();
                }
                double cost;
                try {
                    cost = Double.parseDouble(postCostStr);
                } catch (NumberFormatException e) {
                    ToastUtil.showMessage(this, "收费金额只能输入数字");
                    break;
                }
                final ShowFragment myFragment = ShowFragment.newInstance("报单中。。。");
                myFragment.show(getSupportFragmentManager(), "SHOW");

                // 上传数据
                String xml = builder.buildXml(order, cost, postMemoStr);
                OrderReportParams params = new OrderReportParams(order.driverId, xml);
                Request request = new Request(App.me().getApiV1("reportTask"));
                request.setMethod(HttpMethod.Post);
                LinkedList<NameValuePair> pList = new LinkedList<>();
                pList.add(new NameValuePair("xml", xml));
                pList.add(new NameValuePair("driverID", String.valueOf(params.driverID)));
                pList.add(new NameValuePair("token", params.getToken()));
                pList.add(new NameValuePair("appKey", params.appKey));
                pList.add(new NameValuePair("timestamp", params.timestamp));
                request.setHttpBody(new UrlEncodedFormBody(pList));

                // A new client and executor are created on every submit.
                LiteHttpClient client = LiteHttpClient.newApacheHttpClient(this);
                HttpAsyncExecutor asyncExcutor = HttpAsyncExecutor.newInstance(client);
                asyncExcutor.execute(request, new HttpModelHandler<ApiResult>() {
                    @Override
                    protected void onFailure(HttpException ex, Response res) {
                        // The loader is dismissed only while it is visible.
                        if (myFragment != null && myFragment.isVisible()) {
                            myFragment.dismiss();
                        }
                        new HttpExcept(OrderReportActivity.this).handleException(ex);
                    }

                    @Override
                    protected void onSuccess(ApiResult data, Response res) {
                        if (myFragment != null && myFragment.isVisible()) {
                            myFragment.dismiss();
                        }
                        if (data.code == 0) {
                            ToastUtil.showMessage(OrderReportActivity.this, "报单成功");
                            // Local state is updated only after the server reports code 0. On
                            // failure the order and its location points stay as they were, so the
                            // report can be sent again.
                            order.status = 6;
                            order.shouldCash = 0;
                            order.update();
                            // 删除报单中的位置信息
                            UserLocationInfo
                                    .deleteByOrderID(order.id);
                            finish();
                        } else {
                            ToastUtil.showMessage(OrderReportActivity.this,
                                    data.message);
                        }
                    }
                });
                break;
            case R.id.phone_call:
                // The order is reloaded by orderID when the call is made rather than reusing the
                // field.
                OrderInfo orderInfo = OrderInfo.findByID(orderID);
                Utils.call(this, orderInfo.clientPhone);
                break;
        }

    }

}
