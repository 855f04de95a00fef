/*
 * Receives push broadcasts whose extras carry an integer "action": one kind delivers a JSON
 * payload that is parsed into a PushMessage and dispatched by its type string, and the other
 * delivers a client id that is registered on the server for the logged-in driver. Both kinds are
 * ignored while the app reports a driver id of 0. handlePushMessage updates local order and driver
 * records and plays speech or sounds. It shows a status-bar notification when the app is in the
 * background or the NewWorkTips activity when it is in front, and sends broadcasts so open screens
 * refresh. Order fetches, device binding and device-info reports go out as asynchronous form POSTs
 * through LiteHttp, with results handled in callbacks.
 */
package com.taltanix.daijia.driver.niuadaijia.app.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.DriverApp;
import com.taltanix.daijia.driver.niuadaijia.app.data.DriverInfo;
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.data.SettingsInfo;
import com.taltanix.daijia.driver.niuadaijia.app.model.ApiResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.PushMessage;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.BindParams;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.NewOrderParams;
import com.taltanix.daijia.driver.niuadaijia.app.phone.PhoneFunc;
import com.taltanix.daijia.driver.niuadaijia.app.service.PlayService;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ApiAdapterFactory;
import com.taltanix.daijia.driver.niuadaijia.app.utils.HttpExcept;
import com.taltanix.daijia.driver.niuadaijia.app.utils.TTSUtils;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.Utils;
import com.taltanix.daijia.driver.niuadaijia.app.view.MainActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.NewWorkTips;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderBaseActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.fragment.WorkFragment;
import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExecutor;
import com.litesuits.http.data.Json;
import com.litesuits.http.data.NameValuePair;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.content.UrlEncodedFormBody;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;

import java.util.LinkedList;
import java.util.List;

/**
 * 个推push消息广播接收.
 */
