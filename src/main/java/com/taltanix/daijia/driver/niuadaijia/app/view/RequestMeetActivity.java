/*
 * Lets a driver ask for a work vehicle to pick them up, and shows or cancels the current request.
 * On start, it reverse-geocodes the app's last known location to prefill the editable address box
 * and posts to "beforePickRecord" to show the open request's place, vehicle and driver phone.
 * Typing in the box runs a Baidu nearby POI search around that location. Results refill the
 * parallel lists poiNames and poiInfos behind a fresh dropdown adapter, and picking a row stores
 * its coordinates in poiLatLng. Confirming posts the typed place and coordinates to "pickup",
 * cancelling posts to "cancelPick", and the call button dials the phone taken from the record.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.DriverApp;
import com.taltanix.daijia.driver.niuadaijia.app.model.ApiResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.DriverWorkCarParams;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.PickParams;
import com.taltanix.daijia.driver.niuadaijia.app.utils.HttpExcept;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.Utils;
import com.google.gson.JsonElement;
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
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

/**
 * 请求接车
 */
public class RequestMeetActivity extends Activity implements View.OnClickListener, OnGetGeoCoderResultListener {

	/**
	 * Shared by the cancel and pickup flows: each flow shows a new dialog here before its request
	 * and dismisses it in that request's callbacks.
	 */
	private ProgressDialog progressDialog;
	private Button request_meet_sure;
	private Button request_meet_cancel;
	private Button request_meet_call;
	private TextView request_meet_address;
	private TextView request_meet_workcar;
	/**
	 * Holds the place text: filled by reverse geocoding or typed by the user, and read as the
	 * "place" value when the pickup is confirmed.
	 */
	private AutoCompleteTextView addressDetail;

	private HttpAsyncExecutor asyncExecutor;
	private DriverApp mApp;

	private GeoCoder geoCoder;
	private long driverId;
	/**
	 * Set only by load when the record carries a driverPhone; read by the call button.
	 */
	private String phone;

	private ArrayAdapter<String> adapter;
	private PoiSearch mPoiSearch;
	/**
	 * Backs the dropdown adapter and is kept in the same order as poiInfos, so a row position also
	 * indexes the matching PoiInfo.
	 */
	private List<String> poiNames = new LinkedList<>();
	private List<PoiInfo> poiInfos = new LinkedList<PoiInfo>();

