/*
 * Android Application subclass that, on creation, sets up the config singleton, crash handler,
 * location manager, database, map SDK, speech, phone helpers and analytics, in that order. It
 * keeps a static reference to itself, its own list of registered activities, and the last known
 * and last uploaded locations. The three exit methods stop the location service with an intent,
 * release speech, reset preference flags, finish both activity lists and force the process closed.
 * The "order_ongoing" preference, set by setOrderExecute, decides how far apart uploadPosition
 * lets uploads be.
 */
package com.taltanix.daijia.driver.niuadaijia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.baidu.mapapi.SDKInitializer;
import com.taltanix.daijia.driver.niuadaijia.app.adapter.AppManager;
import com.taltanix.daijia.driver.niuadaijia.app.data.DriverInfo;
import com.taltanix.daijia.driver.niuadaijia.app.db.SqliteHelper;
import com.taltanix.daijia.driver.niuadaijia.app.location.BDLocManager;
import com.taltanix.daijia.driver.niuadaijia.app.phone.PhoneFunc;
import com.taltanix.daijia.driver.niuadaijia.app.service.CalculaterService;
import com.taltanix.daijia.driver.niuadaijia.app.service.LocationService;
import com.taltanix.daijia.driver.niuadaijia.app.service.UploadService;
import com.taltanix.daijia.driver.niuadaijia.app.utils.AlarmManagerFactory;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ApiAdapterFactory;
import com.taltanix.daijia.driver.niuadaijia.app.utils.CrashHandler;
import com.taltanix.daijia.driver.niuadaijia.app.utils.TTSUtils;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

public class DriverApp extends Application {

    /**
     * Set in init so that static code can reach the application; getContext returns null before
     * onCreate runs.
     */
    private static DriverApp context;
    /**
     * Filled only through addActivity and removeActivity, and kept separate from AppManager's
     * list; the exit methods finish both.
     */
    private static List<Activity> mList;
    private int baiduErrorCount;
    private BDLocManager mBDLocManager;
    private Location mLastUploadLoacation;
    private Location mLastKnownLocation;

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    private void init() {
        // Must come before anything calls App.me(), because exit, getDriverId and isOrderExcuting
        // all read preferences through it.
        App.initApp(getApplicationContext());
        new CrashHandler(getApplicationContext());
        mBDLocManager = new BDLocManager(getApplicationContext());
        SqliteHelper.init(getApplicationContext());
        mList = new LinkedList<Activity>();
        context = this;
        SDKInitializer.initialize(getApplicationContext());
        TTSUtils.init(this);
        PhoneFunc.init(getApplicationContext());
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.updateOnlineConfig(getApplicationContext());
    }

