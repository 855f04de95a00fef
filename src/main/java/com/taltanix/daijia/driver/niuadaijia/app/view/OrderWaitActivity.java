/*
 * Shows a driver's screen while waiting at a customer's pickup point: the order details, a waiting
 * clock, and the step of departing into the meter screen. The clock keeps its count only as the
 * text of five digit buttons. timerListener adds one second per tick and queues the next tick on
 * handler, caculateTime rebuilds the digits in onStart from the stored timerTapTime, and onStop
 * removes any pending tick. Tapping start-timer stamps and saves timerTapTime and posts
 * arrivePlace. Confirming departure saves the waited minutes and outsetTime, posts startDrive and
 * opens OrderTheMeterActivity. Order records are looked up again by the inherited orderID at each
 * step rather than held.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.data.CompanyInfo;
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.model.ApiResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.ArriveBookParams;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.StartDriveParams;
import com.taltanix.daijia.driver.niuadaijia.app.phone.PhoneFunc;
import com.taltanix.daijia.driver.niuadaijia.app.utils.HttpExcept;
import com.taltanix.daijia.driver.niuadaijia.app.utils.TTSUtils;
import com.taltanix.daijia.driver.niuadaijia.app.utils.TimeUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.Utils;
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
 * 代驾模式
 *
 */

public class OrderWaitActivity extends OrderBaseActivity implements View.OnClickListener {

    private TextView arriveTimeTextView;

    private TextView orderNumTextView;

    private TextView bookTimeTextView;

    private TextView order_wait_consumer;

    private TextView bookAddrTextView;

    private TextView order_wait_company;

    private TextView bookTypeTextView;

    private TextView orderMemoTextView;

    private Button startTimerButton;

    private TextView order_wait_phone;

    private TextView order_wait_customer;

    /**
     * Together with the next four buttons this shows the wait as MMM:SS, one digit per button.
     * Their text is the clock's only count, parsed and rewritten on every tick, so each must
     * always hold a single digit.
     */
    private Button timerMinHundreds;

    private Button timerMinTens;

    private Button timerMinUnits;

    private Button timerSecTens;

    private Button timerSecUnits;

    /**
     * Panel holding the digit buttons; it takes the place of startTimerButton once timing has
     * begun.
     */
    private LinearLayout timing;

