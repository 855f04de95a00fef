/*
 * Adds up the driving mileage of one order from location broadcasts. It registers a high-priority
 * receiver for the location action and takes the order ID from the start intent. For each fix it
 * adds the distance from the previous stored fix, saves the new fix on the order and as a track
 * point, and then triggers a fee recalculation through CalculateUtils.
 */
package com.taltanix.daijia.driver.niuadaijia.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.IBinder;

import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.data.UserLocationInfo;
import com.taltanix.daijia.driver.niuadaijia.app.location.BDLocManager;
import com.taltanix.daijia.driver.niuadaijia.app.utils.CalculateUtils;

/**
 * 计价服务: 按定位结果累计订单里程并重新计算费用
 */
public class CalculaterService extends Service {

    /**
     * 0 means no order; the receiver ignores fixes until a start intent supplies an ID.
     */
    private long orderID;
    private LocationReceiver receiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        receiver = new LocationReceiver();
        IntentFilter filter = new IntentFilter(BDLocManager.ON_GET_LOCATION);
        // 先于各界面收到位置广播, 界面读取到的就是更新后的订单
        filter.setPriority(100);
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            orderID = intent.getLongExtra("orderID", 0);
        }
        // Redelivering the last intent after the process is killed restores orderID, which is held
        // only in memory.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * 计算一个定位点
     */
    private void calculate(Location location) {
        if (App.sDisableMockLocation && location.isFromMockProvider()) {
            return;
        }
        OrderInfo order = OrderInfo.findByID(orderID);
        if (order == null) {
            return;
        }
        // A drivingTime of 0 marks the order's first fix, which only sets the reference point and
        // adds no distance.
        if (order.drivingTime != 0) {
            float[] results = new float[1];
            Location.distanceBetween(order.drivingLat, order.drivingLng,
                    location.getLatitude(), location.getLongitude(), results);
            double km = results[0] / 1000;
            // Example: 500 m over 60 s gives 0.5 km / (1/60 h) = 30 km/h, which is kept when the
            // maximum speed is at least 30.
            double hours = (location.getTime() - order.drivingTime) / 3600000.0;
            // 时速超过上限视为漂移, 丢弃该点
            if (hours <= 0 || km / hours > App.me().getMaxSpeed()) {
                // A rejected fix leaves the reference point in place, so the next fix is measured
                // from the last accepted one; a fix with an equal or earlier time is rejected too.
                return;
            }
            order.mileage += km;
        }
        order.drivingLat = location.getLatitude();
        order.drivingLng = location.getLongitude();
        order.drivingTime = location.getTime();
        order.update();

        UserLocationInfo point = new UserLocationInfo();
        point.orderID = orderID;
        point.latitude = location.getLatitude();
        point.longitude = location.getLongitude();
        point.time = location.getTime();
        point.save();

        // 重新计算费用并保存
        new CalculateUtils(orderID);
    }

    class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra(BDLocManager.PARAMS_LOCATION);
            if (location != null && orderID != 0) {
                calculate(location);
            }
        }
    }
}
