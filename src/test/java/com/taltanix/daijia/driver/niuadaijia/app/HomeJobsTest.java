/*
 * Drives the main screen's home tab through Robolectric. Each test logs in through the inherited
 * login helper and waits with home until the sync fills the new-order count. It then taps views
 * and checks both the rendered text and the records DispatchServer holds. Server records are
 * edited with DispatchServer.set, either before login or before a refresh, so that the next sync
 * reads them; they are read back through driver and driverField. Started services and activities
 * come from Robolectric's shadow queues, where each read removes one entry, so startedServices is
 * called once to clear older intents before the ones a test wants to see.
 */
package com.taltanix.daijia.driver.niuadaijia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.search.core.SearchResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.service.LocationService;
import com.taltanix.daijia.driver.niuadaijia.app.view.GrabOneActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.MainActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderMakeupActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderNewActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderReportListActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderTheMeterActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.RequestMeetActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.WaitingDriverActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.fragment.StatisticsFragment;
import com.taltanix.daijia.driver.niuadaijia.app.view.fragment.WorkFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import server.DispatchServer;

public class HomeJobsTest extends AppTestBase {

    /**
     * Reads a TextView's current text as a String. The id must resolve to a TextView in the
     * current layout, or the cast or the null view throws.
     */
    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Logs in with the shared test password and runs the looper until the work tab's new-order
     * count equals newOrders. The null check comes first because the fragment holding that view
     * may not be attached yet when polling starts.
     */
    static MainActivity home(String account, String newOrders) {
        MainActivity main = login(account, "123456");
        waitFor("the home sync", () -> main.findViewById(R.id.work_new_order_num) != null && newOrders.equals(text(main, R.id.work_new_order_num)));
        return main;
    }

