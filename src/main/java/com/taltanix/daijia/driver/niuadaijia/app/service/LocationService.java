/*
 * Starts or stops the app's shared location manager according to the action of each start intent;
 * any other action does nothing.
 */
package com.taltanix.daijia.driver.niuadaijia.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.taltanix.daijia.driver.niuadaijia.app.DriverApp;
import com.taltanix.daijia.driver.niuadaijia.app.location.BDLocManager;

/**
 * 定位服务: 开始或停止百度定位
 */
public class LocationService extends Service {

    public static final String ACTION_START_LOCATION = "com.taltanix.daijia.driver.niuadaijia.app.location.ACTION_START_LOCATION";
    public static final String ACTION_STOP_LOCATION = "com.taltanix.daijia.driver.niuadaijia.app.location.ACTION_STOP_LOCATION";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The manager comes from the application object rather than being created here, so
            // start and stop act on one shared client.
            BDLocManager manager = ((DriverApp) DriverApp.getContext()).getBDLocManager();
            if (ACTION_START_LOCATION.equals(intent.getAction())) {
                manager.start();
            } else if (ACTION_STOP_LOCATION.equals(intent.getAction())) {
                manager.stop();
                // 程序退出时连同服务一起停止
                if (intent.getBooleanExtra("exit", false)) {
                    stopSelf();
                }
            }
        }
        // A sticky restart after a kill delivers a null intent, which the null check turns into a
        // no-op.
        return START_STICKY;
    }
}
