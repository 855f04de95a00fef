/*
 * Robolectric tests for the account screens opened from the More page: MyAccountActivity's balance
 * with its paged consumption and recharge lists, and RechargeActivity's driver header, amount
 * checks and Alipay prepay. Each test opens its screen through startFromMore, waits with waitFor
 * for data from DispatchServer, then asserts on shown text, toasts, dialogs and server state.
 */
package com.taltanix.daijia.driver.niuadaijia.app;

import static com.taltanix.daijia.driver.niuadaijia.app.NoticeJobsTest.loadMore;
import static com.taltanix.daijia.driver.niuadaijia.app.NoticeJobsTest.rows;
import static com.taltanix.daijia.driver.niuadaijia.app.NoticeJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.view.MainActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.MyAccountActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.RechargeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.maxwin.view.XListView;
import server.DispatchServer;

public class AccountJobsTest extends AppTestBase {

    /**
     * Clicks the item on MainActivity's More page and builds the screen from the intent that click
     * started, so it gets the same extras as in the app; the controller is returned for later
     * lifecycle steps.
     */
    static <T extends Activity> ActivityController<T> startFromMore(int item, Class<T> screen) {
        MainActivity main = MoreJobsTest.more();
        main.findViewById(item).performClick();
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup();
    }

    static <T extends Activity> T openFromMore(int item, Class<T> screen) {
        return startFromMore(item, screen).get();
    }

    /** Job 24: balance from getDriver, consumption records paged, then the recharge records with their labels; each list reloads from page 0. */
    @Test
    public void myAccountShowsBalanceAndPagedRecords() throws Exception {
        // 50 days is 4,320,000,000 ms, above the int range, hence the L suffix.
        for (int i = 0; i < 5; i++) {
            DispatchServer.add("recharges", "{\"driverId\": 1001, \"created\": " + (System.currentTimeMillis() - 50 * 86400000L) + ", \"rechargeType\": 0, \"money\": 100}");
        }
        ActivityController<MyAccountActivity> screen = startFromMore(R.id.my_account, MyAccountActivity.class);
        MyAccountActivity account = screen.get();
        XListView consumed = account.findViewById(R.id.consumed);
        // The balance and the first consumption page must both be shown before any rows are read.
        waitFor("balance and consumption", () -> "320.5元".equals(text(account, R.id.balance))
                && rows(consumed) == 10);
        ListAdapter rows = consumed.getAdapter();
        assertEquals("订单信息费(NA00002006)", text(rows.getView(1, null, consumed), R.id.operation));
        assertEquals("5.8", text(rows.getView(1, null, consumed), R.id.balance));
        loadMore(consumed);
        waitFor("the second consumption page", () -> rows(consumed) == 12);
        // Running through stop, restart and resume makes the screen load again; the list must go
        // back to one page.
        screen.pause().stop().restart().start().resume();
        waitFor("the consumption reloaded from page 0", () -> rows(consumed) == 10);

        XListView recharge = account.findViewById(R.id.recharge);
        RadioButton rechargeTab = account.findViewById(R.id.record_right);
        // Checking the right tab switches to the recharge list and starts its load.
        rechargeTab.setChecked(true);
        waitFor("the recharge records", () -> rows(recharge) == 10);
        List<String> labels = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            labels.add(text(recharge.getAdapter().getView(i, null, recharge), R.id.operation).trim());
        }
        assertEquals(Arrays.asList("余额支付反提成", "兼职提成", "费用报销", "微信充值", "支付宝充值", "人工充值", "签单支付反提成"), labels);
        loadMore(recharge);
        waitFor("the second recharge page", () -> rows(recharge) == 12);
        // Three newest records: a null rechargeType with an orderId, type 6 with a null orderId,
        // and one with no type field; the reload below must show them first.
        long now = System.currentTimeMillis();
        DispatchServer.add("recharges", "{\"driverId\": 1001, \"created\": " + now + ", \"rechargeType\": null, \"money\": 30, \"orderId\": 1999}");
        DispatchServer.add("recharges", "{\"driverId\": 1001, \"created\": " + (now - 1000) + ", \"rechargeType\": 6, \"money\": 20, \"orderId\": null}");
        DispatchServer.add("recharges", "{\"driverId\": 1001, \"created\": " + (now - 2000) + ", \"money\": 10}");
        RadioButton consumedTab = account.findViewById(R.id.record_left);
        // Switching to the consumption tab and back reloads the recharge list from page 0, which
        // picks up the new records.
        consumedTab.setChecked(true);
        rechargeTab.setChecked(true);
        waitFor("the recharge records reloaded from page 0", () -> rows(recharge) == 10
                && "30".equals(text(recharge.getAdapter().getView(1, null, recharge), R.id.balance)));
        // Position 4's row is passed as convertView for positions 1 to 3, so each label must be
        // overwritten, including the empty one for the type 6 record.
        View reused = recharge.getAdapter().getView(4, null, recharge);
        labels.clear();
        for (int i = 1; i <= 3; i++) {
            labels.add(text(recharge.getAdapter().getView(i, reused, recharge), R.id.operation));
        }
        assertEquals("a reused row shows each record's own label", Arrays.asList("兼职提成", "", "人工充值"), labels);

