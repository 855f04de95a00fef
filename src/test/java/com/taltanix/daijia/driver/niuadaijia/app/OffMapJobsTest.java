/*
 * Drives the offline-map screen under Robolectric through its province and city list, the download
 * prompt, the downloaded list and deletion. The three static helpers poll with waitFor, because
 * the screen fills its lists after it opens. The test first downloads with no Wi-Fi set up, where
 * a prompt appears: its positive button leaves nothing downloaded, and its negative button goes
 * ahead. It then marks Wi-Fi connected and downloads a second city, which must not raise a new
 * prompt. Last, it deletes the first downloaded city and checks that the second city moves up to
 * row 0.
 */
package com.taltanix.daijia.driver.niuadaijia.app;

import static com.taltanix.daijia.driver.niuadaijia.app.NoticeJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.view.EmOffMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class OffMapJobsTest extends AppTestBase {

    /**
     * The lambda can only capture effectively final locals, so the view goes in a one-element
     * array. The condition both fetches and tests it, so the caller gets the view that was seen as
     * non-null.
     */
    static ExpandableListView cities(EmOffMap screen) {
        ExpandableListView[] list = new ExpandableListView[1];
        waitFor("the city list", () -> (list[0] = screen.findViewById(R.id.off_map_list)) != null);
        return list[0];
    }

    /**
     * Builds a fresh child row from the adapter, with no convertView, and clicks its download
     * button without expanding the group. Both indexes start at zero: for example, (3, 0) is the
     * first city of the fourth province.
     */
    static void download(EmOffMap screen, int group, int child) {
        ExpandableListView list = cities(screen);
        list.getExpandableListAdapter().getChildView(group, child, false, null, list).findViewById(R.id.om_child_download).performClick();
    }

    /**
     * Waits until the downloaded-list view exists and its adapter holds exactly `rows` entries.
     * Because it matches the count exactly, callers can wait for a removal as well as for an
     * addition.
     */
    static ListView downloaded(EmOffMap screen, int rows) {
        ListView[] list = new ListView[1];
        waitFor(rows + " downloaded", () -> (list[0] = screen.findViewById(R.id.off_map_lst)) != null && list[0].getAdapter().getCount() == rows);
        return list[0];
    }

    /** Job 26: city list by province; download asks first off Wi-Fi; the downloaded list shows progress; delete removes a city. */
    @Test
    public void offlineMapsListDownloadAndDelete() {
        EmOffMap screen = AccountJobsTest.openFromMore(R.id.off_maps, EmOffMap.class);
        ExpandableListAdapter cities = cities(screen).getExpandableListAdapter();
        // There are five provinces. Group index 3 is the province whose three cities the test then
        // uses.
        assertEquals(5, cities.getGroupCount());
        assertEquals("浙江省", text(cities.getGroupView(3, false, null, cities(screen)), R.id.om_item_province));
        assertEquals(3, cities.getChildrenCount(3));
        View hangzhou = cities.getChildView(3, 0, false, null, cities(screen));
        assertEquals("杭州市", text(hangzhou, R.id.om_child_cityname));
        assertEquals("30.0MB", text(hangzhou, R.id.om_child_citysize));

        // No Wi-Fi network has been set up yet, so this first download must show the warning
        // dialog.
        download(screen, 3, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您正处在没有wifi的环境下，由于离线包过大，建议您开启过后下载。", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button cancels the download here, so no local map record exists yet.
        assertEquals(0, screen.getLocalRecords().size());
        download(screen, 3, 0);
        // The negative button proceeds, and the city shows up with its size and a finished status.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ListView done = downloaded(screen, 1);
        View row = done.getAdapter().getView(0, null, done);
        assertEquals("杭州市", text(row, R.id.localmap_cityname));
        assertEquals("30.0MB", text(row, R.id.localmap_size));
        assertEquals("已下载", text(row, R.id.localmap_ratio));

        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports Wi-Fi as connected through the ConnectivityManager shadow, so the next download
        // should skip the warning.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        screen.findViewById(R.id.om_menu_left).performClick();
        // Going back to the city tab takes the downloaded-list view out of the hierarchy. The
        // later downloaded() call therefore finds the list again once that tab is shown.
        waitFor("the list tab", () -> screen.findViewById(R.id.off_map_lst) == null);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        download(screen, 3, 1);
        // The latest dialog is the same object as before the click, which proves that no new
        // prompt was created.
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        done = downloaded(screen, 2);
        assertEquals("宁波市", text(done.getAdapter().getView(1, null, done), R.id.localmap_cityname));

        // Removes the first downloaded city. The other city is then the only row, at index 0.
        done.getAdapter().getView(0, null, done).findViewById(R.id.localmap_delete).performClick();
        ListView left = downloaded(screen, 1);
        assertEquals("宁波市", text(left.getAdapter().getView(0, null, left), R.id.localmap_cityname));
    }
}
