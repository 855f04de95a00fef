/*
 * Schedules one-shot and repeating alarms through the platform AlarmManager, with every trigger
 * time counted from now on the elapsed-realtime clock. The first call with a non-null context
 * looks up the system service and caches it in a field, and later calls reuse it. Each method
 * first cancels any alarm already set for the same PendingIntent, so calling again reschedules the
 * alarm rather than adding a second one. The plain variants use ELAPSED_REALTIME, and the Rct
 * variants use ELAPSED_REALTIME_WAKEUP.
 */
package com.taltanix.daijia.driver.niuadaijia.app.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

public class AlarmAdapter {
    /**
     * Cached system service, filled lazily by whichever method is called first, and shared by all
     * four methods.
     */
    private AlarmManager alarmManager;

    public void set(Context context, long offSet, PendingIntent pendingIntent){
        AlarmManager alarmManager;
        // A null context or intent is ignored silently and nothing is scheduled or cancelled.
        if (context == null || pendingIntent == null) return;
        if(this.alarmManager == null){
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            this.alarmManager = alarmManager;
        }else {
            alarmManager = this.alarmManager;
        }
        // Cancelling first removes an earlier alarm for this PendingIntent, so only the new
        // trigger time stays in effect.
        alarmManager.cancel(pendingIntent);
        // offSet is a delay in milliseconds; for example, 5000 fires about five seconds from now.
        // This clock does not wake a sleeping device, so delivery can wait until the device wakes.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+offSet, pendingIntent);
    }

    public void setRct(Context context, long offSet, PendingIntent pendingIntent){
        AlarmManager alarmManager;
        if (context == null || pendingIntent == null) return;
        if(this.alarmManager == null){
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            this.alarmManager = alarmManager;
        }else {
            alarmManager = this.alarmManager;
        }
        alarmManager.cancel(pendingIntent);
        // The WAKEUP clock wakes the device when the delay runs out.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+offSet, pendingIntent);
    }

    public void setRepeating(Context context, long triggerAtMillis, long intervalMillis, PendingIntent pendingIntent){
        AlarmManager alarmManager;
        if (context == null || pendingIntent == null) return;
        if(this.alarmManager == null){
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            this.alarmManager = alarmManager;
        }else {
            alarmManager = this.alarmManager;
        }
        alarmManager.cancel(pendingIntent);
        // Despite its name, triggerAtMillis is a delay added to the current elapsed time, not an
        // absolute time. intervalMillis is the gap between repeats.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+triggerAtMillis, intervalMillis, pendingIntent);
    }

    public void setRepeatingRct(Context context, long triggerAtMillis, long intervalMillis, PendingIntent pendingIntent){
        AlarmManager alarmManager;
        if (context == null || pendingIntent == null) return;
        if(this.alarmManager == null){
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            this.alarmManager = alarmManager;
        }else {
            alarmManager = this.alarmManager;
        }
        alarmManager.cancel(pendingIntent);
        // Same as setRepeating, except that each firing can wake the device.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+triggerAtMillis, intervalMillis, pendingIntent);
    }
}
