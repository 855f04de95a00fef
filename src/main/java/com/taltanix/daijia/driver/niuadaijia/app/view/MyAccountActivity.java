/*
 * Shows the driver's account: a balance text and two paged lists, consumption records and recharge
 * records, switched by a two-button radio group. Each part is loaded by an asynchronous form POST
 * carrying driverId, token, appKey and timestamp, and the lists also send page and limit. The
 * balance is fetched once in onCreate, the consumption list from page 0 on every onStart, and the
 * recharge list from page 0 whenever its tab is checked. Pull-to-refresh resets a list's page to 0
 * and load-more advances it. A page-0 response replaces the list, a later page is appended, and a
 * failed request steps the page counter back.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.DriverApp;
import com.taltanix.daijia.driver.niuadaijia.app.data.DriverInfo;
import com.taltanix.daijia.driver.niuadaijia.app.model.ApiResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.DriverAccountParams;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.DriverWorkCarParams;
import com.taltanix.daijia.driver.niuadaijia.app.utils.HttpExcept;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import me.maxwin.view.XListView;

public class MyAccountActivity extends Activity{
	/**
	 * Starts as the app's stored driver and is replaced by the getDriver response; each request
	 * takes driverId from whichever object is current.
	 */
	private DriverInfo driver;
	private DriverApp mApp;
	private TextView  balance;
	private XListView consumed;
	private XListView recharge;
	private RadioGroup record_group;
	/**
	 * Raw JSON records that ConsumedAdapter renders; recharges plays the same role for
	 * RechargeAdapter.
	 */
	private List<JsonElement> consumeds; 
	private List<JsonElement> recharges; 
	private ConsumedAdapter consumedadapter;
	private RechargeAdapter rechargeadapter;
	private HttpAsyncExecutor asyncExcutor;
	/**
	 * Number of records asked for per page in both lists.
	 */
	private int  limit = 10;
	/**
	 * start and rechargeStart are the 0-based pages sent as "page" for the consumed and the recharge list.
	 */
	private int  start, rechargeStart;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_account);
		LiteHttpClient client = LiteHttpClient.newApacheHttpClient(this);
		// One executor serves all three requests made by this screen.
		asyncExcutor = HttpAsyncExecutor.newInstance(client);
        mApp = (DriverApp) DriverApp.getContext();
        driver = mApp.getDriverInfo();
        balance = (TextView)findViewById(R.id.balance);
        consumeds = new LinkedList<JsonElement>();
        consumed = (XListView)findViewById(R.id.consumed);
        consumed.setPullLoadEnable(true);
        consumedadapter = new ConsumedAdapter();
        consumed.setAdapter(consumedadapter);
        // Refresh and load-more only change start and refetch; the response handler replaces or
        // appends depending on start.
        consumed.setXListViewListener(new XListView.IXListViewListener(){
		    @Override
		    public void onRefresh() {
                start = 0;
				driverConsumed();
		    }
		    @Override
		    public void onLoadMore() {
		    	// Advanced before the request, and driverConsumed's failure handler undoes it.
		    	// Example: after two load-mores start is 2, and with full pages the list holds 30
		    	// records.
		    	start++;
				driverConsumed();
		    }
		});
        recharges = new LinkedList<JsonElement>();
        recharge = (XListView)findViewById(R.id.recharge);
        recharge.setPullLoadEnable(true);
        rechargeadapter = new RechargeAdapter();
        recharge.setAdapter(rechargeadapter);
        recharge.setXListViewListener(new XListView.IXListViewListener(){
		    @Override
		    public void onRefresh() {
		    	rechargeStart = 0;
		    	driverRecharge();
		    }
		    @Override
		    public void onLoadMore() {
		    	rechargeStart++;
		    	driverRecharge();
		    }
		});
        record_group = (RadioGroup)findViewById(R.id.record_group);
        final RadioButton leftButton = (RadioButton)findViewById(R.id.record_left);
        final RadioButton rightButton = (RadioButton)findViewById(R.id.record_right);
        record_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkID) {
				if (leftButton.getId() == checkID) {
					consumed.setVisibility(View.VISIBLE);
					recharge.setVisibility(View.GONE);
				} else if (rightButton.getId() == checkID) {
					// The recharge list is fetched from page 0 each time its tab is selected; the
					// consumed tab only switches visibility.
					rechargeStart = 0;
					driverRecharge();
					recharge.setVisibility(View.VISIBLE);
					consumed.setVisibility(View.GONE);
				}
			}
		});
		// The balance is requested only here, so later onStart calls do not refresh it.
		driverVirtual();
	}
	@Override
	protected void onStart() {
		// Every onStart reloads the consumed list from page 0.
		start = 0;
		driverConsumed();
		super.onStart();
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen"); //统计页面
		MobclickAgent.onResume(this);          //统计时长
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPageEnd("SplashScreen");
	    MobclickAgent.onPause(this);
	}

	/*
	 * 代驾员详情
	 */

	private void driverVirtual(){
		// DriverWorkCarParams supplies the token, appKey and timestamp, which are sent as form
		// fields next to driverId.
		Request request = new Request(App.me().getApiV1("getDriver"));
		request.setMethod(HttpMethod.Post);
		DriverWorkCarParams param = new DriverWorkCarParams(driver.id);

		List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
		nameValuePairs.add(new NameValuePair("driverId", String.valueOf(driver.id)));
		nameValuePairs.add(new NameValuePair("token", param.getToken()));
		nameValuePairs.add(new NameValuePair("appKey", param.appKey));
		nameValuePairs.add(new NameValuePair("timestamp", param.timestamp));
		request.setHttpBody(new UrlEncodedFormBody(nameValuePairs));

		asyncExcutor.execute(request, new HttpModelHandler<ApiResult>() {
			@Override
			protected void onFailure(HttpException e, Response response) {
				new HttpExcept(MyAccountActivity.this).handleException(e);
			}
			@Override
			protected void onSuccess(ApiResult data, Response res) {
				// Code 0 marks success. Any other code shows the server's message in a toast and
				// leaves the balance unchanged.
				if (data.code == 0) {
					// From here on, the driver used by later requests comes from the response
					// data.
					driver = data.getData(DriverInfo.class);
					final JsonObject jo = data.data.getAsJsonObject();
					// The JsonObject is captured as final so the runnable can read it on the UI
					// thread.
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							// The text of "virtual" is shown with 元 appended; absent or JSON null
							// leaves the balance empty.
							String virtual = jo.has("virtual") && !jo.get("virtual").isJsonNull() ? jo.get("virtual").getAsString() : null;
							if(virtual!=null){
								balance.setText(virtual+"元");
							}else{
								balance.setText("");
							}
						}
					});
				} else {
					Toast.makeText(MyAccountActivity.this, data.message,
							Toast.LENGTH_SHORT).show();				
				}
			}
		});
	
	}
	/*
	 * 消费信息
	 */

	private void driverConsumed(){
		// Built with the current page and limit, but only its token, appKey and timestamp are
		// read; page and limit are added to the body directly.
		DriverAccountParams param = new DriverAccountParams(driver.id, start, limit);
		Request request = new Request(App.me().getApiV1("consumedRecord"));
		request.setMethod(HttpMethod.Post);
		
		List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
		nameValuePairs.add(new NameValuePair("driverId", String.valueOf(driver.id)));
		nameValuePairs.add(new NameValuePair("page", String.valueOf(start)));
		nameValuePairs.add(new NameValuePair("limit", String.valueOf(limit)));
		nameValuePairs.add(new NameValuePair("token", param.getToken()));
		nameValuePairs.add(new NameValuePair("appKey", param.appKey));
		nameValuePairs.add(new NameValuePair("timestamp", param.timestamp));
		request.setHttpBody(new UrlEncodedFormBody(nameValuePairs));

		asyncExcutor.execute(request, new HttpModelHandler<ApiResult>() {
			@Override
			protected void onSuccess(ApiResult data, Response res) {
				// Both indicators are stopped first, so the list leaves its loading state whatever
				// code comes back.
				consumed.stopLoadMore();
				consumed.stopRefresh();
				if (data.code == 0) {
					// Page 0 discards the old rows, so a refresh or onStart does not duplicate
					// them; any other page appends.
					if(start == 0){
						JsonArray jArray =
								data.data.getAsJsonObject().get("content").getAsJsonArray();
						consumeds.clear();
						if(jArray!=null){
							for (JsonElement orderObj : jArray) {
								consumeds.add(orderObj);
							}	
						}
					}else{
						JsonArray jArray =
								data.data.getAsJsonObject().get("content").getAsJsonArray();
						if(jArray!=null){
							for (JsonElement orderObj : jArray) {
								consumeds.add(orderObj);
							}	
						}
					}
					// The adapter reads consumeds directly, so this notify is what makes the new
					// rows appear.
					consumedadapter.notifyDataSetChanged();	
				} else {
					Toast.makeText(MyAccountActivity.this, data.message,
							Toast.LENGTH_SHORT).show();				
				}
			}
			@Override
			protected void onFailure(HttpException e, Response response) {
				// The page that failed is asked for again by the next load more.
				consumed.stopLoadMore();
				consumed.stopRefresh();
				if(start > 0) start--;
				new HttpExcept(MyAccountActivity.this).handleException(e);
			}
		});

	}
	/*
	 * 充值信息
	 */

	private void driverRecharge(){
		// Same request shape as driverConsumed, sent to rechargeRecord with rechargeStart as the
		// page.
		DriverAccountParams param = new DriverAccountParams(driver.id, rechargeStart, limit);
		Request request = new Request(App.me().getApiV1("rechargeRecord"));
		request.setMethod(HttpMethod.Post);

		List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
		nameValuePairs.add(new NameValuePair("driverId", String.valueOf(driver.id)));
		nameValuePairs.add(new NameValuePair("page", String.valueOf(rechargeStart)));
		nameValuePairs.add(new NameValuePair("limit", String.valueOf(limit)));
		nameValuePairs.add(new NameValuePair("token", param.getToken()));
		nameValuePairs.add(new NameValuePair("appKey", param.appKey));
		nameValuePairs.add(new NameValuePair("timestamp", param.timestamp));
		request.setHttpBody(new UrlEncodedFormBody(nameValuePairs));

		asyncExcutor.execute(request, new HttpModelHandler<ApiResult>() {
			@Override
			protected void onSuccess(ApiResult data, Response res) {
				recharge.stopLoadMore();
				recharge.stopRefresh();
				if (data.code == 0) {
					// Follows the consumed list's rule: page 0 replaces, any later page appends.
					if(rechargeStart == 0){
						JsonArray jArray =
								data.data.getAsJsonObject().get("content").getAsJsonArray();
						recharges.clear();
						if(jArray!=null){
							for (JsonElement orderObj : jArray) {
								recharges.add(orderObj);
							}	
						}
					}else{
						JsonArray jArray =
								data.data.getAsJsonObject().get("content").getAsJsonArray();
						if(jArray!=null){
							for (JsonElement orderObj : jArray) {
								recharges.add(orderObj);
							}	
						}
					}
					rechargeadapter.notifyDataSetChanged();	
				} else {
					Toast.makeText(MyAccountActivity.this, data.message,
							Toast.LENGTH_SHORT).show();				
				}
			}

			@Override
			protected void onFailure(HttpException e, Response response) {
				recharge.stopLoadMore();
				recharge.stopRefresh();
				// As with the consumed list, the next load-more asks for the failed page again,
				// and page 0 stays 0.
				if(rechargeStart > 0) rechargeStart--;
				new HttpExcept(MyAccountActivity.this).handleException(e);
			}
		});

	}
	/**
	 * Rows come from consumeds by position; getItem and getItemId both return the position itself.
	 */
	class ConsumedAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return consumeds.size();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
        @Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated only when there is no view to reuse; a reused view carries its
			// ViewHolder in its tag.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.account_item, null);
				holder.timeTextView = (TextView)convertView.findViewById(R.id.time);
				holder.operationTextView = (TextView)convertView.findViewById(R.id.operation);
				holder.balanceTextView = (TextView)convertView.findViewById(R.id.balance);
				convertView.setTag(holder);
			}else{

				holder = (ViewHolder)convertView.getTag();
			}
			JsonElement consumed = consumeds.get(position);
			JsonObject jo = consumed.getAsJsonObject();
			// Each record must contain created, type and money. A missing key makes get return
			// null, and the following call throws.
			long time = jo.get("created").getAsLong();
			String consumedstring = jo.get("type").getAsString();
			String money = jo.get("money").getAsString();
			// created is read as epoch milliseconds. A value of 0 leaves the time blank; any other
			// value is formatted as yyyy-MM-dd HH:mm in the device's default time zone.
			if(time == 0){
				holder.timeTextView.setText("");
			}else{
				Date date = new Date(time);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE);
				String datetime = sdf.format(date);
				holder.timeTextView.setText(datetime);
			}
			if(consumedstring!=null){
				holder.operationTextView.setText(consumedstring);
			}else{
				holder.operationTextView.setText("");
			}
			if(money == null){
				holder.balanceTextView.setText("");
			}else{
				// Amounts are shown as the server's text, in the account_consumed color; recharge
				// rows use account_recharge instead.
				holder.balanceTextView.setTextColor(getResources().getColor(R.color.account_consumed));
				holder.balanceTextView.setText(money);
			}
			return convertView;
		}
	}
	/**
	 * Uses the same row layout as ConsumedAdapter, fed from recharges, with the operation label
	 * taken from rechargeType or orderId.
	 */
	class RechargeAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return recharges.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.account_item, null);
				holder.timeTextView = (TextView)convertView.findViewById(R.id.time);
				holder.operationTextView = (TextView)convertView.findViewById(R.id.operation);
				holder.balanceTextView = (TextView)convertView.findViewById(R.id.balance);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			JsonElement recharge = recharges.get(position);
			JsonObject jo = recharge.getAsJsonObject();
			// created and money must be present, as in the consumed rows.
			long time = jo.get("created").getAsLong();
			// rechargeType and orderId may each be absent or JSON null.
			JsonElement rechargeTypeElement = jo.get("rechargeType");
			String money = jo.get("money").getAsString();
			JsonElement orderId = jo.get("orderId");
			if(time == 0){
				holder.timeTextView.setText("");
			}else{
				Date date = new Date(time);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE);
				String datetime = sdf.format(date);
				holder.timeTextView.setText(datetime);
			}
			// With no rechargeType the label depends only on whether there is an orderId.
			if(rechargeTypeElement == null || rechargeTypeElement.isJsonNull()){
				if(orderId == null || orderId.isJsonNull()){
					holder.operationTextView.setText("人工充值");	
				}else{
					holder.operationTextView.setText("兼职提成");
				}
			}else if(!rechargeTypeElement.isJsonNull()){
				// The code arrives as text and is parsed to an integer. Codes 0 to 5 map to fixed
				// labels, any other number leaves the label empty, and non-numeric text makes
				// parseInt throw.
				String rechargeType = rechargeTypeElement.getAsString();
				Integer rechargeTypeCode =  Integer.parseInt(rechargeType);
				if(rechargeTypeCode == 0){
					holder.operationTextView.setText("人工充值");
				}else if(rechargeTypeCode == 1){
					holder.operationTextView.setText("支付宝充值");
				}else if(rechargeTypeCode == 2){
					holder.operationTextView.setText("微信充值");
				}else if(rechargeTypeCode == 3){
					holder.operationTextView.setText("签单支付反提成 ");
				}else if(rechargeTypeCode == 4){
					holder.operationTextView.setText("余额支付反提成");
				}else if(rechargeTypeCode == 5){
					holder.operationTextView.setText("费用报销");
				}else{
					holder.operationTextView.setText("");
				}
			}
			if(money == null){
				holder.balanceTextView.setText("");
			}else{
				holder.balanceTextView.setTextColor(getResources().getColor(R.color.account_recharge));
				holder.balanceTextView.setText(money);
			}
			return convertView;
		}
	}
	/**
	 * Keeps a row's three TextViews in the row's tag so reused rows skip findViewById. Both
	 * adapters share it because they inflate the same account_item layout.
	 */
	final class ViewHolder {
		public TextView timeTextView;
		public TextView operationTextView;
		public TextView balanceTextView;
	}
}
