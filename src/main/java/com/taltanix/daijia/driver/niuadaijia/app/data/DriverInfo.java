/*
 * Holds one driver's profile and moves it two ways: between processes through Parcel, and into and
 * out of the t_driverinfo SQLite table. The Parcel writer and creator list the same ten fields,
 * and so do the column lists, and each pair has to stay in step. Writes go through saveOrUpdate,
 * which asks the static exists lookup keyed on driver_id and then calls either update or save;
 * findByID reads a row back. Every database method takes its handle from the shared SqliteHelper
 * singleton.
 */
package com.taltanix.daijia.driver.niuadaijia.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.taltanix.daijia.driver.niuadaijia.app.DriverApp;
import com.taltanix.daijia.driver.niuadaijia.app.db.SqliteHelper;
import com.google.gson.JsonElement;
import com.litesuits.http.data.Json;
import com.umeng.analytics.MobclickAgent;

/**
 * 司机基础信息
 */
public class DriverInfo implements Parcelable {

    /**
     * Values for status; nothing in this class checks that status holds one of them.
     */
    public static final int DRIVER_OFFLINE = 0;
    public static final int DRIVER_ONLINE = 1;
    public static final int DRIVER_ACCEPT_ORDER = 2;
    public static final int DRIVER_BUSY = 3;
    /**
     * Stored as driver_id and used as the key by exists, findByID and update.
     */
    public long id;
    public double virtual;
    public int status;
    public String companyName;
    public String photo;
    public String username;
    public String name;
    public String gender;
    public String type;
    public boolean isWorkCar;

    /**
     * 需要是这么一个静态成员
     */
    public static final Creator<DriverInfo> CREATOR = new Creator<DriverInfo>() {
        @Override
        public DriverInfo createFromParcel(Parcel source) {
            // Fields are read in exactly the order writeToParcel writes them; moving one field on
            // either side shifts every later value.
            DriverInfo driverInfo = new DriverInfo();
            driverInfo.id = source.readLong();
            driverInfo.virtual = source.readDouble();
            driverInfo.status = source.readInt();
            driverInfo.companyName = source.readString();
            driverInfo.photo = source.readString();
            driverInfo.username = source.readString();
            driverInfo.name = source.readString();
            driverInfo.gender = source.readString();
            driverInfo.type = source.readString();
            // The boolean travels as an int, 1 for true, so any other value reads back as false.
            driverInfo.isWorkCar = source.readInt() == 1;
            return driverInfo;
        }

        @Override
        public DriverInfo[] newArray(int size) {
            return new DriverInfo[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeDouble(virtual);
        dest.writeInt(status);
        dest.writeString(companyName);
        dest.writeString(photo);
        dest.writeString(username);
        dest.writeString(name);
        dest.writeString(gender);
        dest.writeString(type);
        dest.writeInt(isWorkCar ? 1 : 0);
    }

    /**
     * Inserts a new row without checking for an existing one; insert returns -1 on failure, so
     * true means a row was added. Call saveOrUpdate instead to keep one row per driver_id.
     */
    public boolean save() {
        SqliteHelper sqliteHelper = SqliteHelper.getInstance();
        SQLiteDatabase db = sqliteHelper.openSqliteDatabase();
        ContentValues cv = new ContentValues();
        cv.put("driver_id", id);
        cv.put("virtual", virtual);
        cv.put("status", status);
        cv.put("companyName", companyName);
        cv.put("photo", photo);
        cv.put("username", username);
        cv.put("name", name);
        cv.put("gender", gender);
        cv.put("type", type);
        cv.put("isWorkCar", isWorkCar ? 1 : 0);
        long ret = db.insert("t_driverinfo", null, cv);
        return ret != -1;
    }

    public static boolean exists(Long id) {
        SqliteHelper sqliteHelper = SqliteHelper.getInstance();
        SQLiteDatabase db = sqliteHelper.openSqliteDatabase();
        Cursor cursor = db.rawQuery("select * from t_driverinfo where driver_id = ? ", new String[]{String.valueOf(id)});
        try {
            // Only exactly one matching row counts: zero rows, or two rows sharing a driver_id,
            // both give false, and saveOrUpdate would then insert.
            return cursor.getCount() == 1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds a new DriverInfo from the JSON text and saves that object; the fields of the instance
     * this is called on are neither read nor changed.
     */
    public boolean saveJson(JsonElement driver) {
        DriverInfo info = Json.get().toObject(driver.toString(), DriverInfo.class);
        return info.saveOrUpdate();
    }

    /**
     * Example: with a row for driver_id 7 already present, id 7 goes to update; with none, save
     * inserts it.
     */
    public boolean saveOrUpdate() {
        if (DriverInfo.exists(id)) {
            return update();
        }
        return save();
    }

    public static DriverInfo findByID(Long id) {
        SqliteHelper sqliteHelper = SqliteHelper.getInstance();
        SQLiteDatabase db = sqliteHelper.openSqliteDatabase();
        Cursor cursor = db.query("t_driverinfo", new String[]{"driver_id", "virtual", "status",
                        "companyName", "photo", "username", "name", "gender", "type", "isWorkCar"}, "driver_id = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        DriverInfo info = null;
        try {
            // Only the first row is read; when no row matches, info stays null, which callers see
            // as not found.
            if (cursor.moveToFirst()) {
                info = new DriverInfo();
                info.id = cursor.getLong(cursor.getColumnIndex("driver_id"));
                info.virtual = cursor.getDouble(cursor.getColumnIndex("virtual"));
                info.status = cursor.getInt(cursor.getColumnIndex("status"));
                info.companyName = cursor.getString(cursor.getColumnIndex("companyName"));
                info.photo = cursor.getString(cursor.getColumnIndex("photo"));
                info.username = cursor.getString(cursor.getColumnIndex("username"));
                info.name = cursor.getString(
                        cursor.getColumnIndex("name"));
                info.gender = cursor.getString(
                        cursor.getColumnIndex("gender"));
                info.type = cursor.getString(
                        cursor.getColumnIndex("type"));
                info.isWorkCar = cursor.getInt(
                        cursor.getColumnIndex("isWorkCar")) == 1;
            }
            return info;
        } catch (Exception e) {
            MobclickAgent.reportError(DriverApp.getContext(), e);
            // a partially read record is still returned
            return info;
        } finally {
            cursor.close();
        }
    }

    /**
     * driver_id is the match key and is not rewritten; the call is true only when exactly one row
     * changed, so a missing row gives false rather than an insert.
     */
    public boolean update() {
        SqliteHelper sqliteHelper = SqliteHelper.getInstance();
        SQLiteDatabase db = sqliteHelper.openSqliteDatabase();

        ContentValues cv = new ContentValues();
        cv.put("virtual", virtual);
        cv.put("status", status);
        cv.put("companyName", companyName);
        cv.put("photo", photo);
        cv.put("username", username);
        cv.put("name", name);
        cv.put("gender", gender);
        cv.put("type", type);
        cv.put("isWorkCar", isWorkCar ? 1 : 0);
        return db.update("t_driverinfo", cv, " driver_id = ? ", new String[]{String.valueOf(id)}) == 1;
    }
}
