// Replacement for lite-http's log helper: forwards to android.util.Log.
package com.litesuits.android.log;

public class Log {
    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }
}
