/*
 * Shows a Baidu map that plans and draws a driving route from the device's last known location to
 * the coordinates passed in the launching Intent, using custom start and end markers. onCreate
 * sets up the map, a geocoder, a route searcher and a location broadcast receiver, then posts the
 * first camera move and route request. Route results arrive asynchronously in
 * onGetDrivingRouteResult. Broadcast location updates and the re-locate button both move the
 * location dot and the camera. onDestroy releases the receiver and both search objects, so nothing
 * may call them afterwards.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.DriverApp;
import com.taltanix.daijia.driver.niuadaijia.app.location.BDLocManager;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.Utils;
import com.umeng.analytics.MobclickAgent;

public class WaitDriverMapActivity extends BaseActivity implements View.OnClickListener, OnGetGeoCoderResultListener, OnGetRoutePlanResultListener {
	private MapView mapView;
	private BaiduMap baiduMap = null;
	private Button wait_map_back_loctbtn;
	private DriverApp mApp;
	/**
	 * Reports to this activity's geocode callbacks; used only by requestLocClick and destroyed in
	 * onDestroy.
	 */
	private GeoCoder geoCoder = null;
	/**
	 * Delivers its results to onGetDrivingRouteResult; startCalcRoute starts each search and
	 * onDestroy destroys this object.
	 */
	private RoutePlanSearch routePlanSearch = null;
	private LocationReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wait_driver_map_activity);
		this.wait_map_back_loctbtn = (Button) this.findViewById(R.id.wait_map_back_loctbtn);
		this.wait_map_back_loctbtn.setOnClickListener(this);

		this.mApp = (DriverApp) DriverApp.getContext();
		mapView = (MapView) this.findViewById(R.id.wait_map);
		baiduMap = mapView.getMap();
		baiduMap.setBuildingsEnabled(true);
		this.geoCoder = GeoCoder.newInstance();
		this.geoCoder.setOnGetGeoCodeResultListener(this);
		this.routePlanSearch = RoutePlanSearch.newInstance();
		routePlanSearch.setOnGetRoutePlanResultListener(this);
		// Hears only BDLocManager.ON_GET_LOCATION broadcasts; onDestroy must unregister it, or the
		// receiver stays registered after the activity is gone.
		this.receiver = new LocationReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BDLocManager.ON_GET_LOCATION);
		this.registerReceiver(this.receiver, filter);
		
		// Posting defers the first camera move and route search until after onCreate returns,
		// instead of running them inside it.
		new Handler().post(new Runnable() {
			public void run() {
				// 自己当前的位置
				Location location = mApp.getLastKnownLocation();
				if (location != null) {
					LatLng latLng = Utils.convertLocationToGeoPoint(location);
					MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(latLng);
					baiduMap.animateMapStatus(mapStatusUpdate);
				}
				// Missing extras fall back to 0.0, so without them the route is planned to
				// latitude 0, longitude 0.
				double driverLatitude = getIntent().getDoubleExtra("driverLatitude", 0.0);
				double driverLongitude = getIntent().getDoubleExtra("driverLongitude", 0.0);
				startCalcRoute(driverLatitude, driverLongitude);
			}
		});
	}

	/**
	 * Does nothing when there is no last known location; otherwise starts an asynchronous driving
	 * search whose answer arrives in onGetDrivingRouteResult.
	 */
	private void startCalcRoute(double lat, double lng) {
		//从自己当前的位置到代驾司机的位置
		Location location = this.mApp.getLastKnownLocation();
		if (location != null) {
			PlanNode startNode = PlanNode.withLocation(new LatLng(location.getLatitude(), location.getLongitude()));
			PlanNode endNode = PlanNode.withLocation(new LatLng(lat, lng));
			DrivingRoutePlanOption drivingRoutePlanOption = new DrivingRoutePlanOption();
			drivingRoutePlanOption.from(startNode);
			drivingRoutePlanOption.to(endNode);
			this.routePlanSearch.drivingSearch(drivingRoutePlanOption);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		// The MapView lifecycle calls are forwarded here, in onResume and in onDestroy, matching
		// the activity's own lifecycle.
		mapView.onPause();
		super.onPause();
		// Ends the analytics page that onResume starts under the same page name.
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		mapView.onResume();
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onDestroy() {
		mapView.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		this.unregisterReceiver(this.receiver);
		this.geoCoder.destroy();
		this.routePlanSearch.destroy();
		super.onDestroy();
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {

	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {

	}

	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult result) {
		// A null result or any error code other than NO_ERROR shows a toast and draws nothing.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			ToastUtil.showMessage(this, "抱歉，未找到结果");
		} else {
			// Takes only the first route line that the search returned.
			DrivingRouteLine routeLine = result.getRouteLines().get(0);
			DrivingRouteOverlay overlay = new MyDrivingRouteOverlay(baiduMap);
			// Makes the new overlay the map's marker click listener, replacing whichever listener
			// was set before.
			baiduMap.setOnMarkerClickListener(overlay);
			overlay.setData(routeLine);
			overlay.addToMap();
			// Called after addToMap so the camera fits the route that was just drawn.
			overlay.zoomToSpan();
		}
	}

	@Override
	public void onGetTransitRouteResult(TransitRouteResult result) {

	}

	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult result) {

	}

	/**
	 * Changes only the start and end marker icons; all other drawing comes from
	 * DrivingRouteOverlay.
	 */
	private class MyDrivingRouteOverlay extends DrivingRouteOverlay {

		public MyDrivingRouteOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}

		@Override
		public BitmapDescriptor getStartMarker() {
			return BitmapDescriptorFactory.fromResource(R.drawable.icon_st);
		}

		@Override
		public BitmapDescriptor getTerminalMarker() {
			return BitmapDescriptorFactory.fromResource(R.drawable.icon_en);
		}
	}

	@Override
	public void onClick(View view) {
		// The re-locate button is the only view that uses this listener.
		if (view == this.wait_map_back_loctbtn) {
			requestLocClick();
		}
	}

	/**
	 * Called when the re-locate button is tapped; does nothing without a last known location.
	 * Otherwise it starts a reverse geocode, sets the location dot, turns on the map's my-location
	 * layer and centres the camera there.
	 */
	public void requestLocClick() {
		Location location = this.mApp.getLastKnownLocation();
		if (location != null) {
			LatLng latLng = Utils.convertLocationToGeoPoint(location);
			ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption();
			reverseGeoCodeOption.location(latLng);
			this.geoCoder.reverseGeoCode(reverseGeoCodeOption);
			MyLocationData myLocationData = Utils.converLocationToLocationData(location);
			this.baiduMap.setMyLocationData(myLocationData);
			this.baiduMap.setMyLocationEnabled(true);
			MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(latLng);
			baiduMap.animateMapStatus(mapStatusUpdate);
		}
	}

	class LocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the location from the "params_location" extra; a broadcast without it is
			// ignored.
			Location location = intent.getParcelableExtra("params_location");
			if (location != null) {
				MyLocationData locData = Utils.converLocationToLocationData(location);
				baiduMap.setMyLocationData(locData);
				LatLng latLng = Utils.convertLocationToGeoPoint(location);
				MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(latLng);
				baiduMap.animateMapStatus(mapStatusUpdate);
			}
		}
	}
	
}
