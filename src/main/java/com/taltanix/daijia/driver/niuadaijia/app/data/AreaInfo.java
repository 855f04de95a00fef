/*
 * Persists area IDs as single-column rows in t_areainfo: exists and findByID look a row up by
 * area_id, and saveOrUpdate inserts one only when it is missing.
 */
package com.taltanix.daijia.driver.niuadaijia.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;
import com.taltanix.daijia.driver.niuadaijia.app.db.SqliteHelper;

/**
 * 区域信息
 */
public class AreaInfo {

    public long id;
    /** 各时段价格, 只在解析订单时使用, 不入库 */
    public JsonArray chargeStartTimes;

    public static boolean exists(Long id) {
        SQLiteDatabase db = SqliteHelper.getInstance().openSqliteDatabase();
        Cursor cursor = db.rawQuery("select * from t_areainfo where area_id = ? ", new String[]{String.valueOf(id)});
        try {
            // area_id is the primary key, so the count is 0 or 1.
            return cursor.getCount() == 1;
        } finally {
            cursor.close();
        }
    }

    public static AreaInfo findByID(Long id) {
        SQLiteDatabase db = SqliteHelper.getInstance().openSqliteDatabase();
        Cursor cursor = db.rawQuery("select * from t_areainfo where area_id = ? ", new String[]{String.valueOf(id)});
        AreaInfo areaInfo = null;
        try {
            // Returns null when no row matches; only id is filled, and chargeStartTimes stays
            // null.
            if (cursor.moveToNext()) {
                areaInfo = new AreaInfo();
                areaInfo.id = cursor.getLong(cursor.getColumnIndex("area_id"));
            }
        } finally {
            cursor.close();
        }
        return areaInfo;
    }

    /**
     * 表中只有区域ID, 已存在时无需更新
     */
    public boolean saveOrUpdate() {
        if (exists(id)) {
            return true;
        }
        SQLiteDatabase db = SqliteHelper.getInstance().openSqliteDatabase();
        ContentValues cv = new ContentValues();
        cv.put("area_id", id);
        // insert returns -1 on failure, so true means the row was added.
        return db.insert("t_areainfo", null, cv) != -1;
    }
}
