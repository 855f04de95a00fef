/*
 * Stores company rows in t_companyinfo keyed by company_id, holding the abbreviation and an area
 * ID. saveOrUpdate checks for an existing row first and then picks an update or an insert, and
 * findByID rebuilds an instance from the row with area left null.
 */
package com.taltanix.daijia.driver.niuadaijia.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonElement;
import com.taltanix.daijia.driver.niuadaijia.app.db.SqliteHelper;

/**
 * 公司信息
 */
public class CompanyInfo {

    public long id;
    public String abbreviation;
    public long areaID;
    /** 所属区域, 只在解析订单时使用, 不入库 */
    public JsonElement area;

    public boolean save() {
        SQLiteDatabase db = SqliteHelper.getInstance().openSqliteDatabase();
        ContentValues cv = new ContentValues();
        cv.put("company_id", id);
        cv.put("abbreviation", abbreviation);
        cv.put("areaID", areaID);
        // The caller's id is inserted as the primary key, so calling this for an id that already
        // exists fails and returns false.
        return db.insert("t_companyinfo", null, cv) != -1;
    }

    public static boolean exists(Long id) {
        SQLiteDatabase db = SqliteHelper.getInstance().openSqliteDatabase();
        Cursor cursor = db.rawQuery("select * from t_companyinfo where company_id = ? ", new String[]{String.valueOf(id)});
        try {
            // company_id is the primary key, so the count is 0 or 1.
            return cursor.getCount() == 1;
        } finally {
            cursor.close();
        }
    }

    public static CompanyInfo findByID(Long id) {
        SQLiteDatabase db = SqliteHelper.getInstance().openSqliteDatabase();
        Cursor cursor = db.rawQuery("select * from t_companyinfo where company_id = ? ", new String[]{String.valueOf(id)});
        CompanyInfo companyInfo = null;
        try {
            // Null when no row matches; area is never filled from the table.
            if (cursor.moveToNext()) {
                companyInfo = new CompanyInfo();
                companyInfo.id = cursor.getLong(cursor.getColumnIndex("company_id"));
                companyInfo.abbreviation = cursor.getString(cursor.getColumnIndex("abbreviation"));
                companyInfo.areaID = cursor.getLong(cursor.getColumnIndex("areaID"));
            }
        } finally {
            cursor.close();
        }
        return companyInfo;
    }

    public boolean update() {
        SQLiteDatabase db = SqliteHelper.getInstance().openSqliteDatabase();
        ContentValues cv = new ContentValues();
        cv.put("abbreviation", abbreviation);
        cv.put("areaID", areaID);
        // True only when exactly one row changed; an unknown id changes 0 rows and gives false.
        return db.update("t_companyinfo", cv, "company_id = ?", new String[]{String.valueOf(id)}) == 1;
    }

    public boolean saveOrUpdate() {
        // Example: with id 7 absent, exists(7) is false and save() inserts it; a second call then
        // finds the row and takes update().
        return exists(id) ? update() : save();
    }
}
