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
 * Shows the waiting time of a stop during an order as five digit buttons: O, A and B are minutes
 * (hundreds, tens, units), C and D are seconds (tens, units).
 */
public class OrderMiddleWaitActivity extends OrderBaseActivity implements View.OnClickListener {

	private Button timerO, timerA, timerB, timerC, timerD;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.order_middle_wait_activity);

		this.findViewById(R.id.mid_end_time).setOnClickListener(this);
		timerO = (Button) findViewById(R.id.w4c_timer_0);
		timerA = (Button) findViewById(R.id.w4c_timer_1);
		timerB = (Button) findViewById(R.id.w4c_timer_2);
		timerC = (Button) findViewById(R.id.w4c_timer_3);
		timerD = (Button) findViewById(R.id.w4c_timer_4);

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
	 * Adds one second to the displayed digits like an odometer. C rolls over after 5, the others
	 * after 9. Example: 0 1 2 5 9 becomes 0 1 3 0 0. Past 999:59 every digit resets to 0 and no
	 * further tick is scheduled.
	 */
	private Runnable timerListener = new Runnable() {
		@Override
		public void run() {
			// Each button must hold a single integer, or parseInt throws.
			int timerTimeO = Integer.parseInt(timerO.getText().toString());
			int timerTimeA = Integer.parseInt(timerA.getText().toString());
			int timerTimeB = Integer.parseInt(timerB.getText().toString());
			int timerTimeC = Integer.parseInt(timerC.getText().toString());
			int timerTimeD = Integer.parseInt(timerD.getText().toString());
			boolean condition = false;
			if (timerTimeD < 9) {
				timerTimeD++;
				condition = true;
			} else {
				if (timerTimeC < 5) {
					timerTimeC++;
					timerTimeD = 0;
					condition = true;
				} else if (timerTimeB < 9) {
					timerTimeB++;
					timerTimeC = 0;
					timerTimeD = 0;
					condition = true;
				} else if (timerTimeA < 9) {
					timerTimeA++;
					timerTimeB = 0;
					timerTimeC = 0;
					timerTimeD = 0;
					condition = true;
				} else if (timerTimeO < 9) {
					timerTimeO++;
					timerTimeA = 0;
					timerTimeB = 0;
					timerTimeC = 0;
					timerTimeD = 0;
					condition = true;
				} else {
					timerTimeO = 0;
					timerTimeA = 0;
					timerTimeB = 0;
					timerTimeC = 0;
					timerTimeD = 0;
					condition = false;
				}
			}
			timerO.setText(String.valueOf(timerTimeO));
			timerA.setText(String.valueOf(timerTimeA));
			timerB.setText(String.valueOf(timerTimeB));
			timerC.setText(String.valueOf(timerTimeC));
			timerD.setText(String.valueOf(timerTimeD));
			if (condition) {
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
	 * Splits the elapsed time into digits. Example: 754 s is 12 min 34 s, giving O 0, A 1, B 2, C
	 * 3, D 4.
	 */
	private void caculateTime() {
		long timer_start_time = orderInfo.midtimerTapTime;
		long now_time = System.currentTimeMillis();

		long deviationTime_s = (now_time - timer_start_time) / 1000;

		long deviationTime_m_o = deviationTime_s / 60 > 99 ? deviationTime_s / 60 / 100 : 0;

		long deviationTime_m_a = deviationTime_s / 60 > 9 ? deviationTime_s / 60 / 10 % 10 : 0;

		long deviationTime_m_b = deviationTime_s / 60 % 10;

		long deviationTime_s_a = deviationTime_s % 60 > 9 ? deviationTime_s % 60 / 10 : 0;

		long deviationTime_s_b = deviationTime_s % 60 % 10;

		timerD.setText(String.valueOf(deviationTime_s_b));
		timerC.setText(String.valueOf(deviationTime_s_a));
		timerB.setText(String.valueOf(deviationTime_m_b));
		timerA.setText(String.valueOf(deviationTime_m_a));
		timerO.setText(String.valueOf(deviationTime_m_o));
		startTimer();
	}

	@Override
	public void onClick(View view) {
		final OrderInfo order = OrderInfo.findByID(orderID);
		switch (view.getId()) {
		case R.id.mid_end_time:
			LayoutInflater inflater_ = getLayoutInflater();
			final AlertDialog dialogR = new AlertDialog.Builder(this).create();
			dialogR.setView(inflater_.inflate(R.layout.change_state_dialog, null));
			dialogR.show();

			// The layout is applied after show(), so it replaces the dialog's default content.
			dialogR.getWindow().setContentView(inflater_.inflate(R.layout.change_state_dialog, null));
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
				public void onClick(View arg0) {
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
					Intent localIntent = new Intent(OrderMiddleWaitActivity.this, OrderArriveActivity.class);
					localIntent.putExtra("orderID", orderID);
					localIntent.putExtra("requested", false);
					startActivity(localIntent);
				}
			});
			break;
		}
	}
}
