/*
 * Robolectric tests of how the app reacts to push broadcasts. A message push is action 10001
 * carrying UTF-8 JSON with `type`, `description` and `data`. A client-id push is action 10002
 * carrying `clientid`. Each test logs in or opens home, sends pushes, then checks the server
 * record, local storage, preferences, speech, popups, notifications and open screens. Depending on
 * the test, the app is placed in the foreground or the background, or the server is stopped,
 * before pushing.
 */
package com.taltanix.daijia.driver.niuadaijia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.data.DriverInfo;
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.service.LocationService;
import com.taltanix.daijia.driver.niuadaijia.app.service.PlayService;
import com.taltanix.daijia.driver.niuadaijia.app.view.MainActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.NewWorkTips;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderAcceptActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import server.DispatchServer;

public class PushJobsTest extends AppTestBase {

    /**
     * Passed as `data` for push types that carry no payload.
     */
    static final JsonElement NONE = JsonNull.INSTANCE;

    /**
     * Builds the push message, encodes it as UTF-8 bytes under `payload`, and sends it as a
     * broadcast limited to this package. The main looper is then idled so the receiver, and
     * whatever it posts, runs before the caller asserts.
     */
    static void push(String type, String description, JsonElement data) {
        Context app = RuntimeEnvironment.getApplication();
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        m.addProperty("description", description);
        m.add("data", data);
        Intent intent = new Intent("com.igexin.sdk.action.driverapp").setPackage(app.getPackageName());
        intent.putExtra("action", 10001);
        intent.putExtra("payload", m.toString().getBytes(StandardCharsets.UTF_8));
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next started activity from the queue and asserts it is the new-work popup. If
     * nothing was started, the class-name comparison against null fails, naming the popup class.
     */
    static Intent nextTips() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewWorkTips.class.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    /**
     * Reads a field of a nested object in driver 1001's server record. When the object or the
     * field is absent it returns null instead of throwing, so polling predicates can keep waiting
     * for the app's upload.
     */
    static String deviceField(String obj, String field) {
        JsonObject d = HomeJobsTest.driver(1001);
        return d.has(obj) && d.getAsJsonObject(obj).has(field) ? d.getAsJsonObject(obj).get(field).getAsString() : null;
    }

    /** Waits for the login's two binds, the login screen's and the push client's, to be answered. */
    static void bindsAnswered() throws InterruptedException {
        // The flag turns true once a bind is answered. The short sleep and idle then let the other
        // bind's reply arrive and run before the caller goes on.
        waitFor("the device bind", () -> App.me().getSharedPreferences().getBoolean("bindDevice", false));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 12: the client id broadcast binds the device on the server, retrying a second after a failure without holding the main thread; DEVICE_INFO sends the phone's state. */
    @Test
    public void clientIdBindAndDeviceInfoReachServer() throws Exception {
        MainActivity main = login("zhangsan", "123456");
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers connected WIFI and MOBILE networks. The type name is set through reflection
        // because the shadow factory takes no name.
        for (Object[] net : new Object[][]{{ConnectivityManager.TYPE_WIFI, "WIFI"}, {ConnectivityManager.TYPE_MOBILE, "MOBILE"}}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, (Integer) net[0], 0, true, NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", net[1]);
            shadowOf(cm).setNetworkInfo((Integer) net[0], info);
        }
        SharedPreferences prefs = App.me().getSharedPreferences();
        bindsAnswered();
        // The flag is cleared so the following wait can only pass on the bind of the new client
        // id.
        prefs.edit().putBoolean("bindDevice", false).commit();
        Intent cid = new Intent("com.igexin.sdk.action.driverapp").setPackage(main.getPackageName());
        cid.putExtra("action", 10002);
        cid.putExtra("clientid", "cid-0042");
        main.sendBroadcast(cid);
        waitFor("the bind of the new client id", () -> "cid-0042".equals(deviceField("device", "userID")) && prefs.getBoolean("bindDevice", false));
        prefs.edit().putBoolean("bindDevice", false).commit();
        // With the server stopped, the bind must fail. The loop then idles the main looper 50
        // times and records the longest idle; any idle of a second or more would mean the failing
        // request held the main thread.
        DispatchServer.stop();
        main.sendBroadcast(cid);
        long longest = 0;
        for (int i = 0; i < 50; i++) {
            long start = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            longest = Math.max(longest, System.currentTimeMillis() - start);
            Thread.sleep(20);
        }
        assertTrue("the failed bind holds the main thread", longest < 1000);
        DispatchServer.start();
        // Each poll advances the looper clock by a second, so a retry scheduled one second after
        // the failure gets to run now that the server is back.
        waitFor("the bind a second after the failure", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return "cid-0042".equals(deviceField("device", "userID")) && prefs.getBoolean("bindDevice", false);
        });
        push("DEVICE_INFO", "", NONE);
        waitFor("the device info", () -> Build.MODEL.equals(deviceField("deviceInfo", "mobileVersion")));
        assertEquals("1001", deviceField("deviceInfo", "driverId"));
        assertEquals("true", deviceField("deviceInfo", "gps"));
        assertEquals("true", deviceField("deviceInfo", "wifi"));
        // The expected "0" equals `ConnectivityManager.TYPE_MOBILE`.
        assertEquals("0", deviceField("deviceInfo", "networkType"));
    }

    /** Job 12: in the foreground a new order is fetched, stored and counted and pops up with its sound; so does a grab order. */
    @Test
    public void newOrdersPopUpInForeground() throws Exception {
        MainActivity main = HomeJobsTest.home("zhangsan", "2");
        DispatchServer.set("orders", 2003L, "driverId", 1001);
        // Clears earlier starts so `nextTips` sees only the popup this push opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        push("NEW_ORDER", "您有新订单", new JsonPrimitive(2003));
        waitFor("the new order", () -> "3".equals(HomeJobsTest.text(main, R.id.work_new_order_num)));
        assertEquals("武林广场", OrderInfo.findByID(2003L).fromPlace);
        Intent tips = nextTips();
        assertEquals("新单来了！", tips.getStringExtra("title"));
        // Called to drain the services started so far, so that the next started service read below
        // is the one the popup starts.
        HomeJobsTest.startedServices();
        Robolectric.buildActivity(NewWorkTips.class, tips).setup();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlayService.ACTION_START_PLAY, play.getAction());
        assertEquals(R.raw.beep_1, play.getIntExtra("music", 0));
        // A second push of the same order must not open another popup.
        push("NEW_ORDER", "您有新订单", new JsonPrimitive(2003));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        push("NEW_RUSH_ORDER", "", NONE);
        tips = nextTips();
        assertEquals("抢单", tips.getStringExtra("title"));
        assertEquals("one", tips.getStringExtra("play"));
    }

