/*
 * Robolectric tests of pickup requests between an ordinary driver and a work car, run against the
 * `DispatchServer` fake. The tests drive the app through UI clicks and confirm dialogs. Between UI
 * steps they change a pickup's status or assigned car directly on the server, then reopen or
 * refresh a screen to see the app follow. The static helpers give a GPS fix, open a home item's
 * screen, confirm the latest dialog, read the last stored pickup, and step the work-car list
 * through its button states.
 */
package com.taltanix.daijia.driver.niuadaijia.app;

import static com.taltanix.daijia.driver.niuadaijia.app.NoticeJobsTest.rows;
import static com.taltanix.daijia.driver.niuadaijia.app.NoticeJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.service.LocationService;
import com.taltanix.daijia.driver.niuadaijia.app.view.MainActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.RequestMeetActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.WaitDriverMapActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.WaitingDriverActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import me.maxwin.view.XListView;
import server.DispatchServer;

public class PickupJobsTest extends AppTestBase {

    /**
     * Drains every queued started-service intent. Only `ACTION_START_LOCATION` ones are run
     * through a real `LocationService`; the others are dropped. It then lets two seconds of
     * main-looper time pass so the service can register for updates. Only after that is a GPS
     * location with the current elapsed and wall times simulated, so the location reaches the
     * listener.
     */
    static void fix(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (LocationService.ACTION_START_LOCATION.equals(i.getAction())) {
                Robolectric.buildService(LocationService.class, i).create().startCommand(0, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /**
     * Waits until the home item is visible, because a click on a hidden or absent item would start
     * nothing. It then builds the activity from the next started intent, so the click must start
     * exactly the expected screen.
     */
    static <T extends android.app.Activity> T openFromHome(MainActivity main, int item, Class<T> screen) {
        waitFor("the home item", () -> main.findViewById(item) != null && main.findViewById(item).getVisibility() == View.VISIBLE);
        main.findViewById(item).performClick();
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Clicks the latest dialog's positive button and idles the main looper, so the work posted by
     * the click runs before the caller asserts.
     */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the last element of the server's `pickups` array, that is, the most recently added
     * pickup. An empty array makes `get(-1)` throw.
     */
    static JsonObject lastPickup() throws Exception {
        JsonArray all = DispatchServer.state().getAsJsonArray("pickups");
        return all.get(all.size() - 1).getAsJsonObject();
    }

    /** Job 27: an ordinary driver requests a pickup at the address from his fix, sees it pending, calls the work car, cancels. */
    @Test
    public void driverRequestsCallsAndCancelsAPickup() throws Exception {
        MainActivity main = login("zhangsan", "123456");
        RequestMeetActivity meet = openFromHome(main, R.id.advanced_work_item, RequestMeetActivity.class);
        // With no fix yet, confirming the request must end in the no-location toast.
        meet.findViewById(R.id.request_meet_sure).performClick();
        confirm();
        assertEquals("未获取到位置信息", ShadowToast.getTextOfLatestToast());

        fix(30.2741, 120.1551);
        meet = openFromHome(main, R.id.advanced_work_item, RequestMeetActivity.class);
        AutoCompleteTextView address = meet.findViewById(R.id.request_meet_edit);
        // The expected address is built from the fix's own coordinates, longitude first, then
        // latitude.
        waitFor("the address of the fix", () -> "120.1551路30.2741号".equals(address.getText().toString()));
        View cancel = meet.findViewById(R.id.request_meet_cancel);
        // A hidden cancel button is how the screen shows that this driver has no pending request.
        waitFor("no pending request", () -> cancel.getVisibility() == View.GONE);
        address.setText("武林广场");
        waitFor("the suggestion", () -> address.getAdapter().getCount() == 1 && "武林广场".equals(address.getAdapter().getItem(0)));
        // Chooses the single suggestion at position 0; the parent and view arguments are not
        // needed, so null is passed.
        address.getOnItemClickListener().onItemClick(null, null, 0, 0);
        meet.findViewById(R.id.request_meet_sure).performClick();
        confirm();
        // `meet` is reassigned above, so this final copy is what the lambda may capture.
        RequestMeetActivity sent = meet;
        waitFor("the request", () -> sent.isFinishing());
        assertEquals("请求成功", ShadowToast.getTextOfLatestToast());
        JsonObject pickup = lastPickup();
        assertEquals(1001, pickup.get("driverId").getAsLong());
        assertEquals("武林广场", pickup.get("place").getAsString());
        // The stored latitude is the fix's, within 1e-6.
        assertEquals(30.2741, pickup.get("latitude").getAsDouble(), 1e-6);

        // On the server, marks the pickup as taken by car 1002. The reopened screen must then show
        // that car's name, refuse a second request, and dial its number.
        DispatchServer.set("pickups", pickup.get("id").getAsLong(), "status", 1);
        DispatchServer.set("pickups", pickup.get("id").getAsLong(), "pikerId", 1002);
        RequestMeetActivity pending = openFromHome(main, R.id.advanced_work_item, RequestMeetActivity.class);
        waitFor("the pending request", () -> "工作车：李四".equals(text(pending, R.id.request_meet_workcar)));
        assertEquals("请求地址：武林广场", text(pending, R.id.request_meet_address));
        pending.findViewById(R.id.request_meet_sure).performClick();
        confirm();
        waitFor("the second request refused", () -> "请求失败".equals(ShadowToast.getTextOfLatestToast()));
        pending.findViewById(R.id.request_meet_call).performClick();
        assertEquals("tel:13900001002", shadowOf(pending).getNextStartedActivity().getDataString());
        pending.findViewById(R.id.request_meet_cancel).performClick();
        confirm();
        waitFor("the cancel", () -> pending.isFinishing());
        assertEquals("请求接取消成功", ShadowToast.getTextOfLatestToast());
        // The cancel leaves the pickup with status 3 on the server.
        assertEquals(3, lastPickup().get("status").getAsInt());
    }

    /**
     * Builds a fresh view for adapter position 1, with no recycled view. In these tests that
     * position is the one pickup row whenever `rows(list)` is 1.
     */
    static View row(XListView list) {
        return list.getAdapter().getView(1, null, list);
    }

    /**
     * Waits until the single row's state button shows `button`, taps and confirms it, then polls
     * the server until pickup 3001 has `status`. A failed server read inside the lambda is
     * rethrown as an `AssertionError`, because the predicate cannot throw a checked exception.
     */
    static void step(XListView list, String button, int status) throws Exception {
        waitFor(button, () -> rows(list) == 1 && button.equals(text(row(list), R.id.waiting_driver_state_btn)));
        row(list).findViewById(R.id.waiting_driver_state_btn).performClick();
        confirm();
        waitFor("status " + status, () -> {
            try {
                return DispatchServer.find("pickups", 3001).get("status").getAsInt() == status;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The driving time in the list's laid-out row of this driver. */
    static String shownTime(XListView list, String driver) {
        // Scans only the laid-out children, not the adapter. Rows without a name view are skipped,
        // and null is returned when no row matches, so a `waitFor` around this keeps polling until
        // layout catches up.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.waiting_driver_name) != null && driver.equals(text(row, R.id.waiting_driver_name))) {
                return text(row, R.id.waiting_driver_waittime);
            }
        }
        return null;
    }

    /** Job 27: the work car lists the waiting driver, takes him through goPickup, driverGetOn and completePickup, and routes to him. */
    @Test
    public void workCarTakesAPickupThroughItsStatesAndRoutesToIt() throws Exception {
        MainActivity main = login("lisi", "123456");
        // The fix is given before the list opens, so each row can show its distance from this car,
        // here 1.04 km.
        fix(30.2800, 120.1650);
        WaitingDriverActivity waiting = openFromHome(main, R.id.tob_work_item, WaitingDriverActivity.class);
        XListView list = waiting.findViewById(R.id.waiting_driver_list);
        waitFor("the waiting driver", () -> rows(list) == 1);
        View row = row(list);
        assertEquals("王五", text(row, R.id.waiting_driver_name));
        assertEquals("(wangwu)", text(row, R.id.waiting_driver_number));
        assertEquals("请求地址:武林广场地铁站", text(row, R.id.waiting_driver_address_detail));
        assertEquals("我距离请求地：1.04KM", text(row, R.id.waiting_driver_arrvieDistance));

        // While the server says the pickup is taken (status 1), tapping the button must give the
        // refusal toast. Status is then set back to 0 so the steps below can run.
        DispatchServer.set("pickups", 3001L, "status", 1);
        row.findViewById(R.id.waiting_driver_state_btn).performClick();
        confirm();
        waitFor("the taken request refused", () -> "该请求已被其他工作车接受".equals(ShadowToast.getTextOfLatestToast()));
        DispatchServer.set("pickups", 3001L, "status", 0);
        // The button labels map to server statuses 1, 2 and 4 in that order. After status 4 the
        // pickup leaves the list.
        step(list, "我去接", 1);
        step(list, "已接到", 2);
        step(list, "完成", 4);
        waitFor("the finished pickup gone", () -> rows(list) == 0);

        // Hands the pickup back to this car (1002) so that it lists again after a refresh and its
        // address button can open the map.
        DispatchServer.set("pickups", 3001L, "status", 1);
        DispatchServer.set("pickups", 3001L, "pikerId", 1002);
        waiting.findViewById(R.id.waiting_driver_refresh).performClick();
        waitFor("the pickup again", () -> rows(list) == 1);
        row(list).findViewById(R.id.waiting_driver_address_btn).performClick();
        confirm();
        WaitDriverMapActivity map = Robolectric.buildActivity(WaitDriverMapActivity.class,
                shadowOf(waiting).getNextStartedActivity()).setup().get();
        BaiduMap baidu = ((MapView) map.findViewById(R.id.wait_map)).getMap();
        // Two overlays are expected once the route is drawn. After the new fix the count must
        // still be 2, showing that a live update does not add another route.
        waitFor("the route", () -> baidu.getOverlays().size() == 2);
        assertEquals(30.2755, baidu.getCenter().latitude, 1e-6);
        fix(30.2790, 120.1640);
        // The new fix must move both the location data and the map centre to 30.2790.
        waitFor("the live position", () -> baidu.getLocationData() != null && Math.abs(baidu.getCenter().latitude - 30.2790) < 1e-6);
        assertTrue(baidu.getOverlays().size() == 2);

        long now = System.currentTimeMillis();
        // Adds a second pending pickup, for driver 1001, with an arrival time ten minutes ahead,
        // so the list holds two rows. Each row must show its own driving time and not a shared
        // one.
        DispatchServer.add("pickups", "{\"id\": 3002, \"driverId\": 1001, \"created\": " + now + ", \"place\": \"西湖文化广场\", \"latitude\": 30.2600,"
                + " \"longitude\": 120.1650, \"arriveTime\": " + (now + 600_000) + ", \"orderId\": 0, \"status\": 0, \"pikerId\": 0}");
        XListView both = openFromHome(main, R.id.tob_work_item, WaitingDriverActivity.class).findViewById(R.id.waiting_driver_list);
        waitFor("each pickup with its own driving time", () -> rows(both) == 2
                && "(大约1分钟)".equals(shownTime(both, "王五")) && "(大约4分钟)".equals(shownTime(both, "张三")));
    }
}
