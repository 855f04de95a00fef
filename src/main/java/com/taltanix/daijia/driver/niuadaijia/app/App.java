/*
 * Loads settings from the config.properties asset into one process-wide instance, which initApp
 * creates and me() returns. It also opens the named private preference store that other classes
 * read and write through getSharedPreferences. Endpoint URLs are built by joining the server, a
 * version prefix and the caller's path. Static fields hold upload timing and mode flags shared
 * across the app. initApp must run before any call to me(), which returns null until then;
 * DriverApp calls it first during startup.
 */
package com.taltanix.daijia.driver.niuadaijia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.taltanix.daijia.driver.niuadaijia.app.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public class App {
    private Context context;
    public SharedPreferences sharedPreferences;
    private Properties prop;
    private static App instance;
    /**
     * Each value is filled from its config key, or is an empty string when the key is absent; sp
     * instead falls back to "emdaijia".
     */
    private String appKey, server, apiV1, apiV2,apiV3, sp, secure;
    private final static String CONFIG_FILE = "config.properties";
    /**
     * Nothing in this class reassigns this field, so isDebug() returns true.
     */
    private boolean isDebug = true;
    /**
     * Epoch millis of the last immediate position upload. It starts at 0, so the first call to
     * DriverApp.uploadPosition uploads at once.
     */
    public static long sLastPositonUploaded;
    public static int sNextDelay = 5 * 1000; // 5s 下一次位置信息上传的时间间隔
    public static boolean sSlienceMode = false;
    public static boolean sDisableMockLocation = true;
    private final static String EMPTY_DEFAULT = "";
    /**
     * An exception at any step jumps to the empty catch and stops setup at that point, so every
     * field after the failing line stays null. For example, a missing asset leaves context and
     * sharedPreferences null.
     */
    private App(Context context) {
        try {
            prop = new Properties();
            InputStream in = context.getAssets().open(CONFIG_FILE);
            prop.load(in);
            in.close();

            server = prop.getProperty("app.server", EMPTY_DEFAULT);
            apiV1 = prop.getProperty("app.apiv1", EMPTY_DEFAULT);
            apiV2 = prop.getProperty("app.apiv2", EMPTY_DEFAULT);
            apiV3 = prop.getProperty("app.apiv3", EMPTY_DEFAULT);
            appKey = prop.getProperty("app.app_key", EMPTY_DEFAULT);
            secure = prop.getProperty("app.secure", EMPTY_DEFAULT);
            sp = prop.getProperty("app.sp.name", "emdaijia");
            this.context = context;
            sharedPreferences = this.context.getSharedPreferences(sp,
                    Context.MODE_PRIVATE);
            App.sDisableMockLocation = this.sharedPreferences.getBoolean("mock_location", true);  // 默认禁用模拟位置
        } catch (Exception e) {
        }
    }

    public static void initApp(Context context) {
        // Each call builds a new instance and replaces any previous one, reloading the file and
        // the preferences.
        instance = new App(context);
    }

    public static App me() {
        return instance;
    }

    public String getServer() {
        return server;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSecure() {
        return secure;
    }

    public String getSp() {
        return sp;
    }

    /**
     * No separator is inserted between the parts. For example, server "S", apiV1 "/v1/" and api
     * "login" give "S/v1/login", so any slashes must come from the config or from the caller.
     */
    public String getApiV1(String api) {
        return String.format(Locale.CHINESE, "%s%s%s", this.server, this.apiV1, api);
    }

    public String getApiV2(String api) {
        return String.format(Locale.CHINESE, "%s%s%s", this.server, this.apiV2, api);
    }

    public String getApiV3(String api) {
        return String.format(Locale.CHINESE, "%s%s%s", this.server, this.apiV3, api);
    }

    public boolean isDebug() {
        return isDebug;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + "-" + Build.MODEL;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * For example, manufacturer "A", model "B" and release "10" give "A-B(10)".
     */
    public static String getDeviceInfo() {
        StringBuffer buffer = new StringBuffer();
        // 获取手机品牌和序列号
        String device = getDeviceName();
        buffer.append(device);
        // 获取Android手机操作系统的版本号
        buffer.append("(" + getOSVersion() + ")");
        return buffer.toString();
    }

    public String getAppVersion() {
        return Utils.getAppVersion(context);
    }


    public static String getCrashFolder() {
        // Returns only the separator plus "crash", for example "/crash", with no base directory
        // attached.
        return File.separator + "crash";
    }

    private static final int DEF_MAX_SPEED = 140;

    public double getMaxSpeed() {
        // The limit is stored as an int and widened to double on return, and it is 140 when
        // "max_speed" is unset.
        return sharedPreferences.getInt("max_speed", DEF_MAX_SPEED);
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }



    // 是否允许统计用户数据
    public static boolean isAnalysisDataEnabled() {
        // The value is fixed; no setting or preference is consulted.
        return true;
    }
}
