/*
 * Shows a running wait clock for an order as five single-digit buttons (three minute digits, two
 * second digits). When the driver taps the wait button, it adds the waited minutes to the order
 * and moves on to the meter screen. On each onStart, if the order has a wait start time,
 * caculateTime rebuilds the digits from the wall clock and schedules the one-second tick. From
 * then on the tick advances the digits by reading them back from the buttons, so the button texts
 * are the clock's only running state. onStop removes the pending tick, and the next onStart
 * recomputes from the stored times.
 */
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

public class MiddleWaitActivity extends OrderBaseActivity implements View.OnClickListener {

    /**
     * Created on the activity's thread, so every posted tick runs on the UI thread, where the
     * Buttons may be changed.
     */
    private Handler handler = new Handler();
    /**
     * Clock digits: minutes (hundreds, tens, units) then seconds (tens, units).
     */
    private Button timerMinTens;
    private Button timerMinUnits;
    private Button timerSecTens;
    private Button timerSecUnits;
    private Button timerMinHundreds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_middle_wait);
        findViewById(R.id.middle_wait_btn).setOnClickListener(this);
        timerMinHundreds = (Button) findViewById(R.id.w4c_timer_0);
        timerMinTens = (Button) findViewById(R.id.w4c_timer_1);
        timerMinUnits = (Button) findViewById(R.id.w4c_timer_2);
        timerSecTens = (Button) findViewById(R.id.w4c_timer_3);
        timerSecUnits = (Button) findViewById(R.id.w4c_timer_4);

        // Defaults to 0 when the extra is missing; onClick looks the order up again by this id.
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
        // A zero tap time means the wait timer was never started. Nothing is computed or posted,
        // and the digits keep whatever text the layout gives them.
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
            // Each button must hold a decimal integer as its text, or parseInt throws; the clock
            // keeps no other counter.
            int minHundreds = Integer.parseInt(timerMinHundreds.getText().toString());
            int minTens = Integer.parseInt(timerMinTens.getText().toString());
            int minUnits = Integer.parseInt(timerMinUnits.getText().toString());
            int secTens = Integer.parseInt(timerSecTens.getText().toString());
            int secUnits = Integer.parseInt(timerSecUnits.getText().toString());

            boolean can = false;
            // Carries like an odometer whose seconds stop at 59. For example, 009:59 fails the
            // first three tests and takes the minTens branch, giving 010:00.
            if (secUnits < 9) {
                can = true;
                secUnits++;
            } else if (secTens < 5) {
                can = true;
                secTens++;
                secUnits = 0;
            } else if (minUnits < 9) {
                can = true;
                minUnits++;
                secTens = 0;
                secUnits = 0;
            } else if (minTens < 9) {
                can = true;
                minTens++;
                minUnits = 0;
                secTens = 0;
                secUnits = 0;
            } else if (minHundreds < 9) {
                can = true;
                minHundreds++;
                minTens = 0;
                minUnits = 0;
                secTens = 0;
                secUnits = 0;
            } else {
                minHundreds = 0;
                minTens = 0;
                minUnits = 0;
                secTens = 0;
                secUnits = 0;
            }

            timerMinHundreds.setText(String.valueOf(minHundreds));
            timerMinTens.setText(String.valueOf(minTens));
            timerMinUnits.setText(String.valueOf(minUnits));
            timerSecTens.setText(String.valueOf(secTens));
            timerSecUnits.setText(String.valueOf(secUnits));

            // Each tick schedules the next with a fresh postDelayed, so any lateness in running
            // the handler adds up until the next onStart recomputes from the wall clock.
            if (can) {
                startTimer();
            }
        }
    };


    private void startTimer() {
        handler.postDelayed(timerListener, 1000L);
    }

    /**
     * Sets the digits from the wall-clock time elapsed since midtimerTapTime, plus waitedTime in
     * minutes when that is nonzero, then starts the tick. Example with nothing saved: 3725 s
     * elapsed is 62 min 5 s, so minTens = 62/10%10 = 6, minUnits = 2, secTens = 0, secUnits = 5,
     * shown as 062:05.
     */
    private void caculateTime() {
        long timerTapTime = orderInfo.midtimerTapTime;
        long savedWaitTime = orderInfo.waitedTime;
        if (savedWaitTime == 0) {
            long currentTime = System.currentTimeMillis();
            long waitTime = (currentTime - timerTapTime) / 1000;
            long minHundreds = 0;
            long minTens = 0;
            long minUnits = 0;
            long secTens = 0;
            long secUnits = 0;
            if (waitTime / 60 > 99) {
                minHundreds = waitTime / 60 / 100;
            }
            if (waitTime / 60 > 9) {
                minTens = waitTime / 60 / 10 % 10;
            }
            minUnits = waitTime / 60 % 10;
            if (waitTime % 60 > 9) {
                secTens = waitTime % 60 / 10;
            }
            secUnits = waitTime % 60 % 10;
            timerSecUnits.setText(String.valueOf(secUnits));
            timerSecTens.setText(String.valueOf(secTens));
            timerMinUnits.setText(String.valueOf(minUnits));
            timerMinTens.setText(String.valueOf(minTens));
            timerMinHundreds.setText(String.valueOf(minHundreds));
            startTimer();
        } else {
            long currentTime = System.currentTimeMillis();
            // waitedTime is in minutes, so it is turned into milliseconds before the sum. With
            // waitedTime 2 and 30 s elapsed, (30000 + 120000) / 1000 = 150 s, shown as 002:30.
            long waitTime = (currentTime - timerTapTime + savedWaitTime * 60 * 1000) / 1000;

            long minHundreds = 0;
            long minTens = 0;
            long minUnits = 0;
            long secTens = 0;
            long secUnits = 0;
            if (waitTime / 60 > 99) {
                minHundreds = waitTime / 60 / 100;
            }
            if (waitTime / 60 > 9) {
                minTens = waitTime / 60 / 10 % 10;
            }
            minUnits = waitTime / 60 % 10;
            if (waitTime % 60 > 9) {
                secTens = waitTime % 60 / 10;
            }
            secUnits = waitTime % 60 % 10;
            timerSecUnits.setText(String.valueOf(secUnits));
            timerSecTens.setText(String.valueOf(secTens));
            timerMinUnits.setText(String.valueOf(minUnits));
            timerMinTens.setText(String.valueOf(minTens));
            timerMinHundreds.setText(String.valueOf(minHundreds));

            startTimer();
        }
    }

    @Override
    public void onClick(View view) {
        // The order is reloaded by id instead of using orderInfo, and the changes are written back
        // through update.
        OrderInfo order = OrderInfo.findByID(orderID);

        switch (view.getId()) {
            case R.id.middle_wait_btn:
                if (order != null) {
                    long stopTime = System.currentTimeMillis();
                    // Whole minutes only: a 125 s wait adds 2 to waitedTime and the other 5 s are
                    // dropped; a wait timer never started adds nothing.
                    int timeGapMin = order.midtimerTapTime == 0 ? 0 : (int) ((stopTime - order.midtimerTapTime) / 1000 / 60);
                    order.waitedTime += timeGapMin;
                    // Sub-status 3 is stored together with the added minutes in one update before
                    // leaving this screen.
                    order.subStatus = 3;
                    order.update();

                    // Stops the tick at once rather than leaving it to onStop.
                    handler.removeCallbacks(timerListener);
                    finish();
                    overridePendingTransition(R.anim.slideinleft, R.anim.slideoutright);
                    // The meter screen receives the same order id and a requested flag of false.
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
