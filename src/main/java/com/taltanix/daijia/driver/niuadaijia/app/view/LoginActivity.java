/*
 * Login screen for the driver app. It checks for a SIM card on every start and posts the entered
 * account and password to the login API. On a code 0 reply it stores the returned driver record
 * and server settings in shared preferences, binds the push client id to the driver and opens
 * MainActivity. Network callbacks reach the UI through MyHandler, which dismisses the progress
 * dialog and shows the result toast. The same handler schedules the one-second bind retries, and
 * onDestroy clears whatever is still queued on it.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.data.DriverInfo;
import com.taltanix.daijia.driver.niuadaijia.app.model.ApiResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.BindParams;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.LoginParams;
import com.taltanix.daijia.driver.niuadaijia.app.phone.PhoneFunc;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ApiAdapterFactory;
import com.taltanix.daijia.driver.niuadaijia.app.utils.HttpExcept;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.Utils;
import com.google.gson.JsonObject;
import com.igexin.sdk.PushManager;
import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExecutor;
import com.litesuits.http.data.NameValuePair;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.content.UrlEncodedFormBody;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("CommitPrefEdits")
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private Button loginBtn;
    private Button registerBtn;

    private EditText userNameEdit;

    private EditText passwordEdit;
    /**
     * Created in onCreate and used by both the login callbacks and the bindDevice retries;
     * onDestroy clears its queue.
     */
    private MyHandler handler;

    /**
     * Shown when a login request starts and dismissed by MyHandler for every outcome (what 0, 1 or
     * 2). It stays null until the first login tap, which is why MyHandler checks it for null.
     */
    protected ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        loginBtn = (Button) findViewById(R.id.login_login);
        loginBtn.setOnClickListener(this);

        registerBtn = (Button) findViewById(R.id.login_register);
        registerBtn.setOnClickListener(this);

        userNameEdit = (EditText) findViewById(R.id.login_account);
        passwordEdit = (EditText) findViewById(R.id.login_password);

        // Must exist before any click, since the login callbacks post to it. It keeps only a weak
        // reference, so a queued message does not keep a finished activity alive.
        handler = new MyHandler(LoginActivity.this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    /**
     * Shows a non-cancelable prompt while PhoneFunc reports no SIM card, and does nothing when a
     * card is present.
     */
    private void checkSim() {
        if (PhoneFunc.isNoSimCard()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("温馨提示");
            builder.setMessage("请插入SIM卡");
            builder.setCancelable(false);
            builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The button re-tests the card. If one is now present the prompt closes;
                    // otherwise checkSim builds and shows a fresh prompt, so the user cannot get
                    // past it without a SIM.
                    if (!PhoneFunc.isNoSimCard()) {
                        dialog.dismiss();
                    } else {
                        checkSim();
                    }
                }
            });
            builder.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Running the check in onStart repeats it each time the screen comes back to the
        // foreground, not only when it is first created.
        checkSim();
    }

    @Override
    protected void onDestroy() {
        // Drops pending result messages and any bindDevice retry runnables queued at this moment,
        // so none of them runs against the destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_login) {

            final String username = userNameEdit.getText().toString();

            // Empty fields are rejected locally with a toast, before any dialog is shown or any
            // request is sent.
            if (TextUtils.isEmpty(username)) {
                toast("账号不能为空");
                return;
            }
            final String password = passwordEdit.getText().toString();
            if (TextUtils.isEmpty(password)) {
                toast("密码不能为空");
                return;
            }

            // The dialog is indeterminate and non-cancelable, so the user cannot tap login again
            // until MyHandler dismisses it.
            progressDialog = ProgressDialog.show(this, null, null, true, false);

            // Besides the credentials, the request carries the app version and the device id from
            // Utils. The whole object becomes the parameter model of a POST to the v1 login
            // endpoint.
            LoginParams param = new LoginParams(username, password, Utils.getAppVersion(this),
                    Utils.getUDID(getApplicationContext()));

            Request request = new Request(App.me().getApiV1("login"));
            request.setMethod(HttpMethod.Post);
            request.setParamModel(param);

            // 请求并分析response
            LiteHttpClient client = LiteHttpClient.newApacheHttpClient(this);
            HttpAsyncExecutor asyncExcutor = HttpAsyncExecutor.newInstance(client);
            asyncExcutor.execute(request, new HttpModelHandler<ApiResult>() {

                @Override
                protected void onFailure(HttpException e, Response resp) {
                    // what 0 only dismisses the dialog; reporting the error is left to HttpExcept.
                    handler.sendEmptyMessage(0);
                    new HttpExcept(LoginActivity.this).handleException(e);
                }

                @Override
                protected void onSuccess(ApiResult result, Response resp) {
                    // msg.what starts at 1, which shows an error toast with the server message,
                    // and is switched to 2 only for code 0.
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    if (result.code == 0) {
                        msg.what = 2;
                        msg.obj = "登录成功";
                        DriverInfo driverInfo = result.getData(DriverInfo.class);
                        // The driver record from the reply is persisted before the settings, so
                        // its id is ready for the comparison and the bind below.
                        driverInfo.saveOrUpdate();

                        // save settings
                        JsonObject jo = result.settings.getAsJsonObject();
                        Boolean mustMemberInfo = jo.get("mustMemberInfo").getAsBoolean();
                        Boolean mustToPlace = jo.get("mustToPlace").getAsBoolean();
                        Boolean allowRushOrder = jo.get("allowRushOrder").getAsBoolean();
                        Boolean allowDriverZhuandan = jo.get("allowDriverZhuandan").getAsBoolean();
                        Boolean allowWorkCar = jo.get("allowWorkCar").getAsBoolean();
                        Boolean allowWorkCarZhuandan = jo.get("allowWorkCarZhuandan")
                                .getAsBoolean();
                        SharedPreferences.Editor editor = App.me().getSharedPreferences().edit();
                        // Clears the exit and ongoing-order flags left in preferences, so each
                        // successful login starts with both set to false.
                        editor.putBoolean("exit_flag", false);
                        editor.putBoolean("order_ongoing", false);
                        // A driver other than the one stored last binds the push client anew.
                        if (App.me().getSharedPreferences().getLong("driverID", 0) != driverInfo.id) {
                            editor.putBoolean("bindDevice", false);
                        }
                        // Written after the comparison above, so that check still sees the
                        // previous driver. For example, a stored 12 and a new 15 reset bindDevice
                        // to false, and then 15 is stored.
                        editor.putLong("driverID", driverInfo.id);
                        editor.putBoolean("mustMemberInfo", mustMemberInfo);
                        editor.putBoolean("mustToPlace", mustToPlace);
                        editor.putBoolean("allowRushOrder", allowRushOrder);
                        editor.putBoolean("allowDriverZhuandan", allowDriverZhuandan);
                        editor.putBoolean("allowWorkCar", allowWorkCar);
                        editor.putBoolean("allowWorkCarZhuandan", allowWorkCarZhuandan);
                        // All edits are handed to the ApiAdapter in one batch. bindDevice below
                        // reads the same bindDevice key, so it depends on these edits being
                        // applied before that call.
                        ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
                        // save cleintID device bind
                        String clientId = PushManager.getInstance().getClientid(LoginActivity.this);
                        // The bind is skipped when the push SDK has no client id yet or when the
                        // driver id is 0.
                        if (clientId != null && driverInfo.id != 0) {
                            bindDevice(driverInfo.id, clientId);
                        }
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        // The message is still sent after finish; MyHandler shows the toast only
                        // if its weak reference to this activity still resolves.
                        finish();
                    } else {
                        // A non-zero code keeps what 1 and shows the server's message text.
                        msg.obj = result.message;
                    }
                    msg.sendToTarget();
                }
            });
        } else if (v.getId() == R.id.login_register) {
            Intent intent = new Intent();
            intent.setClass(this, RegisterActivity.class);
            startActivity(intent);
        }
    }

    private void toast(String messaage) {
        ToastUtil.showMessage(this, messaage);
    }

    // 绑定推送设备，失败时每秒重试
    private void bindDevice(final Long driverId, final String clientId) {
        // Does nothing once "bindDevice" is true. That flag is written only after the server
        // answers code 0, so later logins of the same driver do not bind again.
        boolean bindDevice = App.me().getSharedPreferences().getBoolean("bindDevice", false);

        if (!bindDevice) {
            LiteHttpClient client = LiteHttpClient.newApacheHttpClient(this);
            // BindParams is built only to supply the token, appKey and timestamp; the other form
            // fields repeat its constructor arguments by hand.
            final BindParams params = new BindParams(driverId, "3", "123", clientId);
            Request request = new Request(App.me().getApiV1("bindDevice"));
            request.setMethod(HttpMethod.Post);
            List<NameValuePair> list = new LinkedList<NameValuePair>();
            list.add(new NameValuePair("driverID", String.valueOf(driverId)));
            list.add(new NameValuePair("deviceType", "3"));
            list.add(new NameValuePair("channelID", "123"));
            list.add(new NameValuePair("userID", clientId));
            list.add(new NameValuePair("token", params.getToken()));
            list.add(new NameValuePair("appKey", params.appKey));
            list.add(new NameValuePair("timestamp", params.timestamp));
            // Here the fields go as a URL-encoded form body, unlike the login request, which uses
            // setParamModel.
            request.setHttpBody(new UrlEncodedFormBody(list));
            HttpAsyncExecutor asyncExcutor = HttpAsyncExecutor.newInstance(client);
            asyncExcutor.execute(request, new HttpModelHandler<ApiResult>() {

                @Override
                protected void onSuccess(ApiResult data, Response res) {
                    if (data.code == 0) {
                        SharedPreferences.Editor editor = App.me().getSharedPreferences().edit();
                        editor.putBoolean("bindDevice", true);
                        ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
                    } else {
                        // Calls bindDevice again one second later. Retries repeat with no upper
                        // count until a code 0 reply sets the flag.
                        handler.postDelayed(retry, 1000);
                    }
                }

                @Override
                protected void onFailure(HttpException e, Response res) {
                    // A transport failure waits one second and retries in the same way as a
                    // non-zero code.
                    handler.postDelayed(retry, 1000);
                }

                // A field of the anonymous callback, set when the callback is created, so it is
                // ready before either callback posts it. Each run calls bindDevice, which first
                // re-reads the bindDevice flag.
                private final Runnable retry = new Runnable() {
                    @Override
                    public void run() {
                        bindDevice(driverId, clientId);
                    }
                };
            });
        }
    }

    /**
     * Static, so it holds no implicit reference to the activity. Messages that arrive after the
     * activity has been collected are ignored.
     */
    static class MyHandler extends Handler {
        private WeakReference<LoginActivity> mOuter;

        public MyHandler(LoginActivity activity) {
            mOuter = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LoginActivity outer = mOuter.get();
            if (outer != null) {
                // All three codes dismiss the progress dialog if it is showing. Codes 1 and 2 also
                // toast msg.obj, which both login paths set to a String.
                switch (msg.what) {
                case 0:
                    if (outer.progressDialog != null && outer.progressDialog.isShowing()) {
                        outer.progressDialog.dismiss();
                    }
                    break;
                case 1:
                    if (outer.progressDialog != null && outer.progressDialog.isShowing()) {
                        outer.progressDialog.dismiss();
                    }
                    Toast.makeText(outer, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    if (outer.progressDialog != null && outer.progressDialog.isShowing()) {
                        outer.progressDialog.dismiss();
                    }
                    Toast.makeText(outer, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
                }
            }
        }
    }

}