@SuppressLint("CommitPrefEdits")
public class PushReceiver extends BroadcastReceiver {
	/**
	 * 主界面刷新广播
	 */
	public static final String ACTION_REFRESH_HOME = "com.taltanix.daijia.driver.niuadaijia.app.view.ACTION_REFRESH_HOME";
	/**
	 * Application instance, cast from DriverApp.getContext(); every handler reads the driver id,
	 * the order-executing flag and the driver record through it.
	 */
	private DriverApp mApp;
	/**
	 * Reads the application once at construction; onReceive reads it again, so the handlers always
	 * see the value fetched for the current broadcast.
	 */
	public PushReceiver() {
		mApp = (DriverApp) DriverApp.getContext();
	}
	@SuppressLint("InlinedApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		// A receiver may be built before the application has started (as Robolectric does).
		mApp = (DriverApp) DriverApp.getContext();
		// All routing data lives in the extras: "action" chooses the branch, and "payload" or
		// "clientid" carries the content.
		Bundle bundle = intent.getExtras();
		Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));
		// Only the values 10001 (payload) and 10002 (client id) are handled; any other action
		// falls through to default and does nothing.
		switch (bundle.getInt("action")) {
		case 10001: {
			// 获取透传（payload）数据
			byte[] payload = bundle.getByteArray("payload");
			if (payload != null) {
				// The bytes are decoded with the platform default charset before JSON parsing.
				String data = new String(payload);
				// The parsed message's type field selects the branch in handlePushMessage, and its
				// data field carries an order id or a settings object depending on that type.
				PushMessage message = Json.get().toObject(data, PushMessage.class);
				Long driverId = mApp.getDriverId();
				// A driver id of 0 is treated as no driver logged in, so the message is dropped
				// without any alert or local change.
				if(driverId != 0){
					handlePushMessage(context, message);
				}
			}
			break;
		}

		case 10002: {
			// 获取ClientID(CID)，与当前司机绑定
			String cid = bundle.getString("clientid");

			Long driverId = mApp.getDriverId();
			// Binding needs both a logged-in driver and a non-null client id; otherwise the
			// broadcast is ignored.
			if (driverId != 0 && cid != null) {
				bindDevice(context, driverId, cid);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 显示通知.
	 * @param _ctx the ctx
	 * @param tips the tips
	 * @param title the title
	 * @param text the text
	 */
	@SuppressWarnings("deprecation")
	private void showNotify(Context _ctx, String tips, String title,
			String text, int res, int play) {
		// Builds a notification that opens MainActivity with CLEAR_TOP, so tapping returns to the
		// existing main screen and clears activities above it in the task.
		NotificationManager mNotificationManager = (NotificationManager) DriverApp
				.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(_ctx, MainActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(DriverApp
				.getContext(), 0, notificationIntent, 0);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				DriverApp.getContext());
		mBuilder.setSmallIcon(res);
		mBuilder.setTicker(tips);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(text);
		mBuilder.setContentIntent(contentIntent);
		mBuilder.setSound(Uri.parse("android.resource://"
				+ DriverApp.getContext().getPackageName() + "/" + play));
		Notification notification = mBuilder.build();
		// AUTO_CANCEL removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Both notify methods post with id 1, so each new notification replaces the one before it
		// instead of stacking.
		mNotificationManager.notify(1, notification);
	}

	/**
	 * 显示通知.
	 * @param _ctx the ctx
	 * @param tips the tips
	 * @param title the title
	 * @param text the text
	 */
	private void newShowNotify(Context _ctx, String tips, String title,
			String text, int res) {
		// Same builder as showNotify but with no sound; its callers start PlayService with a raw
		// tone themselves before posting.
		NotificationManager mNotificationManager = (NotificationManager) DriverApp
				.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(_ctx, MainActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(DriverApp
				.getContext(), 0, notificationIntent, 0);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				DriverApp.getContext());
		mBuilder.setSmallIcon(res);
		mBuilder.setTicker(tips);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(text);
		mBuilder.setContentIntent(contentIntent);
		Notification notification = mBuilder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(1, notification);
	}

	/**
	 * 个推消息处理.
	 * @param context the context
	 * @param message the message
	 */
	private void handlePushMessage(final Context context, PushMessage message) {
		// Each branch compares the constant against message.type, so an unknown or null type
		// matches nothing and the method returns without effect.
		if ("NEW_RUSH_ORDER".equals(message.type)) {
			// Alerts are suppressed while an order is being executed, but the home-refresh
			// broadcast below is still sent either way.
			if (!mApp.isOrderExcuting()) {
				Utils.vibrate(context, false);
				// In the background the tone goes through PlayService and a silent notification;
				// in front the NewWorkTips screen is launched with "play" set to "one" and "isNew"
				// true.
				if (Utils.isRunningInBackground(context)) {
					Intent intent = new Intent(PlayService.ACTION_START_PLAY).setPackage(context.getPackageName());
					intent.putExtra("music", R.raw.beep_2);
					context.startService(intent);
					newShowNotify(context, "抢单", "温馨提示", "又有工单可以抢了，赶快去抢！",
							R.drawable.lg_launcher);
				} else {
					Intent tipsIntent = new Intent();
					tipsIntent.putExtra("isNew", true);
					tipsIntent.putExtra("title", "抢单");
					tipsIntent.putExtra("content", "又有工单可以抢了！");
					tipsIntent.putExtra("play", "one");
					tipsIntent.setClass(DriverApp.getContext(), NewWorkTips.class);
					tipsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					DriverApp.getContext().startActivity(tipsIntent);
				}
			}

			// 主界面刷新
			Intent intent = new Intent();
			// Sent whether or not an alert was shown, so the home screen reloads the grabbable
			// orders in every case.
			intent.setAction(ACTION_REFRESH_HOME);
			context.sendBroadcast(intent);

		} else if ("NEW_ORDER".equals(message.type)) {
			// For order messages the data element is read as the numeric order id.
			Long orderId = message.data.getAsLong();
			// A push for an order already stored locally is skipped entirely, so a repeated
			// delivery neither fetches again nor alerts twice.
			if (!OrderInfo.exists(orderId)) {
				// The fetch runs asynchronously, so the alert below appears before the order is
				// saved; the save and a refresh broadcast follow in loadNewOrder's callback.
				loadNewOrder(context, orderId);
				// 显示通知
				if (!mApp.isOrderExcuting()) {
					// 程序运行在后台,通知栏提示,声音
					if (Utils.isRunningInBackground(context)) {
						Intent intent = new Intent(PlayService.ACTION_START_PLAY).setPackage(context.getPackageName());
						intent.putExtra("music", R.raw.beep_1);
						context.startService(intent);
						newShowNotify(context, "您有新订单", "温馨提示", "您有新订单了，快点去接受吧！",
								R.drawable.lg_launcher);
					} else {
						Intent tipsIntent = new Intent();
						tipsIntent.putExtra("isNew", true);
						tipsIntent.putExtra("title", "新单来了！");
						tipsIntent.putExtra("content", "您现在有新的工单了\n赶快去完成它吧！");
						tipsIntent.putExtra("play", "two");
						tipsIntent.setClass(DriverApp.getContext(), NewWorkTips.class);
						tipsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						DriverApp.getContext().startActivity(tipsIntent);
					}
				}
			}
		} else if ("REVOKE_ORDER".equals(message.type)) {// 回收工单
			// Revocation acts only when the order exists locally: it vibrates, deletes the record,
			// speaks, alerts, and then sends the cancel broadcast with type 1.
			Long orderID = message.data.getAsLong();
			OrderInfo orderInfo = OrderInfo.findByID(orderID);
			if (orderInfo != null) {
				Utils.vibrate(context, false);
				orderInfo.delete();

				// 语音
				TTSUtils.play("您有工单被回收");
				// 显示通知
				if (!mApp.isOrderExcuting()) {
					// 程序运行在后台,通知栏提示,声音
					if (Utils.isRunningInBackground(context)) {
						showNotify(context, "收回通知！", "温馨提示","您有工单被收回！",
								R.drawable.lg_launcher, R.raw.new_msg);
					} else {
						Intent tipsIntent = new Intent();
						tipsIntent.putExtra("isNew", false);
						tipsIntent.putExtra("title", "收回通知！");
						tipsIntent.putExtra("content", "您有工单被收回\n特此通知！");
						tipsIntent.setClass(DriverApp.getContext(), NewWorkTips.class);
						tipsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Foreground alerts for revocations, notices and cancellations launch
						// NewWorkTips with "isNew" false and no "play" extra.
						context.startActivity(tipsIntent);
					}
				}

				// 发送广播到主页面
				Intent intent = new Intent(OrderBaseActivity.ACTION_ORDER_CANCEL);
				intent.putExtra("type", 1);
				intent.putExtra("orderID", orderID);
				context.sendBroadcast(intent);
			}

		} else if ("POWER_REVOKE_ORDER".equals(message.type)) {// 强制回收工单
			// Forced revocation matches REVOKE_ORDER except that the cancel broadcast below is
			// sent even when the order is not stored locally.
			Long orderID = message.data.getAsLong();
			OrderInfo orderInfo = OrderInfo.findByID(orderID);
			if (orderInfo != null) {
				Utils.vibrate(context, false);
				orderInfo.delete();

				// 语音
				TTSUtils.play("您有工单被强制回收");

				// 显示通知
				if (!mApp.isOrderExcuting()) {
					// 程序运行在后台,通知栏提示,声音
					if (Utils.isRunningInBackground(context)) {
						showNotify(context, "收回通知！", "温馨提示","您有工单被强制收回！",
								R.drawable.lg_launcher, R.raw.new_msg);
					} else {
						Intent tipsIntent = new Intent();
						tipsIntent.putExtra("isNew", false);
						tipsIntent.putExtra("title", "收回通知！");
						tipsIntent.putExtra("content", "您有工单被强制收回\n特此通知！");
						tipsIntent.setClass(DriverApp.getContext(), NewWorkTips.class);
						tipsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(tipsIntent);
					}
				}
			}

			// 发送广播到主页面
			Intent intent = new Intent(
					OrderBaseActivity.ACTION_ORDER_CANCEL);
			// The "type" extra on ACTION_ORDER_CANCEL tells receivers the reason: 1 for
			// revocations, 0 for cancellations, 2 for admin completion.
			intent.putExtra("type", 1);
			intent.putExtra("orderID", orderID);
			context.sendBroadcast(intent);

		} else if ("NEW_NOTICE".equals(message.type)) {// 新通知

			// A notice always vibrates, and speech plays only when the app is in front; no local
			// data changes.
			Utils.vibrate(context, false);
			if (!mApp.isOrderExcuting()) {
				// 程序运行在后台,通知栏提示,声音
				if (Utils.isRunningInBackground(context)) {
					showNotify(context, "新通知！", "温馨提示", "您有新通知！",
							R.drawable.lg_launcher, R.raw.new_msg);
				} else {
					TTSUtils.play("您有新通知了");
					Intent tipsIntent = new Intent();
					tipsIntent.putExtra("isNew", false);
					tipsIntent.putExtra("title", "新通知！");
					tipsIntent.putExtra("content", "您有新通知了！");
					tipsIntent.setClass(DriverApp.getContext(), NewWorkTips.class);
					tipsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(tipsIntent);
				}
			}
		} else if ("CANCEL_ORDER".equals(message.type)) {// 销单

			// Cancellation deletes the local order if present; the type-0 cancel broadcast is sent
			// whether or not it was found.
			Long orderID = message.data.getAsLong();
			OrderInfo orderInfo = OrderInfo.findByID(orderID);
			if (orderInfo != null) {
				Utils.vibrate(context, false);
				orderInfo.delete();

				// 语音
				TTSUtils.play("您有工单被销除");

				// 显示通知
				if (!mApp.isOrderExcuting()) {
					// 程序运行在后台,通知栏提示,声音
					if (Utils.isRunningInBackground(context)) {
						showNotify(context, "销单通知！", "温馨提示", "您有工单被销除！",
								R.drawable.lg_launcher, R.raw.new_msg);
					} else {
						Intent tipsIntent = new Intent();
						tipsIntent.putExtra("isNew", false);
						tipsIntent.putExtra("title", "销单通知！");
						tipsIntent.putExtra("content", "您有工单被销除\n特此通知！");
						tipsIntent.setClass(DriverApp.getContext(), NewWorkTips.class);
						tipsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(tipsIntent);
					}
				}
			}

			// 发送广播到主页面
			Intent intent = new Intent(
					OrderBaseActivity.ACTION_ORDER_CANCEL);
			intent.putExtra("type", 0);
			intent.putExtra("orderID", orderID);
			context.sendBroadcast(intent);

		} else if ("POWER_CANCEL_ORDER".equals(message.type)) {// 强制销单

			// Forced cancellation follows the same steps as CANCEL_ORDER with different wording
			// and notification title.
			Long orderID = message.data.getAsLong();
			OrderInfo orderInfo = OrderInfo.findByID(orderID);
			if (orderInfo != null) {
				Utils.vibrate(context, false);
				orderInfo.delete();

				// 语音
				TTSUtils.play("您有工单被强制销除");

				// 显示通知
				if (!mApp.isOrderExcuting()) {
					// 程序运行在后台,通知栏提示,声音
					if (Utils.isRunningInBackground(context)) {
						showNotify(context, "强制销单通知！","温馨提示", "您有工单被强制销除!", R.drawable.lg_launcher,
								R.raw.new_msg);
					} else {
						Intent tipsIntent = new Intent();
						tipsIntent.putExtra("isNew", false);
						tipsIntent.putExtra("title", "强制销单通知！");
						tipsIntent.putExtra("content", "您有工单被强制销除\n特此通知！");
						tipsIntent.setClass(DriverApp.getContext(), NewWorkTips.class);
						tipsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(tipsIntent);
					}
				}
			}

			// 发送广播到主页面
			Intent intent = new Intent(
					OrderBaseActivity.ACTION_ORDER_CANCEL);
			intent.putExtra("type", 0);
			intent.putExtra("orderID", orderID);
			context.sendBroadcast(intent);

		} else if ("WORKCAR_CANCEL".equals(message.type)) {// 取消工作车权限

			Utils.vibrate(context, false);
			// The work-car flag is changed and persisted with update() before the refresh
			// broadcast, so the home screen reads the new value when it reloads.
			DriverInfo driverInfo = mApp.getDriverInfo();
			driverInfo.isWorkCar = false;
			driverInfo.update();

			// 主界面刷新
			Intent intent = new Intent();
			intent.setAction(ACTION_REFRESH_HOME);
			context.sendBroadcast(intent);

			// 语音
			TTSUtils.play("失去工作车权限");

		} else if ("BECOME_WORKCAR".equals(message.type)) {// 成为工作车

			Utils.vibrate(context, false);
			// Mirror of WORKCAR_CANCEL, setting the flag to true.
			DriverInfo driverInfo = mApp.getDriverInfo();
			driverInfo.isWorkCar = true;
			driverInfo.update();

			// 主界面刷新
			Intent intent = new Intent();
			intent.setAction(ACTION_REFRESH_HOME);
			context.sendBroadcast(intent);

			// 语音
			TTSUtils.play("获得工作车权限");

		} else if ("GO_PICKUP".equals(message.type)) {// 工作车接受请求

			// Only vibration and speech; no record or screen is updated.
			Utils.vibrate(context, false);
			TTSUtils.play("工作车已接受了您的请求");

		} else if ("DRIVER_OFFLINE".equals(message.type)) {// 强制退出

			// The toast is shown first, then JieBangexit runs on the application.
			ToastUtil.showMessage(context, "你已被强制退出");
			mApp.JieBangexit();

		} else if ("DRIVER_ARRIVE".equals(message.type)) {// 播报推送内容

			// The server-supplied description text is spoken verbatim.
			TTSUtils.play(message.description);

		} else if ("APPSETTING_CHANGE".equals(message.type)) {// 设置项信息改变

			// The data element is decoded into SettingsInfo, and its six boolean switches are
			// copied into shared preferences under the same field names.
			SettingsInfo appSettingInfo = message.getData(SettingsInfo.class);

			SharedPreferences.Editor editor = App.me().getSharedPreferences()
					.edit();
			editor.putBoolean("mustMemberInfo", appSettingInfo.mustMemberInfo);
			editor.putBoolean("mustToPlace", appSettingInfo.mustToPlace);
			editor.putBoolean("allowRushOrder", appSettingInfo.allowRushOrder);
			editor.putBoolean("allowDriverZhuandan",
					appSettingInfo.allowDriverZhuandan);
			editor.putBoolean("allowWorkCar", appSettingInfo.allowWorkCar);
			editor.putBoolean("allowWorkCarZhuandan",
					appSettingInfo.allowWorkCarZhuandan);
			// The edits take effect only when the API adapter applies the editor; the refresh
			// broadcast follows so screens reread the switches.
			ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);

			// 主界面刷新
			Intent intent = new Intent();
			intent.setAction(ACTION_REFRESH_HOME);
			context.sendBroadcast(intent);

		} else if ("ADMIN_COMPLETE".equals(message.type)) {// 完工

			// Completion by an administrator alerts even while an order is executing: a sounded
			// notification in the background, or the spoken description in front.
			if (Utils.isRunningInBackground(context)) {
				showNotify(context, "完工通知！", "温馨提示", "您有工单被手动完工!", R.drawable.lg_launcher,
						R.raw.new_msg);
			} else {
				TTSUtils.play(message.description);
			}
			// The local order is deleted only if it exists, but the type-2 cancel broadcast is
			// always sent.
			Long orderID = message.data.getAsLong();
			OrderInfo orderInfo = OrderInfo.findByID(orderID);
			if (orderInfo != null) {
				orderInfo.delete();
			}

			// 发送广播到主页面
			Intent intent = new Intent(
					OrderBaseActivity.ACTION_ORDER_CANCEL);
			intent.putExtra("type", 2);
			intent.putExtra("orderID", orderID);
			context.sendBroadcast(intent);

		} else if ("DEVICE_INFO".equals(message.type)) {
			// The upload runs on its own thread, so this broadcast, whose action is WorkFragment's
			// class name, goes out before the report finishes.
			PhoneMessage(context);
			Intent bcIntent = new Intent();
			bcIntent.setAction(WorkFragment.class.getName());
			context.sendBroadcast(bcIntent);
		}

	}

	// 绑定设备，失败后重复请求
	private void bindDevice(final Context context, final Long driverId,
			final String cid) {
		// The "bindDevice" preference stays true after one success, so later client-id broadcasts
		// and pending retries make no request.
		boolean bindDevice = App.me().getSharedPreferences().getBoolean(
				"bindDevice", false);
		if (!bindDevice) {
			LiteHttpClient httpClient = LiteHttpClient
					.newApacheHttpClient(context);
			// BindParams supplies the token, appKey and timestamp; the same driver id, device type
			// "3", channel "123" and client id are also sent as plain form fields.
			final BindParams params = new BindParams(driverId, "3", "123", cid);
			Request request = new Request(App.me().getApiV1("bindDevice"));
			request.setMethod(HttpMethod.Post);
			List<NameValuePair> paramsList = new LinkedList<NameValuePair>();
			paramsList.add(new NameValuePair("driverID", String
					.valueOf(driverId)));
			paramsList.add(new NameValuePair("deviceType", "3"));
			paramsList.add(new NameValuePair("channelID", "123"));
			paramsList.add(new NameValuePair("userID", cid));
			paramsList.add(new NameValuePair("token", params.getToken()));
			paramsList.add(new NameValuePair("appKey", params.appKey));
			paramsList.add(new NameValuePair("timestamp", params.timestamp));
			UrlEncodedFormBody formBody = new UrlEncodedFormBody(paramsList);
			request.setHttpBody(formBody);
			HttpAsyncExecutor asyncExcutor = HttpAsyncExecutor
					.newInstance(httpClient);
			asyncExcutor.execute(request, new HttpModelHandler<ApiResult>() {
				@Override
				protected void onSuccess(ApiResult data, Response res) {
					// Only result code 0 counts as bound and sets the preference flag.
					if (data.code == 0) {
						SharedPreferences.Editor editor = App.me()
								.getSharedPreferences().edit();
						editor.putBoolean("bindDevice", true);
						ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
					} else {
						// Any nonzero code schedules the same call again after 1000 ms on the main
						// looper; each retry re-reads the flag, so retries continue until one call
						// succeeds.
						new Handler(Looper.getMainLooper()).postDelayed(retry, 1000);
					}
				}

				@Override
				protected void onFailure(HttpException e, Response res) {
					// Transport failures retry on the same 1000 ms schedule as rejected responses.
					new Handler(Looper.getMainLooper()).postDelayed(retry, 1000);
				}

				// One Runnable per handler instance, shared by both callbacks; it re-enters
				// bindDevice with the captured arguments, creating a new client and handler each
				// time.
				private final Runnable retry = new Runnable() {
					@Override
					public void run() {
						bindDevice(context, driverId, cid);
					}
				};
			});
		}
	}

	// 加载新订单
	private void loadNewOrder(final Context context, final Long orderId) {
		// Fetches the full order by id, posting the id with the NewOrderParams token, appKey and
		// timestamp.
		LiteHttpClient httpClient = LiteHttpClient.newApacheHttpClient(context);
		final NewOrderParams params = new NewOrderParams(orderId);
		Request request = new Request(App.me().getApiV1("getOrderInfo"));
		request.setMethod(HttpMethod.Post);
		List<NameValuePair> paramsList = new LinkedList<NameValuePair>();
		paramsList.add(new NameValuePair("orderId", String.valueOf(orderId)));
		paramsList.add(new NameValuePair("token", params.getToken()));
		paramsList.add(new NameValuePair("appKey", params.appKey));
		paramsList.add(new NameValuePair("timestamp", params.timestamp));
		UrlEncodedFormBody formBody = new UrlEncodedFormBody(paramsList);
		request.setHttpBody(formBody);
		HttpAsyncExecutor asyncExcutor = HttpAsyncExecutor
				.newInstance(httpClient);
		asyncExcutor.execute(request, new HttpModelHandler<ApiResult>() {
			@Override
			protected void onSuccess(ApiResult result, Response res) {
				// On code 0 the returned data is stored through OrderInfo.saveJson, and then the
				// home screen is told to refresh; other codes are ignored.
				if (result.code == 0) {
					// 新订单
					OrderInfo.saveJson(result.data);

					// 发送广播到主页面
					Intent intent = new Intent();
					intent.setAction(ACTION_REFRESH_HOME);
					context.sendBroadcast(intent);
				}
			}

			// Failures are dropped without retry; because the order is still absent locally, a
			// later NEW_ORDER push for the same id will fetch it again.
			@Override
			protected void onFailure(HttpException e, Response res) {
			}
		});
	}

	// 向服务器传递手机信息
	private void PhoneMessage(final Context context) {
		// All device facts are gathered and the request is built inside a new thread started at
		// the end.
		new Thread() {
			@Override
			public void run() {
				String phoneModel = Build.MODEL;
				String systemVersion = Build.VERSION.RELEASE;
				boolean wifiOpen = isWiFiActive(context);
				boolean gpsOpen = PhoneFunc.isGPSEnable(context);
				boolean isBack = Utils.isRunningInBackground(context);
				boolean isRootAuth = Utils.getRootAhth();
				String operatorName = "未知";

				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				int netWorkType;
				// Network type is reported as 0 when Wi-Fi is connected, otherwise as
				// TelephonyManager's numeric mobile network type.
				if (wifiOpen)
					netWorkType = 0;
				else
					netWorkType = tm.getNetworkType();

				// The SIM operator code is matched against four fixed codes; anything else, or a
				// null code, keeps the default name "未知".
				String operator = tm.getSimOperator();
				if (operator != null) {
					if (operator.equals("46000") || operator.equals("46002")) {
						operatorName = "中国移动";
					} else if (operator.equals("46001")) {
						operatorName = "中国联通";
					} else if (operator.equals("46003")) {
						operatorName = "中国电信";
					}
				}

				LiteHttpClient httpClient = LiteHttpClient
						.newApacheHttpClient(context);
				Request request = new Request(App.me().getApiV1("getDeviceInfo"));
				request.setMethod(HttpMethod.Post);
				List<NameValuePair> paramsList = new LinkedList<NameValuePair>();
				// The driver id is read from the application when the thread runs, not when the
				// push arrived.
				paramsList.add(new NameValuePair("driverId", String
						.valueOf(mApp.getDriverId())));
				paramsList.add(new NameValuePair("mobileVersion", phoneModel));
				paramsList
						.add(new NameValuePair("systemVersion", systemVersion));
				paramsList.add(new NameValuePair("wifi", String
						.valueOf(wifiOpen)));
				paramsList
						.add(new NameValuePair("gps", String.valueOf(gpsOpen)));
				paramsList.add(new NameValuePair("runningBackground", String
						.valueOf(isBack)));
				paramsList.add(new NameValuePair("root", String
						.valueOf(isRootAuth)));
				paramsList.add(new NameValuePair("operatorName", operatorName));
				paramsList.add(new NameValuePair("networkType", String
						.valueOf(netWorkType)));
				UrlEncodedFormBody formBody = new UrlEncodedFormBody(paramsList);
				request.setHttpBody(formBody);
				HttpAsyncExecutor asyncExcutor = HttpAsyncExecutor
						.newInstance(httpClient);

				// A success response is ignored, and failures are passed to HttpExcept for
				// handling.
				asyncExcutor.execute(request,
						new HttpModelHandler<ApiResult>() {
							@Override
							protected void onSuccess(ApiResult result,
									Response res) {
							}

							@Override
							protected void onFailure(HttpException e,
									Response res) {
								new HttpExcept(context).handleException(e);
							}
						});
			}
		}.start();
	}

	/**
	 * 判断WIFI是否已连接
	 * */
	public boolean isWiFiActive(Context context) {
		// Scans every NetworkInfo and returns true at the first one whose type name is exactly
		// "WIFI" and that is connected; it returns false when the manager or the array is null.
		boolean connected = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo[] networkInfos = connectivityManager
					.getAllNetworkInfo();
			if (networkInfos != null) {
				for (NetworkInfo info : networkInfos) {
					if (info.getTypeName().equals("WIFI")
							&& info.isConnected()) {
						connected = true;
						break;
					}
				}
			}
		}
		return connected;
	}
}
