/*
 * Persists distance-banded price rows in t_distancepriceinfo, each tied to a price through priceID
 * and holding a start distance, a distance and a money value. Rows are written one at a time
 * through saveOrUpdate, read back per price by queryByPriceID and removed per price by
 * deleteByPriceID.
 */
package com.taltanix.daijia.driver.niuadaijia.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taltanix.daijia.driver.niuadaijia.app.db.SqliteHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * 分段里程价格
 */
public class DistancePriceInfo {

    public long id;
    public long priceID;
    public double startdistance;
    public double distance;
    public double money;

    /**
     * id 为 0 (服务器未给出) 时由表生成
     */
    public boolean save() {
        SQLiteDatabase db = SqliteHelper.getInstance().openSqliteDatabase();
        ContentValues cv = new ContentValues();
        // Leaving distance_id out lets SQLite assign the integer primary key; a nonzero id is
        // inserted as given and fails if that id already exists.
        if (id != 0) {
            cv.put("distance_id", id);
        }
        cv.put("priceID", priceID);
        cv.put("startdistance", startdistance);
        cv.put("distance", distance);
        cv.put("money", money);
        // -1 from insert means failure; the id field is not set to the generated key.
        return db.insert("t_distancepriceinfo", null, cv) != -1;
    }

    public static boolean exists(Long id) {
        SQLiteDatabase db = SqliteHelper.getInstance().openSqliteDatabase();
        Cursor cursor = db.rawQuery("select * from t_distancepriceinfo where distance_id = ? ", new String[]{String.valueOf(id)});
        try {
            return cursor.getCount() == 1;
        } finally {
            cursor.close();
        }
    }

    public boolean update() {
        SQLiteDatabase db = SqliteHelper.getInstance().openSqliteDatabase();
        ContentValues cv = new ContentValues();
        cv.put("priceID", priceID);
        cv.put("startdistance", startdistance);
        cv.put("distance", distance);
        cv.put("money", money);
        // True only when exactly one row matched distance_id.
        return db.update("t_distancepriceinfo", cv, "distance_id = ?", new String[]{String.valueOf(id)}) == 1;
    }

    public boolean saveOrUpdate() {
        // save never writes distance_id 0, so exists(0) is false and a band without a server id
        // always takes the insert path with a generated key.
        return exists(id) ? update() : save();
    }

    /**
     * 按里程升序
     */
    public static List<DistancePriceInfo> queryByPriceID(long priceID) {
        SQLiteDatabase db = SqliteHelper.getInstance().openSqliteDatabase();
        // Sorted by the distance column only, not by startdistance; the order of ties is whatever
        // SQLite returns.
        Cursor cursor = db.rawQuery("select * from t_distancepriceinfo where priceID = ? order by distance asc",
                new String[]{String.valueOf(priceID)});
        // An empty list, never null, is returned when the price has no bands.
        List<DistancePriceInfo> fees = new LinkedList<>();
        try {
            while (cursor.moveToNext()) {
                DistancePriceInfo fee = new DistancePriceInfo();
                fee.id = cursor.getLong(cursor.getColumnIndex("distance_id"));
                fee.priceID = cursor.getLong(cursor.getColumnIndex("priceID"));
                fee.startdistance = cursor.getDouble(cursor.getColumnIndex("startdistance"));
                fee.distance = cursor.getDouble(cursor.getColumnIndex("distance"));
                fee.money = cursor.getDouble(cursor.getColumnIndex("money"));
                fees.add(fee);
            }
        } finally {
            cursor.close();
        }
        return fees;
    }

    public static void deleteByPriceID(long priceID) {
        SQLiteDatabase db = SqliteHelper.getInstance().openSqliteDatabase();
        // Removes every band of that price in one statement; nothing happens if there are none.
        db.delete("t_distancepriceinfo", "priceID = ?", new String[]{String.valueOf(priceID)});
    }
}
