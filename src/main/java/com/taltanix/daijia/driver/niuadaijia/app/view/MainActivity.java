/*
 * Main screen shown after login. A four-tab bottom menu swaps fragments into the main frame.
 * onCreate also raises the music stream to its maximum, starts the location service, asks the
 * server for a mandatory update, initializes push and enables WiFi. Each resume re-checks GPS and
 * WiFi and lets the window show over the lock screen. Other code can update the two badge counters
 * through setWorkNum and setNotifyNum and move the highlight with selectMenu, and a second back
 * press within 500 ms calls dialog().
 */
package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.model.ApiResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.CheckVersionParams;
import com.taltanix.daijia.driver.niuadaijia.app.phone.PhoneFunc;
import com.taltanix.daijia.driver.niuadaijia.app.service.LocationService;
import com.taltanix.daijia.driver.niuadaijia.app.update.UpdateManager;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.Utils;
import com.taltanix.daijia.driver.niuadaijia.app.view.fragment.MoreFragment;
import com.taltanix.daijia.driver.niuadaijia.app.view.fragment.NotifyFragment;
import com.taltanix.daijia.driver.niuadaijia.app.view.fragment.StatisticsFragment;
import com.taltanix.daijia.driver.niuadaijia.app.view.fragment.WorkFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.igexin.sdk.PushManager;
import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExecutor;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 底部menu
     */
    private View workLay;
    private View notifyLay;
    private View statisticsLay;
    private View moreLay;

    /**
     * Badge TextViews over the work and notify tabs; they are public and driven through setWorkNum
     * and setNotifyNum.
     */
    public TextView workWarning;
    public TextView notifyWarning;

    /**
     * Set by the first back press and cleared 500 ms later on a Timer thread. It is volatile so
     * that the UI thread sees the reset.
     */
    private volatile boolean isExit = false;

    /**
     * Created in onCreate before checkForUpdate, which uses it.
     */
    private HttpAsyncExecutor asyncExecutor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Raises media volume to the device maximum each time the activity is created;
        // FLAG_PLAY_SOUND plays a feedback sound for the change.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, AudioManager.FLAG_PLAY_SOUND
                | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        workLay = findViewById(R.id.work_space_lay);
        notifyLay = findViewById(R.id.notify_lay);
        statisticsLay = findViewById(R.id.statistics_lay);
        moreLay = findViewById(R.id.more_lay);
        workWarning = (TextView) findViewById(R.id.bottom_menu_work_num);
        notifyWarning = (TextView) findViewById(R.id.bottom_menu_notify_num);

        workLay.setOnClickListener(this);
        notifyLay.setOnClickListener(this);
        statisticsLay.setOnClickListener(this);
        moreLay.setOnClickListener(this);

        LiteHttpClient client = LiteHttpClient.newApacheHttpClient(this);
        asyncExecutor = HttpAsyncExecutor.newInstance(client);
        // Going through the click handler shows WorkFragment and highlights its tab as the
        // starting state. This needs the four menu views to be bound first.
        onClick(workLay);

        // 启动定位
        Intent intent = new Intent(LocationService.ACTION_START_LOCATION).setPackage(getPackageName());
        // The intent carries the location action and is limited to this app's package, which makes
        // it an explicit service intent.
        startService(intent);

        checkForUpdate();

        // 推送服务绑定
        PushManager.getInstance().initialize(getApplicationContext());
        // The push SDK is initialized before its state is queried. Push is switched on only if it
        // is off and a non-zero driver id is stored.
        PushManager.getInstance().setHeartbeatInterval(getApplicationContext(), 60);
        if (!PushManager.getInstance().isPushTurnedOn(this) && (mApp.getDriverId() != 0)) {
            PushManager.getInstance().turnOnPush(this);
        }
        // Turns WiFi on each time the screen is created; checkService later only reminds the user
        // when WiFi is not connected.
        toggleWiFi(MainActivity.this, true);
    }

    private void toggleWiFi(Context context, boolean enabled) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(enabled);
    }

    /**
     * Runs on every resume. It shows one toast for a missing GPS chip and one for no WiFi
     * connection, and a dialog if GPS is switched off.
     */
    private void checkService() {
        if (!PhoneFunc.hasGps(this)) {
            ToastUtil.showMessage(this, "该设备未发现GPS定位芯片，无法准确定位");
        }

        if (!PhoneFunc.isWifiConnected(this)) {
            ToastUtil.showMessage(this, "请开启WIFI用于提高定位准确度");
        }

        if (!PhoneFunc.isGPSEnable(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("温馨提示");
            builder.setMessage("请开启GPS定位服务");
            builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The button re-tests GPS. If it is still off, the user is sent to location
                    // settings, except on ZTE devices, which get a toast instead; if it is on, the
                    // dialog closes.
                    if (!PhoneFunc.isGPSEnable(MainActivity.this)) {

                        if ("ZTE".equalsIgnoreCase(Build.MANUFACTURER)) {
                            ToastUtil.showMessage(MainActivity.this, "请开启GPS定位服务");
                        } else {
                            // 转到手机设置界面，用户设置GPS
                            Intent intent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }

                    } else {
                        dialog.dismiss();
                    }

                }
            });
            builder.show();
        }
    }

    /**
     * Shows a count badge capped at two digits. For example, 150 shows 99, 7 shows 7, and 0 or a
     * negative count sets the text to 0 and hides the badge. When canShow is false the badge is
     * hidden whatever the count.
     */
    public void setWorkNum(boolean canShow, long num) {
        if (canShow) {
            workWarning.setVisibility(View.VISIBLE);
            if (num > 0 && num <= 99) {
                workWarning.setText(String.valueOf(num));
            } else if (num > 99) {
                workWarning.setText("99");
            } else {
                workWarning.setText("0");
                workWarning.setVisibility(View.INVISIBLE);
            }
        } else {
            workWarning.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same rules as setWorkNum, applied to the notify badge with an int count.
     */
    public void setNotifyNum(boolean canShow, int num) {
        if (canShow) {
            notifyWarning.setVisibility(View.VISIBLE);
            if (num > 0 && num <= 99) {
                notifyWarning.setText(String.valueOf(num));
            } else if (num > 99) {
                notifyWarning.setText("99");
            } else {
                notifyWarning.setText("0");
                notifyWarning.setVisibility(View.INVISIBLE);
            }
        } else {
            notifyWarning.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key event of a press counts, so auto-repeat from holding the key does not
        // trigger the exit path.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // The first press arms a 500 ms window, and a second press inside it calls dialog().
            // In both cases the method returns false.
            if (!isExit) {
                isExit = true;
                // "再按一次退出程序"
                Timer tExit = new Timer();
                tExit.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's own thread, not the UI thread, which ends with it.
                        isExit = false;
                        tExit.cancel();
                    }
                }, 500);
            } else {
                dialog();
            }
        }
        return false;
    }

    long mExitTime = 0;

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);

        checkService();

        Window win = getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        // Applied on each resume so the window can show above the keyguard. The flag is ORed in,
        // which keeps the other window flags.
        params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        win.setAttributes(params);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v) {

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction tran = fragmentManager.beginTransaction();
        switch (v.getId()) {
        case R.id.work_space_lay:
            resetMenu();
            // Each tap replaces the frame with a new fragment instance, even when the same tab is
            // tapped again. commitAllowingStateLoss lets the commit go through even after the
            // activity's state has been saved.
            tran.replace(R.id.main_frame, new WorkFragment());
            tran.commitAllowingStateLoss();
            workLay.setBackgroundResource(R.drawable.bottom_select_bg);
            break;
        case R.id.notify_lay:
            resetMenu();
            tran.replace(R.id.main_frame, new NotifyFragment());
            tran.commitAllowingStateLoss();
            notifyLay.setBackgroundResource(R.drawable.bottom_select_bg);
            break;
        case R.id.statistics_lay:
            resetMenu();
            Bundle arguments = new Bundle();
            // A tap on the statistics tab always opens the ORDERSTATIS_TODAY view, while
            // selectMenu can pass a different value.
            arguments.putInt("statistics", StatisticsFragment.ORDERSTATIS_TODAY);
            StatisticsFragment statisticsFragment = new StatisticsFragment();
            statisticsFragment.setArguments(arguments);
            tran.replace(R.id.main_frame, statisticsFragment);
            tran.commitAllowingStateLoss();
            statisticsLay.setBackgroundResource(R.drawable.bottom_select_bg);
            break;
        case R.id.more_lay:
            resetMenu();
            tran.replace(R.id.main_frame, new MoreFragment());
            tran.commitAllowingStateLoss();
            moreLay.setBackgroundResource(R.drawable.bottom_select_bg);
            break;
        default:
            break;
        }
    }

    /**
     * 重新选择menu
     *
     * @param menuID
     */
    public void selectMenu(int menuID, int statistics) {
        // Only the statistics case swaps the fragment; the other cases just move the highlight and
        // leave the current fragment in place.
        switch (menuID) {
        case R.id.work_space_lay:
            resetMenu();
            workLay.setBackgroundResource(R.drawable.bottom_select_bg);
            break;
        case R.id.notify_lay:
            resetMenu();
            notifyLay.setBackgroundResource(R.drawable.bottom_select_bg);
            break;
        case R.id.statistics_lay:
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction tran = fragmentManager.beginTransaction();
            resetMenu();
            Bundle arguments = new Bundle();
            arguments.putInt("statistics", statistics);
            StatisticsFragment statisticsFragment = new StatisticsFragment();
            statisticsFragment.setArguments(arguments);
            tran.replace(R.id.main_frame, statisticsFragment);
            tran.commitAllowingStateLoss();
            statisticsLay.setBackgroundResource(R.drawable.bottom_select_bg);
            break;
        case R.id.more_lay:
            resetMenu();
            moreLay.setBackgroundResource(R.drawable.bottom_select_bg);
            break;
        default:
            break;
        }
    }

    /**
     * Resets every tab to the unselected background, so callers then mark exactly one tab as
     * selected.
     */
    private void resetMenu() {
        workLay.setBackgroundResource(R.drawable.bottom_menu_bg);
        notifyLay.setBackgroundResource(R.drawable.bottom_menu_bg);
        statisticsLay.setBackgroundResource(R.drawable.bottom_menu_bg);
        moreLay.setBackgroundResource(R.drawable.bottom_menu_bg);
    }

    private void checkForUpdate() {
        // The request model carries the installed version code together with the platform tag
        // androiddriver.
        CheckVersionParams params = new CheckVersionParams(Utils.getAppVersionCode(mApp),
                "androiddriver");
        Request request = new Request(App.me().getApiV1("checkVersionV2"));
        request.setMethod(HttpMethod.Post);
        request.setParamModel(params);
        asyncExecutor.execute(request, new HttpModelHandler<ApiResult>() {

            // Failures are ignored, with no retry and no message.
            @Override
            protected void onFailure(HttpException e, Response resp) {

            }

            @Override
            protected void onSuccess(ApiResult result, Response resp) {
                if (result.code == 0) {
                    JsonObject jsonObject = result.data.getAsJsonObject();
                    JsonObject appVer = jsonObject.getAsJsonObject("appVersion");
                    JsonElement mandatory = appVer.get("mandatory");
                    // An update starts only when the reply marks it mandatory, says the installed
                    // version is not the newest, and gives a non-null download URL. For example,
                    // mandatory true, newest false and a URL open UpdateManager, while newest true
                    // does nothing.
                    if (mandatory.getAsBoolean()) {
                        JsonElement newest = jsonObject.get("newest");
                        JsonElement downloadURL = appVer.get("downloadurl");
                        if (!newest.getAsBoolean() && !downloadURL.isJsonNull()) {
                            UpdateManager mUpdateManager = new UpdateManager(MainActivity.this);
                            mUpdateManager.checkUpdateInfo(downloadURL.getAsString());
                        }
                    }
                }
            }
        });
    }
}
