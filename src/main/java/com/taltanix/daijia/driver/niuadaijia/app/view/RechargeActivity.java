/*
 * Shows a driver's account details and lets the driver top up the account through Alipay. onCreate
 * wires the views and starts driverMessage, whose response fills the name, account and balance
 * labels and stores driverPhone. Tapping a preset button sets payMoney and payType, and focusing
 * the amount field switches payType to a typed amount. The recharge button checks the amount, then
 * rechargeZFB asks for confirmation, requests an order string from the server, runs the Alipay
 * PayTask on a worker thread and hands its result to mHandler for a toast. A payment cannot start
 * until driverPhone has loaded.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.DriverApp;
import com.taltanix.daijia.driver.niuadaijia.app.data.DriverInfo;
import com.taltanix.daijia.driver.niuadaijia.app.model.ApiResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.DriverWorkCarParams;
import com.taltanix.daijia.driver.niuadaijia.app.utils.HttpExcept;
import com.taltanix.daijia.driver.niuadaijia.app.utils.Result;
import com.google.gson.JsonObject;
import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExecutor;
import com.litesuits.http.data.NameValuePair;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.content.UrlEncodedFormBody;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

/**
 * 司机账户充值界面
 */
@SuppressLint("HandlerLeak")
public class RechargeActivity extends Activity implements View.OnClickListener, View.OnFocusChangeListener {

	/**
	 * Shared by driverMessage and rechargeZFB; it is built once in onCreate, so neither may run
	 * before that.
	 */
	private HttpAsyncExecutor asyncExecutor;
	private TextView recharge_driver_name;
	private TextView recharge_account;
	private TextView recharge_account_balance;
	private EditText recharge_money;
	/**
	 * Stays null until a preset button is tapped or a typed amount is parsed on recharge; null
	 * with payType 0 blocks payment.
	 */
	private Double payMoney = null;
	private DriverApp mApp;
	private DriverInfo driver;
	/**
	 * Set only when the getDriver response carries a non-null phone; it identifies the payer to
	 * the prepay endpoint, so payment is refused while it is null.
	 */
	private String driverPhone;
	private Button recharge_btn;
	// 500 1000 2000
	private Button recharge_btn1;
	private Button recharge_btn2;
	private Button recharge_btn3;
	private Button recharge_choose_btn1;

	// 充值方式
	private int rechargeMethod = 2;
	// 支付方式 0 固定金额 1 自定义金额
	private int payType = 0;

	private static final int RQF_PAY = 1;

	/**
	 * The what code on messages that carry the Alipay result string to mHandler.
	 */
	private static final int RQF_LOGIN = 2;

