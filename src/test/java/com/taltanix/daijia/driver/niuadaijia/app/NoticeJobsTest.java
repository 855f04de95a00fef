/*
 * Covers the notice list and the statistics tab, both built on XListView with a header. Row counts
 * therefore come from the wrapped adapter, position 0 is the header, and the first data row is
 * position 1. Paging is driven by clicking the footer, and failLoadMore stops DispatchServer for
 * one such click so the failure toast appears before the next click succeeds. finishLongAgo moves
 * six orders to driver 1001 with a finish time fifty days back, which grows only the all-time
 * figures.
 */
package com.taltanix.daijia.driver.niuadaijia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.view.MainActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.WebBrowserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.LocalDate;

import me.maxwin.view.XListView;
import server.DispatchServer;

public class NoticeJobsTest extends AppTestBase {

    /**
     * Counts data rows only. The HeaderViewListAdapter's own getCount also includes the header and
     * footer, so it would be larger.
     */
    static int rows(XListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /**
     * The last adapter position is the footer, and its first child takes the click that requests
     * the next page. Getting the view through getView works without a layout pass.
     */
    static void loadMore(XListView list) {
        HeaderViewListAdapter a = (HeaderViewListAdapter) list.getAdapter();
        ((ViewGroup) a.getView(a.getCount() - 1, null, list)).getChildAt(0).performClick();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Waits on the today figure of 2 orders rather than the new-order count, so the home
     * statistics are in place before the test goes on.
     */
    static MainActivity home() {
        MainActivity main = login("zhangsan", "123456");
        waitFor("the home sync", () -> "2单".equals(text(main, R.id.today_work_num)));
        return main;
    }

    /** Fails the next load-more: the server is down until the failure is shown, then back. */
    static void failLoadMore(XListView list) throws IOException {
        // The server restarts only after the failure toast shows, so the click is answered while
        // the server is down. The caller then clicks again for the real page.
        DispatchServer.stop();
        loadMore(list);
        waitFor("the failed page", () -> "网络连接失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        DispatchServer.start();
    }

    /** Job 21: queryNotice page 0, more appended after a failed try, refresh replaces; a notice opens viewNotice/{id} in the browser. */
    @Test
    public void noticesArePagedAndOpenInTheBrowser() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.notify_lay).performClick();
        XListView[] list = new XListView[1];
        // The list exists only once the tab's fragment is attached, so it is looked up again on
        // each poll and kept in the array for later steps. Page 0 holds 10 rows.
        waitFor("the first page", () -> (list[0] = main.findViewById(R.id.notify_list)) != null && rows(list[0]) == 10);
        View first = list[0].getAdapter().getView(1, null, list[0]);
        assertEquals("系统维护", text(first, R.id.notify_msg));
        assertEquals("技术部", text(first, R.id.notify_from));
        failLoadMore(list[0]);
        loadMore(list[0]);
        // After the failed try, the next click adds one row, taking 10 to 11. So the failed
        // request did not skip the page it was asking for.
        waitFor("the second page appended", () -> rows(list[0]) == 11);
        list[0].refresh();
        waitFor("page 0 again", () -> rows(list[0]) == 10);

        // Clicking the first notice must open viewNotice/12, the id of that row's notice.
        list[0].performItemClick(first, 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        WebBrowserActivity web = Robolectric.buildActivity(WebBrowserActivity.class, open).setup().get();
        assertEquals("通知", text(web, R.id.web_title));
        assertEquals(DispatchServer.URL + "/api/v1/viewNotice/12",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    /**
     * Waits until the statistics list exists and both the caption and the order total match. It
     * then checks the income, that the selected tab's text is work_tx_blue, and the number of data
     * rows.
     */
    static XListView expectTab(MainActivity main, int tab, String caption, String tasks, String income, int rows) {
        XListView[] list = new XListView[1];
        waitFor(caption + tasks, () -> (list[0] = main.findViewById(R.id.statistics_list)) != null
                && caption.equals(text(main, R.id.statistics_total_num_))
                && tasks.equals(text(main, R.id.statistics_total_num)));
        assertEquals(income, text(main, R.id.statistics_total_gold));
        assertEquals(main.getResources().getColor(R.color.work_tx_blue), ((TextView) main.findViewById(tab)).getCurrentTextColor());
        assertEquals(rows, rows(list[0]));
        return list[0];
    }

    /**
     * False on the first of the month, when yesterday falls in the previous month and drops out of
     * this month's figures.
     */
    static boolean monthHasYesterday() {
        return LocalDate.now().getDayOfMonth() > 1;
    }

    /**
     * For six orders, sets status 6, driver 1001 and a finish time 50 days back, outside today,
     * yesterday and any current month. The 50L keeps 50 × 86400000 = 4320000000 in long
     * arithmetic, above the int range.
     */
    static void finishLongAgo() throws IOException {
        for (long id : new long[]{2001, 2002, 2003, 2004, 2005, 2010}) {
            DispatchServer.set("orders", id, "status", 6);
            DispatchServer.set("orders", id, "driverId", 1001);
            DispatchServer.set("orders", id, "finishTime", System.currentTimeMillis() - 50L * 86400000);
        }
    }

    /** Job 22: the tab opens on today; each tab loads its dataFor... period with totals; the all tab pages, after a failed try too. */
    @Test
    public void statisticsTabsShowEachPeriodAndPage() throws Exception {
        // Applied before login, so the all-time tab counts these orders: 11 orders for 305.0, with
        // a first page of 10 rows.
        finishLongAgo();
        MainActivity main = home();
        main.findViewById(R.id.statistics_lay).performClick();
        expectTab(main, R.id.statistics_menu_first, "今日总单量：", "2单", "103.0元", 2);
        main.findViewById(R.id.statistics_menu_second).performClick();
        XListView list = expectTab(main, R.id.statistics_menu_second, "昨日总单量：", "1单", "38.0元", 1);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("NA00002007", text(row, R.id.work_id));
        assertEquals("38.00元", text(row, R.id.work_gold));
        assertEquals("13800000002", text(row, R.id.statistics_item_phone));
        assertEquals("城站火车站", text(row, R.id.statistics_item_add));
        main.findViewById(R.id.statistics_menu_third).performClick();
        boolean y = monthHasYesterday();
        expectTab(main, R.id.statistics_menu_third, "本月总单量：", y ? "3单" : "2单", y ? "141.0元" : "103.0元", y ? 3 : 2);
        main.findViewById(R.id.statistics_menu_fourth).performClick();
        XListView all = expectTab(main, R.id.statistics_menu_fourth, "所有总单量：", "11单", "305.0元", 10);
        failLoadMore(all);
        // Reapplied after the restart in failLoadMore, so the eleventh order is present when the
        // next page is requested.
        finishLongAgo();
        loadMore(all);
        waitFor("the second page appended", () -> rows(all) == 11);
    }

    /** Jobs 10 and 22: the home tab's today, yesterday and this-month shortcuts open the statistics tab on their period. */
    @Test
    public void homeShortcutsOpenTheirStatisticsTab() {
        MainActivity main = home();
        int[] items = {R.id.today_work_item, R.id.yesterday_work_item, R.id.noew_month_work_item};
        int[] tabs = {R.id.statistics_menu_first, R.id.statistics_menu_second, R.id.statistics_menu_third};
        String[] captions = {"今日总单量：", "昨日总单量：", "本月总单量："};
        boolean y = monthHasYesterday();
        String[] tasks = {"2单", "1单", y ? "3单" : "2单"};
        String[] income = {"103.0元", "38.0元", y ? "141.0元" : "103.0元"};
        for (int i = 0; i < 3; i++) {
            // The previous shortcut left the statistics tab showing, so from the second round on
            // the home tab is reopened and its figures awaited.
            if (i > 0) {
                main.findViewById(R.id.work_space_lay).performClick();
                waitFor("the home figures", () -> main.findViewById(R.id.today_work_num) != null
                        && "2单".equals(text(main, R.id.today_work_num)));
            }
            main.findViewById(items[i]).performClick();
            // The expected row count is the order total without its unit, so "3单" gives 3.
            expectTab(main, tabs[i], captions[i], tasks[i], income[i], Integer.parseInt(tasks[i].replace("单", "")));
        }
    }
}
