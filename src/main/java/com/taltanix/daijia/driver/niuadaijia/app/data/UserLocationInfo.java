/*
 * Stores the track points of an order in t_userlocationinfo: save appends one point and records
 * the generated row id, queryByOrderID returns an order's points in time order, and
 * deleteByOrderID drops them all.
 */
package com.taltanix.daijia.driver.niuadaijia.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taltanix.daijia.driver.niuadaijia.app.db.SqliteHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * 订单行驶轨迹中的一个点
 */
public class UserLocationInfo {

    public long id;
    public long orderID;
    public double latitude;
    public double longitude;
    public long time;

    /**
     * 返回表生成的 id, 失败时为 -1
     */
    public long save() {
        SQLiteDatabase db = SqliteHelper.getInstance().openSqliteDatabase();
        ContentValues cv = new ContentValues();
        cv.put("orderID", orderID);
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);
        cv.put("time", time);
        // The generated id is written back into the object, so a failed insert leaves id at -1.
        id = db.insert("t_userlocationinfo", null, cv);
        return id;
    }

    /**
     * 按时间先后
     */
    public static List<UserLocationInfo> queryByOrderID(long orderID) {
        SQLiteDatabase db = SqliteHelper.getInstance().openSqliteDatabase();
        // id breaks ties between points with equal time, so insertion order decides; for example,
        // two points at time 1000 with ids 5 and 6 come out as 5 and then 6.
        Cursor cursor = db.rawQuery("select * from t_userlocationinfo where orderID = ? order by time asc, id asc",
                new String[]{String.valueOf(orderID)});
        // An order with no points yields an empty list.
        List<UserLocationInfo> points = new LinkedList<>();
        try {
            while (cursor.moveToNext()) {
                UserLocationInfo point = new UserLocationInfo();
                point.id = cursor.getLong(cursor.getColumnIndex("id"));
                point.orderID = cursor.getLong(cursor.getColumnIndex("orderID"));
                point.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                point.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                point.time = cursor.getLong(cursor.getColumnIndex("time"));
                points.add(point);
            }
        } finally {
            cursor.close();
        }
        return points;
    }

    public static void deleteByOrderID(long orderID) {
        SQLiteDatabase db = SqliteHelper.getInstance().openSqliteDatabase();
        db.delete("t_userlocationinfo", "orderID = ?", new String[]{String.valueOf(orderID)});
    }
}
