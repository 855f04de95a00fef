/*
 * Shows the in-progress trip screen for one order: a Baidu map that follows the driver, plus the
 * distance and fare read from the stored order. onStart starts CalculaterService for the order and
 * reads OrderInfo. Each location broadcast then recentres the map and rereads the order, so the
 * labels follow the stored record as it changes. The middle-wait button and the confirmed arrive
 * dialog both stop the service, write travel time and a new sub-status to the order, and pass the
 * order ID to the next activity before finishing. Driving-route searches started by startCalcRoute
 * come back through onGetDrivingRouteResult and are drawn with custom start and end markers.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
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
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.location.BDLocManager;
import com.taltanix.daijia.driver.niuadaijia.app.service.CalculaterService;
import com.taltanix.daijia.driver.niuadaijia.app.utils.NumberUtils;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.Utils;
import com.umeng.analytics.MobclickAgent;

/**
 * Inherits orderID, orderInfo and the cancel/revoke receiver from OrderBaseActivity, and handles
 * its own button clicks and route-plan results.
 */
public class OrderArriveActivity extends OrderBaseActivity implements View.OnClickListener, OnGetRoutePlanResultListener {

    private MapView mapView;
    private BaiduMap baiduMap;
    private RoutePlanSearch routePlanSearch;
    private TextView distanceTextView;
    private TextView moneyTextView;
    private AutoCompleteTextView searEdt;
    private ArrayAdapter<String> sugAdapter;
    /**
     * Separate from the base class's receiver field of the same name, which it hides; each is
     * unregistered in its own class's onDestroy.
     */
    private LocationReceiver receiver;
    /**
     * Stays false until an OrderInfo has been loaded in onStart or in a location broadcast; while
     * it is false, the arrive dialog's confirm button only shows a toast.
     */
    private boolean priceUpdate = false;
    /**
     * Rebuilt on every arrive-button press; the anonymous listeners reach it through this field to
     * dismiss it.
     */
    private AlertDialog dialogS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate reads orderID from the intent and may call finish() if no order is
        // found; finish() only schedules teardown, so the setup below still runs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_arrive_activity);
        mApp = (DriverApp) DriverApp.getContext();
        mApp.setOrderExecute(true);
        // Keeps the display on while this screen is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 控件初始化
        findViewById(R.id.arrive_bottom_btn).setOnClickListener(this);
        findViewById(R.id.wait_bottom_btn).setOnClickListener(this);
        findViewById(R.id.goto_search_btn).setOnClickListener(this);
        findViewById(R.id.loctbtn).setOnClickListener(this);
        distanceTextView = (TextView) findViewById(R.id.arrive_kilo);
        moneyTextView = (TextView) findViewById(R.id.arrive_money);
        searEdt = (AutoCompleteTextView) findViewById(R.id.goto_edt);
        // Suggestion list for the destination field; it starts empty.
        sugAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line);
        searEdt.setAdapter(sugAdapter);

        // 地图初始化
        mapView = (MapView) findViewById(R.id.goto_bmapView);
        baiduMap = mapView.getMap();
        // 创建搜索服务，并设置监听路线搜索。
        routePlanSearch = RoutePlanSearch.newInstance();
        // Results of drivingSearch calls are delivered to this activity's onGet*RouteResult
        // methods.
        routePlanSearch.setOnGetRoutePlanResultListener(this);

        // Centres the map on the cached fix right away instead of waiting for the first broadcast;
        // with no fix the map keeps its default view.
        Location location = mApp.getLastKnownLocation();
        if (location != null) {
            MyLocationData loc = Utils
                    .converLocationToLocationData(location);
            baiduMap.setMyLocationData(loc);
            baiduMap.setMyLocationEnabled(true);
            LatLng latLng = Utils.convertLocationToGeoPoint(location);
            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
                    .newLatLng(latLng);
            baiduMap.animateMapStatus(mapStatusUpdate);
        }

        // 位置变更广播接收
        receiver = new LocationReceiver();
        // Only BDLocManager.ON_GET_LOCATION broadcasts reach LocationReceiver.
        IntentFilter intentFilter = new IntentFilter(BDLocManager.ON_GET_LOCATION);
        registerReceiver(receiver, intentFilter);
    }

    /**
     * 请求当前我的位置
     */
    public void requestLocClick() {
        // Same recentring as in onCreate, used by the locate button; does nothing when no fix is
        // cached.
        Location location = mApp.getLastKnownLocation();
        if (location != null) {
            MyLocationData loc = Utils
                    .converLocationToLocationData(location);
            baiduMap.setMyLocationData(loc);
            baiduMap.setMyLocationEnabled(true);
            LatLng latLng = Utils.convertLocationToGeoPoint(location);
            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
                    .newLatLng(latLng);
            baiduMap.animateMapStatus(mapStatusUpdate);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 开启计价服务
        Intent intent = new Intent(this, CalculaterService.class);
        // Tells the service which order to price. If the service is already running, calling
        // startService again on each onStart delivers a new start command to the existing
        // instance.
        intent.putExtra("orderID", orderID);
        startService(intent);

        // 获取计价数据
        orderInfo = OrderInfo.findByID(orderID);
        if (orderInfo != null) {
            priceUpdate = true;
            distanceTextView.setText(NumberUtils.formatToOne(orderInfo.mileage)
                    + "公里");
            moneyTextView.setText((long) orderInfo.shouldCash + "元");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        // Map lifecycle calls mirror the activity's, so the MapView pauses and resumes with it.
        mapView.onPause();
        super.onPause();
        // Page statistics for this screen are recorded under the label SplashScreen.
        MobclickAgent.onPageEnd("SplashScreen"); // 统计页面
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen"); // 统计页面
        MobclickAgent.onResume(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters this class's LocationReceiver; super.onDestroy then unregisters the base
        // class's order receiver.
        mapView.onDestroy();
        unregisterReceiver(receiver);
        routePlanSearch.destroy();
        super.onDestroy();
    }

    public void startCalcRoute(double lat, double lng) {
        // Plans a driving route from the last cached fix to (lat, lng); with no cached fix, no
        // search is made. The result arrives asynchronously in onGetDrivingRouteResult.
        Location location = mApp.getLastKnownLocation();
        if (location != null) {
            PlanNode stNode = PlanNode.withLocation(new LatLng(location
                    .getLatitude(), location.getLongitude()));
            PlanNode endNode = PlanNode.withLocation(new LatLng(lat, lng));

            DrivingRoutePlanOption drivingOption = new DrivingRoutePlanOption();
            drivingOption.from(stNode);
            drivingOption.to(endNode);
            routePlanSearch.drivingSearch(drivingOption);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wait_bottom_btn: {
                // Reloads the order so the update below starts from the stored record rather than
                // the copy loaded in onStart.
                orderInfo = OrderInfo.findByID(orderID);
                if (orderInfo == null) {
                    ToastUtil.showMessage(this, "订单不存在");
                    finish();
                    // The break after finish() skips the rest of the case, because finish() alone
                    // would not stop execution.
                    break;
                }

                // 停止计价服务
                Intent intent = new Intent(this, CalculaterService.class);
                // Pricing stops while waiting; MiddleWaitActivity receives the same order ID.
                this.stopService(intent);

                // 记录中途等待开始时间
                orderInfo.midtimerTapTime = System.currentTimeMillis();

                // 计算行驶时间
                long now = System.currentTimeMillis();
                // Travel time in whole minutes since outsetTime. For example, a difference of
                // 1,530,000 ms is 1530 s, which integer division turns into 25 min, dropping the
                // remaining 30 s.
                long diff = now - orderInfo.outsetTime;
                orderInfo.travelTime = (int) (diff / 1000 / 60);

                // Records sub-status 5; update() then saves midtimerTapTime, travelTime and the
                // status together before the screen switches.
                orderInfo.subStatus = 5;
                orderInfo.update();

                // 中途等待
                Intent midIntent = new Intent(this, MiddleWaitActivity.class);
                midIntent.putExtra("orderID", orderID);
                startActivity(midIntent);
                this.finish();
                break;
            }
            // 实际到达
            case R.id.arrive_bottom_btn: {
                LayoutInflater factory = this.getLayoutInflater();
                dialogS = new AlertDialog.Builder(this).create();
                // The view is set, the dialog shown, and then the window content is replaced with
                // a fresh inflation. The lookups below search the window, so they bind to the
                // views actually displayed.
                dialogS.setView(factory.inflate(R.layout.change_state_dialog, null));
                dialogS.show();
                dialogS.getWindow()
                        .setContentView(
                                factory.inflate(R.layout.change_state_dialog,
                                        null));
                TextView t = (TextView) dialogS.getWindow()
                        .findViewById(R.id.change_state_tx);
                t.setText("确定前往结算中心？");
                dialogS.getWindow().findViewById(R.id.change_state_cancel)
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialogS.dismiss();
                            }
                        });
                dialogS.getWindow().findViewById(R.id.change_state_btn)
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Blocks settlement until pricing data has been read at least
                                // once.
                                if (priceUpdate) {
                                    dialogS.dismiss();

                                    // 停止计价服务
                                    Intent intent = new Intent(
                                            OrderArriveActivity.this,
                                            CalculaterService.class);
                                    OrderArriveActivity.this.stopService(intent);

                                    // 获取订单对象
                                    orderInfo = OrderInfo.findByID(orderID);

                                    // 计算行驶时间
                                    long now = System.currentTimeMillis();
                                    long diff = now - orderInfo.outsetTime;
                                    orderInfo.travelTime = (int) (diff / 1000 / 60);

                                    // Sub-status 4 and finishTime are saved with travel time in
                                    // one update() before OrderSettleActivity is opened for the
                                    // same order.
                                    orderInfo.subStatus = 4;
                                    orderInfo.finishTime = System
                                            .currentTimeMillis();
                                    orderInfo.update();

                                    Intent settleIntent = new Intent(
                                            OrderArriveActivity.this,
                                            OrderSettleActivity.class);
                                    settleIntent.putExtra("orderID", orderID);
                                    startActivity(settleIntent);
                                    OrderArriveActivity.this.finish();
                                } else {
                                    ToastUtil.showMessage(
                                            OrderArriveActivity.this,
                                            "正在计算费用，请稍后...");
                                }

                            }
                        });
                break;
            }
            case R.id.loctbtn: {
                requestLocClick();
                break;
            }
            default:
                break;
        }
    }


    @Override
    public void onGetDrivingRouteResult(
            DrivingRouteResult drivingRouteResult) {
        // A null result or any error shows a toast and leaves the map unchanged.
        if (drivingRouteResult == null
                || drivingRouteResult.error != SearchResult.ERRORNO.NO_ERROR) {
            ToastUtil.showMessage(this, "抱歉，未找到结果");
            return;
        }
        if (drivingRouteResult.error == SearchResult.ERRORNO.NO_ERROR) {
            // Only the first route line is drawn. Earlier overlays are not removed here, so each
            // successful search adds another route to the map.
            DrivingRouteLine drivingRouteLine = drivingRouteResult
                    .getRouteLines().get(0);
            DrivingRouteOverlay drivingRouteOverlay = new MyDrivingRouteOverlay(
                    baiduMap);
            // Marker taps on the map are routed to the overlay.
            baiduMap.setOnMarkerClickListener(drivingRouteOverlay);
            drivingRouteOverlay.setData(drivingRouteLine);
            drivingRouteOverlay.addToMap();
            // Fits the camera to the whole route after the overlay is added.
            drivingRouteOverlay.zoomToSpan();

        }
    }

    /**
     * Uses app drawables for the start and end markers; all other overlay behaviour is inherited.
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

    class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The fix arrives as a Parcelable under params_location. A broadcast without it is
            // ignored entirely, including the fare refresh.
            Location location = intent.getParcelableExtra("params_location");
            if (location != null) {
                MyLocationData locData = Utils
                        .converLocationToLocationData(location);
                baiduMap.setMyLocationData(locData);
                LatLng latLng = Utils.convertLocationToGeoPoint(location);
                MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
                        .newLatLng(latLng);
                baiduMap.animateMapStatus(mapStatusUpdate);

                // 更新计价数据
                orderInfo = OrderInfo.findByID(orderID);
                if (orderInfo != null) {
                    priceUpdate = true;
                    distanceTextView.setText(NumberUtils
                            .formatToOne(orderInfo.mileage)
                            + "公里");
                    moneyTextView.setText((long) orderInfo.shouldCash + "元");
                } else {
                    ToastUtil.showMessage(OrderArriveActivity.this, "订单不存在");
                    OrderArriveActivity.this.finish();
                }
            }
        }
    }

    /**
     * Only driving searches are issued here, so transit and walking results have no handling.
     */
    @Override
    public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {

    }

    @Override
    public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {

    }
}
