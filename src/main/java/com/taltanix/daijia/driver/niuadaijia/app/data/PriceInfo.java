/*
 * Holds one price rule of an area and moves it through Parcel and the t_priceinfo table, keyed by
 * price_id in the table and id in memory. saveOrUpdate picks update or save through the static
 * exists check, findByID loads one rule, and queryByAreaID and deleteByAreaID work on all rules
 * sharing an areaID. The Parcel pair and the three column lists name the same fifteen fields and
 * have to stay in step; chargeStartDistances takes part in none of them. Each database method
 * opens its handle through the shared SqliteHelper singleton.
 */
package com.taltanix.daijia.driver.niuadaijia.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.taltanix.daijia.driver.niuadaijia.app.db.SqliteHelper;
import com.google.gson.JsonElement;

import java.util.LinkedList;
import java.util.List;

/**
 * 价格信息
 */
public class PriceInfo implements Parcelable {

    /**
     * Stored as price_id; the key for exists, findByID and update.
     */
    public long id;
    /**
     * startHour, startMinute, endHour and endMinute are stored and parceled as four separate ints,
     * not as one time value.
     */
    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;
    public double cost;
    /**
     * Groups rules: queryByAreaID and deleteByAreaID select on this column.
     */
    public long areaID;
    public double qblc;
    public int mfdhsj;
    public int dhsjUnit;
    public int dhsjThresholdt;
    public double dhsjCost;
    public double djglUnit;
    public double djglThresholdt;
    public double djglCost;

    /**
     * Not parceled and not stored, so it is null on any object built by createFromParcel, findByID
     * or queryByAreaID.
     */
    public JsonElement chargeStartDistances;