	private LatLng poiLatLng = null;//保存所选poi地址的经纬度

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_meet);
		addressDetail = (AutoCompleteTextView) findViewById(R.id.request_meet_edit);
		// Supplies the driver id and the last known location that geocoding, POI search and the
		// pickup request all start from.
		mApp = (DriverApp) DriverApp.getContext();

		LiteHttpClient client = LiteHttpClient.newApacheHttpClient(this);
		// A single executor runs all three form posts: the record load, the cancel and the pickup.
		asyncExecutor = HttpAsyncExecutor.newInstance(client);

		/** 新建地理编码检索实例 */
		geoCoder = GeoCoder.newInstance();
		/** 设置地理编码检索监听者 */
		geoCoder.setOnGetGeoCodeResultListener(this);

		request_meet_address = (TextView) findViewById(R.id.request_meet_address);
		request_meet_workcar = (TextView) findViewById(R.id.request_meet_workcar);
		request_meet_call = (Button) findViewById(R.id.request_meet_call);
		request_meet_call.setOnClickListener(this);

		request_meet_cancel = (Button) findViewById(R.id.request_meet_cancel);
		request_meet_cancel.setOnClickListener(this);

		request_meet_sure = (Button) findViewById(R.id.request_meet_sure);
		request_meet_sure.setOnClickListener(this);
		// Read once here and sent as driverId in every request this screen makes.
		driverId = mApp.getDriverId();

		// The adapter wraps poiNames itself, so adapter.clear and adapter.add change that same
		// list.
		adapter = new ArrayAdapter<String>(this, R.layout.search_address_item, R.id.search_result, poiNames);
		addressDetail.setAdapter(adapter);
		addressDetail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dropdown rows are built from poiInfos in order, so a row's position indexes the
				// matching PoiInfo; a copy is read because a later search result clears and
				// refills poiInfos.
				List<PoiInfo> infos = new LinkedList<>();
				infos.addAll(poiInfos);
				if (infos.size() >= position) {
					PoiInfo poiInfo = infos.get(position);
					poiLatLng = poiInfo.location;
				}
			}
		});
		// With a threshold of 1, the dropdown may open after a single typed character.
		addressDetail.setThreshold(1);
		mPoiSearch = PoiSearch.newInstance();
		mPoiSearch.setOnGetPoiSearchResultListener(poiListener);
		addressDetail.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				Location location = mApp.getLastKnownLocation();
				// With no location, or an emptied box, the suggestion lists are cleared and no
				// search starts. Otherwise the whole current text is the keyword, centred on the
				// converted location, and results arrive later in poiListener.
				if (location == null || TextUtils.isEmpty(s.toString())) {
					adapter.clear();
					poiNames.clear();
					poiInfos.clear();
				} else {
					LatLng latLng = Utils.convertLocationToGeoPoint(location);
					PoiNearbySearchOption poiNearbySearchOption = new PoiNearbySearchOption();
					poiNearbySearchOption.location(latLng);
					poiNearbySearchOption.keyword(s.toString());
					// Each edit starts a new search; whichever result arrives rebuilds the
					// suggestion lists.
					mPoiSearch.searchNearby(poiNearbySearchOption);
				}
			}
		});
	}

	@Override
	protected void onStart() {
		//发起反地理编码检索
		reverseGeocode();
		load();
		super.onStart();
	}

	/**
	 * 反geo搜索
	 */
	private void reverseGeocode() {
		Location location = mApp.getLastKnownLocation();
		// Without a location no geocode is requested, and the box keeps whatever text it already
		// has.
		if (location != null) {
			LatLng latLng = Utils.convertLocationToGeoPoint(location);
			ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption();
			reverseGeoCodeOption.location(latLng);
			geoCoder.reverseGeoCode(reverseGeoCodeOption);
		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		//地理编码结果
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		//反地理编码结果
		if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
			ReverseGeoCodeResult.AddressComponent addressComponent = result.getAddressDetail();
			// Left empty when the street is empty, so the box shows its hint; the street number is
			// only appended when a street exists, e.g. street plus "12" gives "street12".
			String addr = "";
			String street = addressComponent.street;
			if (!TextUtils.isEmpty(street)) {
				addr = String.format("%s", street);
			}
			String streetNumber = addressComponent.streetNumber;
			if (!TextUtils.isEmpty(street) && !TextUtils.isEmpty(streetNumber)) {
				addr = String.format("%s%s", addr, streetNumber);
			}

			final String address = addr;
			// The view is updated through runOnUiThread. Because setText fires the TextWatcher, a
			// non-empty prefilled address also starts a nearby POI search.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addressDetail.setText(address);
				}
			});
		}
	}

	/**
	 * 加载请求接车记录
	 */
	private void load() {
		// The params object only supplies token, appKey and timestamp; the driver id is sent
		// directly.
		DriverWorkCarParams params = new DriverWorkCarParams(driverId);
		Request request = new Request(App.me().getApiV1("beforePickRecord"));
		request.setMethod(HttpMethod.Post);
		List<NameValuePair> list = new LinkedList<>();
		list.add(new NameValuePair("driverId", String.valueOf(driverId)));
		list.add(new NameValuePair("token", params.getToken()));
		list.add(new NameValuePair("appKey", params.appKey));
		list.add(new NameValuePair("timestamp", params.timestamp));
		request.setHttpBody(new UrlEncodedFormBody(list));
		asyncExecutor.execute(request, new HttpModelHandler<ApiResult>() {
			@Override
			protected void onFailure(HttpException e, Response response) {
				new HttpExcept(RequestMeetActivity.this).handleException(e);
			}

			protected void onSuccess(ApiResult result, Response res) {
				// Code 0 means the call succeeded; any other code shows the server's message
				// instead.
				if (result.code == 0) {
					// JSON null data means there is no open request, so the labels show only their
					// prefixes and the call and cancel buttons are hidden.
					if (result.data.isJsonNull()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								request_meet_address.setText("请求地址：");
								request_meet_workcar.setText("工作车：");
								request_meet_call.setVisibility(View.GONE);
								request_meet_cancel.setVisibility(View.GONE);
							}
						});
					} else {
						JsonObject jsonObject = result.data.getAsJsonObject();
						// Each field is shown only if it is not JSON null: a null place empties
						// the address label, a null pikerName leaves only the "工作车：" prefix, and a
						// null driverPhone hides the call button.
						JsonElement place = jsonObject.get("place");
						JsonElement pikerName = jsonObject.get("pikerName");
						JsonElement driverPhone = jsonObject.get("driverPhone");
						if (place.isJsonNull()) {
							request_meet_address.setText("");
						} else {
							request_meet_address.setText("请求地址：" + place.getAsString());
						}

						if (pikerName.isJsonNull()) {
							request_meet_workcar.setText("工作车：");
						} else {
							request_meet_workcar.setText("工作车：" + pikerName.getAsString());
						}
						if (!driverPhone.isJsonNull()) {
							phone = driverPhone.getAsString();
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									request_meet_call.setVisibility(View.GONE);
								}
							});
						}
					}
				} else {
					Toast.makeText(RequestMeetActivity.this, result.message, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * A successful result replaces all suggestion state at once. An error or null result leaves
	 * the previous dropdown as it was.
	 */
	OnGetPoiSearchResultListener poiListener = new OnGetPoiSearchResultListener() {
		@Override
		public void onGetPoiResult(PoiResult poiResult) {
			if (poiResult != null && poiResult.error == SearchResult.ERRORNO.NO_ERROR) {
				adapter.clear();
				poiNames.clear();
				poiInfos.clear();
				// poiInfos is filled before names are added, so the two lists line up one to one.
				poiInfos.addAll(poiResult.getAllPoi());
				// The new adapter wraps the same poiNames list, so each adapter.add below also
				// appends the name to poiNames, in the same order as poiInfos.
				adapter = new ArrayAdapter<String>(RequestMeetActivity.this, R.layout.search_address_item, R.id.search_result, poiNames);
				// For example, POIs named A, B and C give names at positions 0, 1 and 2 that match
				// poiInfos.
				for (PoiInfo poiInfo : poiInfos) {
					adapter.add(poiInfo.name);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Attaching the new adapter and notifying it makes the dropdown show the
						// new names.
						addressDetail.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}

		// Detail results are not requested here, so nothing is handled.
		@Override
		public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The onPageStart call here pairs with onPageEnd in onPause under the same page name.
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
	protected void onDestroy() {
		// Releases the geocoder and POI search created in onCreate.
		geoCoder.destroy();
		mPoiSearch.destroy();
		super.onDestroy();
	}

	/**
	 * 取消请求接车
	 */
	private void cancel() {
		// Shown before the request starts and dismissed in both the failure and success callbacks.
		progressDialog = ProgressDialog.show(RequestMeetActivity.this, null, "正在取消请求接");
		DriverWorkCarParams params = new DriverWorkCarParams(driverId);
		Request request = new Request(App.me().getApiV1("cancelPick"));
		request.setMethod(HttpMethod.Post);
		List<NameValuePair> list = new LinkedList<>();
		list.add(new NameValuePair("driverId", String.valueOf(driverId)));
		list.add(new NameValuePair("token", params.getToken()));
		list.add(new NameValuePair("appKey", params.appKey));
		list.add(new NameValuePair("timestamp", params.timestamp));
		request.setHttpBody(new UrlEncodedFormBody(list));
		asyncExecutor.execute(request, new HttpModelHandler<ApiResult>() {
			@Override
			protected void onFailure(HttpException e, Response response) {
				progressDialog.dismiss();
				new HttpExcept(RequestMeetActivity.this).handleException(e);
			}

			protected void onSuccess(final ApiResult result, Response res) {
				progressDialog.dismiss();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On code 0 a toast confirms and the screen closes; on any other code the
						// screen stays open and shows the server message.
						if (result.code == 0) {
							Toast.makeText(RequestMeetActivity.this, "请求接取消成功", Toast.LENGTH_LONG).show();
							RequestMeetActivity.this.finish();
						} else {
							Toast.makeText(RequestMeetActivity.this, result.message, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == request_meet_call) {
			// Dials the number stored by load. The button is hidden when the record has no phone
			// or there is no record.
			Utils.call(this, phone);
		} else if (v == request_meet_cancel) {
			// The cancel request is sent only after the user confirms this dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("确定");
			builder.setMessage("确定取消请求接？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					cancel();
				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();
		} else if (v == request_meet_sure) {
			// The place is read when the button is pressed, before the dialog opens, so text
			// edited while the dialog is showing is not sent.
			final String place = addressDetail.getText().toString();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("确定");
			builder.setMessage("确定请求接？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Location location = mApp.getLastKnownLocation();
					if (location == null) {
						ToastUtil.showMessage(RequestMeetActivity.this, "未获取到位置信息");
					} else {
						// If no dropdown row was picked, the last known location is used, and it
						// is then kept in poiLatLng for later confirmations.
						if (poiLatLng == null) {
							poiLatLng = new LatLng(location.getLatitude(), location.getLongitude());
						}
						progressDialog = ProgressDialog.show(RequestMeetActivity.this, null, "正在请求工作车");
						// Built with the place, the coordinates, the current time as arriveTime,
						// the driver id and order id 0. It supplies arriveTime, token, appKey and
						// timestamp to the form below.
						PickParams params = new PickParams(place, poiLatLng.latitude, poiLatLng.longitude, System.currentTimeMillis(), driverId, 0L);
						Request request = new Request(App.me().getApiV1("pickup"));
						request.setMethod(HttpMethod.Post);
						List<NameValuePair> list = new LinkedList<>();
						list.add(new NameValuePair("place", place));
						list.add(new NameValuePair("latitude", String.valueOf(poiLatLng.latitude)));
						list.add(new NameValuePair("longitude", String.valueOf(poiLatLng.longitude)));
						list.add(new NameValuePair("arriveTime", String.valueOf(params.arriveTime)));
						list.add(new NameValuePair("driverId", String.valueOf(driverId)));
						// Sent as 0, matching the 0L order id passed to PickParams.
						list.add(new NameValuePair("orderId", String.valueOf(0)));
						list.add(new NameValuePair("token", params.getToken()));
						list.add(new NameValuePair("appKey", params.appKey));
						list.add(new NameValuePair("timestamp", params.timestamp));
						request.setHttpBody(new UrlEncodedFormBody(list));
						asyncExecutor.execute(request, new HttpModelHandler<ApiResult>() {
							@Override
							protected void onFailure(HttpException e, Response response) {
								// The dialog is dismissed first, then the exception handler runs,
								// followed by a generic failure toast.
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
								new HttpExcept(RequestMeetActivity.this).handleException(e);
								Toast.makeText(RequestMeetActivity.this, "请求失败", Toast.LENGTH_LONG).show();
							}

							protected void onSuccess(ApiResult result, Response res) {
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
								// Code 0 shows a toast and closes the screen. Any other code shows
								// a generic failure toast rather than the server message, and the
								// screen stays open.
								if (result.code == 0) {
									Toast.makeText(RequestMeetActivity.this, "请求成功", Toast.LENGTH_LONG).show();
									RequestMeetActivity.this.finish();
								} else {
									Toast.makeText(RequestMeetActivity.this, "请求失败", Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();
		}
	}

}
