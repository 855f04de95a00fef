/*
 * Shows the running distance and fare of an order while it is metered, and lets the driver change
 * the destination, start a midway wait, or go on to settlement. onStart starts the calculating
 * service with the order id and shows the stored order. The LocationReceiver, registered in
 * onCreate and unregistered in onDestroy, rereads the order on every location broadcast and
 * redraws both figures. The wait and settle paths each stop the service, store the trip minutes
 * counted from outsetTime, set a sub-status, save the order, open the next screen and finish.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.adapter.AppManager;
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.location.BDLocManager;
import com.taltanix.daijia.driver.niuadaijia.app.service.CalculaterService;
import com.taltanix.daijia.driver.niuadaijia.app.utils.CalculateUtils;
import com.taltanix.daijia.driver.niuadaijia.app.utils.NumberUtils;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;

public class OrderTheMeterActivity extends OrderBaseActivity implements View.OnClickListener
{
	private TextView temer_run_distance, temer_run_money;
	private Button meter_des_btn, meter_wait_btn, meter_settle_btn;
	private LocationReceiver receiver;
	/**
	 * Only the settle dialog reads this flag. It turns true the first time onStart or a broadcast
	 * finds the order, and nothing here sets it back.
	 */
	private boolean priceUpdate=false;// 是否计算了费用

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_the_meter);
		// Keeps the display awake for as long as the meter screen is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		AppManager.getAppManager().addActivity(this);

		CalculateUtils cu = new CalculateUtils(orderID);

		temer_run_distance = (TextView) findViewById(R.id.temer_run_distance);
		temer_run_money = (TextView) findViewById(R.id.temer_run_money);
		meter_des_btn = (Button) findViewById(R.id.meter_des_btn);
		meter_des_btn.setOnClickListener(this);
		meter_wait_btn = (Button) findViewById(R.id.meter_wait_btn);
		meter_wait_btn.setOnClickListener(this);
		meter_settle_btn = (Button) findViewById(R.id.meter_settle_btn);
		meter_settle_btn.setOnClickListener(this);

		// The receiver stays registered until onDestroy, so figures keep updating while the screen
		// is stopped.
		receiver = new LocationReceiver();
		IntentFilter filter = new IntentFilter(BDLocManager.ON_GET_LOCATION);
		registerReceiver(receiver, filter);

	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// This runs on every onStart, so returning to the screen starts the service again after a
		// wait or another screen stopped it.
		Intent intent = new Intent(this, CalculaterService.class);
		intent.putExtra("orderID", orderID);
		startService(intent);
		orderInfo = OrderInfo.findByID(orderID);
		if (orderInfo != null)
		{
			priceUpdate=true;
			temer_run_distance.setText(NumberUtils.formatToOne(orderInfo.mileage));
			// Casting to long drops the fraction, so a fare of 38.9 shows as "38".
			temer_run_money.setText((long) orderInfo.shouldCash + "");
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{

		switch (v.getId())
		{
			case R.id.meter_des_btn:// 更改目的 修改目的地

				Intent workCarIntent = new Intent(this, OrderTargetActivity.class);
				workCarIntent.putExtra("orderID", orderID);
				startActivity(workCarIntent);

				break;
			case R.id.meter_wait_btn:// 中途等待

				// The order is reread because the service may have changed it in storage since it
				// was last shown.
				orderInfo = OrderInfo.findByID(orderID);
				if (orderInfo == null)
				{
					ToastUtil.showMessage(this, "订单不存在");
					finish();
					break;
				}

				Intent it = new Intent(this, CalculaterService.class);
				stopService(it);


				// Records when the midway wait began.
				orderInfo.midtimerTapTime = System.currentTimeMillis();


				long currentTimeStamp = System.currentTimeMillis();
				// The trip time is stored in whole minutes, truncated. For example, 1,540,000 ms
				// since outsetTime gives 1540 s and then 25 minutes.
				long mill = currentTimeStamp - orderInfo.outsetTime;
				long sec = mill / 1000;
				orderInfo.travelTime = (int) (sec / 60);
				// The wait path saves sub-status 5. The settle path saves 4.
				orderInfo.subStatus = 5;
				orderInfo.update();


				Intent intent = new Intent(this, MiddleWaitActivity.class);
				intent.putExtra("orderID", orderID);
				startActivity(intent);
				this.finish();
				break;
			case R.id.meter_settle_btn:// 确认结算
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("温馨提示");
				builder.setMessage("确定前往结算中心？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// Until the order has been read once, settling only shows a "calculating
						// the fare, please wait" toast and the meter keeps running.
						if (priceUpdate)
						{
							Intent stopIt = new Intent(OrderTheMeterActivity.this, CalculaterService.class);
							stopService(stopIt);

							orderInfo = OrderInfo.findByID(orderID);
							if (orderInfo == null)
							{
								ToastUtil.showMessage(OrderTheMeterActivity.this, "订单不存在");
								OrderTheMeterActivity.this.finish();
								return;
							}
							long currentTimeStamp = System.currentTimeMillis();
							long mill = currentTimeStamp - orderInfo.outsetTime;
							long sec = mill / 1000;
							orderInfo.travelTime = (int) (sec / 60);
							orderInfo.subStatus = 4;
							// Only settlement stamps a finish time. The wait path leaves it unset.
							orderInfo.finishTime = System.currentTimeMillis();
							orderInfo.update();

							Intent intent = new Intent(OrderTheMeterActivity.this, OrderSettleActivity.class);
							intent.putExtra("orderID", orderID);
							startActivity(intent);
							OrderTheMeterActivity.this.finish();
						}
						else {
							ToastUtil.showMessage(OrderTheMeterActivity.this,"正在计算费用，请稍后...");
						}

					}
				});
				builder.setNegativeButton("取消", null);
				builder.show();

				break;
			default:
				break;
		}

	}

	class LocationReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

			// The broadcast's contents are ignored. The figures always come from the order as
			// stored, and the screen closes if the order has been deleted.
			orderInfo = OrderInfo.findByID(orderID);
			if (orderInfo != null)
			{
				priceUpdate=true;

				temer_run_distance.setText(NumberUtils.formatToOne(orderInfo.mileage));
				temer_run_money.setText((long) orderInfo.shouldCash + "");
			}
			else {
				ToastUtil.showMessage(OrderTheMeterActivity.this,"订单不存在");
				OrderTheMeterActivity.this.finish();
			}
		}
	}
}
