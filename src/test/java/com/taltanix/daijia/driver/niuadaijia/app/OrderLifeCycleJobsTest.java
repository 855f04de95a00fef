/*
 * Runs the driver's order screens end to end under Robolectric against DispatchServer: listing,
 * accepting, refusing and transferring new orders, waiting for the customer, metering a trip from
 * simulated GPS fixes, changing the destination, settling and reporting. Each step clicks a
 * button, confirms the latest dialog where one appears, and then builds the activity the app
 * started with next(). The main field keeps the logged-in main screen, so newOrders logs in and
 * starts location only on its first call in a test. The meter's CalculaterService has to be run
 * with runService after each meter opens, and checked with serviceStopped after a wait or a
 * settle. Assertions compare the phone's OrderInfo records with the server's copy of each order.
 */
package com.taltanix.daijia.driver.niuadaijia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.google.gson.JsonObject;
import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.data.UserLocationInfo;
import com.taltanix.daijia.driver.niuadaijia.app.service.CalculaterService;
import com.taltanix.daijia.driver.niuadaijia.app.view.MainActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.MiddleWaitActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderAcceptActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderMiddleWaitActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderNewActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderReportActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderReportListActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderSettleActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderStartActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderTargetActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderTheMeterActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderTurnAcceptActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderTurnActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderWaitActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import server.DispatchServer;

public class OrderLifeCycleJobsTest extends OrderJobsBase {

    /**
     * Null until the first newOrders call in a test. JUnit makes a new instance for each test, so
     * every test logs in again. A test that sets this field itself skips the location start and
     * the first fix.
     */
    private MainActivity main;

    /** Logs in, gives the driver a fix near the seeded orders and opens the new-order list once it has loaded. */
    private OrderNewActivity newOrders(int expected) {
        if (main == null) {
            main = login("zhangsan", "123456");
            // Runs LocationService with the start intent the main screen sent, then gives one fix
            // near the seeded orders, so the list can load with a known position.
            startLocation();
            fix(30.2500, 120.1630, System.currentTimeMillis());
        }
        // Every call opens a new list screen from the main screen. Callers later in a test
        // therefore see the orders that are left at that point.
        click(main, R.id.new_work_item);
        OrderNewActivity list = next(OrderNewActivity.class);
        ListView rows = list.findViewById(R.id.new_work_list);
        // count leaves out header and footer rows, such as the list's refresh header, so
        // `expected` counts orders only.
        waitFor("new orders", () -> count(rows) == expected);
        return list;
    }

    private static View newRow(OrderNewActivity list, int i) {
        return row((ListView) list.findViewById(R.id.new_work_list), i);
    }

    /**
     * `row` is zero-based among the orders and `expected` is the list size to wait for. In the
     * tests, accept(0, 2) takes order 2002, accept(1, 2) takes order 2001, and accept(0, 1) takes
     * 2001 once it is the only order left.
     */
    private OrderAcceptActivity accept(int row, int expected) {
        newRow(newOrders(expected), row).findViewById(R.id.order_new_accept).performClick();
        confirm();
        return next(OrderAcceptActivity.class);
    }

    /** From the accepted order: arrived, depart, the meter screen and its calculator service running. */
    private static OrderTheMeterActivity depart(OrderAcceptActivity accept) {
        // The start button marks arrival and opens the wait screen. Departing from there needs the
        // dialog confirmed before the meter screen starts.
        click(accept, R.id.order_accept_start);
        OrderWaitActivity wait = next(OrderWaitActivity.class);
        click(wait, R.id.w4c_start_driver);
        confirm();
        OrderTheMeterActivity meter = next(OrderTheMeterActivity.class);
        // Robolectric does not run started services by itself, so runService creates the
        // calculator with the app's intent and starts it. It also remembers the service for the
        // serviceStopped call in settle.
        runService(CalculaterService.class);
        return meter;
    }

    private static OrderSettleActivity settle(OrderTheMeterActivity meter) {
        // Settling stops the calculator. serviceStopped destroys the service that runService ran
        // last, so settle must come after a depart or a resume that ran one.
        click(meter, R.id.meter_settle_btn);
        confirm();
        serviceStopped(CalculaterService.class);
        return next(OrderSettleActivity.class);
    }

