/*
 * Wraps a location client registered with this object as its listener: start and stop switch it
 * only when its state differs. Each fix is converted to an Android Location, stored as the app's
 * last known position, sent as an ordered broadcast and followed by a position upload request.
 */
package com.taltanix.daijia.driver.niuadaijia.app.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.taltanix.daijia.driver.niuadaijia.app.DriverApp;
import com.taltanix.daijia.driver.niuadaijia.app.adapter.BDLocationAdapter;
import com.taltanix.daijia.driver.niuadaijia.app.utils.EMCoordinateConvert;

/**
 * 百度定位管理: 每次定位结果保存为最后位置, 广播给各界面并上传
 */
public class BDLocManager extends BDLocationAdapter {

    public static final String ON_GET_LOCATION = "com.taltanix.daijia.driver.niuadaijia.app.location.ON_GET_LOCATION";
    public static final String PARAMS_LOCATION = "params_location";

    private Context mContext;
    private LocationClient mLocationClient;

    public BDLocManager(Context context) {
        mContext = context;
        mLocationClient = new LocationClient(context);
        mLocationClient.registerLocationListener(this);
    }

    /**
     * 开始定位
     */
    public void start() {
        // The isStarted check keeps repeated start requests from restarting the client.
        if (!mLocationClient.isStarted()) {
            mLocationClient.start();
        }
    }

    /**
     * 停止定位
     */
    public void stop() {
        if (mLocationClient.isStarted()) {
            mLocationClient.stop();
        }
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        // A null fix is ignored, so the last known location keeps its previous value.
        if (bdLocation == null) {
            return;
        }
        Location location = EMCoordinateConvert.formatToLocation(bdLocation);
        DriverApp app = (DriverApp) DriverApp.getContext();
        // Stored before the broadcast is sent, so anything reading the app's last location from a
        // receiver sees this fix.
        app.setLastKnownLocation(location);
        // 有序广播: 计价服务的优先级较高, 先更新订单, 计价界面再读取
        Intent intent = new Intent(ON_GET_LOCATION);
        intent.putExtra(PARAMS_LOCATION, location);
        mContext.sendOrderedBroadcast(intent, null);
        // Runs right after the broadcast is queued; ordered broadcasts are delivered
        // asynchronously, so receivers may not have run yet.
        app.uploadPosition();
    }
}
