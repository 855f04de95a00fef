package com.taltanix.daijia.driver.niuadaijia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.data.DriverInfo;
import com.taltanix.daijia.driver.niuadaijia.app.db.SqliteHelper;
import com.taltanix.daijia.driver.niuadaijia.app.service.LocationService;
import com.taltanix.daijia.driver.niuadaijia.app.utils.TTSUtils;
import com.taltanix.daijia.driver.niuadaijia.app.view.LoginActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.MainActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.RegisterActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.fragment.MoreFragment;
import com.taltanix.daijia.driver.niuadaijia.app.view.fragment.NotifyFragment;
import com.taltanix.daijia.driver.niuadaijia.app.view.fragment.StatisticsFragment;
import com.taltanix.daijia.driver.niuadaijia.app.view.fragment.WorkFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.DispatchServer;

public class SessionJobsTest extends AppTestBase {

    /**
     * Reads TTSUtils' static engine by reflection, so TTSUtils must already have created it at app
     * start (appStartsToLoginScreen checks this). Robolectric does not call the init listener by
     * itself, so firing SUCCESS by hand is what lets the app's speech go through to the shadow,
     * where getLastSpokenText can read it.
     */
    static ShadowTextToSpeech speech() {
        ShadowTextToSpeech tts = shadowOf((TextToSpeech) ReflectionHelpers.getStaticField(TTSUtils.class, "tts"));
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /**
     * Idling the main looper runs whatever the button handler posted, such as a replacement dialog
     * or a started activity, before the caller asserts on it.
     */
    static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only ACTION_DOWN events are sent, straight into onKeyDown, so no key-up or dispatch path is
     * involved. In the exit tests the first press shows a ProgressDialog and the second a confirm
     * dialog.
     */
    static void press(MainActivity main, int times) {
        for (int i = 0; i < times; i++) {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
    }

    /** Job 1: the launcher opens the login screen after DriverApp has read the config and opened its helpers. */
    @Test
    public void appStartsToLoginScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the manifest's launcher entry, so changing the launcher activity fails this
        // assertion first.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start, resume and visible, so any dialog the login screen opens
        // during its start-up already exists here.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertTrue(app instanceof DriverApp);
        // The API base URL and sp name come from the config the application read while starting,
        // so they must already be in App.me() without any login.
        assertEquals("http://127.0.0.1:18080/api/v3/indexData", App.me().getApiV3("indexData"));
        assertEquals("emdaijia", App.me().getSp());
        assertNotNull(App.me().getSharedPreferences());
        assertTrue(SqliteHelper.getInstance().openSqliteDatabase().isOpen());
        assertNotNull(((DriverApp) app).getBDLocManager());
        // If this were null, speech() in the exit tests would fail before they ever press back.
        assertNotNull(ReflectionHelpers.getStaticField(TTSUtils.class, "tts"));
        assertEquals("登录", ((TextView) login.findViewById(R.id.login_login)).getText().toString());
        assertTrue(login.findViewById(R.id.login_account).isShown());
        // No alert at all means that, under the default telephony shadow, the SIM check passes
        // without setup. Only simDialogStaysUntilSimPresent makes it fail.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Job 2: login stores the driver and settings, binds the push client id on the server and opens the main screen; the next driver binds too. */
    @Test
    public void loginStoresDriverBindsPushAndOpensMain() throws Exception {
        MainActivity main = login("zhangsan", "123456");
        SharedPreferences prefs = App.me().getSharedPreferences();
        // 1001 is zhangsan's server id. getLong falls back to 0, the value
        // loginRefusesEmptyFieldsAndWrongPassword expects when nothing was stored.
        assertEquals(1001, prefs.getLong("driverID", 0));
        assertTrue(prefs.getBoolean("allowRushOrder", false) && prefs.getBoolean("allowWorkCar", false));
        assertEquals("张三", DriverInfo.findByID(1001L).name);
        // The bind finishes asynchronously after the main screen opens, so the flag is waited on
        // rather than read at once.
        waitFor("the device bind", () -> prefs.getBoolean("bindDevice", false));
        // The client id the app obtained from the push SDK must be the one the server stored under
        // the driver's device.
        assertEquals(PushManager.getInstance().getClientid(main),
                DispatchServer.find("drivers", 1001).getAsJsonObject("device").get("userID").getAsString());
        assertFalse(main.isFinishing());
        // bindDevice is already true from zhangsan at this point, so this checks that the flag
        // does not stop lisi (1002) from getting a device on the server.
        login("lisi", "123456");
        waitFor("the bind of the next driver", () -> HomeJobsTest.driver(1002).has("device"));
    }

    /** Job 2: empty account or password is refused before any request; a wrong password shows the server's message. */
    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() throws Exception {
        // The toast is asserted with no wait, which shows that the empty-field checks run on the
        // click itself, before any request is made.
        typeLogin("", "123456");
        assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
        typeLogin("zhangsan", "");
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        // Only this case reaches the server, and the toast text is the server's reply, so it is
        // awaited.
        LoginActivity login = typeLogin("zhangsan", "654321");
        waitFor("the server message", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        // Whatever dialog the login showed last must be closed after the error, or the screen
        // would stay blocked.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, App.me().getSharedPreferences().getLong("driverID", 0));
    }

    /** Job 3: without a SIM the login screen keeps a dialog up until one is present. */
    @Test
    public void simDialogStaysUntilSimPresent() {
        ShadowTelephonyManager sim = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        // The SIM must read as absent before the activity is built, because the check runs during
        // its start-up.
        sim.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        Robolectric.buildActivity(LoginActivity.class).setup();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请插入SIM卡", shadowOf(first).getMessage().toString());
        // A non-cancelable dialog cannot be dismissed with back, so the negative button is the
        // only way out.
        assertFalse(shadowOf(first).isCancelable());
        tap(first, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A different instance shows the negative button closed the dialog and opened a fresh one
        // while the SIM was still absent.
        assertNotSame(first, again);
        assertTrue(again.isShowing());
        sim.setSimState(TelephonyManager.SIM_STATE_READY);
        tap(again, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(again.isShowing());
        // With the SIM ready, the same tap closes the dialog and opens no new one, so the latest
        // dialog stays the same instance.
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Job 4: the register button opens RegisterActivity, whose form reaches the server. */
    @Test
    public void registerSendsApplication() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_register).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        register.findViewById(R.id.register_submit).performClick();
        // With the whole form empty, the real-name check is the first to fire.
        assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) register.findViewById(R.id.register_realname)).setText("赵六");
        ((EditText) register.findViewById(R.id.register_idcard)).setText("330102199001010044");
        ((EditText) register.findViewById(R.id.register_phone)).setText("13900001009");
        ((EditText) register.findViewById(R.id.register_introducer)).setText("张三");
        register.findViewById(R.id.register_submit).performClick();
        waitFor("the registration", () -> "注册成功，请等待审核".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(register.isFinishing());
        String apps = DispatchServer.state().getAsJsonArray("applications").toString();
        // Passing apps as the message prints the server's stored applications if any field is
        // missing.
        assertTrue(apps, apps.contains("\"realname\":\"赵六\"") && apps.contains("13900001009") && apps.contains("\"introducer\":\"张三\""));
    }

    /** Job 5: the four tabs swap their fragments, the work badge counts the driver's orders, Wi-Fi off is told and GPS off asks for the settings. */
    @Test
    public void mainScreenTabsBadgesAndGpsCheck() {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS must be off before login, because the main screen checks it while starting.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = login("zhangsan", "123456");
        TextView badge = main.findViewById(R.id.bottom_menu_work_num);
        // 3 is the number of orders the test data gives driver 1001. The badge must show that
        // number and be visible.
        waitFor("the work badge", () -> "3".equals(badge.getText().toString()) && badge.isShown());
        assertFalse(main.findViewById(R.id.bottom_menu_notify_num).isShown());
        // Pairs of a bottom-bar view id and the fragment it must put into main_frame. The work tab
        // comes last, so the screen ends where it began.
        Object[][] tabs = {{R.id.notify_lay, NotifyFragment.class}, {R.id.statistics_lay, StatisticsFragment.class},
                {R.id.more_lay, MoreFragment.class}, {R.id.work_space_lay, WorkFragment.class}};
        for (Object[] tab : tabs) {
            main.findViewById((Integer) tab[0]).performClick();
            // Fragment transactions are not immediate, so each switch is waited on.
            waitFor("the tab " + tab[1], () -> ((Class<?>) tab[1]).isInstance(main.getSupportFragmentManager().findFragmentById(R.id.main_frame)));
        }
        // No Wi-Fi is set up here, so the test relies on Wi-Fi reading as off in this environment.
        // The hint may have been shown at any time, hence showedToast rather than the latest
        // toast.
        assertTrue(ShadowToast.showedToast("请开启WIFI用于提高定位准确度"));
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请开启GPS定位服务", shadowOf(gps).getMessage().toString());
        // While GPS is still off, the negative button opens the system location settings.
        tap(gps, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS now on, the same button closes the dialog instead.
        tap(gps, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(gps.isShowing());
    }

    /** Job 5: a mandatory newer version on the server brings up the update dialog, which downloads and installs it. */
    @Test
    public void mandatoryUpdateDownloadsAndInstalls() throws Exception {
        // Marks version 2 on the server as mandatory before login, so the version check made by
        // the main screen finds it.
        DispatchServer.set("versions", 2L, "mandatory", true);
        MainActivity main = login("zhangsan", "123456");
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "发现新版本".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        tap(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // A one-element array lets the lambda keep the intent it found, for the assertions after
        // the wait.
        Intent[] install = new Intent[1];
        // Each getNextStartedActivity call consumes one intent, so earlier non-VIEW intents are
        // skipped while polling.
        waitFor("the install", () -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(install[0].getAction()));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The install intent's data must be a local file path. Its bytes are the downloaded
        // package as the server sent it.
        String apk = new String(Files.readAllBytes(new File(install[0].getData().getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(apk, apk.startsWith("NIUADAIJIA DRIVER 1.1"));
    }

    /** Job 6: back twice and confirm sends offline, stops location and closes the app. */
    @Test
    public void exitGoesOfflineAndStopsLocation() throws Exception {
        // Sets driver 1002's status to 1, so the later 0 shows that the exit changed it on the
        // server.
        DispatchServer.set("drivers", 1002L, "status", 1);
        MainActivity main = login("lisi", "123456");
        // The first service the main screen starts must be the location start.
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(LocationService.ACTION_START_LOCATION, start.getAction());
        // Robolectric does not run started services, so the service is built and given the intent
        // by hand. That is what makes the location client request updates.
        Robolectric.buildService(LocationService.class, start).create().startCommand(0, 0);
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // Exactly one listener shows that GPS updates were requested once.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        press(main, 1);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        press(main, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出吗?", shadowOf(confirm).getMessage().toString());
        tap(confirm, AlertDialog.BUTTON_POSITIVE);
        // Going offline is a server round trip, so finishing is awaited.
        waitFor("the offline", () -> main.isFinishing());
        assertEquals(0, DispatchServer.find("drivers", 1002).get("status").getAsInt());
        // Besides finishing, the exit kills the app's own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent stop;
        // Drains every queued service intent and runs only the stop ones. As with the start,
        // Robolectric would not run them by itself.
        while ((stop = shadowOf(main).getNextStartedService()) != null) {
            if (LocationService.ACTION_STOP_LOCATION.equals(stop.getAction())) {
                Robolectric.buildService(LocationService.class, stop).create().startCommand(0, 0);
            }
        }
        // No listeners remain, so the stop intent did remove the GPS updates.
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
    }

    /** Job 6: with orders still open the exit is refused by voice and the driver stays online. */
    @Test
    public void exitRefusedWhileTasksOpen() throws Exception {
        DispatchServer.set("drivers", 1001L, "status", 1);
        MainActivity main = login("zhangsan", "123456");
        TextView badge = main.findViewById(R.id.bottom_menu_work_num);
        // The exit check relies on the orders being loaded, so the badge count is waited for
        // first.
        waitFor("the orders", () -> "3".equals(badge.getText().toString()));
        // The engine must be initialised before the exit, or the refusal would not be recorded as
        // spoken.
        ShadowTextToSpeech tts = speech();
        press(main, 2);
        tap(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("您还有未完成的任务", tts.getLastSpokenText());
        assertFalse(main.isFinishing());
        // Status 1 set above is untouched, showing no offline request reached the server.
        assertEquals(1, DispatchServer.find("drivers", 1001).get("status").getAsInt());
    }
}