    /**
     * Sets the text directly without simulating key presses, which is enough for screens that read
     * the field when a button is clicked.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Jobs 13-18: new list, accept, map, arrive, wait, depart, meter with fixes and a mid-trip wait, settle, report with the track. */
    @Test
    public void newOrderRunsToReportedWithMeteredFareAndTrack() throws Exception {
        // The first of two rows is order 2002. Accepting it moves the server's status to 2.
        OrderAcceptActivity accept = accept(0, 2);
        assertEquals("工单号：NA00002002", text(accept, R.id.order_accept_ordernum));
        assertEquals(2, served(2002).get("status").getAsInt());
        // The customer type is filled in after a server lookup, so the test waits for it instead
        // of reading it at once.
        waitFor("customer type", () -> text(accept, R.id.order_accept_customer).equals("普通客户"));
        click(accept, R.id.order_accept_call);
        assertEquals("tel:13800000002", shadowOf(app()).getNextStartedActivity().getDataString());
        click(accept, R.id.order_accept_address);
        OrderStartActivity start = next(OrderStartActivity.class);
        MapView map = start.findViewById(R.id.goto_bmapView);
        // The test waits until the map holds two overlays before it arrives.
        waitFor("route to the customer", () -> map.getMap().getOverlays().size() == 2);
        click(start, R.id.goto_bottom_btn);
        OrderWaitActivity wait = next(OrderWaitActivity.class);
        // Going from the map screen to the wait screen also finishes the accept screen below it.
        assertTrue(accept.isFinishing());
        click(wait, R.id.w4c_start_timer);
        // The timer tap reaches the server as a timerTapTime field, and the timing view becomes
        // visible.
        waitFor("arrivePlace", () -> served(2002).has("timerTapTime"));
        assertEquals(View.VISIBLE, wait.findViewById(R.id.timing).getVisibility());
        click(wait, R.id.w4c_start_driver);
        confirm();
        OrderTheMeterActivity meter = next(OrderTheMeterActivity.class);
        waitFor("startDrive", () -> served(2002).has("outsetTime"));
        runService(CalculaterService.class);
        long t = System.currentTimeMillis();
        // Seven fixes, i = 0 to 6, one minute apart, each 0.009 degrees of latitude further north.
        // That is about 1 km per step, so six steps give the 6.0 shown. fix() also spaces the
        // elapsed-realtime stamps at least a minute apart.
        for (int i = 0; i <= 6; i++) {
            fix(30.2570 + 0.009 * i, 120.1630, t + i * 60_000L);
        }
        assertEquals("6.0", text(meter, R.id.temer_run_distance));
        // The mid-trip wait stops the calculator and sets the local order's subStatus to 5.
        click(meter, R.id.meter_wait_btn);
        serviceStopped(CalculaterService.class);
        assertEquals(5, OrderInfo.findByID(2002L).subStatus);
        Intent waitIntent = shadowOf(app()).getNextStartedActivity();
        assertEquals(MiddleWaitActivity.class.getName(), waitIntent.getComponent().getClassName());
        // The wait screen is built here from the started intent, instead of through next(), so the
        // controller is kept for the pause and resume below.
        ActivityController<MiddleWaitActivity> midWait = Robolectric.buildActivity(MiddleWaitActivity.class, waitIntent).setup();
        String clock = text(midWait.get(), R.id.w4c_timer_4);
        midWait.pause().resume();
        // After the pause and resume, running the main looper one second further must change the
        // shown wait clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals("the wait clock ticks on after a pause", clock, text(midWait.get(), R.id.w4c_timer_4));
        click(midWait.get(), R.id.middle_wait_btn);
        meter = next(OrderTheMeterActivity.class);
        runService(CalculaterService.class);
        // Fixes i = 7 to 12 continue the same line. They add 5 km among themselves, so reaching
        // 12.0 means the meter also counted the 1 km step from the last fix before the wait to the
        // first fix after it.
        for (int i = 7; i <= 12; i++) {
            fix(30.2570 + 0.009 * i, 120.1630, t + i * 60_000L);
        }
        Calendar outset = Calendar.getInstance();
        outset.setTimeInMillis(OrderInfo.findByID(2002L).outsetTime);
        int hour = outset.get(Calendar.HOUR_OF_DAY);
        // The expected fare depends on the departure hour. From 22:00 to 05:59 it is 58 + 30 = 88,
        // and otherwise it is 38 + 20 = 58.
        long fare = hour >= 22 || hour < 6 ? 58 + 30 : 38 + 20;
        assertEquals("12.0", text(meter, R.id.temer_run_distance));
        assertEquals(String.valueOf(fare), text(meter, R.id.temer_run_money));
        OrderSettleActivity settle = settle(meter);
        // The customer's account balance loads after the screen opens. The amount field already
        // holds the metered fare.
        waitFor("balance", () -> text(settle, R.id.em_settle_account_money).equals("(20.00元)"));
        assertEquals(String.valueOf(fare), text(settle, R.id.real_sum));
        // Completing the order sets the local status to 3 and sends the fare, the metered mileage
        // and the default cash pay type to the server.
        click(settle, R.id.settle_btn);
        waitFor("completeTask", () -> OrderInfo.findByID(2002L).status == 3);
        JsonObject done = served(2002);
        assertEquals(3, done.get("status").getAsInt());
        assertEquals(fare, done.get("realCash").getAsDouble(), 0);
        assertEquals(12.0, done.get("mileage").getAsDouble(), 0.1);
        assertEquals("cash", done.get("payType").getAsString());
        click(main, R.id.un_work_item);
        OrderReportListActivity unreported = next(OrderReportListActivity.class);
        ListView reports = unreported.findViewById(R.id.un_work_list);
        View item = null;
        // Scans rows from the top until it finds the row whose order number matches. The loop
        // stops at the first match.
        for (int i = 0; item == null; i++) {
            View r = row(reports, i);
            item = ((TextView) r.findViewById(R.id.un_work_id)).getText().toString().equals("NA00002002") ? r : null;
        }
        item.findViewById(R.id.tel_call).performClick();
        assertEquals("tel:13800000002", shadowOf(app()).getNextStartedActivity().getDataString());
        item.findViewById(R.id.un_work_item_create_btn).performClick();
        OrderReportActivity report = next(OrderReportActivity.class);
        // A lone "." is rejected with a toast saying the charge may only be digits, and nothing is
        // sent.
        type(report, R.id.post_cost_edt, ".");
        click(report, R.id.post);
        assertEquals("收费金额只能输入数字", ShadowToast.getTextOfLatestToast());
        type(report, R.id.post_cost_edt, String.valueOf(fare));
        type(report, R.id.post_i_edt, "现金已收");
        click(report, R.id.post);
        // Reporting sets the local status to 6 and the server's status to 6.
        waitFor("reportTask", () -> OrderInfo.findByID(2002L).status == 6);
        assertEquals(6, served(2002).get("status").getAsInt());
        String xml = DispatchServer.state().getAsJsonObject("reports").get("2002").getAsString();
        // Splitting on "<point " gives one more piece than there are points. The 13 points are one
        // for each fix, i = 0 to 12, including the ones before and after the wait.
        assertEquals(13, xml.split("<point ").length - 1);
        // The report carries the typed note and the first fix's latitude, 30.257.
        assertTrue(xml, xml.contains("现金已收") && xml.contains("lat=\"30.257\""));
        // The local track points for the order are cleared once the report is sent.
        assertTrue(UserLocationInfo.queryByOrderID(2002).isEmpty());

        PausedExecutorService worker = new PausedExecutorService();
        // From here on, AsyncTask background work is held in `worker` until runAll, so the test
        // controls when it runs.
        ShadowPausedAsyncTask.overrideExecutor(worker);
        int shown = count(reports);
        click(unreported, R.id.order_report_refresh);
        worker.runAll();
        // Right after the background work runs, the row count is unchanged. The change only shows
        // once the main looper delivers the result, which the wait below lets happen.
        assertEquals("the list changes on the UI thread only", shown, count(reports));
        waitFor("the reported order gone", () -> count(reports) == shown - 1);
    }

