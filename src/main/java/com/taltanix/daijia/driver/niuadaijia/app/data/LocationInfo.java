/*
 * Holds one position fix tied to a driver and moves it through Parcel and the t_LocationInfo
 * table. save appends a row, queryByDriverID loads all of a driver's rows newest first, and delete
 * removes one row by locationID, which only objects loaded by that query carry from the table. The
 * Parcel writer and creator must list the nine fields in the same order.
 */
package com.taltanix.daijia.driver.niuadaijia.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.taltanix.daijia.driver.niuadaijia.app.db.SqliteHelper;

import java.util.LinkedList;
import java.util.List;

public class LocationInfo implements Parcelable {
    /**
     * Key used by delete; save does not write it, so a freshly saved object keeps whatever value
     * it had before.
     */
    public long locationID;
    public double latitude;
    public double longitude;
    public double accuracy;
    /**
     * Sort key for queryByDriverID, where larger values come first.
     */
    public long locationTime;
    public String provider;
    public double speed;
    public double bearing;
    /**
     * Written by save and used by queryByDriverID to pick a driver's rows.
     */
    public long driverID;

    /**
     * 需要是这么一个静态成员
     */
    public static final Creator<LocationInfo> CREATOR = new Creator<LocationInfo>() {
        @Override
        public LocationInfo createFromParcel(Parcel source) {
            LocationInfo locationInfo = new LocationInfo();
            // Read order mirrors writeToParcel field for field; provider is the only string and
            // may be null.
            locationInfo.locationID = source.readLong();
            locationInfo.latitude = source.readDouble();
            locationInfo.longitude = source.readDouble();
            locationInfo.accuracy = source.readDouble();
            locationInfo.locationTime = source.readLong();
            locationInfo.provider = source.readString();
            locationInfo.speed = source.readDouble();
            locationInfo.bearing = source.readDouble();
            locationInfo.driverID = source.readLong();
            return locationInfo;
        }

        @Override
        public LocationInfo[] newArray(int size) {
            return new LocationInfo[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(locationID);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(accuracy);
        dest.writeLong(locationTime);
        dest.writeString(provider);
        dest.writeDouble(speed);
        dest.writeDouble(bearing);
        dest.writeLong(driverID);
    }


    /**
     * Appends a row every time, with no duplicate check; true when insert did not return -1.
     */
    public boolean save() {
        SqliteHelper sqliteHelper = SqliteHelper.getInstance();
        SQLiteDatabase db = sqliteHelper.openSqliteDatabase();
        ContentValues cv = new ContentValues();
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);
        cv.put("accuracy", accuracy);
        cv.put("locationTime", locationTime);
        cv.put("provider", provider);
        cv.put("speed", speed);
        cv.put("bearing", bearing);
        cv.put("driverID", driverID);
        long ret = db.insert("t_LocationInfo", null, cv);
        return ret != -1;
    }

    public static List<LocationInfo> queryByDriverID(long driverID) {
        SqliteHelper sqliteHelper = SqliteHelper.getInstance();
        SQLiteDatabase db = sqliteHelper.openSqliteDatabase();
        // Sorted by locationTime descending, so the first list element is the latest fix; a driver
        // with no rows gets an empty list, never null.
        Cursor cursor = db.rawQuery("select * from t_LocationInfo where driverID = ? order by locationTime desc", new String[]{String.valueOf(driverID)});
        List<LocationInfo> locaInfos = new LinkedList<>();
        try {
            while (cursor.moveToNext()) {
                LocationInfo locationInfo = new LocationInfo();

                // This is the only path that fills locationID from the table, which delete()
                // depends on.
                locationInfo.locationID = cursor.getLong(cursor.getColumnIndex("locationID"));
                locationInfo.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                locationInfo.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                locationInfo.accuracy = cursor.getDouble(cursor.getColumnIndex("accuracy"));
                locationInfo.locationTime = cursor.getLong(cursor.getColumnIndex("locationTime"));
                locationInfo.provider = cursor.getString(cursor.getColumnIndex("provider"));
                locationInfo.speed = cursor.getDouble(cursor.getColumnIndex("speed"));
                locationInfo.bearing = cursor.getDouble(cursor.getColumnIndex("bearing"));
                locationInfo.driverID = cursor.getLong(cursor.getColumnIndex("driverID"));
                locaInfos.add(locationInfo);
            }
        } finally {
            cursor.close();
        }
        return locaInfos;
    }

    /**
     * True only when exactly one row was removed; a locationID that matches no row gives false.
     */
    public boolean delete() {
        SqliteHelper sqliteHelper = SqliteHelper.getInstance();
        SQLiteDatabase db = sqliteHelper.openSqliteDatabase();
        int effect = db.delete("t_LocationInfo", " locationID  = ? ",
                new String[]{String.valueOf(locationID)});
        return effect == 1;
    }
}
