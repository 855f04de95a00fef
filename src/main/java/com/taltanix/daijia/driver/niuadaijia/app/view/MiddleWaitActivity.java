package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * Shows the running wait for one order; the button adds the waited minutes to the order and opens
 * OrderTheMeterActivity.
 */
public class MiddleWaitActivity extends OrderBaseActivity implements View.OnClickListener {

    private Handler handler = new Handler();
    /**
     * Clock digits read timerO, timerA, timerB (minutes) then timerC, timerD (seconds).
     */
    private Button timerA;
    private Button timerB;
    private Button timerC;
    private Button timerD;
    private Button timerO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_middle_wait);
        findViewById(R.id.middle_wait_btn).setOnClickListener(this);
        timerO = (Button) findViewById(R.id.w4c_timer_0);
        timerA = (Button) findViewById(R.id.w4c_timer_1);
        timerB = (Button) findViewById(R.id.w4c_timer_2);
        timerC = (Button) findViewById(R.id.w4c_timer_3);
        timerD = (Button) findViewById(R.id.w4c_timer_4);

        orderID = getIntent().getLongExtra("orderID", 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen"); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }


    @Override
    protected void onStart() {
        super.onStart();
        long timerTapTime = orderInfo.midtimerTapTime;
        if (0 != timerTapTime) {
            caculateTime();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The tick keeps running while the screen is only partly covered; onStop drops it and
        // the next onStart rebuilds the display from the tap time, so time spent hidden is still
        // counted.
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(timerListener);
    }

    // Advances the five-digit minutes/seconds display by one second
    private Runnable timerListener = new Runnable() {
        @Override
        public void run() {
            // Runs only after caculateTime has filled all five buttons with digits; parseInt would
            // throw on other text.
            int minO = Integer.parseInt(timerO.getText().toString());
            int minA = Integer.parseInt(timerA.getText().toString());
            int minB = Integer.parseInt(timerB.getText().toString());
            int secA = Integer.parseInt(timerC.getText().toString());
            int secB = Integer.parseInt(timerD.getText().toString());

            boolean can = false;
            if (secB < 9) {
                can = true;
                secB++;
            } else if (secA < 5) {
                can = true;
                secA++;
                secB = 0;
            } else if (minB < 9) {
                can = true;
                minB++;
                secA = 0;
                secB = 0;
            } else if (minA < 9) {
                can = true;
                minA++;
                minB = 0;
                secA = 0;
                secB = 0;
            } else if (minO < 9) {
                can = true;
                minO++;
                minA = 0;
                minB = 0;
                secA = 0;
                secB = 0;
            } else {
                minO = 0;
                minA = 0;
                minB = 0;
                secA = 0;
                secB = 0;
            }

            timerO.setText(String.valueOf(minO));
            timerA.setText(String.valueOf(minA));
            timerB.setText(String.valueOf(minB));
            timerC.setText(String.valueOf(secA));
            timerD.setText(String.valueOf(secB));

            if (can) {
                startTimer();
            }
        }
    };


    private void startTimer() {
        // Each tick is queued 1 s after the previous one ran, so drift is corrected only when
        // caculateTime runs again.
        handler.postDelayed(timerListener, 1000L);
    }

    private void caculateTime() {
        long timerTapTime = orderInfo.midtimerTapTime;
        long savedWaitTime = orderInfo.waitedTime;
        // waitedTime holds earlier waiting in whole minutes; at 0 only the time since the tap is
        // shown.
        if (savedWaitTime == 0) {
            long currentTime = System.currentTimeMillis();
            long waitTime = (currentTime - timerTapTime) / 1000;
            long gapMinO = 0;
            long gapMinA = 0;
            long gapMinB = 0;
            long gapSecA = 0;
            long gapSecB = 0;
            // Split seconds into digits, e.g. 3725 s is 62 min 5 s, giving 0,6,2,0,5; the if
            // guards only skip values that would be 0 anyway.
            if (waitTime / 60 > 99) {
                gapMinO = waitTime / 60 / 100;
            }
            if (waitTime / 60 > 9) {
                gapMinA = waitTime / 60 / 10 % 10;
            }
            gapMinB = waitTime / 60 % 10;
            if (waitTime % 60 > 9) {
                gapSecA = waitTime % 60 / 10;
            }
            gapSecB = waitTime % 60 % 10;
            timerD.setText(String.valueOf(gapSecB));
            timerC.setText(String.valueOf(gapSecA));
            timerB.setText(String.valueOf(gapMinB));
            timerA.setText(String.valueOf(gapMinA));
            timerO.setText(String.valueOf(gapMinO));
            startTimer();
        } else {
            long currentTime = System.currentTimeMillis();
            // Earlier minutes are turned into ms before dividing: tapped 125 s ago with waitedTime
            // 3 gives (125000 + 180000) / 1000 = 305 s, shown as 0,0,5,0,5.
            long waitTime = (currentTime - timerTapTime + savedWaitTime * 60 * 1000) / 1000;

            long gapMinO = 0;
            long gapMinA = 0;
            long gapMinB = 0;
            long gapSecA = 0;
            long gapSecB = 0;
            if (waitTime / 60 > 99) {
                gapMinO = waitTime / 60 / 100;
            }
            if (waitTime / 60 > 9) {
                gapMinA = waitTime / 60 / 10 % 10;
            }
            gapMinB = waitTime / 60 % 10;
            if (waitTime % 60 > 9) {
                gapSecA = waitTime % 60 / 10;
            }
            gapSecB = waitTime % 60 % 10;
            timerD.setText(String.valueOf(gapSecB));
            timerC.setText(String.valueOf(gapSecA));
            timerB.setText(String.valueOf(gapMinB));
            timerA.setText(String.valueOf(gapMinA));
            timerO.setText(String.valueOf(gapMinO));

            startTimer();
        }
    }

    @Override
    public void onClick(View view) {
        OrderInfo order = OrderInfo.findByID(orderID);

        switch (view.getId()) {
            case R.id.middle_wait_btn:
                if (order != null) {
                    long stopTime = System.currentTimeMillis();
                    // Whole minutes only: a 125 s wait adds 2 to waitedTime and the other 5 s are
                    // dropped; a wait timer never started adds nothing.
                    int timeGapMin = order.midtimerTapTime == 0 ? 0 : (int) ((stopTime - order.midtimerTapTime) / 1000 / 60);
                    order.waitedTime += timeGapMin;
                    order.subStatus = 3;
                    order.update();

                    handler.removeCallbacks(timerListener);
                    finish();
                    overridePendingTransition(R.anim.slideinleft, R.anim.slideoutright);
                    Intent intent = new Intent(this, OrderTheMeterActivity.class);
                    intent.putExtra("orderID", orderID);
                    intent.putExtra("requested", false);
                    startActivity(intent);
                } else {
                    ToastUtil.showMessage(this, "订单不存在");
                    finish();
                }
                break;
            default:
                break;
        }

    }
}