    /** Job 13: refusing needs a reason; with one the server takes the order back and the row goes; refresh reloads, and stops on a failure. */
    @Test
    public void refusalNeedsAReason() throws Exception {
        OrderNewActivity list = newOrders(2);
        // Clicking refuse while the reason box is empty only shows a toast asking for a reason,
        // and the dialog stays open.
        newRow(list, 0).findViewById(R.id.order_new_refuse).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.refuse_btn).performClick();
        assertEquals("请填写拒绝理由", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.res_et)).setText("车辆故障");
        dialog.findViewById(R.id.refuse_btn).performClick();
        ListView rows = list.findViewById(R.id.new_work_list);
        waitFor("row removed", () -> count(rows) == 1);
        JsonObject order = served(2002);
        // The server clears the order's driverId to 0 and keeps the reason in its refusals array.
        assertEquals(0, order.get("driverId").getAsLong());
        assertEquals("车辆故障", order.getAsJsonArray("refusals").get(0).getAsJsonObject().get("content").getAsString());
        assertFalse(dialog.isShowing());
        // Gives order 2003 to driver 1001, so a refresh lists it next to the order that remains.
        DispatchServer.set("orders", 2003L, "driverId", 1001);
        click(list, R.id.new_order_refresh);
        waitFor("refreshed list", () -> count(rows) == 2);
        // With the server stopped, the refresh fails with the network-error toast.
        DispatchServer.stop();
        click(list, R.id.new_order_refresh);
        waitToast("网络连接失败，请检查网络");
        ArrayList<View> spinning = new ArrayList<>();
        // row(rows, -1) maps to adapter position 0, which is the refresh header. It must no longer
        // show the refreshing text.
        row(rows, -1).findViewsWithText(spinning, "正在刷新", View.FIND_VIEWS_WITH_TEXT);
        assertTrue("the refresh header stops", spinning.isEmpty());
    }

    /** Job 13: a new order is transferred to an on-duty driver chosen from the server's list; a driver without an age shows 25. */
    @Test
    public void newOrderTransferredToAnotherDriver() throws Exception {
        // With driver 1003's age set to null, the row has to show the default age of 25.
        DispatchServer.set("drivers", 1003L, "age", null);
        newRow(newOrders(2), 0).findViewById(R.id.order_new_turn).performClick();
        OrderTurnActivity turn = next(OrderTurnActivity.class);
        ListView drivers = turn.findViewById(R.id.turn_order_list);
        // Only one on-duty driver is listed.
        waitFor("drivers", () -> count(drivers) == 1);
        View driver = row(drivers, 0);
        assertEquals("王五(wangwu)", ((TextView) driver.findViewById(R.id.turn_driver_name)).getText().toString());
        assertEquals("年龄25", ((TextView) driver.findViewById(R.id.turn_driver_age)).getText().toString());
        driver.findViewById(R.id.turn_order_sure).performClick();
        confirm();
        // After the success toast, the server holds the new driver and the transfer screen is
        // finishing.
        waitToast("转单成功");
        assertEquals(1003, served(2002).get("driverId").getAsLong());
        assertTrue(turn.isFinishing());
    }

    /** Job 14: an accepted order is force-transferred and leaves the phone; arriving at it then just closes the screen; a driver without driving years shows 25. */
    @Test
    public void acceptedOrderForceTransferred() throws Exception {
        // With driving years set to null for driver 1003, the row shows the default 25.
        DispatchServer.set("drivers", 1003L, "jialing", null);
        OrderAcceptActivity accept = accept(0, 2);
        // On the accept screen, the arrive button opens the force-transfer screen.
        assertEquals(View.VISIBLE, accept.findViewById(R.id.order_accept_arrive).getVisibility());
        click(accept, R.id.order_accept_arrive);
        OrderTurnAcceptActivity turn = next(OrderTurnAcceptActivity.class);
        ListView drivers = turn.findViewById(R.id.accept_order_turn_list);
        waitFor("drivers", () -> count(drivers) == 1);
        assertEquals("驾龄25", ((TextView) row(drivers, 0).findViewById(R.id.turn_driver_driving)).getText().toString());
        row(drivers, 0).findViewById(R.id.turn_order_sure).performClick();
        confirm();
        waitToast("转单成功");
        JsonObject order = served(2002);
        assertEquals(1003, order.get("driverId").getAsLong());
        // The server puts the order back to status 1 for the new driver, and the phone's local
        // record is deleted.
        assertEquals(1, order.get("status").getAsInt());
        assertNull(OrderInfo.findByID(2002L));
        // With the local order gone, the start button only finishes the accept screen.
        click(accept, R.id.order_accept_start);
        assertTrue(accept.isFinishing());
    }

    /** Jobs 13-14: a driver row reused before its photo arrives keeps the photo of the driver it shows now. */
    @Test
    public void reusedDriverRowKeepsItsOwnPhoto() throws Exception {
        // Setting driver 1002's status to 1 makes two drivers appear in both transfer lists.
        DispatchServer.set("drivers", 1002L, "status", 1);
        newRow(newOrders(2), 0).findViewById(R.id.order_new_turn).performClick();
        photoStaysOnItsRow(next(OrderTurnActivity.class).findViewById(R.id.turn_order_list));
        click(accept(0, 2), R.id.order_accept_arrive);
        photoStaysOnItsRow(next(OrderTurnAcceptActivity.class).findViewById(R.id.accept_order_turn_list));
    }

    /** Binds lisi's row (nearest, with a photo), reuses it at once for wangwu (no photo), then waits for lisi's photo. */
    private static void photoStaysOnItsRow(ListView drivers) {
        waitFor("drivers", () -> count(drivers) == 2);
        // The first row's view is passed as convertView for adapter position 2, so the second
        // driver is bound into the same view before the first driver's photo has loaded.
        ImageView reused = drivers.getAdapter().getView(2, row(drivers, 0), drivers).findViewById(R.id.turn_driver_photo);
        // row() builds a separate view for the first driver, with no convertView, to watch its
        // photo arrive.
        ImageView lisi = row(drivers, 0).findViewById(R.id.turn_driver_photo);
        waitFor("lisi's photo", () -> {
            // Each poll advances the main looper by 100 ms, so delayed image delivery can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(lisi.getDrawable()).getCreatedFromResId() != R.drawable.photo_of_customer;
        });
        // The reused view must still hold the placeholder and not the first driver's photo.
        assertEquals(R.drawable.photo_of_customer, shadowOf(reused.getDrawable()).getCreatedFromResId());
    }

    /** Job 14: the force-transfer screen closes when it comes back after its order left the phone. */
    @Test
    public void turnAcceptClosesWhenOrderGoneOnReturn() {
        click(accept(0, 2), R.id.order_accept_arrive);
        // The activity is built by hand so the test controls its lifecycle.
        ActivityController<OrderTurnAcceptActivity> turn = Robolectric.buildActivity(OrderTurnAcceptActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup();
        // Deleting the local order and then cycling through pause, stop and restart must make the
        // screen finish when it returns.
        OrderInfo.findByID(2002L).delete();
        turn.pause().stop().restart();
        assertTrue(turn.get().isFinishing());
    }

    /** Job 14: a customer the server does not know drops the accepted order from the phone. */
    @Test
    public void acceptedOrderDroppedWhenCustomerUnknown() throws Exception {
        // Giving the order a phone number the server does not know makes the customer lookup fail
        // after acceptance.
        DispatchServer.set("orders", 2002L, "clientPhone", "13800009999");
        OrderAcceptActivity accept = accept(0, 2);
        waitToast("客户不存在");
        assertTrue(accept.isFinishing());
        // The failed lookup shows a toast, finishes the accept screen and removes the local order.
        assertNull(OrderInfo.findByID(2002L));
    }

    /** Job 15: the wait timer does not start before the booked time; a mid-trip wait never timed adds no waited time. */
    @Test
    public void waitTimerRefusedBeforeBookedTime() {
        // Order 2001 is the second row. Its booked time has not come yet, so the timer refuses to
        // start.
        OrderAcceptActivity accept = accept(1, 2);
        click(accept, R.id.order_accept_start);
        OrderWaitActivity wait = next(OrderWaitActivity.class);
        click(wait, R.id.w4c_start_timer);
        assertEquals("未到客户预约时间，不能计时！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, OrderInfo.findByID(2001L).timerTapTime);
        assertEquals(View.GONE, wait.findViewById(R.id.timing).getVisibility());
        // The refused start leaves timerTapTime at 0 both locally and on the server, and the
        // timing view stays hidden.
        assertFalse(served(2001).has("timerTapTime"));
        // Opens the mid-trip wait screen directly with the orderID extra and ends it without
        // timing. The dialog button is found through the dialog's window.
        Intent midWait = new Intent(app(), OrderMiddleWaitActivity.class).putExtra("orderID", 2001L);
        click(Robolectric.buildActivity(OrderMiddleWaitActivity.class, midWait).setup().get(), R.id.mid_end_time);
        ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.change_state_btn).performClick();
        assertEquals(0, OrderInfo.findByID(2001L).waitedTime);
    }

    /** Job 16: a new destination from the customer's address and a place suggestion, with trip time and a work-car request; a typed place sends no coordinates. */
    @Test
    public void destinationChangeSendsPlaceAndRequestsWorkCar() throws Exception {
        // Departs on order 2001 and opens the destination screen from the meter.
        OrderTheMeterActivity meter = depart(accept(1, 2));
        click(meter, R.id.meter_des_btn);
        OrderTargetActivity target = next(OrderTargetActivity.class);
        AutoCompleteTextView place = target.findViewById(R.id.recar_add_edt);
        EditText minutes = target.findViewById(R.id.recar_time_edt);
        // The screen fills in the customer's saved address and a trip time on its own. The test
        // waits until both are filled in.
        waitFor("customer address and trip time", () -> place.getText().toString().equals("西湖文化广场") && minutes.length() > 0);
        assertEquals("6", minutes.getText().toString());
        ((CheckBox) target.findViewById(R.id.set_check)).setChecked(true);
        place.setText("");
        click(target, R.id.recar_commit_btn);
        assertEquals("你选择了请求接，请输入目的地。", ShadowToast.getTextOfLatestToast());
        // A typed place with the trip time cleared gets one suggestion, but committing is rejected
        // until a trip time is given.
        place.setText("杭州东站");
        minutes.setText("");
        waitFor("suggestion", () -> place.getAdapter().getCount() == 1);
        click(target, R.id.recar_commit_btn);
        assertEquals("请输入行程时间", ShadowToast.getTextOfLatestToast());
        // Calls the item listener directly for suggestion 0, with null views. Choosing the
        // suggestion fills in the trip time.
        place.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitFor("trip time", () -> minutes.length() > 0);
        click(target, R.id.recar_commit_btn);
        confirm();
        meter = next(OrderTheMeterActivity.class);
        // The meter screen sends the new place with the next startDrive call. The test waits until
        // the server holds a non-null toPlace.
        waitFor("startDrive", () -> served(2001).has("toPlace") && !served(2001).get("toPlace").isJsonNull());
        JsonObject order = served(2001);
        assertEquals("杭州东站", order.get("toPlace").getAsString());
        assertEquals(30.25, order.get("toPlaceLatitude").getAsDouble(), 1e-6);
        // The place also becomes the customer's address, and a pickup record 3002 ties driver 1001
        // to order 2001.
        assertEquals("杭州东站", DispatchServer.customer("13800000001").get("address").getAsString());
        JsonObject pickup = DispatchServer.find("pickups", 3002);
        assertEquals(1001, pickup.get("driverId").getAsLong());
        assertEquals(2001, pickup.get("orderId").getAsLong());

        click(meter, R.id.meter_des_btn);
        OrderTargetActivity again = next(OrderTargetActivity.class);
        AutoCompleteTextView typed = again.findViewById(R.id.recar_add_edt);
        waitFor("saved address and trip time", () -> typed.getText().toString().equals("杭州东站") && text(again, R.id.recar_time_edt).length() > 0);
        // The second change keeps text typed by hand and picks no suggestion, so the server gets
        // -1 as the latitude.
        typed.setText("武林广场");
        click(again, R.id.recar_commit_btn);
        confirm();
        waitFor("typed place sent", () -> served(2001).get("toPlace").getAsString().equals("武林广场"));
        assertEquals(-1, served(2001).get("toPlaceLatitude").getAsDouble(), 0);
    }

    /** Jobs 15-16: with no position known yet, departing and a new destination still reach the server; a wait on a removed order closes the meter. */
    @Test
    public void driveReachesServerWithoutPosition() throws Exception {
        // Sets main directly, so no location service runs and no fix is given, and the phone has
        // no position.
        main = login("zhangsan", "123456");
        OrderTheMeterActivity meter = depart(accept(1, 2));
        waitFor("startDrive", () -> served(2001).has("outsetTime"));
        click(meter, R.id.meter_des_btn);
        OrderTargetActivity target = next(OrderTargetActivity.class);
        waitFor("customer address", () -> text(target, R.id.recar_add_edt).equals("西湖文化广场"));
        type(target, R.id.recar_time_edt, "20");
        click(target, R.id.recar_commit_btn);
        confirm();
        OrderTheMeterActivity again = next(OrderTheMeterActivity.class);
        // toString of the JSON element keeps the quotes, so this checks that a string place
        // arrived.
        waitFor("startDrive with the place", () -> served(2001).get("toPlace").toString().equals("\"西湖文化广场\""));
        // With the local order deleted, the wait button shows an order-missing toast and closes
        // the meter.
        OrderInfo.findByID(2001L).delete();
        click(again, R.id.meter_wait_btn);
        assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(again.isFinishing());
    }

    /** Job 17: each completeTask answer the settle screen handles: -21 for sign and balance, -12, -11; and a non-whole amount. */
    @Test
    public void settleHandlesEachAnswer() throws Exception {
        OrderSettleActivity settle = settle(depart(accept(0, 2)));
        // An amount that is not whole, such as 58.5, is rejected with a toast asking for the
        // amount received.
        type(settle, R.id.real_sum, "58.5");
        click(settle, R.id.settle_btn);
        assertEquals("请输入实收金额", ShadowToast.getTextOfLatestToast());
        type(settle, R.id.real_sum, "58");
        // Pay type 03 is answered by the server with a toast that the order cannot be signed for.
        // Pay type 02 is answered with a toast that the balance is too low. The screen stays open
        // after both.
        click(settle, R.id.pay_type_03);
        click(settle, R.id.settle_btn);
        waitToast("不能签单");
        click(settle, R.id.pay_type_02);
        click(settle, R.id.settle_btn);
        waitToast("客户余额不足");
        assertFalse(settle.isFinishing());
        // Once the order is given to another driver, settling shows a toast that it is no longer
        // yours, finishes the screen and removes the local order.
        DispatchServer.set("orders", 2002L, "driverId", 1003);
        click(settle, R.id.settle_btn);
        waitToast("该订单已不属于您");
        assertTrue(settle.isFinishing());
        assertNull(OrderInfo.findByID(2002L));

        // Only order 2001 is left in the new-order list, so it is accepted with an expected count
        // of 1.
        OrderSettleActivity other = settle(depart(accept(0, 1)));
        waitFor("car number and balance", () -> text(other, R.id.member_detail).equals("浙A12345")
                && text(other, R.id.em_settle_account_money).equals("(500.00元)"));
        // The server already holds status 3 and 66 for this order. After the success toast, the
        // local record carries those server values.
        DispatchServer.set("orders", 2001L, "status", 3);
        DispatchServer.set("orders", 2001L, "realCash", 66);
        click(other, R.id.settle_btn);
        waitToast("结算成功");
        assertTrue(other.isFinishing());
        assertEquals(3, OrderInfo.findByID(2001L).status);
        assertEquals(66, OrderInfo.findByID(2001L).realCash, 0);
    }
}
