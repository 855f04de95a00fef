/*
 * Holds one ride order as a flat set of public fields and moves it between three forms: an Android
 * Parcel, rows of the SQLite table t_orderinfo, and a JSON payload. writeToParcel and CREATOR must
 * write and read the fields in the same order. save, update and the cursor readers map each stored
 * field to a column of the same name, except id, which maps to order_id. saveOrUpdate chooses
 * between insert and update by calling exists first, and saveJson stores the order together with
 * its company, area and price tiers inside one transaction. The list and count queries filter on
 * driverId and on the status codes 1, 2 and 3.
 */
package com.taltanix.daijia.driver.niuadaijia.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.taltanix.daijia.driver.niuadaijia.app.db.SqliteHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.litesuits.http.data.Json;

import java.util.LinkedList;
import java.util.List;

/**
 * Plain mutable record. Every field is public and is set directly by the parcel reader, the cursor
 * readers and the JSON mapper. Nothing here validates a value, so whatever a caller assigns
 * reaches the parcel or the database unchanged.
 */
public class OrderInfo implements Parcelable {

    /**
     * Order id from the server payload. It is stored in column order_id and is the key used by
     * exists, findByID, update, delete and deleteByID.
     */
    public long id;
    public long created;                  // 订单创建时间
    public long updated;                  // 订单上次更新时间
    public String orderNumber;            // 订单编号
    public String fromPlace;              // 上车详情描述
    public String clientName;             // 乘客姓名
    public String clientPhone;            // 乘客电话
    public double clientLongitude;        // 上车点经度
    public double clientLatitude;         // 上车点纬度
    public long serverTime;               // 服务器时间
    public String memo;                   // 用户留言
    /**
     * The list and count methods below select on exactly these three codes. deleteByDriverID
     * removes only rows with code 1.
     */
    public int status;                    // 订单状态 1未接单、2已接单、3已完成
    public String orderType;              // 订单类型
    public String fromSource;             // 订单来源
    public double shouldCash;             // 订单预估价格
    public double realCash;               // 订单实际价格
    public String driverName;             // 司机姓名
    public long driverId;                 // 司机id
    public String carNumber;              // 车牌号
    public double mileage;                // 行驶公里(单位：km)
    public int waitedTime;                // 等候分钟(单位：分)
    public int travelTime;                // 行驶分钟(单位：分)
    public String payType;                // 支付方式
    /**
     * Link to the company row. saveJson replaces any parsed value with the id of the nested
     * company object before anything is saved.
     */
    public long companyID;
    public long finishTime;
    public int subStatus;
    public long arriveBookTime;           // 接预约单时间
    public long outsetTime;               // 开始计费时间
    public long timerTapTime;             // 计时时间
    public long midtimerTapTime;          // 开始中途等待开始时间
    public int midWaitStartTime;
    public double drivingLng;
    public double drivingLat;
    public long drivingTime;              // 行驶时间
    public double qbFee;                  // 基本费用
    public double waitFee;                // 中途等候费用
    public double disFee;                 // 行驶费用
    /**
     * Raw nested company JSON, read only by saveJson to build a CompanyInfo. It is not written to
     * the parcel or to t_orderinfo, so an order that has been parcelled or reloaded from the
     * database has it null.
     */
    public JsonElement company;           // 公司信息


    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no content flag bits are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these calls is the parcel format. createFromParcel reads in exactly this
        // sequence, so any field that is added, removed or moved must change in both places.
        // Otherwise later values land in the wrong fields, for example a long read back from where
        // a double was written.
        dest.writeLong(this.id);
        dest.writeLong(this.created);
        dest.writeLong(this.updated);
        // Parcel.writeString accepts null, so a missing order number, name or phone survives the
        // round trip as null.
        dest.writeString(this.orderNumber);
        dest.writeString(this.fromPlace);
        dest.writeString(this.clientName);
        dest.writeString(this.clientPhone);
        dest.writeDouble(this.clientLongitude);
        dest.writeDouble(this.clientLatitude);
        dest.writeLong(this.serverTime);
        dest.writeString(this.memo);
        dest.writeInt(this.status);
        dest.writeString(this.orderType);
        dest.writeString(this.fromSource);
        dest.writeDouble(this.shouldCash);
        dest.writeDouble(this.realCash);
        dest.writeString(this.driverName);
        dest.writeLong(this.driverId);
        dest.writeString(this.carNumber);
        dest.writeDouble(this.mileage);
        dest.writeInt(this.waitedTime);
        dest.writeInt(this.travelTime);
        dest.writeString(this.payType);
        dest.writeLong(this.companyID);
        dest.writeLong(this.finishTime);
        dest.writeInt(this.subStatus);
        dest.writeLong(this.arriveBookTime);
        dest.writeLong(this.outsetTime);
        dest.writeLong(this.timerTapTime);
        dest.writeLong(this.midtimerTapTime);
        dest.writeInt(this.midWaitStartTime);
        dest.writeDouble(this.drivingLng);
        dest.writeDouble(this.drivingLat);
        dest.writeLong(this.drivingTime);
        dest.writeDouble(this.qbFee);
        dest.writeDouble(this.waitFee);
        dest.writeDouble(this.disFee);
    }

    /**
     * Rebuilds an order from a parcel by reading the same 37 values that writeToParcel wrote, in
     * the same order. Company is not in the parcel and stays null.
     */
    public static final Parcelable.Creator<OrderInfo> CREATOR = new Parcelable.Creator<OrderInfo>() {
        public OrderInfo createFromParcel(Parcel source) {
            // A fresh instance starts with all defaults, and every value is then filled from the
            // parcel, one per field written.
            OrderInfo info = new OrderInfo();
            info.id = source.readLong();
            info.created = source.readLong();
            info.updated = source.readLong();
            info.orderNumber = source.readString();
            info.fromPlace = source.readString();
            info.clientName = source.readString();
            info.clientPhone = source.readString();
            info.clientLongitude = source.readDouble();
            info.clientLatitude = source.readDouble();
            info.serverTime = source.readLong();
            info.memo =source.readString();
            info.status = source.readInt();
            info.orderType = source.readString();
            info.fromSource = source.readString();
            info.shouldCash = source.readDouble();
            info.realCash = source.readDouble();
            info.driverName = source.readString();
            info.driverId = source.readLong();
            info.carNumber = source.readString();
            info.mileage = source.readDouble();
            info.waitedTime = source.readInt();
            info.travelTime = source.readInt();
            info.payType = source.readString();
            info.companyID = source.readLong();
            info.finishTime = source.readLong();
            info.subStatus = source.readInt();
            info.arriveBookTime = source.readLong();
            info.outsetTime = source.readLong();
            info.timerTapTime = source.readLong();
            info.midtimerTapTime = source.readLong();
            info.midWaitStartTime = source.readInt();
            info.drivingLng = source.readDouble();
            info.drivingLat = source.readDouble();
            info.drivingTime = source.readLong();
            info.qbFee = source.readDouble();
            info.waitFee = source.readDouble();
            info.disFee = source.readDouble();
            return info;
        }

        // Required by Parcelable for unmarshalling arrays. It returns an array of the given size
        // with every slot null.
        public OrderInfo[] newArray(int size) {
            return new OrderInfo[size];
        }
    };


    /**
     * Inserts this order as a new row and returns true only when SQLite reports a new row id. It
     * does not check for an existing row with the same order_id; saveOrUpdate performs that check
     * before choosing this method.
     */
    public boolean save() {
        boolean ret = false;
        // The database comes from the shared helper instance, and this method never closes the
        // handle.
        SqliteHelper helper = SqliteHelper.getInstance();
        SQLiteDatabase db = helper.openSqliteDatabase();
        // Each key is a column name; the values are boxed by type, so longs, ints, doubles and
        // strings keep their types in the row.
        ContentValues values = new ContentValues();
        values.put("order_id", id);
        values.put("created", created);
        values.put("updated", updated);
        values.put("orderNumber", orderNumber);
        values.put("fromPlace", fromPlace);
        values.put("clientName", clientName);
        values.put("clientPhone", clientPhone);
        values.put("clientLongitude", clientLongitude);
        values.put("clientLatitude", clientLatitude);
        values.put("serverTime", serverTime);
        values.put("memo", memo);
        values.put("status", status);
        values.put("orderType", orderType);
        values.put("fromSource", fromSource);
        values.put("shouldCash", shouldCash);
        values.put("realCash", realCash);
        values.put("driverName", driverName);
        values.put("driverId", driverId);
        values.put("carNumber", carNumber);
        values.put("mileage", mileage);
        values.put("waitedTime", waitedTime);
        values.put("travelTime", travelTime);
        values.put("payType", payType);
        values.put("companyID", companyID);
        values.put("finishTime", finishTime);
        values.put("subStatus", subStatus);
        values.put("arriveBookTime", arriveBookTime);
        values.put("outsetTime", outsetTime);
        values.put("timerTapTime", timerTapTime);
        values.put("midtimerTapTime", midtimerTapTime);
        values.put("midWaitStartTime", midWaitStartTime);
        values.put("drivingLng", drivingLng);
        values.put("drivingLat", drivingLat);
        values.put("drivingTime", drivingTime);
        values.put("qbFee", qbFee);
        values.put("waitFee", waitFee);
        values.put("disFee", disFee);
        // SQLiteDatabase.insert reports failure by returning -1 rather than throwing, so the
        // result is compared instead of caught.
        long insert = db.insert("t_orderinfo", null, values);
        if (insert != -1) {
            ret = true;
        }
        return ret;
    }


    /**
     * Queries by order_id and returns true only when exactly one row matches. No row gives false,
     * and two or more rows also give false. For example, orderID 42 with one stored row gives
     * count 1 and therefore true.
     */
    public static boolean exists(Long orderID) {
        boolean ret = false;
        //get sql handle
        SqliteHelper helper = SqliteHelper.getInstance();
        SQLiteDatabase db = helper.openSqliteDatabase();
        // The id is bound as a string parameter rather than being concatenated into the SQL text.
        Cursor cursor = db.rawQuery("select * from t_orderinfo where order_id = ? ", new String[]{String.valueOf(orderID)});
        int count;
        // count is read before the close because a closed cursor cannot be queried. The finally
        // block releases the cursor even if getCount throws.
        try {
            count = cursor.getCount();
        } finally {
            cursor.close();
        }
        if (count == 1) {
            ret = true;
        }
        return ret;
    }

    /**
     * Loads the row whose order_id matches and returns it as a new OrderInfo, or null when no row
     * matches. The company field is never filled.
     */
    public static OrderInfo findByID(Long orderID) {
        //get sql handle
        SqliteHelper helper = SqliteHelper.getInstance();
        SQLiteDatabase db = helper.openSqliteDatabase();
        Cursor cursor = db.rawQuery("select * from t_orderinfo where order_id = ? ", new String[]{String.valueOf(orderID)});
        // Stays null unless the cursor has at least one row, and that null is what callers receive
        // for an unknown id.
        OrderInfo order = null;
        try {
            // Only the first matching row is read. Any further rows with the same order_id are
            // ignored.
            if (cursor.moveToNext()) {
                order = new OrderInfo();
                // Each column is looked up by name, so the column order of select * does not
                // matter. A column missing from the table gives index -1.
                order.id = cursor.getLong(cursor.getColumnIndex("order_id"));
                order.created = cursor.getLong(cursor.getColumnIndex("created"));
                order.updated = cursor.getLong(cursor.getColumnIndex("updated"));
                order.orderNumber = cursor.getString(cursor.getColumnIndex("orderNumber"));
                order.fromPlace = cursor.getString(cursor.getColumnIndex("fromPlace"));
                order.clientName = cursor.getString(cursor.getColumnIndex("clientName"));
                order.clientPhone = cursor.getString(cursor.getColumnIndex("clientPhone"));
                order.clientLongitude = cursor.getDouble(cursor.getColumnIndex("clientLongitude"));
                order.clientLatitude = cursor.getDouble(cursor.getColumnIndex("clientLatitude"));
                order.serverTime = cursor.getLong(cursor.getColumnIndex("serverTime"));
                order.memo = cursor.getString(cursor.getColumnIndex("memo"));
                order.status = cursor.getInt(cursor.getColumnIndex("status"));
                order.orderType = cursor.getString(cursor.getColumnIndex("orderType"));
                order.fromSource = cursor.getString(cursor.getColumnIndex("fromSource"));
                order.shouldCash = cursor.getDouble(cursor.getColumnIndex("shouldCash"));
                order.realCash = cursor.getDouble(cursor.getColumnIndex("realCash"));
                order.driverName = cursor.getString(cursor.getColumnIndex("driverName"));
                order.driverId = cursor.getLong(cursor.getColumnIndex("driverId"));
                order.carNumber = cursor.getString(cursor.getColumnIndex("carNumber"));
                order.mileage = cursor.getDouble(cursor.getColumnIndex("mileage"));
                order.waitedTime = cursor.getInt(cursor.getColumnIndex("waitedTime"));
                order.travelTime = cursor.getInt(cursor.getColumnIndex("travelTime"));
                order.payType = cursor.getString(cursor.getColumnIndex("payType"));
                order.companyID = cursor.getLong(cursor.getColumnIndex("companyID"));
                order.finishTime = cursor.getLong(cursor.getColumnIndex("finishTime"));
                order.subStatus = cursor.getInt(cursor.getColumnIndex("subStatus"));
                order.arriveBookTime = cursor.getLong(cursor.getColumnIndex("arriveBookTime"));
                order.outsetTime = cursor.getLong(cursor.getColumnIndex("outsetTime"));
                order.timerTapTime = cursor.getLong(cursor.getColumnIndex("timerTapTime"));
                order.midtimerTapTime = cursor.getLong(cursor.getColumnIndex("midtimerTapTime"));
                order.midWaitStartTime = cursor.getInt(cursor.getColumnIndex("midWaitStartTime"));
                order.drivingLng = cursor.getDouble(cursor.getColumnIndex("drivingLng"));
                order.drivingLat = cursor.getDouble(cursor.getColumnIndex("drivingLat"));
                order.drivingTime = cursor.getLong(cursor.getColumnIndex("drivingTime"));
                order.qbFee = cursor.getDouble(cursor.getColumnIndex("qbFee"));
                order.waitFee = cursor.getDouble(cursor.getColumnIndex("waitFee"));
                order.disFee = cursor.getDouble(cursor.getColumnIndex("disFee"));
            }
        } finally {
            cursor.close();
        }
        return order;
    }

    /**
     * Overwrites every stored column of the row keyed by this.id. It returns true only when
     * exactly one row changed. When no row matches, the count is 0, the result is false, and
     * nothing is inserted.
     */
    public boolean update() {
        boolean ret = true;
        //get sql handle
        SqliteHelper helper = SqliteHelper.getInstance();
        SQLiteDatabase db = helper.openSqliteDatabase();
        ContentValues values = new ContentValues();
        // order_id is rewritten with the same id used in the where clause, so the key of the row
        // never changes.
        values.put("order_id", id);
        values.put("created", created);
        values.put("updated", updated);
        values.put("orderNumber", orderNumber);
        values.put("fromPlace", fromPlace);
        values.put("clientName", clientName);
        values.put("clientPhone", clientPhone);
        values.put("clientLongitude", clientLongitude);
        values.put("clientLatitude", clientLatitude);
        values.put("serverTime", serverTime);
        values.put("memo", memo);
        values.put("status", status);
        values.put("orderType", orderType);
        values.put("fromSource", fromSource);
        values.put("shouldCash", shouldCash);
        values.put("realCash", realCash);
        values.put("driverName", driverName);
        values.put("driverId", driverId);
        values.put("carNumber", carNumber);
        values.put("mileage", mileage);
        values.put("waitedTime", waitedTime);
        values.put("travelTime", travelTime);
        values.put("payType", payType);
        values.put("companyID", companyID);
        values.put("finishTime", finishTime);
        values.put("subStatus", subStatus);
        values.put("arriveBookTime", arriveBookTime);
        values.put("outsetTime", outsetTime);
        values.put("timerTapTime", timerTapTime);
        values.put("midtimerTapTime", midtimerTapTime);
        values.put("midWaitStartTime", midWaitStartTime);
        values.put("drivingLng", drivingLng);
        values.put("drivingLat", drivingLat);
        values.put("drivingTime", drivingTime);
        values.put("qbFee", qbFee);
        values.put("waitFee", waitFee);
        values.put("disFee", disFee);
        // The where argument is this.id as text; id 42, for example, binds "42".
        int count = db.update("t_orderinfo", values, "order_id = ?", new String[]{String.valueOf(id)});
        // Both 0 affected rows and more than 1 affected row count as failure.
        if (count != 1) {
            ret = false;
        }
        return ret;
    }

    /**
     * Upsert keyed on order_id: exists decides between update and save. The check and the write
     * run as separate statements; saveJson runs them inside its own transaction.
     */
    public boolean saveOrUpdate() {
        return exists(id) ? update() : save();
    }

    /**
     * Removes the row for this.id and returns true only if exactly one row was deleted. The object
     * in memory is left unchanged.
     */
    public boolean delete() {
        //get sql handle
        SqliteHelper helper = SqliteHelper.getInstance();
        SQLiteDatabase db = helper.openSqliteDatabase();
        int count = db.delete("t_orderinfo", "order_id = ?", new String[]{String.valueOf(id)});
        return count == 1;
    }

    /**
     * Parses one order JSON carrying its company, area and price tiers, and stores all of them in
     * one transaction. Returns the order id, or 0 if anything throws, and then nothing is stored. A
     * stored order with id 0 cannot be told apart from a failure.
     */
    public static long saveJson(JsonElement jsonElement){
        // 0 doubles as the failure value and is returned whenever the try block does not reach the
        // end.
        long ret = 0l;
        SQLiteDatabase db = SqliteHelper.getInstance().openSqliteDatabase();
        // Nothing written on this handle after this point is committed until
        // setTransactionSuccessful runs and endTransaction is called.
        db.beginTransaction();
        try {
            // The whole order JSON is mapped by field name into an OrderInfo, which also captures
            // the nested company element in the company field.
            OrderInfo info = Json.get().toObject(jsonElement.toString(), OrderInfo.class);
            // If the payload has no company and the field stays null, toString throws here, the
            // catch block runs, and 0 is returned.
            CompanyInfo companyInfo = Json.get().toObject(info.company.toString(), CompanyInfo.class);
            // The area is nested inside the company, so a company without an area ends the same
            // way, with 0 returned.
            AreaInfo areaInfo = Json.get().toObject(companyInfo.area.toString(), AreaInfo.class);
            // Ids are copied across before saving so that each child row points at its parent: the
            // company points at the area, and the order points at the company.
            companyInfo.areaID = areaInfo.id;
            info.companyID = companyInfo.id;
            // Parents are written before children: the area, then the company, then the order.
            areaInfo.saveOrUpdate();
            companyInfo.saveOrUpdate();
            info.saveOrUpdate();
            // The area's old price tiers are deleted first, so tiers missing from the new payload
            // do not remain. The tiers in the payload are then inserted as a full replacement.
            PriceInfo.deleteByAreaID(areaInfo.id);
            JsonArray tiers = areaInfo.chargeStartTimes;
            if (tiers != null) {
                // For example, an area with two price tiers, each holding three distance tiers,
                // yields one area row, one company row, one order row, two price rows and six
                // distance rows, all committed together.
                for (JsonElement priceJson : tiers) {
                    // Each price tier is tied to this area before saving. Its old distance tiers
                    // are cleared by price id, so the nested list replaces them rather than being
                    // added to them.
                    PriceInfo price = Json.get().toObject(priceJson.toString(), PriceInfo.class);
                    price.areaID = areaInfo.id;
                    price.saveOrUpdate();
                    DistancePriceInfo.deleteByPriceID(price.id);
                    // Reassigning tiers does not disturb the outer loop, because the for-each
                    // already holds an iterator over the original array.
                    tiers = price.chargeStartDistances == null || price.chargeStartDistances.isJsonNull() ? null : price.chargeStartDistances.getAsJsonArray();
                    // A null or JSON-null chargeStartDistances means the price has no distance
                    // tiers, and the inner loop is skipped. A non-array value makes getAsJsonArray
                    // throw, which ends in the catch block.
                    if (tiers != null) {
                        for (JsonElement distanceJson : tiers) {
                            DistancePriceInfo distancePrice = Json.get().toObject(distanceJson.toString(), DistancePriceInfo.class);
                            // Distance tiers are linked by the id of the price they belong to.
                            distancePrice.priceID = price.id;
                            distancePrice.saveOrUpdate();
                        }
                    }
                }
            }
            ret = info.id;
            // This is the last step in the try block. endTransaction in the finally block then
            // commits, or rolls back when an exception skipped this line.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Rows saved before the exception are rolled back with the transaction.
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return ret;
    }



    /**
     * Lists the driver's orders with status 1, oldest created first, each fully loaded from its
     * row. Returns an empty LinkedList when none match.
     */
    public static List<OrderInfo> queryNewTask(long driverID) {
        SqliteHelper helper = SqliteHelper.getInstance();
        SQLiteDatabase db = helper.openSqliteDatabase();
        // For example, driverID 7 binds "7", and only rows with driverId 7 and status 1 are
        // returned.
        Cursor cursor = db.rawQuery("select * from t_orderinfo where driverId = ? and status = 1 order by created asc", new String[]{String.valueOf(driverID)});
        List<OrderInfo> orders = new LinkedList<>();
        OrderInfo order;
        // Each row gets a fresh object, so the list entries never share state.
        while (cursor.moveToNext()) {
            order = new OrderInfo();
            order.id = cursor.getLong(cursor.getColumnIndex("order_id"));
            order.created = cursor.getLong(cursor.getColumnIndex("created"));
            order.updated = cursor.getLong(cursor.getColumnIndex("updated"));
            order.orderNumber = cursor.getString(cursor.getColumnIndex("orderNumber"));
            order.fromPlace = cursor.getString(cursor.getColumnIndex("fromPlace"));
            order.clientName = cursor.getString(cursor.getColumnIndex("clientName"));
            order.clientPhone = cursor.getString(cursor.getColumnIndex("clientPhone"));
            order.clientLongitude = cursor.getDouble(cursor.getColumnIndex("clientLongitude"));
            order.clientLatitude = cursor.getDouble(cursor.getColumnIndex("clientLatitude"));
            order.serverTime = cursor.getLong(cursor.getColumnIndex("serverTime"));
            order.memo = cursor.getString(cursor.getColumnIndex("memo"));
            order.status = cursor.getInt(cursor.getColumnIndex("status"));
            order.orderType = cursor.getString(cursor.getColumnIndex("orderType"));
            order.fromSource = cursor.getString(cursor.getColumnIndex("fromSource"));
            order.shouldCash = cursor.getDouble(cursor.getColumnIndex("shouldCash"));
            order.realCash = cursor.getDouble(cursor.getColumnIndex("realCash"));
            order.driverName = cursor.getString(cursor.getColumnIndex("driverName"));
            order.driverId = cursor.getLong(cursor.getColumnIndex("driverId"));
            order.carNumber = cursor.getString(cursor.getColumnIndex("carNumber"));
            order.mileage = cursor.getDouble(cursor.getColumnIndex("mileage"));
            order.waitedTime = cursor.getInt(cursor.getColumnIndex("waitedTime"));
            order.travelTime = cursor.getInt(cursor.getColumnIndex("travelTime"));
            order.payType = cursor.getString(cursor.getColumnIndex("payType"));
            order.companyID = cursor.getLong(cursor.getColumnIndex("companyID"));
            order.finishTime = cursor.getLong(cursor.getColumnIndex("finishTime"));
            order.subStatus = cursor.getInt(cursor.getColumnIndex("subStatus"));
            order.arriveBookTime = cursor.getLong(cursor.getColumnIndex("arriveBookTime"));
            order.outsetTime = cursor.getLong(cursor.getColumnIndex("outsetTime"));
            order.timerTapTime = cursor.getLong(cursor.getColumnIndex("timerTapTime"));
            order.midtimerTapTime = cursor.getLong(cursor.getColumnIndex("midtimerTapTime"));
            order.midWaitStartTime = cursor.getInt(cursor.getColumnIndex("midWaitStartTime"));
            order.drivingLng = cursor.getDouble(cursor.getColumnIndex("drivingLng"));
            order.drivingLat = cursor.getDouble(cursor.getColumnIndex("drivingLat"));
            order.drivingTime = cursor.getLong(cursor.getColumnIndex("drivingTime"));
            order.qbFee = cursor.getDouble(cursor.getColumnIndex("qbFee"));
            order.waitFee = cursor.getDouble(cursor.getColumnIndex("waitFee"));
            order.disFee = cursor.getDouble(cursor.getColumnIndex("disFee"));
            // Entries are appended, so the list keeps the ascending created order given by the
            // query.
            orders.add(order);
        }
        cursor.close();
        return orders;
    }

    /**
     * Same mapping and ordering as queryNewTask, but for orders with status 3, the finished
     * orders.
     */
    public static List<OrderInfo> queryFinishTask(long driverID) {
        SqliteHelper helper = SqliteHelper.getInstance();
        SQLiteDatabase db = helper.openSqliteDatabase();
        // The status code is a literal in the SQL; only the driver id is bound.
        Cursor cursor = db.rawQuery("select * from t_orderinfo where driverId = ? and status = 3 order by created asc", new String[]{String.valueOf(driverID)});
        List<OrderInfo> orders = new LinkedList<>();
        OrderInfo order;
        while (cursor.moveToNext()) {
            order = new OrderInfo();
            order.id = cursor.getLong(cursor.getColumnIndex("order_id"));
            order.created = cursor.getLong(cursor.getColumnIndex("created"));
            order.updated = cursor.getLong(cursor.getColumnIndex("updated"));
            order.orderNumber = cursor.getString(cursor.getColumnIndex("orderNumber"));
            order.fromPlace = cursor.getString(cursor.getColumnIndex("fromPlace"));
            order.clientName = cursor.getString(cursor.getColumnIndex("clientName"));
            order.clientPhone = cursor.getString(cursor.getColumnIndex("clientPhone"));
            order.clientLongitude = cursor.getDouble(cursor.getColumnIndex("clientLongitude"));
            order.clientLatitude = cursor.getDouble(cursor.getColumnIndex("clientLatitude"));
            order.serverTime = cursor.getLong(cursor.getColumnIndex("serverTime"));
            order.memo = cursor.getString(cursor.getColumnIndex("memo"));
            order.status = cursor.getInt(cursor.getColumnIndex("status"));
            order.orderType = cursor.getString(cursor.getColumnIndex("orderType"));
            order.fromSource = cursor.getString(cursor.getColumnIndex("fromSource"));
            order.shouldCash = cursor.getDouble(cursor.getColumnIndex("shouldCash"));
            order.realCash = cursor.getDouble(cursor.getColumnIndex("realCash"));
            order.driverName = cursor.getString(cursor.getColumnIndex("driverName"));
            order.driverId = cursor.getLong(cursor.getColumnIndex("driverId"));
            order.carNumber = cursor.getString(cursor.getColumnIndex("carNumber"));
            order.mileage = cursor.getDouble(cursor.getColumnIndex("mileage"));
            order.waitedTime = cursor.getInt(cursor.getColumnIndex("waitedTime"));
            order.travelTime = cursor.getInt(cursor.getColumnIndex("travelTime"));
            order.payType = cursor.getString(cursor.getColumnIndex("payType"));
            order.companyID = cursor.getLong(cursor.getColumnIndex("companyID"));
            order.finishTime = cursor.getLong(cursor.getColumnIndex("finishTime"));
            order.subStatus = cursor.getInt(cursor.getColumnIndex("subStatus"));
            order.arriveBookTime = cursor.getLong(cursor.getColumnIndex("arriveBookTime"));
            order.outsetTime = cursor.getLong(cursor.getColumnIndex("outsetTime"));
            order.timerTapTime = cursor.getLong(cursor.getColumnIndex("timerTapTime"));
            order.midtimerTapTime = cursor.getLong(cursor.getColumnIndex("midtimerTapTime"));
            order.midWaitStartTime = cursor.getInt(cursor.getColumnIndex("midWaitStartTime"));
            order.drivingLng = cursor.getDouble(cursor.getColumnIndex("drivingLng"));
            order.drivingLat = cursor.getDouble(cursor.getColumnIndex("drivingLat"));
            order.drivingTime = cursor.getLong(cursor.getColumnIndex("drivingTime"));
            order.qbFee = cursor.getDouble(cursor.getColumnIndex("qbFee"));
            order.waitFee = cursor.getDouble(cursor.getColumnIndex("waitFee"));
            order.disFee = cursor.getDouble(cursor.getColumnIndex("disFee"));
            orders.add(order);
        }
        cursor.close();
        return orders;
    }

    /**
     * Same mapping and ordering again, for the driver's status 2 orders.
     */
    public static List<OrderInfo> findExcuteTask(long driverID) {
        SqliteHelper helper = SqliteHelper.getInstance();
        SQLiteDatabase db = helper.openSqliteDatabase();
        Cursor cursor = db.rawQuery("select * from t_orderinfo where driverId = ? and status = 2 order by created asc", new String[]{String.valueOf(driverID)});
        List<OrderInfo> orders = new LinkedList<>();
        OrderInfo order;
        while (cursor.moveToNext()) {
            order = new OrderInfo();
            order.id = cursor.getLong(cursor.getColumnIndex("order_id"));
            order.created = cursor.getLong(cursor.getColumnIndex("created"));
            order.updated = cursor.getLong(cursor.getColumnIndex("updated"));
            order.orderNumber = cursor.getString(cursor.getColumnIndex("orderNumber"));
            order.fromPlace = cursor.getString(cursor.getColumnIndex("fromPlace"));
            order.clientName = cursor.getString(cursor.getColumnIndex("clientName"));
            order.clientPhone = cursor.getString(cursor.getColumnIndex("clientPhone"));
            order.clientLongitude = cursor.getDouble(cursor.getColumnIndex("clientLongitude"));
            order.clientLatitude = cursor.getDouble(cursor.getColumnIndex("clientLatitude"));
            order.serverTime = cursor.getLong(cursor.getColumnIndex("serverTime"));
            order.memo = cursor.getString(cursor.getColumnIndex("memo"));
            order.status = cursor.getInt(cursor.getColumnIndex("status"));
            order.orderType = cursor.getString(cursor.getColumnIndex("orderType"));
            order.fromSource = cursor.getString(cursor.getColumnIndex("fromSource"));
            order.shouldCash = cursor.getDouble(cursor.getColumnIndex("shouldCash"));
            order.realCash = cursor.getDouble(cursor.getColumnIndex("realCash"));
            order.driverName = cursor.getString(cursor.getColumnIndex("driverName"));
            order.driverId = cursor.getLong(cursor.getColumnIndex("driverId"));
            order.carNumber = cursor.getString(cursor.getColumnIndex("carNumber"));
            order.mileage = cursor.getDouble(cursor.getColumnIndex("mileage"));
            order.waitedTime = cursor.getInt(cursor.getColumnIndex("waitedTime"));
            order.travelTime = cursor.getInt(cursor.getColumnIndex("travelTime"));
            order.payType = cursor.getString(cursor.getColumnIndex("payType"));
            order.companyID = cursor.getLong(cursor.getColumnIndex("companyID"));
            order.finishTime = cursor.getLong(cursor.getColumnIndex("finishTime"));
            order.subStatus = cursor.getInt(cursor.getColumnIndex("subStatus"));
            order.arriveBookTime = cursor.getLong(cursor.getColumnIndex("arriveBookTime"));
            order.outsetTime = cursor.getLong(cursor.getColumnIndex("outsetTime"));
            order.timerTapTime = cursor.getLong(cursor.getColumnIndex("timerTapTime"));
            order.midtimerTapTime = cursor.getLong(cursor.getColumnIndex("midtimerTapTime"));
            order.midWaitStartTime = cursor.getInt(cursor.getColumnIndex("midWaitStartTime"));
            order.drivingLng = cursor.getDouble(cursor.getColumnIndex("drivingLng"));
            order.drivingLat = cursor.getDouble(cursor.getColumnIndex("drivingLat"));
            order.drivingTime = cursor.getLong(cursor.getColumnIndex("drivingTime"));
            order.qbFee = cursor.getDouble(cursor.getColumnIndex("qbFee"));
            order.waitFee = cursor.getDouble(cursor.getColumnIndex("waitFee"));
            order.disFee = cursor.getDouble(cursor.getColumnIndex("disFee"));
            orders.add(order);
        }
        cursor.close();
        return orders;
    }



    /**
     * Counts the driver's status 1 rows by running the same query as queryNewTask and taking the
     * cursor's row count. The order by clause does not change the number, and the int is widened
     * to the long return type.
     */
    public static long countNewTask(long driverID) {
        SqliteHelper helper = SqliteHelper.getInstance();
        SQLiteDatabase db = helper.openSqliteDatabase();
        Cursor cursor = db.rawQuery("select * from t_orderinfo where driverId = ? and status = 1 order by created asc", new String[]{String.valueOf(driverID)});
        int  count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Count of status 2 rows, using the same filter as findExcuteTask.
     */
    public static long countExcuteTask(long driverID) {
        SqliteHelper helper = SqliteHelper.getInstance();
        SQLiteDatabase db = helper.openSqliteDatabase();
        Cursor cursor = db.rawQuery("select * from t_orderinfo where driverId = ? and status = 2 order by created asc", new String[]{String.valueOf(driverID)});
        int  count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Count of status 3 rows, using the same filter as queryFinishTask.
     */
    public static long countFinishTask(long driverID) {
        SqliteHelper helper = SqliteHelper.getInstance();
        SQLiteDatabase db = helper.openSqliteDatabase();
        Cursor cursor = db.rawQuery("select * from t_orderinfo where driverId = ? and status = 3  order by created asc", new String[]{String.valueOf(driverID)});
        int  count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Takes only a driver id but removes only that driver's status 1 rows, so accepted (2) and
     * finished (3) orders stay. The number of deleted rows is discarded.
     */
    public static void deleteByDriverID(long driverID) {
        SqliteHelper helper = SqliteHelper.getInstance();
        SQLiteDatabase db = helper.openSqliteDatabase();
        db.delete("t_orderinfo", "driverId = ? and status = 1", new String[]{String.valueOf(driverID)});
    }

    /**
     * Static form of delete for when only the id is at hand. The number of removed rows is not
     * reported, so an unknown id produces no signal.
     */
    public static void deleteByID(long id) {
        SqliteHelper helper = SqliteHelper.getInstance();
        SQLiteDatabase db = helper.openSqliteDatabase();
        db.delete("t_orderinfo", "order_id = ?", new String[]{String.valueOf(id)});
    }
}
