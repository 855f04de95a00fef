// Stand-in for the Getui push SDK's PushManager: keeps its state in "igexin" prefs and broadcasts the client id.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    private static final String ACTION = "com.igexin.sdk.action.driverapp";
    private static final String PREFS = "igexin";
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains("push_on")) {
            prefs.edit().putBoolean("push_on", true).commit();
        }
        if (prefs.getBoolean("push_on", false)) {
            sendClientId(context);
        }
    }

    public void setHeartbeatInterval(Context context, int seconds) {
        prefs(context).edit().putInt("heartbeat", seconds).commit();
    }

    public boolean isPushTurnedOn(Context context) {
        return prefs(context).getBoolean("push_on", false);
    }

    public void turnOnPush(Context context) {
        boolean wasOn = isPushTurnedOn(context);
        prefs(context).edit().putBoolean("push_on", true).commit();
        if (!wasOn) {
            sendClientId(context);
        }
    }

    public String getClientid(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("clientid", null);
        if (id == null) {
            // Here the client id is a random 32-hex-digit UUID kept in the "igexin" prefs, and the
            // heartbeat interval is only stored; the Getui SDK gets its client id from its push
            // service.
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("clientid", id).commit();
        }
        return id;
    }

    private void sendClientId(Context context) {
        Intent intent = new Intent(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("action", 10002);
        intent.putExtra("clientid", getClientid(context));
        context.sendBroadcast(intent);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
