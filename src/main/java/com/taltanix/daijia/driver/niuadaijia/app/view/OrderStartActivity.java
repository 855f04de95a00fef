/*
 * Guides the driver to the customer's pickup point. onCreate sets up the map, a geocoder and a
 * driving-route search, and registers a receiver for location broadcasts. A posted runnable then
 * fills in the customer's name and booked address, centres the map on the last known location, and
 * requests a driving route from there to the order's customer coordinates. The route comes back
 * asynchronously in onGetDrivingRouteResult, which draws the first route with custom start and end
 * markers, and location broadcasts keep re-centring the map. The bottom button records arrival,
 * advances the order and moves on to the waiting screen.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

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
import com.taltanix.daijia.driver.niuadaijia.app.adapter.AppManager;
import com.taltanix.daijia.driver.niuadaijia.app.location.BDLocManager;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.Utils;
import com.umeng.analytics.MobclickAgent;

/**
 * 司机前往客户上车地
 */
public class OrderStartActivity extends OrderBaseActivity implements View.OnClickListener, OnGetGeoCoderResultListener,
        OnGetRoutePlanResultListener {
    /**
     * Registered in onCreate and unregistered in onDestroy; these two calls must stay paired,
     * because unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private LocationReceiver receiver;
    private MapView mapView;
    private BaiduMap baiduMap = null;
    private GeoCoder geoCoder = null;
    private RoutePlanSearch routePlanSearch = null;
    private TextView customerTextView;
    private TextView bookAddrTextView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_start_activity);
        findViewById(R.id.goto_bottom_btn).setOnClickListener(this);
        findViewById(R.id.loctbtn).setOnClickListener(this);
        findViewById(R.id.customer_phone_button).setOnClickListener(this);
        AppManager.getAppManager().addActivity(this);
        // 客户界面
        customerTextView = (TextView) findViewById(R.id.customer_name);
        bookAddrTextView = (TextView) findViewById(R.id.customer_address_detail);

        mapView = (MapView) findViewById(R.id.goto_bmapView);
        baiduMap = mapView.getMap();
        baiduMap.setBuildingsEnabled(true);

        // Both searchers report back to this activity through its listener methods, and both are
        // destroyed in onDestroy.
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);
        routePlanSearch = RoutePlanSearch.newInstance();
        routePlanSearch.setOnGetRoutePlanResultListener(this);

        // 注册监听
        receiver = new LocationReceiver();
        IntentFilter filter = new IntentFilter();
        // Only broadcasts carrying BDLocManager.ON_GET_LOCATION reach LocationReceiver.
        filter.addAction(BDLocManager.ON_GET_LOCATION);
        registerReceiver(receiver, filter);
        // The runnable is queued on the main thread, so it runs only after onCreate, including the
        // base class's super.onCreate, has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // 设置客户姓名
                if (TextUtils.isEmpty(orderInfo.clientName)) {
                    // TextUtils.isEmpty treats both null and "" as empty, so either case shows the
                    // placeholder "未知".
                    customerTextView.setText("未知");
                } else {
                    customerTextView.setText(orderInfo.clientName);
                }
                // 设置客户的下单地址
                if (!TextUtils.isEmpty(orderInfo.fromPlace)) {
                    bookAddrTextView.setText(orderInfo.fromPlace);
                } else {
                    bookAddrTextView.setText("未知");
                }
                // 先获取最后定位地址--设置地图初始位置
                Location location = mApp.getLastKnownLocation();
                // Without a fix, the map keeps its default centre; animateMapStatus with newLatLng
                // moves only the centre and leaves the zoom as it is.
                if (location != null) {
                    LatLng latLng = Utils.convertLocationToGeoPoint(location);
                    MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(latLng);
                    baiduMap.animateMapStatus(mapStatusUpdate);
                }
                // startCalcRoute does nothing without a last known location, and no later call
                // here retries it, so in that case no route is drawn.
                startCalcRoute(orderInfo.clientLatitude, orderInfo.clientLongitude);
            }
        });
    }
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override public void onPause() {
        // The MapView is told about pause and resume so it can follow the activity's lifecycle.
        mapView.onPause();
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);

    }

    @Override public void onResume() {
        mapView.onResume();
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);

    }

    @Override public void onDestroy() {
        // The map view, receiver and both searchers are released before super.onDestroy runs.
        mapView.onDestroy();
        unregisterReceiver(receiver);
        geoCoder.destroy();
        routePlanSearch.destroy();
        super.onDestroy();
    }

    @Override public void onClick(View view) {
        // Any exception thrown by a branch is reported to Umeng analytics and swallowed, so a
        // failure leaves the driver on this screen.
        try {
            switch (view.getId()) {
                case R.id.loctbtn:
                    requestLocClick();
                    break;
                case R.id.customer_phone_button:
                    Utils.call(this, orderInfo.clientPhone);
                    break;
                case R.id.goto_bottom_btn:
                    // The arrival time is stored in epoch milliseconds, and subStatus 2 is saved
                    // through update() before the waiting screen starts; that screen receives only
                    // the orderID extra.
                    orderInfo.arriveBookTime = System.currentTimeMillis();
                    // 跳转到具体界面
                    orderInfo.subStatus = 2;
                    orderInfo.update();
                    Intent intent = new Intent(this, OrderWaitActivity.class);
                    intent.putExtra("orderID", orderID);
                    startActivity(intent);
                    // Asks AppManager to finish the accept screen, then finishes this one.
                    AppManager.getAppManager().finishActivity(OrderAcceptActivity.class);
                    finish();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // 错误统计收集
            MobclickAgent.reportError(OrderStartActivity.this, e);
        }
    }

    /**
     * Centres the map on the last known location, turns on the my-location layer, and starts a
     * reverse geocode of the same point; with no location it does nothing.
     */
    public void requestLocClick() {
        Location location = mApp.getLastKnownLocation();
        if (location != null) {
            // 进行反向地址解析
            LatLng latLng = Utils.convertLocationToGeoPoint(location);
            ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption();
            reverseGeoCodeOption.location(latLng);
            geoCoder.reverseGeoCode(reverseGeoCodeOption);
            MyLocationData locData = Utils.converLocationToLocationData(location);
            baiduMap.setMyLocationData(locData);
            baiduMap.setMyLocationEnabled(true);
            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(latLng);
            baiduMap.animateMapStatus(mapStatusUpdate);
        }
    }


    /**
     * The start node is the driver's last known position and the end node is (lat, lng). For
     * example, a driver at (39.90, 116.40) and a customer at (39.95, 116.45) produce one driving
     * search, and its answer arrives in onGetDrivingRouteResult.
     */
    private void startCalcRoute(double lat, double lng) {
        Location location = mApp.getLastKnownLocation();
        if (location != null) {
            PlanNode stNode = PlanNode.withLocation(new LatLng(location.getLatitude(), location.getLongitude()));
            PlanNode enNode = PlanNode.withLocation(new LatLng(lat, lng));
            DrivingRoutePlanOption drivingRoutePlanOption = new DrivingRoutePlanOption();
            drivingRoutePlanOption.from(stNode);
            drivingRoutePlanOption.to(enNode);
            routePlanSearch.drivingSearch(drivingRoutePlanOption);
        }
    }

    @Override public void onGetGeoCodeResult(GeoCodeResult result) {

    }

    @Override public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
    }

    @Override public void onGetDrivingRouteResult(DrivingRouteResult result) {
        // A null result or any error code other than NO_ERROR shows the toast "抱歉，未找到结果" ("sorry,
        // no result found") and stops here.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            ToastUtil.showMessage(this, "抱歉，未找到结果");
            return;
        }
        if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
            return;
        }
        if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            if (baiduMap == null || result == null) {
                return;
            }
            // 设置路径
            DrivingRouteLine route = result.getRouteLines().get(0);
            DrivingRouteOverlay overlay = new MyDrivingRouteOverlay(baiduMap);
            baiduMap.setOnMarkerClickListener(overlay);
            overlay.setData(route);
            overlay.addToMap();
            overlay.zoomToSpan();

        }

    }

    @Override public void onGetTransitRouteResult(TransitRouteResult result) {

    }

    @Override public void onGetWalkingRouteResult(WalkingRouteResult result) {

    }

    /**
     * 定制RouteOverly
     */
    private class MyDrivingRouteOverlay extends DrivingRouteOverlay {

        /**
         * Replaces the overlay's default start and end markers with the app drawables icon_st and
         * icon_en.
         */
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

    /**
     * Registered without a handler, so onReceive runs on the main thread and can update the map
     * directly.
     */
    class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The location is read from the "params_location" extra. Each non-null location
            // updates the position data and re-centres the map; a broadcast without one is
            // ignored.
            Location location = intent.getParcelableExtra("params_location");
            if (location != null) {
                // 设置位置
                MyLocationData locData = Utils.converLocationToLocationData(location);
                baiduMap.setMyLocationData(locData);
                // 移动到指定位置
                LatLng latLng = Utils.convertLocationToGeoPoint(location);
                MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(latLng);
                baiduMap.animateMapStatus(mapStatusUpdate);
            }
        }
    }
}
