package com.taltanix.daijia.driver.niuadaijia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.service.LocationService;
import com.taltanix.daijia.driver.niuadaijia.app.view.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.DispatchServer;

public class OrderProbeJobsTest extends AppTestBase {
    @Test
    public void probe() throws Exception {
        System.out.println("PROBE now=" + System.currentTimeMillis() + " nano=" + System.nanoTime() + " uptime=" + SystemClock.uptimeMillis());
        MainActivity main = login("zhangsan", "123456");
        Application app = RuntimeEnvironment.getApplication();
        Intent s;
        while ((s = shadowOf(app).getNextStartedService()) != null) System.out.println("PROBE service " + s);
        main.findViewById(R.id.new_work_item).performClick();
        System.out.println("PROBE next " + shadowOf(main).getNextStartedActivity());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        System.out.println("PROBE providers " + lm.getAllProviders() + " gps=" + lm.isProviderEnabled("gps"));
        System.out.println("PROBE order 2001 " + DispatchServer.find("orders", 2001));
    }
}