    public static Context getContext() {
        return context;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    /**
     * 退出程序
     */
    @SuppressLint("CommitPrefEdits")
    public void exit() {
        // The package restricts the intent to this app; the "exit" extra is passed to
        // LocationService together with the stop action.
        Intent intent = new Intent(LocationService.ACTION_STOP_LOCATION).setPackage(getPackageName());
        intent.putExtra("exit", true);
        startService(intent);
        TTSUtils.destory();
        //重置 ExitFlag
        SharedPreferences.Editor editor = App.me().getSharedPreferences().edit();
        // After this block, exit_flag is true, order_ongoing is false, bindDevice is false and
        // driverID is 0. A driverID of 0 makes getDriverId report the same value as when no driver
        // is stored.
        editor.putBoolean("exit_flag", true);
        //清除有关计时器的设置
        editor.putBoolean("order_ongoing", false);
        //更改该标志,下次重新进入进行绑定设备
        editor.putBoolean("bindDevice", false);
        editor.putLong("driverID", 0l);
        // The edits are handed to the adapter instead of being committed here, which is why the
        // method suppresses the CommitPrefEdits lint warning.
        ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
        // AppManager's activities are finished first, then this class's list, and only then is the
        // process closed.
        AppManager.getAppManager().finishAllActivity();
        finishAllActivities();
        Utils.forceClose(this);
    }

    @SuppressLint("CommitPrefEdits")
    public void JieBangexit() {
        //停止服务
        Intent intent = new Intent(LocationService.ACTION_STOP_LOCATION).setPackage(getPackageName());
        intent.putExtra("exit", true);
        startService(intent);
        TTSUtils.destory();
        //重置 ExitFlag
        SharedPreferences.Editor editor = App.me().getSharedPreferences().edit();
        editor.putBoolean("exit_flag", true);
        editor.putBoolean("order_ongoing", false);
        //更改该标志,下次重新进入进行绑定设备
        editor.putBoolean("bindDevice", false);
        editor.putLong("driverID", 0l);
        ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
        AppManager.getAppManager().finishAllActivity();
        finishAllActivities();
        Utils.forceClose(this);
    }

    /**
     * 清除相关记录
     */
    @SuppressLint("CommitPrefEdits")
    public void onClokExit() {
        Intent intent = new Intent(LocationService.ACTION_STOP_LOCATION).setPackage(getPackageName());
        intent.putExtra("exit", true);
        startService(intent);
        TTSUtils.destory();
        SharedPreferences.Editor editor = App.me().getSharedPreferences().edit();
        //更改该标志,下次重新进入进行绑定设备
        editor.putBoolean("bindDevice", false);
        ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
        AppManager.getAppManager().finishAllActivity();
        finishAllActivities();
        Utils.forceClose(this);
    }

    public boolean isOrderExcuting() {
        return App.me().getSharedPreferences().getBoolean("order_ongoing", false);
    }

    @SuppressLint("CommitPrefEdits")
    public void setOrderExecute(boolean isExecute) {
        SharedPreferences.Editor editor = App.me().getSharedPreferences().edit();
        editor.putBoolean("order_ongoing", isExecute);
        ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
        Intent intent = new Intent(this, CalculaterService.class);
        stopService(intent);
    }

    public void addActivity(Activity activity) {
        mList.add(activity);
    }

    public void removeActivity(Activity activity) {
        mList.remove(activity);
    }

    /**
     * Each registered activity is finished, but the list itself is not cleared here.
     */
    private void finishAllActivities() {
        for (Activity activity : mList) {
            activity.finish();
        }
    }

    public List<Activity> getAllActivities() {
        return mList;
    }

    public int getBaiduErrorCount() {
        return baiduErrorCount;
    }

    public void setBaiduErrorCount(int baiduErrorCount) {
        this.baiduErrorCount = baiduErrorCount;
    }

    public BDLocManager getBDLocManager() {
        return mBDLocManager;
    }

    public Location getLastUploadLoacation() {
        return mLastUploadLoacation;
    }

    public void setLastUploadLoacation(Location mLastUploadLoacation) {
        this.mLastUploadLoacation = mLastUploadLoacation;
    }

    public Location getLastKnownLocation() {
        return mLastKnownLocation;
    }

    public void setLastKnownLocation(Location mLastKnownLocation) {
        this.mLastKnownLocation = mLastKnownLocation;
    }

    public long getDriverId() {
        // The store is opened by the name from the config, the same name App uses, so this reads
        // the value that exit resets. It returns 0 when no driver is stored.
        return getSharedPreferences(App.me().getSp(), MODE_PRIVATE).getLong("driverID", 0l);
    }

    /**
     * 获取司机
     */
    public DriverInfo getDriverInfo() {
        // When no driver is stored, the lookup is made with ID 0. A null result shows a toast and
        // calls exit, which force-closes the app, and null is still returned to the caller.
        Long driverID = getSharedPreferences(App.me().getSp(), MODE_PRIVATE).getLong("driverID", 0l);
        DriverInfo driverInfo = DriverInfo.findByID(driverID);
        if (driverInfo == null) {
            ToastUtil.showMessage(this, "司机信息不存在，请重新登录！");
            exit();
        }
        return driverInfo;
    }

    /**
     * 上传司机的坐标信息
     */
    public void uploadPosition() {
        // An example with an order running: the last upload was 4 s ago, so 4000 < 10000 and an
        // alarm is set for 6000 ms later. At 12 s ago, the upload starts at once and the timestamp
        // is reset.
        long sinceLastUpload = System.currentTimeMillis() - App.sLastPositonUploaded;
        Intent uploadIntent = new Intent(UploadService.ACTION_UPLOAD_DRIVER_STATUS);
        uploadIntent.setClass(this, UploadService.class);
        long minInterval = isOrderExcuting() ? 10 * 1000 : 30 * 1000; // 最短间隔时间，10秒或30秒
        if (sinceLastUpload < minInterval) {
            // Request code 113 and the same intent give the same PendingIntent on every call, so
            // repeated calls within the window refer to one pending upload. When the alarm fires,
            // UploadService is started directly, without this check and without updating
            // sLastPositonUploaded.
            PendingIntent pendingIntent = PendingIntent
                    .getService(this, 113, uploadIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            //延迟上传
            AlarmManagerFactory.getAdapter().set(this,
                    (minInterval - sinceLastUpload), pendingIntent);
        } else {
            App.sLastPositonUploaded = System.currentTimeMillis();
            startService(uploadIntent);
        }
    }
}
