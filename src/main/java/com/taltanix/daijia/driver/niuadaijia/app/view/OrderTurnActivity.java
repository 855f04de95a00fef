/*
 * Shows a list of other drivers an order can be passed to, and sends the pass request once the
 * user confirms a driver. On start, on a pull-to-refresh and on a press of the refresh button, it
 * posts a form to "queryWorkCarPaidan" for the order id taken from the intent. When the reply code
 * is 0, the returned JSON array replaces the shared drivers list and the adapter is notified. The
 * adapter turns each JSON object into a row, loads the driver photo through a Volley ImageLoader
 * backed by a bitmap cache, and wires a confirm dialog that calls demandTurnOrder with that row's
 * driver id. demandTurnOrder posts to "workCarZhuandan" and closes the screen when the reply code
 * is 0.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.adapter.AppManager;
import com.taltanix.daijia.driver.niuadaijia.app.common.BitmapCache;
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.model.ApiResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.TurnOrderOnClickParams;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.TurnOrderParams;
import com.taltanix.daijia.driver.niuadaijia.app.utils.DensityUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.HttpExcept;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.Utils;
import com.google.gson.JsonArray;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import me.maxwin.view.XListView;

public class OrderTurnActivity extends OrderBaseActivity implements XListView.IXListViewListener {

	/**
	 * One executor, built in onCreate over an Apache-backed client, runs both the driver query and
	 * the pass request.
	 */
	private HttpAsyncExecutor asyncExcutor;
	private XListView listView;
	/**
	 * The network callback refills this list and the adapter reads it by position; each successful
	 * load clears it first, so rows are replaced rather than appended.
	 */
	private List<JsonElement> drivers;
	private DriverListAdapter adapter;
	private Button turn_order_refresh;
	private ProgressDialog progressDialog;
	private OrderInfo order;
	/**
	 * Sent as "page" with every query; nothing shown here changes it, so every load asks for page
	 * 0.
	 */
	private int start;
	/**
	 * Page size sent as "limit" with every query.
	 */
	private int limit = 10;
	private ImageLoader imageLoader;
	/**
	 * Created in onCreate for the photo loader and stopped in onDestroy.
	 */
	private RequestQueue requestQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_order_turn);

		mApp.setOrderExecute(false);

		drivers = new LinkedList<JsonElement>();

		listView = (XListView) findViewById(R.id.turn_order_list);
		listView.setXListViewListener(this);
		// Only pull-to-refresh is enabled here; onLoadMore has an empty body.
		listView.setPullLoadEnable(false);
		adapter = new DriverListAdapter();
		listView.setAdapter(adapter);

		turn_order_refresh = (Button) findViewById(R.id.turn_order_refresh);
		turn_order_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listView.refresh();
			}
		});

		LiteHttpClient client = LiteHttpClient.newApacheHttpClient(this);
		asyncExcutor = HttpAsyncExecutor.newInstance(client);

		requestQueue = Volley.newRequestQueue(this);
		imageLoader = new ImageLoader(requestQueue, new BitmapCache());

		// The header is filled from a Runnable posted to the main thread's queue, so it runs only
		// after onCreate has returned.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				// A missing extra gives 0, which still goes to findByID; a null result shows a
				// toast and closes the screen.
				Long orderID = getIntent().getLongExtra("orderID", 0L);
				order = OrderInfo.findByID(orderID);
				if (order == null) {
					ToastUtil.showMessage(OrderTurnActivity.this, "订单不存在");
					finish();
				} else {
					long time = order.serverTime;
					Date date = new Date(time);
					// Formats serverTime, read as epoch milliseconds, to minute precision in the
					// device time zone, giving a 16-character string such as "yyyy-MM-dd HH:mm".
					DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE);
					String result = sdf.format(date);

					((TextView) findViewById(R.id.turn_order_number)).setText(order.orderNumber);
					((TextView) findViewById(R.id.turn_order_time)).setText("预约时间：" + result);
					((TextView) findViewById(R.id.turn_order_address)).setText("预约地址：" + order.fromPlace);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);

		// Looks the order up again on each resume; if it is gone, both OrderNewActivity and this
		// screen are closed.
		orderInfo = OrderInfo.findByID(orderID);
		if (orderInfo == null) {
			//任务已经不存在
			AppManager.getAppManager().finishActivity(OrderNewActivity.class);
			finish();
		}
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);

		// Pausing repeats the same check, so a removed order also closes both screens at this
		// point.
		orderInfo = OrderInfo.findByID(orderID);
		if (orderInfo == null) {
			//任务已经不存在
			AppManager.getAppManager().finishActivity(OrderNewActivity.class);
			finish();
		}
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Stops the Volley queue's dispatchers before teardown, so no further photo loads are
		// processed for this screen.
		requestQueue.stop();
		super.onDestroy();
	}

	/**
	 * Reads the order id from the intent on every call; when the order no longer exists, the
	 * screen closes and no request is sent.
	 */
	private void loadDataFromNetwork() {
		long orderID = getIntent().getLongExtra("orderID", 0);
		OrderInfo orderInfo = OrderInfo.findByID(orderID);
		if (orderInfo == null) {
			//任务已经不存在
			finish();
		} else {
			// The params object supplies only token, appKey and timestamp; the other fields are
			// added below as explicit form pairs.
			TurnOrderParams params = new TurnOrderParams(orderInfo.driverId, orderID, start, limit);
			Request request = new Request(App.me().getApiV2("queryWorkCarPaidan"));
			request.setMethod(HttpMethod.Post);
			List<NameValuePair> values = new LinkedList<NameValuePair>();
			values.add(new NameValuePair("workcarId", String.valueOf(orderInfo.driverId)));
			values.add(new NameValuePair("orderId", String.valueOf(orderID)));
			values.add(new NameValuePair("page", String.valueOf(start)));
			values.add(new NameValuePair("limit", String.valueOf(limit)));
			values.add(new NameValuePair("token", params.getToken()));
			values.add(new NameValuePair("appKey", params.appKey));
			values.add(new NameValuePair("timestamp", params.timestamp));
			request.setHttpBody(new UrlEncodedFormBody(values));
			asyncExcutor.execute(request, new HttpModelHandler<ApiResult>() {
				@Override
				protected void onSuccess(ApiResult result, Response res) {
					// Both list indicators are stopped whichever gesture started the load, on
					// success and on failure alike.
					listView.stopLoadMore();
					listView.stopRefresh();
					if (result.code == 0) {

						// Data that is null or not an array counts as empty: the list is still
						// cleared, so the screen then shows no drivers.
						JsonArray array = result.data != null && result.data.isJsonArray() ? result.data.getAsJsonArray() : null;
						drivers.clear();
						if (array != null) {
							Iterator<JsonElement> iterator = array.iterator();
							while (iterator.hasNext()) {
								drivers.add(iterator.next());
							}
						}
						adapter.notifyDataSetChanged();
					} else {
						// On a non-zero code the previous rows stay as they were and the server
						// message is shown.
						Toast.makeText(OrderTurnActivity.this, result.message, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				protected void onFailure(HttpException e, Response res) {
					listView.stopLoadMore();
					listView.stopRefresh();
					new HttpExcept(OrderTurnActivity.this).handleException(e);
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The list reloads each time the activity becomes visible, so coming back from another
		// screen refreshes it.
		loadDataFromNetwork();
	}

	@Override
	public void onRefresh() {
		loadDataFromNetwork();
	}

	@Override
	public void onLoadMore() {

	}

	class DriverListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return drivers.size();
		}

		@Override
		public Object getItem(int i) {
			// Returns the position itself, not the JSON element; row data is read from drivers
			// directly.
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			// Child views are looked up once per inflated row and kept in a tag, so recycled rows
			// skip the findViewById calls.
			if (view == null) {
				holder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.order_turn_item, null);
				holder.turn_driver_photo = (ImageView) view.findViewById(R.id.turn_driver_photo);
				holder.turn_driver_name = (TextView) view.findViewById(R.id.turn_driver_name);
				holder.turn_driver_age = (TextView) view.findViewById(R.id.turn_driver_age);
				holder.turn_driver_driving = (TextView) view.findViewById(R.id.turn_driver_driving);
				holder.turn_driver_distance = (TextView) view.findViewById(R.id.turn_driver_distance);
				holder.turn_order_sure = (Button) view.findViewById(R.id.turn_order_sure);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			JsonElement element = drivers.get(i);
			JsonObject object = element.getAsJsonObject();
			JsonElement realnameElement = object.get("realname");
			// Each optional field becomes null when its key is absent or JSON null; getAsString
			// renders numbers as text, so an age of 30 becomes "30".
			final String realname = realnameElement == null || realnameElement.isJsonNull() ? null : realnameElement.getAsString();
			JsonElement ageElement = object.get("age");
			final String age = ageElement == null || ageElement.isJsonNull() ? null : ageElement.getAsString();
			JsonElement drivingElement = object.get("jialing");
			final String driving = drivingElement == null || drivingElement.isJsonNull() ? null : drivingElement.getAsString();
			JsonElement distanceElement = object.get("distance");
			final String distance = distanceElement == null || distanceElement.isJsonNull() ? null : distanceElement.getAsString();
			// Kept final so that this row's confirm button sends this row's driver id.
			final long id = object.get("id").getAsLong();

			// Shows "realname(username)", or only "(username)" when there is no real name.
			if (realname == null) {
				holder.turn_driver_name.setText("(" + object.get("username").getAsString() + ")");
			} else {
				holder.turn_driver_name.setText(realname + "(" + object.get("username").getAsString() + ")");
			}

			// Missing values fall back to fixed text: age 25, driving years 3 and distance 2KM.
			if (age == null) {
				holder.turn_driver_age.setText("年龄25");
			} else {
				holder.turn_driver_age.setText("年龄" + age);
			}

			if (driving == null) {
				holder.turn_driver_driving.setText("驾龄3");
			} else {
				holder.turn_driver_driving.setText("驾龄" + driving);
			}

			if (distance == null) {
				holder.turn_driver_distance.setText("距离2KM");
			} else {
				// A distance of 1.5 is shown as "距离1.5KM".
				holder.turn_driver_distance.setText("距离" + distance + "KM");
			}

			// A reused row drops the photo request of the driver it showed before, so that photo
			// cannot land on this row late.
			if (holder.turn_driver_photo_request != null) {
				holder.turn_driver_photo_request.cancelRequest();
			}
			JsonElement photos = element.getAsJsonObject().get("photo");
			// A JSON null photo shows the placeholder; otherwise the URL is the server base, then
			// "/upload/driver/", then the file name.
			if (photos.isJsonNull()) {
				holder.turn_driver_photo.setImageResource(R.drawable.photo_of_customer);
			} else {
				StringBuilder builder = new StringBuilder().append(App.me().getServer()).append("/upload/driver/")
					.append(photos.getAsString());
				// 50dp converted to pixels, passed below as the maximum width and height so Volley
				// decodes a scaled bitmap; at density 2.0 this is 100.
				int dps = DensityUtil.dip2px(OrderTurnActivity.this, 50);
				// A final copy for the anonymous listener, which may run after this method has
				// returned.
				final ViewHolder rowHolder = holder;
				// The container is stored so that the next reuse of this row can cancel the
				// request.
				holder.turn_driver_photo_request = imageLoader.get(builder.toString(), new ImageLoader.ImageListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						rowHolder.turn_driver_photo.setImageResource(R.drawable.photo_of_customer);
					}

					@Override
					public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
						// Volley can call this at once with a null bitmap when the image is not
						// yet cached, so the placeholder shows until a second call delivers it.
						Bitmap bitmap = imageContainer.getBitmap();
						if (bitmap != null) {
							bitmap = Utils.toRoundBitmap(bitmap);
							rowHolder.turn_driver_photo.setImageBitmap(bitmap);
						} else {
							rowHolder.turn_driver_photo.setImageResource(R.drawable.photo_of_customer);
						}
					}
				}, dps, dps);
			}

			// A new listener is set on every bind, so a recycled row's button always refers to the
			// driver it currently shows.
			holder.turn_order_sure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Dialog dialog = new AlertDialog.Builder(OrderTurnActivity.this)
						.setTitle("信息提示")
						.setMessage("确定要转单给该司机吗?")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// The cancelable progress dialog is kept in a field so that
								// demandTurnOrder's callbacks can dismiss it.
								progressDialog = ProgressDialog.show(OrderTurnActivity.this, "转单", "正在努力帮您转单...", true, true);
								demandTurnOrder(id);
							}
						})
						.setNeutralButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
							}
						}).create();
					dialog.show();
				}
			});
			return view;
		}

		class ViewHolder {
			ImageView turn_driver_photo;
			/**
			 * The pending photo load for this row, or null before the first remote photo.
			 */
			ImageLoader.ImageContainer turn_driver_photo_request;
			TextView turn_driver_name;
			TextView turn_driver_age;
			TextView turn_driver_driving;
			TextView turn_driver_distance;
			Button turn_order_sure;
		}
	}

	/**
	 * Sends the chosen driver id together with the intent's order id; the progress dialog must
	 * already be showing, since both callbacks dismiss it.
	 */
	private void demandTurnOrder(long id) {
		long orderID = getIntent().getLongExtra("orderID", 0);
		TurnOrderOnClickParams params = new TurnOrderOnClickParams(id, orderID);
		Request request = new Request(App.me().getApiV2("workCarZhuandan"));
		request.setMethod(HttpMethod.Post);
		// The library turns the params model into request parameters, unlike the hand-built form
		// of the list query.
		request.setParamModel(params);
		asyncExcutor.execute(request, new HttpModelHandler<ApiResult>() {
			@Override
			protected void onSuccess(ApiResult result, Response res) {
				progressDialog.dismiss();
				if (result.code == 0) {
					Toast.makeText(OrderTurnActivity.this, "转单成功", Toast.LENGTH_SHORT).show();
					// A successful pass closes this screen; on any other code the list stays open
					// and shows the server message.
					finish();
				} else {
					Toast.makeText(OrderTurnActivity.this, result.message, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected void onFailure(HttpException e, Response res) {
				// The dialog is dismissed on failure as well before the shared error handler runs.
				progressDialog.dismiss();
				new HttpExcept(OrderTurnActivity.this).handleException(e);
			}
		});
	}
}
