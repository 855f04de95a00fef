// Stand-in for the Baidu location SDK's BDLocation: one fix copied from an Android Location (speed kept in m/s, as the app hands it back to Location.setSpeed).
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    private final String time;
    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final float speed;
    private final float direction;
    private final float radius;
    private final int locType;

    public BDLocation(Location location) {
        time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(location.getTime()));
        // Coordinates are copied unconverted from the Android fix, whereas the Baidu SDK reports
        // them in its configured Baidu coordinate type.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();
        speed = location.getSpeed();
        direction = location.getBearing();
        radius = location.getAccuracy();
        boolean gps = LocationManager.GPS_PROVIDER.equals(location.getProvider());
        locType = gps ? TypeGpsLocation : TypeNetWorkLocation;
    }

    public String getTime() {
        return time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public float getDirection() {
        return direction;
    }

    public float getRadius() {
        return radius;
    }

    public int getLocType() {
        return locType;
    }
}