    /** Job 12: in the background new orders and notices come as notifications, orders with the play service's sound. */
    @Test
    public void newMessagesNotifyInBackground() throws Exception {
        MainActivity main = HomeJobsTest.home("zhangsan", "2");
        DispatchServer.set("orders", 2003L, "driverId", 1001);
        // Reports this process as background importance, which makes the pushes below post
        // notifications instead of popups.
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(main.getPackageName(), Process.myPid(), null);
        proc.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(proc));
        HomeJobsTest.startedServices();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        push("NEW_ORDER", "您有新订单", new JsonPrimitive(2003));
        // Finds the play-service start among the drained intents; `get()` fails the test if there
        // was none.
        Intent play = HomeJobsTest.startedServices().stream().filter(i -> PlayService.ACTION_START_PLAY.equals(i.getAction())).findFirst().get();
        assertEquals(R.raw.beep_1, play.getIntExtra("music", 0));
        // Runs the play service so that the order notification checked next is posted.
        Robolectric.buildService(PlayService.class, play).create().startCommand(0, 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("您有新订单了，快点去接受吧！", shadowOf(n).getContentText().toString());
        push("NEW_NOTICE", "", NONE);
        n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("您有新通知！", shadowOf(n).getContentText().toString());
        // The notice notification's sound URI must end with the `new_msg` raw resource id.
        assertTrue(n.sound.toString().endsWith("/" + R.raw.new_msg));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Job 12: a revoked, cancelled or completed order closes its open screen with the reason, and is spoken and dropped. */
    @Test
    public void orderPushesCloseTheOpenOrderScreen() throws Exception {
        DispatchServer.set("orders", 2001L, "status", 2);
        MainActivity main = HomeJobsTest.home("zhangsan", "1");
        // Each case holds the push type, the expected dialog message, and the push description.
        // The app is also expected to speak that description.
        String[][] cases = {{"REVOKE_ORDER", "当前订单已经被回收", "您有工单被回收"},
                {"POWER_REVOKE_ORDER", "当前订单已经被回收", "您有工单被强制回收"},
                {"CANCEL_ORDER", "当前订单已经被消除", "您有工单被销除"},
                {"POWER_CANCEL_ORDER", "当前订单已经被消除", "您有工单被强制销除"},
                {"ADMIN_COMPLETE", "当前订单已完工", "订单2001已由调度完工"}};
        ShadowTextToSpeech tts = SessionJobsTest.speech();
        // Each case starts with a refresh because the previous case removed order 2001 locally.
        // The refresh fetches it from the server again. The wait also requires that no fragment
        // tagged "SHOW" is present before the order screen is opened.
        for (String[] c : cases) {
            main.findViewById(R.id.refresh_item).performClick();
            waitFor("the running order", () -> main.getSupportFragmentManager().findFragmentByTag("SHOW") == null
                    && "1".equals(HomeJobsTest.text(main, R.id.work_now_order_num)));
            Intent open = HomeJobsTest.opened(main, R.id.now_work_item);
            OrderAcceptActivity screen = Robolectric.buildActivity(OrderAcceptActivity.class, open).setup().get();
            push(c[0], c[2], new JsonPrimitive(2001));
            AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
            // The push type is used as the failure message, so a failure names its case.
            assertEquals(c[0], c[1], shadowOf(reason).getMessage().toString());
            SessionJobsTest.tap(reason, AlertDialog.BUTTON_POSITIVE);
            assertTrue(c[0], screen.isFinishing());
            assertEquals(c[2], tts.getLastSpokenText());
            assertFalse(OrderInfo.exists(2001L));
            assertEquals("0", HomeJobsTest.text(main, R.id.work_now_order_num));
        }
    }

    /** Job 12: becoming or losing the work car and a settings change are stored and redraw the home tab. */
    @Test
    public void workCarAndSettingsPushesRefreshHome() {
        MainActivity main = HomeJobsTest.home("zhangsan", "2");
        ShadowTextToSpeech tts = SessionJobsTest.speech();
        push("BECOME_WORKCAR", "", NONE);
        assertTrue(DriverInfo.findByID(1001L).isWorkCar);
        assertEquals("获得工作车权限", tts.getLastSpokenText());
        assertTrue(main.findViewById(R.id.tob_work_item).isShown());
        assertFalse(main.findViewById(R.id.advanced_work_item).isShown());
        push("WORKCAR_CANCEL", "", NONE);
        assertFalse(DriverInfo.findByID(1001L).isWorkCar);
        assertEquals("失去工作车权限", tts.getLastSpokenText());
        assertFalse(main.findViewById(R.id.tob_work_item).isShown());
        assertTrue(main.findViewById(R.id.grab_work_item).isShown());
        // The lenient parser accepts the unquoted keys. The settings are stored in preferences
        // under the same names, and with them in place the grab item must be gone.
        push("APPSETTING_CHANGE", "", JsonParser.parseString("{mustMemberInfo:true, mustToPlace:false, allowRushOrder:false,"
                + " allowDriverZhuandan:false, allowWorkCar:true, allowWorkCarZhuandan:true}"));
        SharedPreferences prefs = App.me().getSharedPreferences();
        assertTrue(prefs.getBoolean("mustMemberInfo", false));
        assertFalse(prefs.getBoolean("allowDriverZhuandan", true));
        assertEquals(View.GONE, main.findViewById(R.id.grab_work_item).getVisibility());
    }

    /** Job 12: a notice pops up and is spoken in the foreground; a work car's answer and an arrival are spoken. */
    @Test
    public void noticeAndSpokenPushes() {
        HomeJobsTest.home("zhangsan", "2");
        ShadowTextToSpeech tts = SessionJobsTest.speech();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        push("NEW_NOTICE", "", NONE);
        assertEquals("您有新通知了", tts.getLastSpokenText());
        assertEquals("新通知！", nextTips().getStringExtra("title"));
        // For these two types the push description itself is what gets spoken.
        push("GO_PICKUP", "工作车已接受了您的请求", new JsonPrimitive(3001));
        assertEquals("工作车已接受了您的请求", tts.getLastSpokenText());
        push("DRIVER_ARRIVE", "司机李四已到达武林广场", NONE);
        assertEquals("司机李四已到达武林广场", tts.getLastSpokenText());
    }

    /** Job 12: DRIVER_OFFLINE logs the driver out and stops location; later pushes are ignored. */
    @Test
    public void driverOfflineLogsOut() throws Exception {
        MainActivity main = HomeJobsTest.home("zhangsan", "2");
        // Waits for the binds first, so `bindDevice` is true before the push and the later false
        // check means the logout cleared it.
        bindsAnswered();
        // Drains earlier service starts so the check below sees only the stop-location start
        // caused by the logout.
        HomeJobsTest.startedServices();
        push("DRIVER_OFFLINE", "", NONE);
        assertEquals("你已被强制退出", ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = App.me().getSharedPreferences();
        assertEquals(0, prefs.getLong("driverID", -1));
        assertFalse(prefs.getBoolean("bindDevice", true));
        assertTrue(prefs.getBoolean("exit_flag", false));
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(HomeJobsTest.startedServices().stream().anyMatch(i -> LocationService.ACTION_STOP_LOCATION.equals(i.getAction())
                && i.getBooleanExtra("exit", false)));
        // After logout, a notice push must start no activity at all.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        push("NEW_NOTICE", "", NONE);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