    /**
     * Built once in onCreate and shared by the arrivePlace and startDrive requests.
     */
    private HttpAsyncExecutor asyncExecutor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_wait_activity);
        try {
            LiteHttpClient client = LiteHttpClient.newApacheHttpClient(this);
            asyncExecutor = HttpAsyncExecutor.newInstance(client);

            timerMinHundreds = (Button) findViewById(R.id.timerMinHundreds);
            timerMinTens = (Button) findViewById(R.id.timerMinTens);
            timerMinUnits = (Button) findViewById(R.id.timerMinUnits);
            timerSecTens = (Button) findViewById(R.id.timerSecTens);
            timerSecUnits = (Button) findViewById(R.id.timerSecUnits);
            startTimerButton = (Button) findViewById(R.id.w4c_start_timer);
            timing = (LinearLayout) findViewById(R.id.timing);
            timing.setOnClickListener(this);
            findViewById(R.id.order_wait_call).setOnClickListener(this);
            findViewById(R.id.w4c_start_timer).setOnClickListener(this);
            findViewById(R.id.w4c_start_driver).setOnClickListener(this);

            arriveTimeTextView = (TextView) findViewById(R.id.w4c_time);
            orderNumTextView = (TextView) findViewById(R.id.order_wait_ordernum);
            bookTimeTextView = (TextView) findViewById(R.id.order_wait_time);
            order_wait_consumer = (TextView) findViewById(R.id.order_wait_consumer);
            bookAddrTextView = (TextView) findViewById(R.id.order_wait_addr);
            order_wait_company = (TextView) findViewById(R.id.order_wait_company);
            bookTypeTextView = (TextView) findViewById(R.id.order_waitt_ordertype);
            orderMemoTextView = (TextView) findViewById(R.id.order_wait_memo);
            order_wait_phone = (TextView) findViewById(R.id.order_wait_phone);
            order_wait_customer = (TextView) findViewById(R.id.order_wait_customer);

            // onCreate already runs on the UI thread, so the runnable runs at once. It reads the
            // inherited orderInfo field, not a fresh lookup, and closes the screen with an
            // order-not-found toast when that field is null.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (orderInfo != null) {
                        //已于yyyy-MM-dd HH:mm 到达客户所在地
                        if (orderInfo.arriveBookTime != 0) {
                            // An arriveBookTime of 0 counts as unset, so the current time is shown
                            // as the arrival time instead.
                            arriveTimeTextView.setText("您已于 " + TimeUtil.getTime("yyyy-MM-dd HH:mm", orderInfo.arriveBookTime) + " 到达客户所在地");
                        } else {
                            arriveTimeTextView.setText("您已于 " + TimeUtil.getTime("yyyy-MM-dd HH:mm", System.currentTimeMillis()) + " 到达客户所在地");
                        }
                        orderNumTextView.setText("工单号：" + orderInfo.orderNumber);
                        //客户姓名
                        String clientName = orderInfo.clientName;
                        if (!TextUtils.isEmpty(clientName)) {
                            order_wait_consumer.setText("客户姓名：" + orderInfo.clientName);
                        } else {
                            order_wait_consumer.setText("客户姓名：未知");
                        }
                        CompanyInfo companyInfo = CompanyInfo.findByID(orderInfo.companyID);
                        if (companyInfo != null) {
                            // The company abbreviation is shown in brackets, and empty brackets
                            // when no company matches companyID.
                            order_wait_company.setText("(" + companyInfo.abbreviation + ")");
                        } else {
                            order_wait_company.setText("()");
                        }
                        // Reads the "type" preference, defaulting to an empty string, and shows it
                        // in the customer field.
                        String type = App.me().getSharedPreferences().getString("type", "");
                        if (type != null) {
                            order_wait_customer.setText(type);
                        } else {
                            order_wait_customer.setText("");
                        }
                        String preBookStr = orderInfo.fromPlace;
                        if (!TextUtils.isEmpty(preBookStr)) {
                            bookAddrTextView.setText("预约地点：" + orderInfo.fromPlace);
                        } else {
                            bookAddrTextView.setText("预约地点：");
                        }
                        // serverTime is shown as the booking time. onClick also uses it as the
                        // earliest moment the waiting clock may start.
                        bookTimeTextView.setText(TimeUtil.getTime("MM-dd HH:mm", orderInfo.serverTime));
                        String orderType = orderInfo.orderType;
                        if (!TextUtils.isEmpty(orderType)) {
                            bookTypeTextView.setText("订单类型：" + orderInfo.orderType);
                        } else {
                            // An empty orderType falls back to the label for a phone order.
                            bookTypeTextView.setText("订单类型 ：电话下单");
                        }
                        String phone = orderInfo.clientPhone;
                        if (!TextUtils.isEmpty(phone)) {
                            order_wait_phone.setText("联系电话：" + orderInfo.clientPhone);
                        } else {
                            order_wait_phone.setText("联系电话：");
                        }
                        String orderMemo = orderInfo.memo;//订单描述
                        if (!TextUtils.isEmpty(orderMemo)) {
                            orderMemoTextView.setText(orderInfo.memo);
                        } else {
                            orderMemoTextView.setText("");
                        }
                    } else {
                        ToastUtil.showMessage(OrderWaitActivity.this, "订单不存在");
                        finish();
                    }
                }
            });


        } catch (Exception e) {
            MobclickAgent.reportError(this, e);
            e.printStackTrace();
        }
    }


    private Handler handler = new Handler();

    /**
     * Each run parses the five digits, adds one second with carry, writes the digits back and
     * queues the next run only if the count advanced. Example: 012:59 fails the seconds branches
     * and takes the minute-units branch to give 013:00. At 999:59 every branch fails, the digits
     * reset to 000:00 and can stays false, so the clock stops. A non-numeric digit throws, which
     * is caught and reported, and no next tick is queued.
     */
    private Runnable timerListener = new Runnable() {
        @Override
        public void run() {
            try {
                int minHundreds = Integer.parseInt(timerMinHundreds.getText().toString());
                int minTens = Integer.parseInt(timerMinTens.getText().toString());
                int minUnits = Integer.parseInt(timerMinUnits.getText().toString());
                int secTens = Integer.parseInt(timerSecTens.getText().toString());
                int secUnits = Integer.parseInt(timerSecUnits.getText().toString());
                boolean can = false;
                if (secUnits < 9) {
                    secUnits++;
                    can = true;
                } else if (secTens < 5) {
                    secUnits = 0;
                    secTens++;
                    can = true;
                } else if (minUnits < 9) {
                    minUnits++;
                    secTens = 0;
                    secUnits = 0;
                    can = true;
                } else if (minTens < 9) {
                    minTens++;
                    minUnits = 0;
                    secTens = 0;
                    secUnits = 0;
                    can = true;
                } else if (minHundreds < 9) {
                    minHundreds++;
                    minTens = 0;
                    minUnits = 0;
                    secTens = 0;
                    secUnits = 0;
                    can = true;
                } else {
                    minHundreds = 0;
                    minTens = 0;
                    minUnits = 0;
                    secTens = 0;
                    secUnits = 0;
                }
                timerMinHundreds.setText(String.valueOf((minHundreds)));
                timerMinTens.setText(String.valueOf((minTens)));
                timerMinUnits.setText(String.valueOf((minUnits)));
                timerSecTens.setText(String.valueOf((secTens)));
                timerSecUnits.setText(String.valueOf((secUnits)));
                if (can) {
                    startTimer();
                }
            } catch (Exception e) {
                MobclickAgent.reportError(OrderWaitActivity.this, e);
                e.printStackTrace();
            }

        }
    };

    /**
     * Each call queues one more tick. One chain is kept because onStop removes pending ticks
     * before onStart can call caculateTime again, and the start button only starts a chain while
     * timerTapTime is still 0.
     */
    private void startTimer() {
        handler.postDelayed(timerListener, 1000); //一秒后走一次
    }


    @Override
    protected void onResume() {
        super.onResume();
        try {

            MobclickAgent.onPageStart("SplashScreen");
            MobclickAgent.onResume(this);
            // onStart has already run caculateTime by now. This step only swaps the start button
            // for the clock panel once a start time is stored.
            final OrderInfo orderInfo = OrderInfo.findByID(orderID);
            if (orderInfo == null) {
                ToastUtil.showMessage(this, "订单不存在");
                finish();
            } else {
                //判断是否已经开始计时等待
                if (0 != orderInfo.timerTapTime) {
                    startTimerButton.setTextColor(getResources().getColor(R.color.gray));
                    timing.setVisibility(View.VISIBLE);
                    startTimerButton.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            MobclickAgent.reportError(this, e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Rebuilds the clock from the time elapsed since the stored timerTapTime, so time spent off
     * screen is still counted. It then starts ticking. With no stored start time it only restores
     * the button's active colour.
     */
    private void caculateTime() {
        final OrderInfo orderInfo = OrderInfo.findByID(orderID);
        if (orderInfo == null) {
            ToastUtil.showMessage(this, "订单不存在");
            finish();
        } else {
            final long timerTapTime = orderInfo.timerTapTime;
            final long currentTime = System.currentTimeMillis();
            if (0 != timerTapTime) {
                //已经开始计时等待
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Whole seconds elapsed. Example: 6,125,000 ms gives 6125 s, which is 102
                        // min and 5 s, shown as 102:05. minHundreds is 102/100=1, minTens is
                        // 102/10%10=0, minUnits is 2, secTens is 0 and secUnits is 5.
                        long gapSecTime = (currentTime - timerTapTime)/1000;
                        long minHundreds = 0;
                        long minTens = 0;
                        // Below 100 minutes the hundreds digit stays 0, and below 10 minutes the
                        // tens digit stays 0. For 102 minutes both conditions hold.
                        if((gapSecTime/60)>99){
                            minHundreds = (gapSecTime/60)/100;
                        }
                        if((gapSecTime/60)>9){
                            minTens = (gapSecTime/60)/10%10;
                        }
                        long minUnits = (gapSecTime/60)%10;
                        long secTens = 0;
                        if((gapSecTime%60)>9){
                            secTens = (gapSecTime%60)/10;
                        }
                        long secUnits = (gapSecTime%60)%10;
                        timerSecUnits.setText(String.valueOf((secUnits)));
                        timerSecTens.setText(String.valueOf((secTens)));
                        timerMinUnits.setText(String.valueOf((minUnits)));
                        timerMinTens.setText(String.valueOf((minTens)));
                        timerMinHundreds.setText(String.valueOf((minHundreds)));
                        startTimerButton.setTextColor(getResources().getColor(R.color.gray));
                    }
                });
                // onStart runs on the UI thread, so the runnable above has already written the
                // digits. The first tick, one second later, therefore counts on from the rebuilt
                // value.
                startTimer();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // No stored start time: the button gets its active colour and no tick is
                        // queued.
                        startTimerButton.setTextColor(getResources().getColor(R.color.white));
                    }
                });
                //还没开始计时，等待
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            //判断是否已经开始计时等待
            caculateTime();
        } catch (Exception e) {
            MobclickAgent.reportError(this, e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Ticking goes on while the screen is only partly covered; onStop ends it.
            MobclickAgent.onPageEnd("SplashScreen");
            MobclickAgent.onPause(this);
        } catch (Exception e) {
            MobclickAgent.reportError(this, e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Stops ticking while the screen is hidden. The next onStart recomputes the count from
            // timerTapTime, so no time is lost.
            handler.removeCallbacks(timerListener);
            final OrderInfo orderInfo = OrderInfo.findByID(orderID);
            if (orderInfo == null) {
                ToastUtil.showMessage(this, "订单不存在");
                finish();
            } else {
                //运行在UI线程中操作UI
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A nonzero waitedTime keeps the clock panel in place of the start button.
                        if(orderInfo.waitedTime!=0){
                            timing.setVisibility(View.VISIBLE);
                            startTimerButton.setVisibility(View.GONE);
                        }
                    }
                });
            }
        } catch (Exception e) {
            MobclickAgent.reportError(this, e);
            e.printStackTrace();
        }
    }

    private void turnOnWiFi() {
        try {
            WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
            // Asks the system to switch Wi-Fi on.
            wm.setWifiEnabled(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Fetched once before the switch. The start-timer branch uses it, and the departure
            // dialog's listener captures it.
            final OrderInfo orderInfo = OrderInfo.findByID(orderID);
            switch (v.getId()) {
                case R.id.order_wait_call:
                    // Dials the phone number stored on the order.
                    Utils.call(this, OrderInfo.findByID(orderID).clientPhone);
                    break;
                case R.id.w4c_start_timer:
                    //判断是否已经开始计时
                    if (0 == orderInfo.timerTapTime) {
                        // Timing may begin only once the booked time has passed. Before that the
                        // start button stays visible and a toast says the appointment time has not
                        // been reached.
                        if (orderInfo.serverTime <= System.currentTimeMillis()) {
                            //保存计时开始时间
                            orderInfo.timerTapTime = System.currentTimeMillis();
                            // The start stamp is saved before the request is built, so arrivePlace
                            // and any later caculateTime use the same value.
                            orderInfo.update();
                            startTimerButton.setTextColor(getResources().getColor(R.color.gray));
                            startTimer(); //开始计时
                            // Only token, appKey and timestamp are taken from this object. The
                            // other form fields come straight from orderInfo.
                            ArriveBookParams param = new ArriveBookParams(orderInfo.driverId, orderID, orderInfo.timerTapTime);
                            Request request = new Request(App.me().getApiV1("arrivePlace"));
                            request.setMethod(HttpMethod.Post);
                            List<NameValuePair> list = new LinkedList<NameValuePair>();
                            list.add(new NameValuePair("driverID", String.valueOf(orderInfo.driverId)));
                            list.add(new NameValuePair("orderID", String.valueOf(orderInfo.id)));
                            list.add(new NameValuePair("arriveTime", String.valueOf(orderInfo.timerTapTime)));
                            list.add(new NameValuePair("token", param.getToken()));
                            list.add(new NameValuePair("appKey", param.appKey));
                            list.add(new NameValuePair("timestamp", param.timestamp));
                            UrlEncodedFormBody body = new UrlEncodedFormBody(list);
                            request.setHttpBody(body);
                            // The reply body is ignored, and failures go to HttpExcept. The local
                            // start time and the running clock stay in place whatever the server
                            // answers.
                            asyncExecutor.execute(request, new HttpModelHandler<ApiResult>() {
                                @Override
                                protected void onSuccess(ApiResult data, Response res) {
                                }

                                @Override
                                protected void onFailure(HttpException e, Response r) {
                                    new HttpExcept(OrderWaitActivity.this).handleException(e);
                                }
                            });

                            // The clock panel replaces the start button, so it cannot be tapped a
                            // second time.
                            timing.setVisibility(View.VISIBLE);
                            startTimerButton.setVisibility(View.GONE);
                        } else {
                            timing.setVisibility(View.GONE);
                            startTimerButton.setVisibility(View.VISIBLE);
                            ToastUtil.showMessage(this, "未到客户预约时间，不能计时！");
                        }
                    }
                    break;

                case R.id.w4c_start_driver:
                    // turnOnWiFi ignores any exception, so a failure there never blocks departing.
                    turnOnWiFi();
                    //判断是否存在Gps模块，如果存在再继续
                    if (!PhoneFunc.hasGps(this) || !PhoneFunc.isGPSEnable(this)) {
                        // Without GPS hardware or with location turned off, a voice prompt asks
                        // for location services and the settings screen opens. No dialog is shown,
                        // so the driver must tap again afterwards.
                        TTSUtils.play("请开启定位服务");
                        Intent gpsOptionsIntent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(gpsOptionsIntent);
                    } else {
                        // Ticking goes on while the dialog is up and stops only once the driver
                        // confirms, so cancelling leaves the clock running.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("温馨提示");
                        builder.setMessage("确定出发？");
                        builder.setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Ticking stops only here, once departure is confirmed.
                                        // The captured record's waitedTime is cleared and saved
                                        // before the stored copy is read back.
                                        dialog.dismiss();
                                        handler.removeCallbacks(timerListener);//关闭计时
                                        orderInfo.waitedTime = 0;
                                        orderInfo.update();
                                        // Reads the record back from storage so the branch below
                                        // sees the saved timerTapTime.
                                        OrderInfo storedOrder = OrderInfo.findByID(orderID);
                                        if(storedOrder.timerTapTime==0){
                                            //如果未记录开始时间
                                            storedOrder.waitedTime = 0;
                                            // Timing never started, so the departure moment serves
                                            // as both start and outset, and the waited time stays
                                            // 0.
                                            storedOrder.timerTapTime = System.currentTimeMillis();
                                            storedOrder.outsetTime = System.currentTimeMillis();//司机开车的时间点
                                            storedOrder.update();
                                        }else{
                                            //已经记录等待时间
                                            long timeGapMin = ((System.currentTimeMillis()-storedOrder.timerTapTime)/1000)/60;
                                            // Whole minutes waited, truncated. Example: a tap
                                            // 754,000 ms ago gives 754 s, which is 12 minutes.
                                            storedOrder.waitedTime = (int)timeGapMin;
                                            storedOrder.outsetTime = System.currentTimeMillis();
                                            storedOrder.update();
                                        }
                                        // Without a last known location startDrive still goes out,
                                        // with -1.0 for the driver's position.
                                        Location location = mApp.getLastKnownLocation();
                                        if (location == null) {
                                            location = new Location("");
                                            location.setLatitude(-1.0);
                                            location.setLongitude(-1.0);
                                        }
                                        if (location != null) {
                                            // As with arrivePlace, only token, appKey and
                                            // timestamp are read from this object. The form below
                                            // repeats the other values.
                                            final StartDriveParams params =
                                                    new StartDriveParams(storedOrder.driverId,
                                                            storedOrder.id, "", -1.0, -1.0,
                                                            storedOrder.timerTapTime, 0, 0L,
                                                            location.getLatitude(), location.getLongitude(), storedOrder.outsetTime);
                                            // The destination is posted as an empty name with -1.0
                                            // coordinates, and isWannaWc and workCarTime are sent
                                            // as 0.
                                            Request request = new Request(App.me().getApiV1("startDrive"));
                                            request.setMethod(HttpMethod.Post);
                                            List<NameValuePair> list = new LinkedList<NameValuePair>();
                                            list.add(new NameValuePair("driverID", String.valueOf(storedOrder.driverId)));
                                            list.add(new NameValuePair("orderID", String.valueOf(storedOrder.id)));
                                            list.add(new NameValuePair("toPlace", ""));
                                            list.add(new NameValuePair("toPlaceLatitude", String.valueOf(-1.0)));
                                            list.add(new NameValuePair("toPlaceLongitude", String.valueOf(-1.0)));
                                            list.add(new NameValuePair("arriveTime", String.valueOf(storedOrder.timerTapTime)));
                                            list.add(new NameValuePair("isWannaWc", String.valueOf(0)));
                                            list.add(new NameValuePair("workCarTime", String.valueOf(0)));
                                            list.add(new NameValuePair("driverLatitude", String.valueOf(location.getLatitude())));
                                            list.add(new NameValuePair("driverLongitude", String.valueOf(location.getLongitude())));
                                            list.add(new NameValuePair("startDriveTime", String.valueOf(storedOrder.outsetTime)));

                                            list.add(new NameValuePair("token", params.getToken()));
                                            list.add(new NameValuePair("appKey", params.appKey));
                                            list.add(new NameValuePair("timestamp", params.timestamp));
                                            UrlEncodedFormBody body = new UrlEncodedFormBody(list);
                                            request.setHttpBody(body);
                                            asyncExecutor.execute(request, new HttpModelHandler<ApiResult>() {
                                                @Override
                                                protected void onSuccess(ApiResult data, Response res) {
                                                }

                                                @Override
                                                protected void onFailure(HttpException e, Response r) {
                                                    new HttpExcept(OrderWaitActivity.this).handleException(e);
                                                }
                                            });
                                        }
                                        // 进入计价状态
                                        storedOrder.subStatus = 3;
                                        // Saves the new subStatus before handing over to the meter
                                        // screen.
                                        storedOrder.update();
                                        // The meter screen gets the order ID and requested=false.
                                        // finish removes this waiting screen so that Back does not
                                        // return to it.
                                        Intent intent = new Intent(OrderWaitActivity.this, OrderTheMeterActivity.class);
                                        intent.putExtra("orderID", orderID);
                                        intent.putExtra("requested", false);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                        // Cancel only closes the dialog, and the clock keeps running.
                        builder.setNegativeButton("取消", null);
                        builder.show();
                    }
                    break;
            }
        } catch (Exception e) {
            // Any exception in a click, including a failed order lookup, is reported and the
            // screen stays open.
            MobclickAgent.reportError(this, e);
            e.printStackTrace();
        }
    }
}
