/*
 * Copies a Baidu location fix into a platform Location: time, bearing, speed, accuracy radius,
 * coordinates and altitude. The provider name depends only on whether the fix type is GPS.
 */
package com.taltanix.daijia.driver.niuadaijia.app.utils;

import android.location.Location;
import android.location.LocationManager;

import com.baidu.location.BDLocation;

/**
 *
 * 百度定位结果转换为Location
 *
 */
public class EMCoordinateConvert {

    public static Location formatToLocation(BDLocation bd_loc) {

        Location loc = new Location(getBDLocationProvider(bd_loc));
        // The fix time arrives as a string and is turned into milliseconds with the pattern
        // yyyy-MM-dd HH:mm:ss.
        loc.setTime(TimeUtil.parseTime("yyyy-MM-dd HH:mm:ss", bd_loc.getTime()));
        loc.setBearing(bd_loc.getDirection());
        loc.setSpeed(bd_loc.getSpeed());
        loc.setAccuracy(bd_loc.getRadius());
        loc.setLongitude(bd_loc.getLongitude());
        loc.setLatitude(bd_loc.getLatitude());
        loc.setAltitude(bd_loc.getAltitude());
        return loc;
    }

    private static String getBDLocationProvider(BDLocation bd_loc) {
        // Only the GPS fix type maps to the GPS provider. Every other type, including non-GPS
        // results of any kind, is labelled as the network provider.
        if(bd_loc.getLocType() == BDLocation.TypeGpsLocation){
            return LocationManager.GPS_PROVIDER;
        }else {
            return LocationManager.NETWORK_PROVIDER;
        } 
    }
}
