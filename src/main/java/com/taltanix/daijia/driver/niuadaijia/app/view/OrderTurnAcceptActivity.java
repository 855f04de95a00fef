/*
 * Lists the drivers that the current order can be handed to, fetched from the queryWorkCarPaidan
 * API, and transfers the order to the chosen driver through powerZhuandan. The order id always
 * comes from the intent's "orderID" extra. Both onStart and a list refresh call
 * loadDataFromNetwork, which replaces orderDrivers with the returned JSON array and redraws the
 * adapter. Each row's confirm button opens a dialog that leads to turnOrder. When the transfer
 * succeeds, the order is deleted from the phone and the screen closes.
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
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import me.maxwin.view.XListView;

/**
 * 接收转单功能
 */
public class OrderTurnAcceptActivity extends OrderBaseActivity implements XListView.IXListViewListener
{

	private XListView listView;
	private Button accept_order_turn_refresh;
	/**
	 * Holds one JSON object per candidate driver. loadDataFromNetwork fills it and the adapter
	 * reads it by position.
	 */
	private List<JsonElement> orderDrivers;
	private TurnOrderListAdapter adapter;
	private OrderInfo               order;
	private ProgressDialog          progressDialog;
	private HttpAsyncExecutor       asyncExcutor;
	private ImageLoader             imageLoader;
	private RequestQueue            requestQueue;
	private int                     start;//当前的页数
	private int                     limit = 10;//每页限制的数量

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accept_order_turn);
		mApp.setOrderExecute(false);

		orderDrivers = new LinkedList<JsonElement>();

		listView = (XListView) findViewById(R.id.accept_order_turn_list);
		listView.setXListViewListener(this);
		// Loading more is disabled, which matches the empty onLoadMore. Only refreshing reloads
		// the list.
		listView.setPullLoadEnable(false);
		adapter = new TurnOrderListAdapter();
		listView.setAdapter(adapter);
		listView.setPullLoadEnable(false);

		accept_order_turn_refresh = (Button) findViewById(R.id.accept_order_turn_refresh);
		accept_order_turn_refresh.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				listView.refresh();
			}
		});


		// Two HTTP stacks are in use: LiteHttp for the API calls and a Volley queue for driver
		// photos. The queue is stopped in onDestroy.
		LiteHttpClient liteHttpClient = LiteHttpClient.newApacheHttpClient(this);
		asyncExcutor = HttpAsyncExecutor.newInstance(liteHttpClient);

		requestQueue = Volley.newRequestQueue(this);
		imageLoader = new ImageLoader(requestQueue, new BitmapCache());


		// The header is filled in a posted runnable, after onCreate has returned. A missing extra
		// gives id 0, and when no stored order matches, the screen closes.
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				Long orderID = getIntent().getLongExtra("orderID", 0l);
				order = OrderInfo.findByID(orderID);

				if (order == null)
				{
					ToastUtil.showMessage(OrderTurnAcceptActivity.this, "订单不存在");
					finish();
				}
				else
				{
					long millisecond = order.serverTime;
					Date date = new Date(millisecond);
					// Shows the order's server time to the minute, in the form yyyy-MM-dd HH:mm.
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE);
					String bookTime = df.format(date);
					((TextView) findViewById(R.id.accept_order_turn_number)).setText(order.orderNumber);
					((TextView) findViewById(R.id.accept_order_turn_time)).setText("预约时间：" + bookTime);
					((TextView) findViewById(R.id.accept_order_turn_address)).setText("预约地址：" + order.fromPlace);
				}
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this);
		// The screen closes if the order is no longer stored, for example after a transfer.
		orderInfo = OrderInfo.findByID(orderID);
		if (orderInfo == null)
		{
			this.finish();
		}

		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
		orderInfo = OrderInfo.findByID(orderID);
		if (orderInfo == null)
		{
			this.finish();
		}
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		requestQueue.stop();
		super.onDestroy();
	}

	private void loadDataFromNetwork()
	{


		long orderId = getIntent().getLongExtra("orderID", 0l);
		OrderInfo info = OrderInfo.findByID(orderId);
		// The order can leave the phone while the screen is stopped; onStart then closes it.
		if (info == null)
		{
			finish();
			return;
		}
		// The params object supplies the token, appKey and timestamp. The other fields are written
		// out as form pairs.
		TurnOrderParams params = new TurnOrderParams(info.driverId, orderId, start, limit);

		Request request = new Request(App.me().getApiV2("queryWorkCarPaidan"));
		request.setMethod(HttpMethod.Post);
		List<NameValuePair> list = new LinkedList<NameValuePair>();
		list.add(new NameValuePair("workcarId", String.valueOf(info.driverId)));
		list.add(new NameValuePair("orderId", String.valueOf(orderId)));
		list.add(new NameValuePair("page", String.valueOf(start)));
		list.add(new NameValuePair("limit", String.valueOf(limit)));
		list.add(new NameValuePair("token", params.getToken()));
		list.add(new NameValuePair("appKey", params.appKey));
		list.add(new NameValuePair("timestamp", params.timestamp));
		request.setHttpBody(new UrlEncodedFormBody(list));
		asyncExcutor.execute(request, new HttpModelHandler<ApiResult>()
		{
			@Override
			protected void onSuccess(ApiResult result, Response res)
			{
				// Both indicators are stopped on success and on failure, so a pull-down never
				// stays spinning.
				listView.stopLoadMore();
				listView.stopRefresh();

				if (result.code == 0)
				{
					// If data is missing or is not an array, the list is cleared to empty. The
					// list is replaced on each load and never appended to.
					JsonArray arr = result.data != null && result.data.isJsonArray() ? result.data.getAsJsonArray() : null;
					orderDrivers.clear();
					if (arr != null)
					{
						for (JsonElement jsonElem : arr)
						{
							orderDrivers.add(jsonElem);
						}
					}
					adapter.notifyDataSetChanged();
				}
				else
				{
					// When the server reports an error, its message is shown and the previous list
					// is left as it was.
					Toast.makeText(OrderTurnAcceptActivity.this, result.message, Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			protected void onFailure(HttpException e, Response res)
			{
				listView.stopLoadMore();
				listView.stopRefresh();
				// Network and HTTP errors go to HttpExcept for display.
				new HttpExcept(OrderTurnAcceptActivity.this).handleException(e);
			}
		});
	}

	@Override
	protected void onStart()
	{
		// The list reloads each time the screen becomes visible.
		super.onStart();
		loadDataFromNetwork();
	}

	@Override
	public void onRefresh()
	{
		loadDataFromNetwork();
	}

	@Override
	public void onLoadMore()
	{

	}

	class TurnOrderListAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return orderDrivers.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			// Rows are recycled: a new view gets its holder attached as the tag, and a reused view
			// gets its holder back from the tag.
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.order_turn_item, null);
				holder.turn_driver_photo = ((ImageView) convertView.findViewById(R.id.turn_driver_photo));
				holder.turn_driver_name = ((TextView) convertView.findViewById(R.id.turn_driver_name));
				holder.turn_driver_age = ((TextView) convertView.findViewById(R.id.turn_driver_age));
				holder.turn_driver_driving = ((TextView) convertView.findViewById(R.id.turn_driver_driving));
				holder.turn_driver_distance = ((TextView) convertView.findViewById(R.id.turn_driver_distance));
				holder.turn_order_sure = ((Button) convertView.findViewById(R.id.turn_order_sure));

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			JsonElement element = orderDrivers.get(position);
			JsonObject driverJsonObject = element.getAsJsonObject();

			JsonElement nameElement = driverJsonObject.get("realname");
			// A missing field or a JSON null becomes null here. The fixed fallback texts below are
			// used in that case.
			String name = nameElement == null || nameElement.isJsonNull() ? null : nameElement.getAsString();
			JsonElement ageElement = driverJsonObject.get("age");
			String age = ageElement == null || ageElement.isJsonNull() ? null : ageElement.getAsString();
			JsonElement drivingElement = driverJsonObject.get("jialing");
			String driving = drivingElement == null || drivingElement.isJsonNull() ? null : drivingElement.getAsString();
			JsonElement distanceElement = driverJsonObject.get("distance");
			String driver_distance = distanceElement == null || distanceElement.isJsonNull() ? null : distanceElement.getAsString();
			// Captured by the confirm listener below and sent to turnOrder as the receiving driver.
			final long id = driverJsonObject.get("id").getAsLong();

			if (name != null)
			{
				// The username is always shown in parentheses, after the real name when there is
				// one.
				holder.turn_driver_name.setText(name + "(" + driverJsonObject.get("username").getAsString() + ")");
			}
			else
			{
				holder.turn_driver_name.setText("(" + driverJsonObject.get("username").getAsString() + ")");
			}

			if (age != null)
			{
				holder.turn_driver_age.setText("年龄" + age);
			}
			else
			{
				// Defaults to age 25 and 25 years of driving, and below to a distance of 99 KM.
				holder.turn_driver_age.setText("年龄25");
			}

			if (driving != null)
			{
				holder.turn_driver_driving.setText("驾龄" + driving);
			}
			else
			{
				holder.turn_driver_driving.setText("驾龄25");
			}

			if (driver_distance != null)
			{
				holder.turn_driver_distance.setText("距离" + driver_distance + "KM");
			}
			else
			{
				holder.turn_driver_distance.setText("距离99KM");
			}

			// A reused row drops the photo request of the driver it showed before, so that photo
			// cannot land on this row late.
			if (holder.turn_driver_photo_request != null)
			{
				holder.turn_driver_photo_request.cancelRequest();
			}
			JsonElement photo = element.getAsJsonObject().get("photo");
			if (photo.isJsonNull())
			{
				holder.turn_driver_photo.setImageResource(R.drawable.photo_of_customer);
			}
			else
			{
				// The photo URL is the server root plus /upload/driver/ plus the file name from
				// the row's JSON.
				String imgUrl = App.me().getServer() + "/upload/driver/" + photo.getAsString();
				// The 50 dp photo size is converted to pixels for the requested width and height.
				// At a density of 2.0 this gives 100 px.
				int pix = DensityUtil.dip2px(OrderTurnAcceptActivity.this, 50);
				// The final copy lets the image callbacks reach this row's views.
				final ViewHolder rowHolder = holder;
				// The request is kept in the holder so the row's next reuse can cancel it.
				holder.turn_driver_photo_request = imageLoader.get(imgUrl, new ImageLoader.ImageListener()
				{

					@Override
					public void onErrorResponse(VolleyError error)
					{
						rowHolder.turn_driver_photo.setImageResource(R.drawable.photo_of_customer);
					}

					@Override
					public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
					{
						// Volley's ImageLoader may call this at once with a null bitmap before the
						// download finishes. The placeholder is shown until the real photo
						// arrives.
						Bitmap bitmap = response.getBitmap();
						if (bitmap != null)
						{
							bitmap = Utils.toRoundBitmap(bitmap);
							rowHolder.turn_driver_photo.setImageBitmap(bitmap);
						}
						else
						{
							rowHolder.turn_driver_photo.setImageResource(R.drawable.photo_of_customer);
						}
					}
				}, pix, pix);
			}

			// The listener is replaced on each bind so that it captures the driver id of the row
			// now shown.
			holder.turn_order_sure.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Dialog alertDialog = new AlertDialog.Builder(OrderTurnAcceptActivity.this).setTitle("信息提示").setMessage("确定要转单给该司机吗?")
							.setPositiveButton("确定", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									// The last argument makes the dialog cancellable. It is
									// dismissed in both turnOrder callbacks.
									progressDialog = ProgressDialog.show(OrderTurnAcceptActivity.this, "转单", "正在努力帮您转单...", true, true);
									turnOrder(id);
								}

							}).setNeutralButton("取消", new DialogInterface.OnClickListener()
							{
								// Cancelling only closes the dialog.
								public void onClick(DialogInterface dialog, int which)
								{

								}
							}).create();
					alertDialog.show();
				}
			});
			return convertView;
		}

		class ViewHolder
		{
			ImageView turn_driver_photo;
			ImageLoader.ImageContainer turn_driver_photo_request;
			TextView  turn_driver_name;
			TextView  turn_driver_age;
			TextView  turn_driver_driving;
			TextView  turn_driver_distance;
			Button    turn_order_sure;
		}
	}

	private void turnOrder(long id)
	{
		long orderId = getIntent().getLongExtra("orderID", 0l);
		// Sends the chosen driver's id and this order's id as the request's parameter model.
		TurnOrderOnClickParams params = new TurnOrderOnClickParams(id, orderId);
		Request request = new Request(App.me().getApiV2("powerZhuandan"));
		request.setMethod(HttpMethod.Post);
		request.setParamModel(params);
		asyncExcutor.execute(request, new HttpModelHandler<ApiResult>()
		{
			@Override
			protected void onSuccess(ApiResult result, Response res)
			{
				progressDialog.dismiss();
				if (result.code == 0)
				{
					Toast.makeText(OrderTurnAcceptActivity.this, "转单成功", Toast.LENGTH_SHORT).show();
					Long orderID = getIntent().getLongExtra("orderID", 0l);
					order = OrderInfo.findByID(orderID);
					// After a successful transfer, the order is deleted from the phone and the
					// screen closes. A refused transfer leaves the order and the list as they
					// were.
					order.delete();
					finish();
				}
				else
				{
					Toast.makeText(OrderTurnAcceptActivity.this, result.message, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected void onFailure(HttpException e, Response res)
			{
				progressDialog.dismiss();
				new HttpExcept(OrderTurnAcceptActivity.this).handleException(e);
			}
		});
	}
}
