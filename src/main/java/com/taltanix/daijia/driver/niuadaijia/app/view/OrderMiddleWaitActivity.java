package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.umeng.analytics.MobclickAgent;

/**
 * Shows the waiting time of a stop during an order as five digit buttons: three for minutes
 * (hundreds, tens, units) and two for seconds (tens, units).
 */
public class OrderMiddleWaitActivity extends OrderBaseActivity implements View.OnClickListener {

	private Button timerMinHundreds, timerMinTens, timerMinUnits, timerSecTens, timerSecUnits;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.order_middle_wait_activity);

		this.findViewById(R.id.mid_end_time).setOnClickListener(this);
		timerMinHundreds = (Button) findViewById(R.id.w4c_timer_0);
		timerMinTens = (Button) findViewById(R.id.w4c_timer_1);
		timerMinUnits = (Button) findViewById(R.id.w4c_timer_2);
		timerSecTens = (Button) findViewById(R.id.w4c_timer_3);
		timerSecUnits = (Button) findViewById(R.id.w4c_timer_4);

		// The default is 0 when the extra is absent.
		orderID = getIntent().getLongExtra("orderID", 0L);
	}

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		long timerTapTime = orderInfo.midtimerTapTime;
		// A zero tap time means the wait timer was never started, so the digits keep their layout
		// text.
		if (0 != timerTapTime) {
			caculateTime();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ticks go on while the screen is only partly covered and stop in onStop. onStart
		// recomputes from the stored tap time, so no time is lost.
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		handler.removeCallbacks(timerListener);
	}

	/**
	 * Adds one second to the displayed digits like an odometer. The seconds tens digit rolls over
	 * after 5, the others after 9. Example: 0 1 2 5 9 becomes 0 1 3 0 0. Past 999:59 every digit
	 * resets to 0 and no further tick is scheduled.
	 */
	private Runnable timerListener = new Runnable() {
		@Override
		public void run() {
			// Each button must hold a single integer, or parseInt throws.
			int minHundreds = Integer.parseInt(timerMinHundreds.getText().toString());
			int minTens = Integer.parseInt(timerMinTens.getText().toString());
			int minUnits = Integer.parseInt(timerMinUnits.getText().toString());
			int secTens = Integer.parseInt(timerSecTens.getText().toString());
			int secUnits = Integer.parseInt(timerSecUnits.getText().toString());
			boolean advanced = false;
			if (secUnits < 9) {
				secUnits++;
				advanced = true;
			} else {
				if (secTens < 5) {
					secTens++;
					secUnits = 0;
					advanced = true;
				} else if (minUnits < 9) {
					minUnits++;
					secTens = 0;
					secUnits = 0;
					advanced = true;
				} else if (minTens < 9) {
					minTens++;
					minUnits = 0;
					secTens = 0;
					secUnits = 0;
					advanced = true;
				} else if (minHundreds < 9) {
					minHundreds++;
					minTens = 0;
					minUnits = 0;
					secTens = 0;
					secUnits = 0;
					advanced = true;
				} else {
					minHundreds = 0;
					minTens = 0;
					minUnits = 0;
					secTens = 0;
					secUnits = 0;
					advanced = false;
				}
			}
			timerMinHundreds.setText(String.valueOf(minHundreds));
			timerMinTens.setText(String.valueOf(minTens));
			timerMinUnits.setText(String.valueOf(minUnits));
			timerSecTens.setText(String.valueOf(secTens));
			timerSecUnits.setText(String.valueOf(secUnits));
			if (advanced) {
				startTimer();
			}
		}
	};

	private void startTimer() {
		// Each tick schedules the next one, so delays add up. caculateTime resynchronises from the
		// wall clock on every start.
		handler.postDelayed(timerListener, 1000);
	}

	/**
	 * Splits the elapsed time into digits. Example: 754 s is 12 min 34 s, giving 0, 1, 2 and 3, 4.
	 */
	private void caculateTime() {
		long timer_start_time = orderInfo.midtimerTapTime;
		long now_time = System.currentTimeMillis();

		long elapsedSeconds = (now_time - timer_start_time) / 1000;

		long minHundreds = elapsedSeconds / 60 > 99 ? elapsedSeconds / 60 / 100 : 0;

		long minTens = elapsedSeconds / 60 > 9 ? elapsedSeconds / 60 / 10 % 10 : 0;

		long minUnits = elapsedSeconds / 60 % 10;

		long secTens = elapsedSeconds % 60 > 9 ? elapsedSeconds % 60 / 10 : 0;

		long secUnits = elapsedSeconds % 60 % 10;

		timerSecUnits.setText(String.valueOf(secUnits));
		timerSecTens.setText(String.valueOf(secTens));
		timerMinUnits.setText(String.valueOf(minUnits));
		timerMinTens.setText(String.valueOf(minTens));
		timerMinHundreds.setText(String.valueOf(minHundreds));
		startTimer();
	}

	@Override
	public void onClick(View view) {
		final OrderInfo order = OrderInfo.findByID(orderID);
		switch (view.getId()) {
		case R.id.mid_end_time:
			LayoutInflater inflater = getLayoutInflater();
			final AlertDialog dialogR = new AlertDialog.Builder(this).create();
			dialogR.setView(inflater.inflate(R.layout.change_state_dialog, null));
			dialogR.show();

			// The layout is applied after show(), so it replaces the dialog's default content.
			dialogR.getWindow().setContentView(inflater.inflate(R.layout.change_state_dialog, null));
			TextView endTV = (TextView) dialogR.getWindow().findViewById(R.id.change_state_tx);
			endTV.setText("确定继续前往目的地？");

			dialogR.getWindow().findViewById(R.id.change_state_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialogR.dismiss();
				}
			});

			dialogR.getWindow().findViewById(R.id.change_state_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogR.dismiss();
					
					// Whole minutes only: 119 s adds 1. The result is added to any waiting time
					// already recorded; a wait timer never started adds nothing.
					int timeGapMin = order.midtimerTapTime == 0 ? 0 : (int) ((System.currentTimeMillis() - order.midtimerTapTime) / 1000 / 60);
					order.waitedTime = order.waitedTime + timeGapMin;
					order.subStatus = 3;
					// The order is saved before leaving so the next screen loads the updated
					// order.
					order.update();
					
					// Pending ticks are removed so the runnable does not run after finish().
					handler.removeCallbacks(timerListener);
					finish();
					overridePendingTransition(R.anim.slideinleft, R.anim.slideoutright);
					Intent intent = new Intent(OrderMiddleWaitActivity.this, OrderArriveActivity.class);
					intent.putExtra("orderID", orderID);
					intent.putExtra("requested", false);
					startActivity(intent);
				}
			});
			break;
		}
	}
}