    /**
     * 需要是这么一个静态成员
     */
    public static final Creator<PriceInfo> CREATOR = new Creator<PriceInfo>() {
        @Override
        public PriceInfo createFromParcel(Parcel source) {
            PriceInfo priceInfo = new PriceInfo();

            // Fields are read in the same order writeToParcel writes them: the int, double and
            // long reads must line up, or every later field gets the wrong bytes.
            priceInfo.id = source.readLong();
            priceInfo.startHour = source.readInt();
            priceInfo.startMinute = source.readInt();
            priceInfo.endHour = source.readInt();
            priceInfo.endMinute = source.readInt();
            priceInfo.cost = source.readDouble();
            priceInfo.areaID = source.readLong();
            priceInfo.qblc = source.readDouble();
            priceInfo.mfdhsj = source.readInt();
            priceInfo.dhsjUnit = source.readInt();
            priceInfo.dhsjThresholdt = source.readInt();
            priceInfo.dhsjCost = source.readDouble();
            priceInfo.djglUnit = source.readDouble();
            priceInfo.djglThresholdt = source.readDouble();
            priceInfo.djglCost = source.readDouble();

            return priceInfo;
        }

        @Override
        public PriceInfo[] newArray(int size) {
            return new PriceInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the layout createFromParcel reads back; a new field has to go at the same
        // position on both sides.
        dest.writeLong(id);
        dest.writeInt(startHour);
        dest.writeInt(startMinute);
        dest.writeInt(endHour);
        dest.writeInt(endMinute);
        dest.writeDouble(cost);
        dest.writeLong(areaID);
        dest.writeDouble(qblc);
        dest.writeInt(mfdhsj);
        dest.writeInt(dhsjUnit);
        dest.writeInt(dhsjThresholdt);
        dest.writeDouble(dhsjCost);
        dest.writeDouble(djglUnit);
        dest.writeDouble(djglThresholdt);
        dest.writeDouble(djglCost);
    }

    /**
     * Inserts unconditionally, including price_id; true when insert did not return -1.
     * saveOrUpdate is the entry point that avoids a second row for the same id.
     */
    public boolean save(){
        SqliteHelper sqliteHelper = SqliteHelper.getInstance();
        SQLiteDatabase db = sqliteHelper.openSqliteDatabase();
        ContentValues cv = new ContentValues();
        cv.put("price_id",id);
        cv.put("startHour",startHour);
        cv.put("startMinute",startMinute);
        cv.put("endHour",endHour);
        cv.put("endMinute",endMinute);
        cv.put("cost",cost);
        cv.put("areaID",areaID);
        cv.put("qblc",qblc);
        cv.put("mfdhsj",mfdhsj);
        cv.put("dhsjUnit",dhsjUnit);
        cv.put("dhsjThresholdt",dhsjThresholdt);
        cv.put("dhsjCost",dhsjCost);
        cv.put("djglUnit",djglUnit);
        cv.put("djglThresholdt",djglThresholdt);
        cv.put("djglCost",djglCost);
        long ret = db.insert("t_priceinfo", null, cv);
        return ret != -1;
    }

    public static boolean exists(Long id){
        SqliteHelper sqliteHelper = SqliteHelper.getInstance();
        SQLiteDatabase db = sqliteHelper.openSqliteDatabase();
        Cursor cursor = db.rawQuery("select * from t_priceinfo where price_id = ? ", new String[]{String.valueOf(id)});
        try {
            // Exactly one matching row is required: two rows with the same price_id give false
            // just like none.
            return cursor.getCount() == 1;
        } finally {
            cursor.close();
        }
    }

    public static PriceInfo findByID(Long id){
        SqliteHelper sqliteHelper = SqliteHelper.getInstance();
        SQLiteDatabase db = sqliteHelper.openSqliteDatabase();
        Cursor cursor = db.rawQuery("select * from t_priceinfo where price_id = ? ",
                new String[]{String.valueOf(id)});
        PriceInfo priceInfo = null;
        try {
            // The break after the first row makes this read at most one row even if price_id
            // repeats; with no row the result stays null.
            while (cursor.moveToNext()) {
                priceInfo = new PriceInfo();
                // Column lookups go by name, so the column order that select * returns does not
                // matter.
                priceInfo.id = cursor.getLong(cursor.getColumnIndex("price_id"));
                priceInfo.startHour = cursor.getInt(cursor.getColumnIndex("startHour"));
                priceInfo.startMinute = cursor.getInt(cursor.getColumnIndex("startMinute"));
                priceInfo.endHour = cursor.getInt(cursor.getColumnIndex("endHour"));
                priceInfo.endMinute = cursor.getInt(cursor.getColumnIndex("endMinute"));
                priceInfo.cost = cursor.getDouble(cursor.getColumnIndex("cost"));
                priceInfo.areaID = cursor.getLong(cursor.getColumnIndex("areaID"));
                priceInfo.qblc = cursor.getDouble(cursor.getColumnIndex("qblc"));
                priceInfo.mfdhsj = cursor.getInt(cursor.getColumnIndex("mfdhsj"));
                priceInfo.dhsjUnit = cursor.getInt(cursor.getColumnIndex("dhsjUnit"));
                priceInfo.dhsjThresholdt = cursor.getInt(cursor.getColumnIndex("dhsjThresholdt"));
                priceInfo.dhsjCost = cursor.getDouble(cursor.getColumnIndex("dhsjCost"));
                priceInfo.djglUnit = cursor.getDouble(cursor.getColumnIndex("djglUnit"));
                priceInfo.djglThresholdt = cursor.getDouble(cursor.getColumnIndex("djglThresholdt"));
                priceInfo.djglCost = cursor.getDouble(cursor.getColumnIndex("djglCost"));
                break;
            }
        } finally {
            cursor.close();
        }
        return priceInfo;
    }

    public boolean update() {
        SqliteHelper sqliteHelper = SqliteHelper.getInstance();
        SQLiteDatabase db = sqliteHelper.openSqliteDatabase();
        ContentValues cv = new ContentValues();
        // price_id is written with the same value it is matched on, so the key itself never
        // changes; true only when exactly one row was updated.
        cv.put("price_id", id);
        cv.put("startHour", startHour);
        cv.put("startMinute", startMinute);
        cv.put("endHour", endHour);
        cv.put("endMinute", endMinute);
        cv.put("cost", cost);
        cv.put("areaID", areaID);
        cv.put("qblc", qblc);
        cv.put("mfdhsj", mfdhsj);
        cv.put("dhsjUnit", dhsjUnit);
        cv.put("dhsjThresholdt", dhsjThresholdt);
        cv.put("dhsjCost", dhsjCost);
        cv.put("djglUnit", djglUnit);
        cv.put("djglThresholdt", djglThresholdt);
        cv.put("djglCost", djglCost);
        return db.update("t_priceinfo", cv, "price_id = ?", new String[]{String.valueOf(id)}) == 1;
    }

    public boolean saveOrUpdate() {
        // Example: a rule with id 12 already stored is updated in place; otherwise it is inserted
        // as a new row.
        if (PriceInfo.exists(id)) {
            return update();
        }
        return save();
    }

    public static List<PriceInfo> queryByAreaID(long areaID){
        SqliteHelper sqliteHelper = SqliteHelper.getInstance();
        SQLiteDatabase db = sqliteHelper.openSqliteDatabase();
        // No order by clause, so rows come back in the database's order; an area with no rules
        // gives an empty list.
        Cursor cursor = db.rawQuery("select * from t_priceinfo where areaID = ? ", new String[]{String.valueOf(areaID)});
        List<PriceInfo> prices = new LinkedList<>();
        try {
            while (cursor.moveToNext()) {
                PriceInfo priceInfo = new PriceInfo();
                priceInfo.id = cursor.getLong(cursor.getColumnIndex("price_id"));
                priceInfo.startHour = cursor.getInt(cursor.getColumnIndex("startHour"));
                priceInfo.startMinute = cursor.getInt(cursor.getColumnIndex("startMinute"));
                priceInfo.endHour = cursor.getInt(cursor.getColumnIndex("endHour"));
                priceInfo.endMinute = cursor.getInt(cursor.getColumnIndex("endMinute"));
                priceInfo.cost = cursor.getDouble(cursor.getColumnIndex("cost"));
                priceInfo.areaID = cursor.getLong(cursor.getColumnIndex("areaID"));
                priceInfo.qblc = cursor.getDouble(cursor.getColumnIndex("qblc"));
                priceInfo.mfdhsj = cursor.getInt(cursor.getColumnIndex("mfdhsj"));
                priceInfo.dhsjUnit = cursor.getInt(cursor.getColumnIndex("dhsjUnit"));
                priceInfo.dhsjThresholdt = cursor.getInt(cursor.getColumnIndex("dhsjThresholdt"));
                priceInfo.dhsjCost = cursor.getDouble(cursor.getColumnIndex("dhsjCost"));
                priceInfo.djglUnit = cursor.getDouble(cursor.getColumnIndex("djglUnit"));
                priceInfo.djglThresholdt = cursor.getDouble(cursor.getColumnIndex("djglThresholdt"));
                priceInfo.djglCost = cursor.getDouble(cursor.getColumnIndex("djglCost"));
                prices.add(priceInfo);
            }
        } finally {
            cursor.close();
        }
        return prices;
    }

    /**
     * Removes every rule of the area at once; true when at least one row went, false when the area
     * had none.
     */
    public static boolean deleteByAreaID(long areaID) {
        SqliteHelper sqliteHelper = SqliteHelper.getInstance();
        SQLiteDatabase db = sqliteHelper.openSqliteDatabase();
        int count = db.delete("t_priceinfo", " areaID = ? ", new String[]{String.valueOf(areaID)});
        return count > 0;
    }
}
