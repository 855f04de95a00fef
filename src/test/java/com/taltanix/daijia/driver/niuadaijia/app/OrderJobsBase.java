package com.taltanix.daijia.driver.niuadaijia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.taltanix.daijia.driver.niuadaijia.app.service.LocationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.DispatchServer;

/** Helpers for the order screens: the next screen as the app starts it, list rows, dialogs and GPS fixes. */
abstract class OrderJobsBase extends AppTestBase {
    private static long fixClock;
    private static ServiceController<?> service;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Builds the activity the app started last, checking it is of the given class. */
    static <T extends Activity> T next(Class<T> cls) {
        Intent[] next = new Intent[1];
        waitFor(cls.getSimpleName(), () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(cls, next[0]).setup().get();
    }

    static int count(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Row i of a list as its adapter builds it (the list's header rows skipped). */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
    }

    /** The server stand-in's copy of an order. */
    static JsonObject served(long id) {
        try {
            return DispatchServer.find("orders", id);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the positive button of the dialog on top. */
    static void confirm() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog", d);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Runs the last started service of this class with the intent the app sent, as Android would. */
    static <T extends Service> T runService(Class<T> cls) {
        Intent s, found = null;
        while ((s = shadowOf(app()).getNextStartedService()) != null) {
            if (s.getComponent() != null && cls.getName().equals(s.getComponent().getClassName())) {
                found = s;
            }
        }
        assertNotNull(cls.getSimpleName() + " started", found);
        ServiceController<T> c = Robolectric.buildService(cls, found).create().startCommand(0, 0);
        service = c;
        return c.get();
    }

    /** Checks the app stopped that service since and destroys the one runService ran, as Android would. */
    static void serviceStopped(Class<?> cls) {
        Intent s;
        boolean stopped = false;
        while ((s = shadowOf(app()).getNextStoppedService()) != null) {
            stopped |= s.getComponent() != null && cls.getName().equals(s.getComponent().getClassName());
        }
        assertTrue(cls.getSimpleName() + " stopped", stopped);
        service.destroy();
    }

    /** Runs the location service with the start intent the main screen sent. */
    static void startLocation() {
        Intent s;
        while ((s = shadowOf(app()).getNextStartedService()) != null) {
            if (LocationService.ACTION_START_LOCATION.equals(s.getAction())) {
                Robolectric.buildService(LocationService.class, s).create().startCommand(0, 0);
                return;
            }
        }
        throw new AssertionError("location service not started");
    }

    /** One GPS fix at the given time, through the Android location manager. */
    static void fix(double lat, double lng, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(8);
        l.setTime(time);
        fixClock = Math.max(fixClock + 60_000_000_000L, SystemClock.elapsedRealtimeNanos());
        l.setElapsedRealtimeNanos(fixClock);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
