/*
 * Base screen for the app's activities: each instance registers with the application object, can
 * show over the lock screen and turn the display on, and builds its own asynchronous HTTP
 * executor. Back presses are filtered so that a quick second press asks for confirmation.
 * Confirming goes through changeWorkState, which refuses while the driver has any counted task and
 * otherwise posts an offline request. A successful reply stores the returned driver record, stops
 * location tracking, notifies the application and closes the screen.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.DriverApp;
import com.taltanix.daijia.driver.niuadaijia.app.data.DriverInfo;
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.model.ApiResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.DriverIDParams;
import com.taltanix.daijia.driver.niuadaijia.app.service.LocationService;
import com.taltanix.daijia.driver.niuadaijia.app.utils.CrashHandler;
import com.taltanix.daijia.driver.niuadaijia.app.utils.HttpExcept;
import com.taltanix.daijia.driver.niuadaijia.app.utils.TTSUtils;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.UrlEncodedFormBody;
import com.taltanix.daijia.driver.niuadaijia.app.view.fragment.ShowFragment;
import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExecutor;
import com.litesuits.http.data.NameValuePair;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends FragmentActivity {
	protected DriverApp mApp;
	/**
	 * Set by the first Back press and cleared 500 ms later by a timer; while it is true, another
	 * Back press opens the exit dialog.
	 */
	private volatile boolean isExit = false;
	/**
	 * Set to true only by that timer and not cleared anywhere in this class; once it is true, a
	 * Back press made while isExit is false finishes the activity.
	 */
	private volatile boolean quit = false;

	private HttpAsyncExecutor asyncExecutor;
	/**
	 * Filled from the application in changeWorkState and replaced by the server's copy after a
	 * successful offline call; getDatas reads its id, so it must be set first.
	 */
	private DriverInfo driver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window can appear over the lock screen, switch the display on and dismiss a
		// non-secure keyguard when this screen comes to the front.
		getWindow().addFlags(//
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED//
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON//
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		this.overridePendingTransition(R.anim.slideinright,
				R.anim.slideoutleft);
		// The client and executor belong to this instance; the field is private, so only
		// changeWorkState here posts through it.
		LiteHttpClient client = LiteHttpClient.newApacheHttpClient(this);
		asyncExecutor = HttpAsyncExecutor.newInstance(client);
		// mApp must be assigned before addActivity, and before any subclass code that uses it
		// after calling super.onCreate.
		mApp = (DriverApp) DriverApp.getContext();
		mApp.addActivity(this);
		new CrashHandler(mApp);

	}

	/**
	 * 退出确认对话框
	 * 
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				changeWorkState();
			}
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 事件拦截
	 * 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first down event of a Back press is handled; auto-repeats from holding the key
		// are ignored.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (!isExit) {
				isExit = true;
				Timer tExit = new Timer();
				tExit.schedule(new TimerTask() {
					@Override
					public void run() {
						isExit = false;
						quit = true;
						tExit.cancel();
					}
				}, 500);
				// On the very first press quit is still false, because the timer has not run yet;
				// it is true only if an earlier timer has fired.
				if (quit) {
					finish();
				}
			} else {

				dialog();
			}
		}
		// Returning false reports the key as not consumed, for Back and for every other key.
		return false;
	}

	/**
	 * 统计任务数量
	 * 
	 * @return 新任务、执行中任务和已完成任务的总数
	 */
	private long getDatas() {
		// driver must already be set, so this is reached only from changeWorkState after its null
		// check. Example: 1 new, 0 running and 2 done tasks sum to 3, which blocks going offline.
		long countNew = OrderInfo.countNewTask(driver.id);
		long countNow = OrderInfo.countExcuteTask(driver.id);
		long countDone = OrderInfo.countFinishTask(driver.id);
		return countNew + countNow + countDone;
	}

	/**
	 * 下班
	 */
	private void changeWorkState() {
		driver = mApp.getDriverInfo();
		if (driver != null) {
			// Going offline is allowed only when all three counts are zero; otherwise a spoken
			// prompt plays and no request is sent.
			if (getDatas() == 0) {
				final ShowFragment newFragment = ShowFragment.newInstance("更改中。。。");
				newFragment.show(getSupportFragmentManager(), "SHOW");
				// DriverIDParams only supplies the token, appKey and timestamp, which are copied
				// by hand into a form-encoded POST body alongside the id.
				DriverIDParams params = new DriverIDParams(driver.id);
				Request request = new Request(App.me().getApiV1("offline"));
				request.setMethod(HttpMethod.Post);
				List<NameValuePair> list = new LinkedList<NameValuePair>();
				list.add(new NameValuePair("id", String.valueOf(driver.id)));
				list.add(new NameValuePair("token", params.getToken()));
				list.add(new NameValuePair("appKey", params.appKey));
				list.add(new NameValuePair("timestamp", params.timestamp));
				request.setHttpBody(new UrlEncodedFormBody(list));
				asyncExecutor.execute(request, new HttpModelHandler<ApiResult>() {
					@Override
					protected void onFailure(HttpException e, Response resp) {
						// The progress fragment is dismissed only while it is resumed; in any
						// other state it is left alone.
						if (newFragment != null) {
							if (newFragment.isResumed()) {
								newFragment.dismiss();
							}
						}
						new HttpExcept(BaseActivity.this).handleException(e);
					}

					@Override
					protected void onSuccess(ApiResult result, Response resp) {
						if (newFragment != null) {
							if (newFragment.isResumed()) {
								newFragment.dismiss();
							}
						}
						// Code 0 means success; any other code leaves the driver online and shows
						// the server's message.
						if (result.code == 0) {
							driver = result.getData(DriverInfo.class);
							driver.update();
							// The stop action is sent to LocationService before the application's
							// exit hook runs and this screen closes.
							Intent intent = new Intent(BaseActivity.this, LocationService.class);
							intent.setAction(LocationService.ACTION_STOP_LOCATION);
							startService(intent);
							mApp.onClokExit();
							finish();
						} else {
							ToastUtil.showMessage(BaseActivity.this, result.message);
						}

					}
				});
			} else {
				TTSUtils.play("您还有未完成的任务");
			}
		}
	}
}
