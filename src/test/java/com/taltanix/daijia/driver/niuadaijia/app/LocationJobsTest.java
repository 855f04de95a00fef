/*
 * Follows the location pipeline in one long test. Login queues a LocationService start, and
 * simulated GPS fixes from the shadow LocationManager become the app's last known location and an
 * ON_GET_LOCATION broadcast. The first fix also queues an UploadService start, which writes the
 * position to DispatchServer, and a later upload is set as an ElapsedRealtime alarm. Services are
 * built from the queued intents and started by hand. Static upload state is reset first because it
 * outlives a single test in the same JVM.
 */
package com.taltanix.daijia.driver.niuadaijia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.taltanix.daijia.driver.niuadaijia.app.location.BDLocManager;
import com.taltanix.daijia.driver.niuadaijia.app.service.LocationService;
import com.taltanix.daijia.driver.niuadaijia.app.service.UploadService;
import com.taltanix.daijia.driver.niuadaijia.app.utils.AlarmManagerFactory;
import com.taltanix.daijia.driver.niuadaijia.app.view.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class LocationJobsTest extends AppTestBase {

    /**
     * Builds a GPS fix with 8 m accuracy, stamped with the current wall-clock and elapsed-realtime
     * times.
     */
    static Location fix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** Job 11: the location service starts the fixes; each becomes the last location, is broadcast and uploaded at the set intervals; stop ends them. */
    @Test
    public void fixesBecomeLastLocationBroadcastAndUpload() throws Exception {
        // Clears sLastPositonUploaded and the cached sAlarmManager, undoing anything an earlier
        // test in this JVM left behind. The alarm asserted below is read from this application's
        // AlarmManager.
        App.sLastPositonUploaded = 0;
        ReflectionHelpers.setStaticField(AlarmManagerFactory.class, "sAlarmManager", null);
        MainActivity main = login("zhangsan", "123456");
        DriverApp app = (DriverApp) main.getApplication();
        List<Intent> heard = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(BDLocManager.ON_GET_LOCATION));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.ACTION_START_LOCATION, start.getAction());
        Robolectric.buildService(LocationService.class, start).create().startCommand(0, 0);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix(30.2800, 120.1600));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30.2800, app.getLastKnownLocation().getLatitude(), 1e-9);
        assertEquals(120.1600, app.getLastKnownLocation().getLongitude(), 1e-9);
        assertEquals(1, heard.size());
        assertEquals(120.1600, ((Location) heard.get(0).getParcelableExtra(BDLocManager.PARAMS_LOCATION)).getLongitude(), 1e-9);
        Intent upload = shadowOf(app).getNextStartedService();
        // Other services may be queued before the upload, so entries are skipped until the
        // driver-status upload. If none is queued, upload ends as null and the next line throws.
        while (upload != null && !UploadService.ACTION_UPLOAD_DRIVER_STATUS.equals(upload.getAction())) {
            upload = shadowOf(app).getNextStartedService();
        }
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        waitFor("the uploaded position", () -> app.getLastUploadLoacation() != null);
        assertEquals(30.2800, Double.parseDouble(HomeJobsTest.driverField(1001, "latitude")), 1e-9);

        // Advancing the looper clock by 2 seconds spaces the two fixes apart. The second fix must
        // still update the location and broadcast, but no immediate upload is checked, only the
        // scheduled alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(lm).simulateLocation(fix(30.2810, 120.1610));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30.2810, app.getLastKnownLocation().getLatitude(), 1e-9);
        assertEquals(2, heard.size());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm later = shadowOf(am).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, later.type);
        // Accepts a remaining delay above 20000 ms and at most 30000 ms. Looper time that passed
        // after the alarm was set shrinks it, so an alarm due 30000 ms after being set 2000 ms ago
        // reads 28000.
        long delay = later.triggerAtTime - SystemClock.elapsedRealtime();
        assertTrue("delay " + delay, delay > 20000 && delay <= 30000);
        assertEquals(UploadService.class.getName(), shadowOf(later.operation).getSavedIntent().getComponent().getClassName());

        Intent stop = new Intent(app, LocationService.class).setAction(LocationService.ACTION_STOP_LOCATION);
        // Stop goes to a freshly built service instance, as a new startService call would.
        Robolectric.buildService(LocationService.class, stop).create().startCommand(0, 0);
        Location last = app.getLastKnownLocation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(lm).simulateLocation(fix(30.3000, 120.2000));
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame, rather than equal coordinates, shows that no new Location object replaced
        // the one held before stop.
        assertSame(last, app.getLastKnownLocation());
    }
}
