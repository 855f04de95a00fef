/*
 * Chooses the AlarmAdapter subclass once, from Build.MANUFACTURER compared without regard to case.
 * Two named manufacturers get AlarmCustomAdapter and every other device gets the base
 * AlarmAdapter. The instance is cached and returned on every later call.
 */
package com.taltanix.daijia.driver.niuadaijia.app.utils;

import android.os.Build;

/**
 * 针对厂商的AlarmManager工厂
 * 注意所有需用到的AlarmManager均需替换为AlarmAdapter
 */
public class AlarmManagerFactory {
    /**
     * Lazily created on the first getAdapter call and never replaced afterwards.
     */
    private static AlarmAdapter sAlarmManager;

    public static AlarmAdapter getAdapter() {
        if (sAlarmManager == null) {
            if("HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)){
                sAlarmManager = new AlarmCustomAdapter();
            }else if("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)){
                sAlarmManager = new AlarmCustomAdapter();
            }else{
                sAlarmManager = new AlarmAdapter();
            }
        }
        return sAlarmManager;
    }
}