    /**
     * Wraps the checked IOException of DispatchServer.find in an unchecked one, so this helper can
     * run inside waitFor lambdas.
     */
    static JsonObject driver(long id) {
        try {
            return DispatchServer.find("drivers", id);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns null both when the field is absent and when it holds JSON null, so a waitFor
     * condition can compare with equals without checking presence first. Any other value is read
     * as a string, so a numeric latitude comes back as its text.
     */
    static String driverField(long id, String field) {
        JsonElement v = driver(id).get(field);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    static List<Intent> startedServices() {
        List<Intent> all = new ArrayList<>();
        // Each getNextStartedService call removes one intent from the queue, so the loop stops at
        // the first null. A later call then sees only services started after this one.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) all.add(i);
        return all;
    }

    /**
     * Taps the view and runs the queued main-looper work so the click's effects finish. It then
     * pops the next started activity intent, which is null if the tap started nothing.
     */
    static Intent opened(MainActivity main, int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Job 7: the header shows the driver, indexData stores settings, new orders and figures, and refresh syncs again. */
    @Test
    public void headerAndSync() throws Exception {
        MainActivity main = home("zhangsan", "2");
        assertEquals("张三(zhangsan)", text(main, R.id.work_frame_name));
        assertEquals(DispatchServer.state().getAsJsonArray("companies").get(0).getAsJsonObject().get("name").getAsString(),
                text(main, R.id.work_frame_company));
        assertEquals("320.50元", text(main, R.id.work_frame_leftgold));
        assertEquals("未上班", text(main, R.id.work_frame_order_add_state_tx));
        assertEquals("1", text(main, R.id.work_un_order_num));
        assertEquals("2单", text(main, R.id.today_work_num));
        assertEquals("￥103.0", text(main, R.id.today_work_gold));
        assertEquals("1单", text(main, R.id.yesterday_work_num));
        assertEquals("￥38.0", text(main, R.id.yesterday_work_gold));
        // On the first of the month, yesterday belongs to the previous month, so this month's
        // totals lose yesterday's 1 order and 38.0. That turns 3 orders at 141.0 into 2 at 103.0.
        boolean first = LocalDate.now().getDayOfMonth() == 1;
        assertEquals(first ? "2单" : "3单", text(main, R.id.tm_work_num));
        assertEquals(first ? "￥103.0" : "￥141.0", text(main, R.id.tm_work_gold));
        assertTrue(main.findViewById(R.id.grab_work_item).isShown());
        // The refresh must pick up both edits: order 2003 assigned to driver 1001 raises the
        // new-order count from 2 to 3, and allowRushOrder false hides the grab shortcut.
        DispatchServer.set("orders", 2003L, "driverId", 1001);
        DispatchServer.set("settings", null, "allowRushOrder", false);
        main.findViewById(R.id.refresh_item).performClick();
        waitFor("the refresh", () -> "3".equals(text(main, R.id.work_new_order_num)));
        // The default of true makes this assertion fail if the sync never wrote the key.
        assertFalse(App.me().getSharedPreferences().getBoolean("allowRushOrder", true));
        assertEquals(View.GONE, main.findViewById(R.id.grab_work_item).getVisibility());
    }

    /** Job 8: a fix is reverse-geocoded into the address line and sent with the next sync; a street without number reads as the street. */
    @Test
    public void currentAddressShownAndSent() throws Exception {
        MainActivity main = home("zhangsan", "2");
        // The first queued service start after login is taken as the location start. The service
        // is built and started by hand, since Robolectric does not run started services on its
        // own.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(LocationService.class, start).create().startCommand(0, 0);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.2741);
        fix.setLongitude(120.1551);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The expected text embeds the fix's longitude and then its latitude, so a match shows
        // that these coordinates came back as the address.
        waitFor("the address", () -> "120.1551路30.2741号".equals(text(main, R.id.work_frame_order_add_tx)));
        main.findViewById(R.id.refresh_item).performClick();
        // The address reaches the server only through the sync that the refresh tap triggers, so
        // the test polls the stored driver record.
        waitFor("the address on the server", () -> "120.1551路30.2741号".equals(driverField(1001, "address")));
        assertEquals(30.2741, DispatchServer.find("drivers", 1001).get("latitude").getAsDouble(), 1e-6);
        WorkFragment work = (WorkFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        // The listener is reached through two private fields, geoCoder on the fragment and
        // listener inside it. Renaming either field breaks this test at run time, not at compile
        // time.
        OnGetGeoCoderResultListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(work, "geoCoder"), "listener");
        ReverseGeoCodeResult.AddressComponent street = new ReverseGeoCodeResult.AddressComponent();
        street.street = "文三路";
        // Feeds a NO_ERROR result whose address component has a street and no street number
        // directly to the listener.
        listener.onGetReverseGeoCodeResult(ReflectionHelpers.callConstructor(ReverseGeoCodeResult.class,
                ClassParameter.from(SearchResult.ERRORNO.class, SearchResult.ERRORNO.NO_ERROR),
                ClassParameter.from(ReverseGeoCodeResult.AddressComponent.class, street)));
        // Runs the looper before reading the text, in case the listener posts its view update.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("文三路", text(main, R.id.work_frame_order_add_tx));
    }

    /** Job 9: going on duty reaches the server and starts location; going off duty sends offline and stops it. */
    @Test
    public void onDutyAndOffDuty() throws Exception {
        MainActivity main = home("lisi", "0");
        // Clears services started during login, so the later search sees only those started by
        // going on duty.
        startedServices();
        main.findViewById(R.id.work_state_btn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否开始上班？", shadowOf(ask).getMessage().toString());
        SessionJobsTest.tap(ask, AlertDialog.BUTTON_POSITIVE);
        waitFor("on duty", () -> "李四师傅欢迎,祝您上班愉快".equals(ShadowToast.getTextOfLatestToast()));
        // The server's driver record moves from status 0 to 1 on duty and back to 0 after going
        // off duty.
        assertEquals(1, DispatchServer.find("drivers", 1002).get("status").getAsInt());
        assertEquals("等待接单", text(main, R.id.work_frame_order_add_state_tx));
        // Both the action and the target class are matched, so a start intent aimed at another
        // service would not count. The stop check below matches the action only.
        assertTrue(startedServices().stream().anyMatch(i -> LocationService.ACTION_START_LOCATION.equals(i.getAction())
                && LocationService.class.getName().equals(i.getComponent().getClassName())));
        main.findViewById(R.id.work_state_btn).performClick();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否下班？", shadowOf(ask).getMessage().toString());
        SessionJobsTest.tap(ask, AlertDialog.BUTTON_POSITIVE);
        waitFor("off duty", () -> "未上班".equals(text(main, R.id.work_frame_order_add_state_tx)));
        assertEquals(0, DispatchServer.find("drivers", 1002).get("status").getAsInt());
        assertTrue(startedServices().stream().anyMatch(i -> LocationService.ACTION_STOP_LOCATION.equals(i.getAction())));
    }

    /** Job 9: going off duty with orders still open is refused by voice and nothing is sent. */
    @Test
    public void offDutyRefusedWhileTasksOpen() throws Exception {
        // Status 1 set before login makes the driver start on duty, so the first tap on the state
        // button asks to go off duty.
        DispatchServer.set("drivers", 1001L, "status", 1);
        MainActivity main = home("zhangsan", "2");
        // The speech shadow is taken before the tap so the refusal spoken afterwards can be read.
        ShadowTextToSpeech tts = SessionJobsTest.speech();
        main.findViewById(R.id.work_state_btn).performClick();
        SessionJobsTest.tap(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The spoken text is checked without waiting, so the refusal is expected to happen during
        // the dialog tap itself.
        assertEquals("您还有未完成的任务", tts.getLastSpokenText());
        assertEquals(1, DispatchServer.find("drivers", 1001).get("status").getAsInt());
        assertEquals("等待接单", text(main, R.id.work_frame_order_add_state_tx));
    }

    /** Job 10: the shortcuts open their screens and the statistics shortcuts switch to the statistics tab. */
    @Test
    public void shortcutsOpenTheirScreens() {
        MainActivity main = home("zhangsan", "2");
        // Each pair maps a shortcut id to the activity class its tap must start. The class name is
        // compared with the component of the intent that opened returns.
        Object[][] items = {{R.id.new_work_item, OrderNewActivity.class}, {R.id.un_work_item, OrderReportListActivity.class},
                {R.id.makeup_work_item, OrderMakeupActivity.class}, {R.id.advanced_work_item, RequestMeetActivity.class},
                {R.id.grab_work_item, GrabOneActivity.class}};
        for (Object[] item : items) {
            assertEquals(((Class<?>) item[1]).getName(), opened(main, (Integer) item[0]).getComponent().getClassName());
        }
        // The statistics shortcuts sit on the work tab, and each tap replaces the fragment in
        // main_frame. So every round first returns to the work tab and waits for the shortcut view
        // to exist.
        for (int id : new int[]{R.id.today_work_item, R.id.yesterday_work_item, R.id.noew_month_work_item}) {
            main.findViewById(R.id.work_space_lay).performClick();
            waitFor("the work tab", () -> main.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof WorkFragment
                    && main.findViewById(id) != null);
            main.findViewById(id).performClick();
            waitFor("the statistics tab", () -> main.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof StatisticsFragment);
        }
    }

    /** Job 10: the running order reopens at the screen of its step. */
    @Test
    public void runningOrderReopensAtItsStep() throws Exception {
        // Order 2010 at subStatus 3 must reopen on the meter screen. Its id travels as the orderID
        // long extra, which reads 0 if it is absent.
        DispatchServer.set("orders", 2010L, "subStatus", 3);
        MainActivity main = home("wangwu", "0");
        // home waits only for the new-order count, so the running-order count gets its own wait
        // before the tap.
        waitFor("the running order", () -> "1".equals(text(main, R.id.work_now_order_num)));
        Intent meter = opened(main, R.id.now_work_item);
        assertEquals(OrderTheMeterActivity.class.getName(), meter.getComponent().getClassName());
        assertEquals(2010, meter.getLongExtra("orderID", 0));
    }

    /** Job 10: a work car sees the open pickups counted and opens their list. */
    @Test
    public void workCarCountAndPickups() {
        // For this account the pickup shortcut shows and the advanced-order shortcut is hidden,
        // with one open pickup counted.
        MainActivity main = home("lisi", "0");
        waitFor("the work-car count", () -> "1".equals(text(main, R.id.work_car_num)));
        assertTrue(main.findViewById(R.id.tob_work_item).isShown());
        assertFalse(main.findViewById(R.id.advanced_work_item).isShown());
        assertEquals(WaitingDriverActivity.class.getName(), opened(main, R.id.tob_work_item).getComponent().getClassName());
    }
}
