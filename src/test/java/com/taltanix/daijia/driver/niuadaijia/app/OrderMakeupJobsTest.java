/*
 * Robolectric test of the make-up order form. It edits company 1's area on the dispatch server so
 * that the first charge tier has no distance list, then logs in and gives a location fix. It fills
 * the form, with the address taken from the fix and a call time chosen in the date and time
 * pickers, and checks three things: the order the server receives, the accept screen that opens,
 * and the price tiers stored locally.
 */
package com.taltanix.daijia.driver.niuadaijia.app;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonObject;
import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.data.DistancePriceInfo;
import com.taltanix.daijia.driver.niuadaijia.app.data.PriceInfo;
import com.taltanix.daijia.driver.niuadaijia.app.view.MainActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderAcceptActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderMakeupActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import server.DispatchServer;

public class OrderMakeupJobsTest extends OrderJobsBase {

    /**
     * Depth-first, pre-order search of a view tree that returns the first view of the given class,
     * or null if there is none. The loop's `instanceof` check makes leaf views skip the loop, so
     * only groups are descended.
     */
    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Job 19: the form with the address from the location and a picked time makes an order that opens accepted; a price tier with no distance list is stored too. */
    @Test
    public void makeupOrderWithPickedTimeOpensAccepted() throws Exception {
        // Removes the distance list from the first charge tier and writes the area back. The app
        // then syncs a tier without `chargeStartDistances`, which the last two asserts check is
        // still stored.
        JsonObject area = DispatchServer.find("companies", 1).getAsJsonObject("area");
        area.getAsJsonArray("chargeStartTimes").get(0).getAsJsonObject().remove("chargeStartDistances");
        DispatchServer.set("companies", 1L, "area", area);
        MainActivity main = login("zhangsan", "123456");
        startLocation();
        fix(30.2600, 120.1640, System.currentTimeMillis());
        click(main, R.id.makeup_work_item);
        OrderMakeupActivity form = next(OrderMakeupActivity.class);
        TextView address = form.findViewById(R.id.makeup_cusadd_edt);
        // The address is filled in asynchronously from the fix, so the test polls rather than
        // reading it at once.
        waitFor("address from the location", () -> address.length() > 0);
        // Creating the order with no name yet must stop at a toast and stay on the form.
        click(form, R.id.makeup_create_btn);
        assertEquals("请输入客户姓名", ShadowToast.getTextOfLatestToast());
        click(form, R.id.makeup_call_tx);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 1);
        find(picker.getWindow().getDecorView(), DatePicker.class).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        TimePicker time = find(picker.getWindow().getDecorView(), TimePicker.class);
        time.setHour(9);
        time.setMinute(30);
        confirm();
        when.set(Calendar.HOUR_OF_DAY, 9);
        when.set(Calendar.MINUTE, 30);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        // `%tF` gives the ISO date, so the field is expected to read something like "2030-01-02
        // 09:30".
        assertEquals(String.format("%tF 09:30", when), text(form, R.id.makeup_call_tx));
        ((TextView) form.findViewById(R.id.makeup_cusphone_edt)).setText("周先生");
        ((TextView) form.findViewById(R.id.makeup_contact_edt)).setText("13800000009");
        click(form, R.id.makeup_create_btn);
        OrderAcceptActivity accept = next(OrderAcceptActivity.class);
        JsonObject order = served(2011);
        assertEquals("13800000009", order.get("clientPhone").getAsString());
        assertEquals(when.getTimeInMillis(), order.get("serverTime").getAsLong());
        // The order's pickup place must be the exact text the fix put into the form.
        assertEquals(address.getText().toString(), order.get("fromPlace").getAsString());
        assertEquals(1001, order.get("driverId").getAsLong());
        assertEquals("工单号：NA00002011", text(accept, R.id.order_accept_ordernum));
        waitFor("customer type", () -> text(accept, R.id.order_accept_customer).equals("普通客户"));
        // Area 1 keeps both of its tiers, including the one whose distance list was removed.
        assertEquals(2, PriceInfo.queryByAreaID(1L).size());
        assertEquals(2, DistancePriceInfo.queryByPriceID(2L).size());
    }
}
