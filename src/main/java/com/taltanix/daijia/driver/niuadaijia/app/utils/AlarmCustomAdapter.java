/*
 * Changes the behaviour of the two wake-up methods: short delays fall back to the non-waking
 * versions in AlarmAdapter, and longer ones keep the wake-up behaviour.
 */
package com.taltanix.daijia.driver.niuadaijia.app.utils;

import android.app.PendingIntent;
import android.content.Context;

/**
 * 针对部分型号特殊处理的AlarmManager
 */
public class AlarmCustomAdapter extends AlarmAdapter {
    //延时较短时改用set
    @Override
    public void setRct(Context context, long offSet, PendingIntent pendingIntent){
        // The threshold is in milliseconds. An offset of 5000 goes to set, which does not wake the
        // device, and 10000 or more goes to the waking setRct.
        if(offSet<10000){
            super.set(context, offSet, pendingIntent);
        }else {
            super.setRct(context, offSet, pendingIntent);
        }
    }

    //首次触发较早时改用setRepeating
    @Override
    public void setRepeatingRct(Context context, long triggerAtMillis, long intervalMillis, PendingIntent pendingIntent){
        // A first firing under 300000 ms (five minutes), such as 60000, uses the non-waking
        // setRepeating; 300000 or more keeps the wake-up variant.
        if( triggerAtMillis <300000){
            super.setRepeating(context, triggerAtMillis, intervalMillis, pendingIntent);
        }else {
            super.setRepeatingRct(context, triggerAtMillis, intervalMillis, pendingIntent);
        }
    }
}
