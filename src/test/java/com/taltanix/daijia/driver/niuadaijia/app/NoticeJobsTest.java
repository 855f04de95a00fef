package com.taltanix.daijia.driver.niuadaijia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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

import me.maxwin.view.XListView;
import server.DispatchServer;

public class NoticeJobsTest extends AppTestBase {

    static int rows(XListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    static void loadMore(XListView list) {
        HeaderViewListAdapter a = (HeaderViewListAdapter) list.getAdapter();
        ((ViewGroup) a.getView(a.getCount() - 1, null, list)).getChildAt(0).performClick();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Job 21: queryNotice page 0, more appended, refresh replaces; a notice opens viewNotice/{id} in the browser. */
    @Test
    public void noticesArePagedAndOpenInTheBrowser() {
        MainActivity main = login("zhangsan", "123456");
        main.findViewById(R.id.notify_lay).performClick();
        XListView[] list = new XListView[1];
        waitFor("the first page", () -> (list[0] = main.findViewById(R.id.notify_list)) != null && rows(list[0]) == 10);
        View first = list[0].getAdapter().getView(1, null, list[0]);
        assertEquals("系统维护", text(first, R.id.notify_msg));
        assertEquals("技术部", text(first, R.id.notify_from));
        loadMore(list[0]);
        waitFor("the second page appended", () -> rows(list[0]) == 11);
        list[0].refresh();
        waitFor("page 0 again", () -> rows(list[0]) == 10);

        list[0].performItemClick(first, 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        WebBrowserActivity web = Robolectric.buildActivity(WebBrowserActivity.class, open).setup().get();
        assertEquals("通知", text(web.getWindow().getDecorView(), R.id.web_title));
        assertEquals(DispatchServer.URL + "/api/v1/viewNotice/12",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
