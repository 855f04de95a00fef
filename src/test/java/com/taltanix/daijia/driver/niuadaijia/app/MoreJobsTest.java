/*
 * Exercises the More tab: fare rules in the built-in browser, the password-change dialog with its
 * local checks and its modifyPass request, the version check, and quitting. more() reuses
 * NoticeJobsTest.home, so every test starts logged in as driver 1001 with the home figures loaded.
 * Server records that the login sync must see are edited with DispatchServer.set before that call.
 * Toast checks compare only the latest toast, so the expected text must be the most recent one
 * shown.
 */
package com.taltanix.daijia.driver.niuadaijia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;
import android.widget.EditText;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.service.LocationService;
import com.taltanix.daijia.driver.niuadaijia.app.view.MainActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.WebBrowserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import server.DispatchServer;

public class MoreJobsTest extends AppTestBase {

    /**
     * Opens the More tab and waits until its quit view exists, which shows the tab's layout is
     * attached.
     */
    static MainActivity more() {
        MainActivity main = NoticeJobsTest.home();
        main.findViewById(R.id.more_lay).performClick();
        waitFor("the more tab", () -> main.findViewById(R.id.quit) != null);
        return main;
    }

    static void waitToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Fills the old, new and confirmation fields of the change dialog and taps its change button.
     * The dialog passed in must hold these ids.
     */
    static void typeChange(AlertDialog d, String old, String neu, String confirm) {
        ((EditText) d.findViewById(R.id.old_et)).setText(old);
        ((EditText) d.findViewById(R.id.new_et)).setText(neu);
        ((EditText) d.findViewById(R.id.comfire_et)).setText(confirm);
        d.findViewById(R.id.change_btn).performClick();
    }

    /** Job 23: fare rules open the browser at areaDetail/{driverId}. */
    @Test
    public void fareRulesOpenAreaDetailOfTheDriver() {
        MainActivity main = more();
        main.findViewById(R.id.charges).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        WebBrowserActivity web = Robolectric.buildActivity(WebBrowserActivity.class, open).setup().get();
        assertEquals("收费标准", NoticeJobsTest.text(web, R.id.web_title));
        assertEquals(DispatchServer.URL + "/api/v1/areaDetail/1001",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    /** Job 23: each password check refuses locally; no modifyPass is sent. */
    @Test
    public void changePasswordChecksRefuseBadInput() throws Exception {
        MainActivity main = more();
        main.findViewById(R.id.change).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Each input trips one check in turn: an empty new password and confirmation, a
        // 3-character new password, new equal to old, and a confirmation differing by one letter.
        // The toasts are read without waiting, so these checks must run during the tap.
        typeChange(d, "123456", "", "");
        assertEquals("请填写完整信息！", ShadowToast.getTextOfLatestToast());
        typeChange(d, "123", "abc", "abc");
        assertEquals("请确定密码长度大于3位！", ShadowToast.getTextOfLatestToast());
        typeChange(d, "123456", "123456", "123456");
        assertEquals("新旧密码需不一样", ShadowToast.getTextOfLatestToast());
        typeChange(d, "123456", "abcdef", "abcdeg");
        assertEquals("两次输入的密码不一致！", ShadowToast.getTextOfLatestToast());
        // The dialog is still open and the server still holds the initial password, so no request
        // was sent.
        assertTrue(d.isShowing());
        assertEquals("123456", DispatchServer.find("drivers", 1001).get("password").getAsString());
    }

    /** Job 23: modifyPass with a wrong old password fails; with the right one the server's password changes. */
    @Test
    public void changePasswordThroughModifyPass() throws Exception {
        MainActivity main = more();
        main.findViewById(R.id.change).performClick();
        typeChange(ShadowAlertDialog.getLatestAlertDialog(), "654321", "abcdef", "abcdef");
        // The failure toast needs waitToast because it follows the modifyPass answer from a worker
        // thread. The dialog is then opened again for the second attempt.
        waitToast("修改密码失败");
        main.findViewById(R.id.change).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        typeChange(d, "123456", "abcdef", "abcdef");
        waitToast("修改密码成功");
        assertFalse(d.isShowing());
        assertEquals("abcdef", DispatchServer.find("drivers", 1001).get("password").getAsString());
    }

    /** Job 23: checkVersionV2 on the newest build toasts; otherwise UpdateManager offers the download. */
    @Test
    public void versionCheckToastsOrOffersTheUpdate() throws Exception {
        // Version record 2 is edited in place between the two checks, so the same tap yields first
        // the up-to-date toast and then the update dialog.
        DispatchServer.set("versions", 2L, "buildVersion", 1);
        MainActivity main = more();
        main.findViewById(R.id.version_upgrade).performClick();
        waitToast("您现在的使用的是最新版，谢谢您对我们的支持！");
        DispatchServer.set("versions", 2L, "buildVersion", 2);
        main.findViewById(R.id.version_upgrade).performClick();
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "发现新版本".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    /** Job 23: quit is refused by voice while orders are stored locally. */
    @Test
    public void quitRefusedWhileOrdersAreOpen() throws Exception {
        DispatchServer.set("drivers", 1001L, "status", 1);
        MainActivity main = more();
        // Takes the speech engine the screen created and fires its init listener with SUCCESS by
        // hand, so speech is ready before quit is tapped.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        main.findViewById(R.id.quit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the spoken refusal", () -> "有未完成的任务，不能退出".equals(shadowOf(tts).getLastSpokenText()));
        assertEquals(1, DispatchServer.find("drivers", 1001).get("status").getAsInt());
    }

    /** Job 23: with no stored orders quit sends offline, then exits: location stopped, driver cleared. */
    @Test
    public void quitGoesOfflineThenExits() throws Exception {
        // Removes the orders the login sync would otherwise store for driver 1001, and keeps the
        // driver at status 1 so quitting has an offline request to send.
        DispatchServer.set("orders", 2001L, "driverId", 0);
        DispatchServer.set("orders", 2002L, "driverId", 0);
        DispatchServer.set("orders", 2009L, "status", 6);
        DispatchServer.set("drivers", 1001L, "status", 1);
        MainActivity main = more();
        Application app = RuntimeEnvironment.getApplication();
        // Empties the started-service queue, so the first entry read after quit is the one
        // quitting starts.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        main.findViewById(R.id.quit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SharedPreferences prefs = App.me().getSharedPreferences();
        // exit_flag is polled because the offline request and the exit finish after a
        // worker-thread answer. driverID then reads 0; the default of -1 would appear only if the
        // key were removed.
        waitFor("the exit", () -> prefs.getBoolean("exit_flag", false));
        assertEquals(0, DispatchServer.find("drivers", 1001).get("status").getAsInt());
        assertEquals(0, prefs.getLong("driverID", -1));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.ACTION_STOP_LOCATION, stop.getAction());
        assertTrue(stop.getBooleanExtra("exit", false));
        assertTrue(main.isFinishing());
    }
}
