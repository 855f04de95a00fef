/*
 * Lets a driver enter an order by hand: customer name, phone, address and a start time, with the
 * address prefilled from the last known location. Each time the screen becomes visible, the
 * geocoder turns that location into a street address and writes it into the address field. Tapping
 * the create button checks the fields, converts the chosen time to a timestamp and requires a
 * location. It then shows a progress fragment and posts a form to the "fillOrder" API through the
 * shared async executor. When the reply has code 0, the returned data is saved as an OrderInfo and
 * its id is handed to OrderAcceptActivity, and this screen closes.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.model.ApiResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.MakeupOrderParams;
import com.taltanix.daijia.driver.niuadaijia.app.utils.HttpExcept;
import com.taltanix.daijia.driver.niuadaijia.app.utils.TimeUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.Utils;
import com.taltanix.daijia.driver.niuadaijia.app.view.fragment.ShowFragment;
import com.taltanix.daijia.driver.niuadaijia.app.widget.DateTimePicker;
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

public class OrderMakeupActivity extends BaseActivity implements
		android.view.View.OnClickListener, OnGetGeoCoderResultListener {

	private TextView dateChoicer;
	private EditText consumerEditView;
	private EditText phoneEditView;
	private EditText addressEditView;

	private Button create;
	/**
	 * Built once in onCreate and reused by every submission; each tap on the create button that
	 * passes the checks sends a separate request.
	 */
	private HttpAsyncExecutor asyncExecutor;
	/**
	 * Created in onCreate, with this activity as its listener, before onStart first calls
	 * reverseGeocode. It is released in onDestroy.
	 */
	private GeoCoder geoCoder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.order_makeup_activity);
		this.initView();
		LiteHttpClient client = LiteHttpClient
				.newApacheHttpClient(OrderMakeupActivity.this);
		asyncExecutor = HttpAsyncExecutor.newInstance(client);

		geoCoder = GeoCoder.newInstance();
		geoCoder.setOnGetGeoCodeResultListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs again every time the activity returns to the foreground, so a successful result
		// replaces whatever is in the address field at that moment.
		reverseGeocode();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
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
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Releases the geocoder before the base class tears the activity down.
		geoCoder.destroy();
		super.onDestroy();
	}

	private void initView() {
		dateChoicer = (TextView) findViewById(R.id.makeup_call_tx);
		consumerEditView = (EditText) findViewById(R.id.makeup_cusphone_edt);
		phoneEditView = (EditText) findViewById(R.id.makeup_contact_edt);
		addressEditView = (EditText) findViewById(R.id.makeup_cusadd_edt);
		create = (Button) findViewById(R.id.makeup_create_btn);

		// The default time is now, in the same "yyyy-MM-dd HH:mm" pattern that the submit path
		// parses back, so the two patterns must stay identical.
		dateChoicer.setText(TimeUtil.getTime("yyyy-MM-dd HH:mm",
				System.currentTimeMillis()));

		dateChoicer.setOnClickListener(this);
		create.setOnClickListener(this);
	}

	private void reverseGeocode() {
		// With no known location no search is made, and the address field keeps its current text.
		Location location = mApp.getLastKnownLocation();
		if (location != null) {
			LatLng latLng = Utils.convertLocationToGeoPoint(location);
			ReverseGeoCodeOption option = new ReverseGeoCodeOption();
			option.location(latLng);
			geoCoder.reverseGeoCode(option);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.makeup_call_tx:
			DateTimePicker dateTimePicker = new DateTimePicker(
					OrderMakeupActivity.this);
			// The picker receives the text view itself and shows the chosen date and time there,
			// which is where the submit path reads it.
			dateTimePicker.dateTimePicKDialog(dateChoicer, 3);
			break;

		case R.id.makeup_create_btn:
			// Name, phone and address are checked in that order. The first empty one shows a
			// toast, and the break leaves the switch before anything is sent.
			if (TextUtils.isEmpty(consumerEditView.getText().toString())) {
				Toast.makeText(this, "请输入客户姓名", Toast.LENGTH_SHORT).show();
				break;
			}

			if (TextUtils.isEmpty(phoneEditView.getText().toString())) {
				Toast.makeText(this, "请输入客户联系电话", Toast.LENGTH_SHORT).show();
				break;
			}

			if (TextUtils.isEmpty(addressEditView.getText().toString())) {
				Toast.makeText(this, "请输入客户预约地址", Toast.LENGTH_SHORT).show();
				break;
			}

			// 服务器时间戳
			long serverTimeStamp = TimeUtil.parseTime("yyyy-MM-dd HH:mm",
					dateChoicer.getText().toString());

			// 获取当前位置
			Location location = mApp.getLastKnownLocation();
			// The location is required because its latitude and longitude go into the request;
			// without it no progress fragment is shown and nothing is posted.
			if (location == null) {
				Toast.makeText(this, "未获取到位置信息", Toast.LENGTH_SHORT).show();
				break;
			}

			// The progress fragment stays up until one of the two callbacks dismisses it.
			final ShowFragment myFragment = ShowFragment
					.newInstance("创建中，请稍等。。。");// 创建自己的Fragment
			myFragment.show(getSupportFragmentManager(), "SHOW");

			// 获取参数
			final MakeupOrderParams params = new MakeupOrderParams(
					mApp.getDriverId(), addressEditView.getText().toString(),
					location.getLatitude(), location.getLongitude(),
					consumerEditView.getText().toString(), phoneEditView
							.getText().toString(), "补单", serverTimeStamp);
			// 进行网络请求
			Request request = new Request(App.me().getApiV2("fillOrder"));
			// Each field is sent as a URL-encoded form pair. Only the token, appKey and timestamp
			// values come from params; the rest are read again from the views and the location.
			request.setMethod(HttpMethod.Post);
			List<NameValuePair> list = new LinkedList<NameValuePair>();
			list.add(new NameValuePair("driverID", String.valueOf(mApp
					.getDriverId())));
			list.add(new NameValuePair("fromPlace", addressEditView.getText()
					.toString()));
			list.add(new NameValuePair("clientLatitude", String.valueOf(location
					.getLatitude())));
			list.add(new NameValuePair("clientLongitude", String.valueOf(location
					.getLongitude())));
			list.add(new NameValuePair("clientName", consumerEditView.getText()
					.toString()));
			list.add(new NameValuePair("clientPhone", phoneEditView.getText()
					.toString()));
			list.add(new NameValuePair("fromSource", "补单"));
			list.add(new NameValuePair("serverTimeStamp", String
					.valueOf(serverTimeStamp)));
			list.add(new NameValuePair("token", params.getToken()));
			list.add(new NameValuePair("appKey", params.appKey));
			list.add(new NameValuePair("timestamp", params.timestamp));
			request.setHttpBody(new UrlEncodedFormBody(list));

			asyncExecutor.execute(request,
					new HttpModelHandler<ApiResult>() {

						@Override
						protected void onFailure(HttpException e, Response res) {
							// The fragment is dismissed only while it is resumed; if the activity
							// is in the background, it is left as it is.
							if (myFragment != null && myFragment.isResumed()) {
								myFragment.dismiss();
							}// 隐藏掉
							// The failure is passed to HttpExcept, and the form stays open with
							// its input intact.
							new HttpExcept(OrderMakeupActivity.this).handleException(e);
						}

						@Override
						protected void onSuccess(ApiResult result,
								Response res) {
							if (myFragment != null && myFragment.isResumed()) {
								myFragment.dismiss();
							}// 隐藏掉
							// Code 0 means the order was created. Any other code shows the
							// server's message and keeps the form for another attempt.
							if (result.code == 0) {
								// The id returned by saveJson is the one passed as "orderID".
								// Calling finish removes this form from the back stack.
								long orderID = OrderInfo.saveJson(result.data);
								Intent intent = new Intent(
										OrderMakeupActivity.this,
										OrderAcceptActivity.class);
								intent.putExtra("orderID", orderID);
								startActivity(intent);
								finish();
							} else {
								ToastUtil.showMessage(OrderMakeupActivity.this,
										result.message);
							}
						}
					});
			break;
		default:
			break;
		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {

	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// A null or failed result leaves the address field untouched.
		if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
			ReverseGeoCodeResult.AddressComponent component = result.getAddressDetail();
			// With street "A" and number "12" the text becomes "A12". With only a number, the
			// fallback message is followed by that number. With neither, the fallback message
			// alone is shown.
			String address = "未获取到位置信息";
			if (!TextUtils.isEmpty(component.street))
				address = String.format("%s", component.street);

			if (!TextUtils.isEmpty(component.streetNumber))
				address = String.format("%s%s", address,
						component.streetNumber);
			final String addr = address;
			// The text is set inside a Runnable posted to the UI thread, so the EditText is only
			// changed from there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addressEditView.setText(addr);
				}
			});
		}
	}
}
