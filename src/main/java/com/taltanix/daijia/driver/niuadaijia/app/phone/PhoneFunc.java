/*
 * Static checks of device state: SIM presence through a TelephonyManager cached by init, and GPS
 * hardware, GPS enablement and Wi-Fi connection looked up from the given context on each call.
 */
package com.taltanix.daijia.driver.niuadaijia.app.phone;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 手机状态: SIM卡、GPS、WIFI
 */
public class PhoneFunc {

    /**
     * Null until init runs, so isNoSimCard must not be called before it.
     */
    private static TelephonyManager telephonyManager;

    public static void init(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * 没有SIM卡(状态为无卡或未知)
     */
    public static boolean isNoSimCard() {
        int state = telephonyManager.getSimState();
        // An unknown state counts as no card, so a card whose state is not yet known reads as
        // missing.
        return state == TelephonyManager.SIM_STATE_ABSENT || state == TelephonyManager.SIM_STATE_UNKNOWN;
    }

    /**
     * 设备是否有GPS模块
     */
    public static boolean hasGps(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Checks the provider list rather than whether it is enabled, so this is true even when
        // GPS is switched off.
        return lm.getAllProviders().contains(LocationManager.GPS_PROVIDER);
    }

    /**
     * GPS定位是否已开启
     */
    public static boolean isGPSEnable(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @SuppressWarnings("deprecation")
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }
}
