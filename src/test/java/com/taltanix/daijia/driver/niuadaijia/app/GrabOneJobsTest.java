package com.taltanix.daijia.driver.niuadaijia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.view.GrabOneActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.MainActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderAcceptActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import server.DispatchServer;

public class GrabOneJobsTest extends OrderJobsBase {

    /** Logs in with a fix at Wulin Square and opens the grab list once it has loaded. */
    private static ListView grabList(int expected) {
        MainActivity main = login("zhangsan", "123456");
        startLocation();
        fix(30.2700, 120.1600, System.currentTimeMillis());
        click(main, R.id.grab_work_item);
        ListView list = next(GrabOneActivity.class).findViewById(R.id.grab_one_list);
        waitFor("orders near the driver", () -> count(list) == expected);
        return list;
    }

    /** Taps grab on row i and confirms; returns the progress dialog the screen shows. */
    private static Dialog grab(ListView list, int i) {
        row(list, i).findViewById(R.id.grab_item_btn).performClick();
        confirm();
        return ShadowDialog.getLatestDialog();
    }

    /** Job 20: orders near the driver, nearest first; a grab takes the order and opens it. */
    @Test
    public void grabListsNearbyOrdersAndTakesOne() {
        ListView list = grabList(2);
        assertEquals("NA00002003", ((TextView) row(list, 0).findViewById(R.id.grab_order_num)).getText().toString());
        assertEquals("NA00002004", ((TextView) row(list, 1).findViewById(R.id.grab_order_num)).getText().toString());
        Dialog progress = grab(list, 0);
        OrderAcceptActivity accept = next(OrderAcceptActivity.class);
        waitToast("恭喜你，抢单成功^_^");
        assertFalse(progress.isShowing());
        assertEquals("工单号：NA00002003", text(accept, R.id.order_accept_ordernum));
        assertEquals(1001, served(2003).get("driverId").getAsLong());
        assertEquals(2, served(2003).get("status").getAsInt());
    }

    /** Job 20: a refused grab (-1, any other code) or a failed request closes the dialog and says why. */
    @Test
    public void refusedOrFailedGrabClosesTheDialog() throws Exception {
        ListView list = grabList(2);
        DispatchServer.set("drivers", 1001L, "id", 1999);
        Dialog progress = grab(list, 0);
        waitToast("参数错误");
        assertFalse(progress.isShowing());
        DispatchServer.set("drivers", 1999L, "id", 1001);
        DispatchServer.set("orders", 2003L, "driverId", 1003);
        progress = grab(list, 0);
        waitToast("该订单已被抢走");
        assertFalse(progress.isShowing());
        DispatchServer.stop();
        progress = grab(list, 1);
        waitToast("网络连接失败，请检查网络");
        assertFalse(progress.isShowing());
    }
}