	private IWXAPI iwxapi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);
		LiteHttpClient httpClient = LiteHttpClient.newApacheHttpClient(this);
		asyncExecutor = HttpAsyncExecutor.newInstance(httpClient);
		mApp = (DriverApp) DriverApp.getContext();
		// driver must be non-null here, because driverMessage reads driver.id straight away.
		driver = mApp.getDriverInfo();
		iwxapi = WXAPIFactory.createWXAPI(this, "", false);
		recharge_driver_name = (TextView) findViewById(R.id.recharge_driver_name);
		recharge_account = (TextView) findViewById(R.id.recharge_account);
		recharge_account_balance = (TextView) findViewById(R.id.recharge_account_balance);
		recharge_money = (EditText) findViewById(R.id.recharge_money);
		recharge_money.setOnFocusChangeListener(this);
		recharge_btn = (Button) findViewById(R.id.recharge_btn);
		recharge_btn.setOnClickListener(this);
		recharge_btn1 = (Button) findViewById(R.id.recharge_btn1);
		recharge_btn1.setOnClickListener(this);
		recharge_btn2 = (Button) findViewById(R.id.recharge_btn2);
		recharge_btn2.setOnClickListener(this);
		recharge_btn3 = (Button) findViewById(R.id.recharge_btn3);
		recharge_btn3.setOnClickListener(this);
		recharge_choose_btn1 = (Button) findViewById(R.id.recharge_choose_btn1);
		recharge_choose_btn1.setOnClickListener(this);

		driverMessage();
	}

	/**
	 * 获取司机信息 初始化
	 */
	private void driverMessage() {
		// Posts the driver id with the token, appKey and timestamp from DriverWorkCarParams as a
		// form body.
		Request request = new Request(App.me().getApiV1("getDriver"));
		request.setMethod(HttpMethod.Post);

		DriverWorkCarParams params = new DriverWorkCarParams(driver.id);

		List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
		nameValuePairs.add(new NameValuePair("driverId", String
				.valueOf(driver.id)));
		nameValuePairs.add(new NameValuePair("token", params.getToken()));
		nameValuePairs.add(new NameValuePair("appKey", params.appKey));
		nameValuePairs.add(new NameValuePair("timestamp", params.timestamp));
		request.setHttpBody(new UrlEncodedFormBody(nameValuePairs));
		asyncExecutor.execute(request, new HttpModelHandler<ApiResult>() {
			@Override
			protected void onFailure(HttpException e, Response resp) {
				new HttpExcept(RechargeActivity.this).handleException(e);
			}

			@Override
			protected void onSuccess(ApiResult data, Response resp) {
				if (data.code == 0) {
					// Replaces the cached driver object with the server copy, while the labels
					// below read the raw JSON instead.
					driver = data.getData(DriverInfo.class);
					final JsonObject jo = data.data.getAsJsonObject();
					// Views may only be changed on the UI thread, so the label updates are wrapped
					// in runOnUiThread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Each field is used only when it is present and not JSON null, and
							// otherwise its label is cleared. For a username "abc" the account
							// label reads "(abc)", and a virtual of "35.5" shows as "35.5元".
							String realname = jo.has("realname") && !jo.get("realname").isJsonNull() ? jo.get("realname").getAsString() : null;// 名称
							String username = jo.has("username") && !jo.get("username").isJsonNull() ? jo.get("username").getAsString() : null;// 登录名
							String virtual = jo.has("virtual") && !jo.get("virtual").isJsonNull() ? jo.get("virtual").getAsString() : null;// 虚拟币
							String phone = jo.has("phone") && !jo.get("phone").isJsonNull() ? jo.get("phone").getAsString() : null;// 电话
							if (phone != null) {
								driverPhone = phone;
							}

							if (realname != null) {
								recharge_driver_name.setText(realname);
							} else {
								recharge_driver_name.setText("");
							}
							if (username != null) {
								recharge_account.setText('(' + username + ')');
							} else {
								recharge_account.setText("");
							}

							if (virtual != null) {
								recharge_account_balance.setText(virtual + "元");
							} else {
								recharge_account_balance.setText("");
							}
						}
					});
				} else {
					Toast.makeText(RechargeActivity.this, data.message,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == recharge_btn1) {
			// Called on the UI thread, resetPayBtns runs its Runnable at once, so the un-highlight
			// finishes before this button is highlighted.
			resetPayBtns();
			// Clearing focus lets a later tap on the amount field fire onFocusChange again, which
			// switches payType back to 1.
			recharge_money.clearFocus();
			payMoney = 500.0;
			recharge_btn1.setBackgroundResource(R.drawable.rechargefocus);
			recharge_btn1.setTextColor(getResources().getColor(
					R.color.recharge_blue));
			payType = 0;
		}
		if (v == recharge_btn2) {
			resetPayBtns();
			recharge_money.clearFocus();
			payMoney = 1000.0;
			recharge_btn2.setBackgroundResource(R.drawable.rechargefocus);
			recharge_btn2.setTextColor(getResources().getColor(
					R.color.recharge_blue));
			payType = 0;
		}
		if (v == recharge_btn3) {
			resetPayBtns();
			recharge_money.clearFocus();
			payMoney = 2000.0;
			recharge_btn3.setBackgroundResource(R.drawable.rechargefocus);
			recharge_btn3.setTextColor(getResources().getColor(
					R.color.recharge_blue));
			payType = 0;
		}
		if (v == recharge_btn) {
			if (payType == 1) {
				// For a typed amount, empty input and anything other than plain digits are
				// rejected. "150" parses to 150.0, while "12.5" fails the regex.
				if (TextUtils.isEmpty(recharge_money.getText().toString())) {
					Toast.makeText(RechargeActivity.this, "请输入要充值的金额",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					if (!recharge_money.getText().toString().matches("^\\d+$")) {
						Toast.makeText(RechargeActivity.this, "充值的金额只能输入数字",
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						try {
							payMoney = Double.parseDouble(recharge_money.getText().toString());
						} catch (NumberFormatException e) {
							Toast.makeText(RechargeActivity.this, "充值的金额只能输入数字",
									Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}
			} else if (payType == 0 && payMoney == null) {
				Toast.makeText(RechargeActivity.this, "请选择要充值的金额",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// payMoney is non-null at this point, since each earlier branch either sets it or
			// returns. A typed "50" gives 50.0 and is refused here, while 100 passes.
			if (payMoney < 100) {
				Toast.makeText(RechargeActivity.this, "最少需要充值100元",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// rechargeMethod starts at 2 and only 2 leads to Alipay.
			if (rechargeMethod == 2) {
				// driverPhone arrives asynchronously from driverMessage, so an early tap only
				// shows a wait message.
				if (driverPhone == null) {
					Toast.makeText(RechargeActivity.this, "没有司机信息，请耐心等待加载",
							Toast.LENGTH_SHORT).show();
				} else {
					rechargeZFB();
				}
			}
		}
	}

	/**
	 * 支付宝支付
	 */
	private void rechargeZFB() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("确认");
		// The amount is shown in Double form, so the 500 preset appears as 500.0.
		dialog.setMessage("你确认要使用支付宝支付：" + payMoney + "元吗?");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// The dialog is indeterminate and not cancelable, so the driver cannot dismiss it;
				// both callbacks below close it.
				final ProgressDialog progressDialog = ProgressDialog.show(
						RechargeActivity.this, null, "支付中...", true, false);
				Request request = new Request(App.me().getApiV3(
						"pay/alipay/prepay"));
				request.setMethod(HttpMethod.Post);

				List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
				nameValuePairs.add(new NameValuePair("phone", driverPhone));
				nameValuePairs.add(new NameValuePair("deviceType", "android"));
				// String.valueOf on the Double sends, for example, "500.0" for the 500 preset and
				// "150.0" for a typed 150.
				nameValuePairs.add(new NameValuePair("money", String
						.valueOf(payMoney)));
				request.setHttpBody(new UrlEncodedFormBody(nameValuePairs));
				asyncExecutor.execute(request, new HttpModelHandler<ApiResult>() {

					@Override
					protected void onFailure(HttpException e, Response resp) {
						progressDialog.dismiss();
						Toast.makeText(RechargeActivity.this, "支付失败", Toast.LENGTH_SHORT)
								.show();
						new HttpExcept(RechargeActivity.this).handleException(e);
					}

					@Override
					protected void onSuccess(ApiResult data, Response resp) {
						progressDialog.dismiss();
						if (data.code == 0) {
							try {
								// On code 0 the data field holds the order string, which is passed
								// unchanged to PayTask.pay. An exception while reading it is only
								// printed, and no message is shown.
								final String order = data.data.getAsString();
								// PayTask.pay blocks until the Alipay flow ends, so it runs on a
								// new thread and the result goes back through mHandler.
								new Thread() {
									public void run() {
										PayTask alipay = new PayTask(
												RechargeActivity.this);
										String result = alipay.pay(order);
										Message msg = new Message();
										msg.what = RQF_LOGIN;
										msg.obj = result;
										mHandler.sendMessage(msg);
									}
								}.start();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(RechargeActivity.this, "支付失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		dialog.setNegativeButton("取消", null);
		dialog.show();
	}

	/**
	 * The Handler is created as a field while the activity is built on the main thread, so
	 * handleMessage runs there and may show toasts.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RQF_LOGIN: {
				// Result parses the raw string returned by PayTask.pay, and only its resultStatus
				// is examined.
				Result resultObj = new Result((String) msg.obj);
				String resultStatus = resultObj.resultStatus;
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(RechargeActivity.this, "支付成功",
							Toast.LENGTH_SHORT).show();
				} else {
					// “8000”代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(RechargeActivity.this, "支付结果确认中",
								Toast.LENGTH_SHORT).show();
					} else {
						// 其他值判断为支付失败
						Toast.makeText(RechargeActivity.this, "支付失败",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
			}
		};
	};

	@Override
	public void onResume() {
		super.onResume();
		// The page start and end calls are paired across onResume and onPause, so each visible
		// span is recorded once.
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focusing the field switches to typed-amount mode. payMoney keeps its previous value
		// until the recharge tap parses the text.
		if (v == recharge_money && hasFocus) {
			resetPayBtns();
			payType = 1;
		}
	}

	// 重置充值按钮状态
	private void resetPayBtns() {
		// Callers are UI-thread listeners, so the Runnable runs immediately rather than being
		// queued.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				recharge_btn1.setBackgroundResource(R.drawable.rechargeunfocus);
				recharge_btn1.setTextColor(getResources().getColor(
						R.color.recharg_black));
				recharge_btn2.setBackgroundResource(R.drawable.rechargeunfocus);
				recharge_btn2.setTextColor(getResources().getColor(
						R.color.recharg_black));
				recharge_btn3.setBackgroundResource(R.drawable.rechargeunfocus);
				recharge_btn3.setTextColor(getResources().getColor(
						R.color.recharg_black));
			}
		});
	}
}
