/*
 * Owns the single SQLite database file that every data class shares: init must run once with a
 * context before getInstance returns anything but null, and openSqliteDatabase hands out the
 * helper's writable connection. onCreate defines all eight tables, and onUpgrade drops and
 * rebuilds them when the schema version constant is raised, discarding stored rows.
 */
package com.taltanix.daijia.driver.niuadaijia.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taltanix.daijia.driver.niuadaijia.app.utils.DrConstants;

/**
 * 本地数据库, 所有数据类共用一个可写连接
 */
public class SqliteHelper extends SQLiteOpenHelper {

    /**
     * Must name every table that onCreate creates, because onUpgrade drops only these names before
     * recreating them; a table left out here would make its create statement fail after an
     * upgrade.
     */
    private static final String[] TABLES = {
            "t_driverinfo", "t_orderinfo", "t_priceinfo", "t_LocationInfo",
            "t_companyinfo", "t_areainfo", "t_distancepriceinfo", "t_userlocationinfo"};

    private static SqliteHelper instance;

    private SqliteHelper(Context context) {
        super(context, "emdaijia.db", null, DrConstants.EMDBVER);
    }

    public static void init(Context context) {
        // Only the application context is kept, so the helper holds no activity; calling init
        // again replaces the instance.
        instance = new SqliteHelper(context.getApplicationContext());
    }

    public static SqliteHelper getInstance() {
        return instance;
    }

    public SQLiteDatabase openSqliteDatabase() {
        // getWritableDatabase opens or creates the file on its first call, running onCreate or
        // onUpgrade as needed, and returns the same cached connection afterwards.
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // virtual is quoted because it is an SQLite keyword.
        db.execSQL("create table t_driverinfo (driver_id integer primary key, \"virtual\" real, status integer,"
                + " companyName text, photo text, username text, name text, gender text, type text, isWorkCar integer)");
        db.execSQL("create table t_orderinfo (order_id integer primary key, created integer, updated integer,"
                + " orderNumber text, fromPlace text, clientName text, clientPhone text, clientLongitude real,"
                + " clientLatitude real, serverTime integer, memo text, status integer, orderType text,"
                + " fromSource text, shouldCash real, realCash real, driverName text, driverId integer,"
                + " carNumber text, mileage real, waitedTime integer, travelTime integer, payType text,"
                + " companyID integer, finishTime integer, subStatus integer, arriveBookTime integer,"
                + " outsetTime integer, timerTapTime integer, midtimerTapTime integer, midWaitStartTime integer,"
                + " drivingLng real, drivingLat real, drivingTime integer, qbFee real, waitFee real, disFee real)");
        db.execSQL("create table t_priceinfo (price_id integer primary key, startHour integer, startMinute integer,"
                + " endHour integer, endMinute integer, cost real, areaID integer, qblc real, mfdhsj integer,"
                + " dhsjUnit integer, dhsjThresholdt integer, dhsjCost real, djglUnit real, djglThresholdt real,"
                + " djglCost real)");
        db.execSQL("create table t_LocationInfo (locationID integer primary key autoincrement, latitude real,"
                + " longitude real, accuracy real, locationTime integer, provider text, speed real, bearing real,"
                + " driverID integer)");
        db.execSQL("create table t_companyinfo (company_id integer primary key, areaID integer, abbreviation text)");
        db.execSQL("create table t_areainfo (area_id integer primary key)");
        // distance_id is an integer primary key without autoincrement, so SQLite fills it with a
        // rowid when an insert omits it.
        db.execSQL("create table t_distancepriceinfo (distance_id integer primary key, priceID integer,"
                + " startdistance real, distance real, money real)");
        db.execSQL("create table t_userlocationinfo (id integer primary key autoincrement, orderID integer,"
                + " latitude real, longitude real, time integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            // Every upgrade wipes local data, including orders and track points, instead of
            // migrating it.
            db.execSQL("drop table if exists " + table);
        }
        onCreate(db);
    }
}