        consumedTab.setChecked(true);
        // After a load-more that fails, a second loadMore must still reach page two, which gives
        // 12 rows.
        NoticeJobsTest.failLoadMore(consumed);
        loadMore(consumed);
        waitFor("the second consumption page after the failure", () -> rows(consumed) == 12);
    }

    /** A driver with no real name yet still sees his account and balance. */
    @Test
    public void rechargeShowsADriverWithoutAName() throws Exception {
        // With driver 1001's name set to null, the name field must show empty text while balance
        // and account still load.
        DispatchServer.set("drivers", 1001L, "name", null);
        RechargeActivity screen = openFromMore(R.id.recharge, RechargeActivity.class);
        waitFor("the driver", () -> "320.5元".equals(text(screen, R.id.recharge_account_balance)));
        assertEquals("", text(screen, R.id.recharge_driver_name));
        assertEquals("(zhangsan)", text(screen, R.id.recharge_account));
    }

    static void charge(RechargeActivity screen, String typed) {
        EditText money = screen.findViewById(R.id.recharge_money);
        money.requestFocus();
        money.setText(typed);
        screen.findViewById(R.id.recharge_btn).performClick();
    }

    /** Job 25: typed amounts are checked; a preset amount gets a prepay, the payment stand-in answers unpaid, the balance stays. */
    @Test
    public void rechargeChecksAmountThenPaymentFailsUnpaid() throws Exception {
        RechargeActivity screen = openFromMore(R.id.recharge, RechargeActivity.class);
        waitFor("the driver", () -> "320.5元".equals(text(screen, R.id.recharge_account_balance)));
        assertEquals("张三", text(screen, R.id.recharge_driver_name));
        assertEquals("(zhangsan)", text(screen, R.id.recharge_account));
        // Empty, non-numeric and under-100 amounts each stop at a toast before any dialog opens.
        charge(screen, "");
        assertEquals("请输入要充值的金额", ShadowToast.getTextOfLatestToast());
        charge(screen, "1a0");
        assertEquals("充值的金额只能输入数字", ShadowToast.getTextOfLatestToast());
        charge(screen, "99");
        assertEquals("最少需要充值100元", ShadowToast.getTextOfLatestToast());
        charge(screen, "150");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The typed 150 passes and shows as a double, 150.0.
        assertEquals("你确认要使用支付宝支付：150.0元吗?", shadowOf(confirm).getMessage().toString());
        // Cancelling creates no prepay, which the count of exactly one below relies on.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Pressing the preset and then recharge gives an amount of 500.
        screen.findViewById(R.id.recharge_btn1).performClick();
        screen.findViewById(R.id.recharge_btn).performClick();
        confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("你确认要使用支付宝支付：500.0元吗?", shadowOf(confirm).getMessage().toString());
        // Confirming creates the prepay on the server; the payment then fails, so the prepay stays
        // WAIT_BUYER_PAY and the balance is unchanged on both server and screen.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the failure message", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        JsonArray prepays = DispatchServer.state().getAsJsonArray("prepays");
        assertEquals(1, prepays.size());
        JsonObject prepay = prepays.get(0).getAsJsonObject();
        assertEquals(500.0, prepay.get("money").getAsDouble(), 0);
        assertEquals("WAIT_BUYER_PAY", prepay.get("status").getAsString());
        assertEquals(320.5, DispatchServer.find("drivers", 1001).get("virtual").getAsDouble(), 0);
        assertEquals("320.5元", text(screen, R.id.recharge_account_balance));
    }
}
