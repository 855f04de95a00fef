/*
 * Builds the driver app's "more" screen. onCreateView inflates the layout, and init wires seven
 * entries to this fragment's onClick, shows the app version, and prepares the HTTP executor and
 * driver id that later requests share. onClick dispatches by view id: four entries start
 * activities, while password change, version check and sign-out each post parameters to an API
 * endpoint and handle the ApiResult in a callback. Those three flows share the progressDialog
 * field: it is shown before the request and dismissed in both the success and the failure
 * callback. The sign-out request is only sent when the local order store holds no tasks for the
 * driver.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.DriverApp;
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.model.ApiResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.CheckVersionParams;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.DriverIDParams;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.ModifyPassParams;
import com.taltanix.daijia.driver.niuadaijia.app.update.UpdateManager;
import com.taltanix.daijia.driver.niuadaijia.app.utils.HttpExcept;
import com.taltanix.daijia.driver.niuadaijia.app.utils.TTSUtils;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.Utils;
import com.taltanix.daijia.driver.niuadaijia.app.view.EmOffMap;
import com.taltanix.daijia.driver.niuadaijia.app.view.MyAccountActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.RechargeActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.WebBrowserActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExecutor;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.umeng.analytics.MobclickAgent;

/**
 * 更多页面
 */
public class MoreFragment extends Fragment implements View.OnClickListener{
    /**
     * Created only in showUpgradeDialog, and only when the server reports that a newer version
     * exists.
     */
    private UpdateManager mUpdateManager;
    private TextView version;
    /**
     * Shared by the three network flows; each flow overwrites the reference, so a callback
     * dismisses whichever progress dialog was stored last.
     */
    private ProgressDialog progressDialog;
    private DriverApp mApp;
    /**
     * Built once in init and reused by every request sent from onClick.
     */
    private HttpAsyncExecutor asyncExcutor;
    /**
     * Read once in init; used in the charges URL and in the password change and offline requests.
     */
    private long driverId;
    /**
     * Kept so init can look up child views after inflation.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null root, so the layout's top-level params are not resolved against
        // container.
        view = inflater.inflate(R.layout.more_frame, null);
        // init must run after view is assigned, because it finds every child through that field.
        init();
        return view;
    }

    private void init() {
        view.findViewById(R.id.charges).setOnClickListener(this);
        view.findViewById(R.id.change).setOnClickListener(this);
        view.findViewById(R.id.off_maps).setOnClickListener(this);
        view.findViewById(R.id.recharge).setOnClickListener(this);
        view.findViewById(R.id.my_account).setOnClickListener(this);
        view.findViewById(R.id.version_upgrade).setOnClickListener(this);
        view.findViewById(R.id.quit).setOnClickListener(this);

        // The version text has its own id (version_upgrade_), separate from the clickable
        // version_upgrade row.
        version = (TextView) view.findViewById(R.id.version_upgrade_);
        version.setText(Utils.getAppVersion(getActivity()));
        mApp = (DriverApp) DriverApp.getContext();
        LiteHttpClient client = LiteHttpClient.newApacheHttpClient(getActivity());
        asyncExcutor = HttpAsyncExecutor.newInstance(client);
        // A snapshot of the app's driver id; a later change in the app is not seen until init runs
        // again.
        driverId = mApp.getDriverId();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so the analytics page covers only the time this
        // fragment is resumed.
        MobclickAgent.onPageStart("MainScreen"); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MainScreen");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.recharge:
                Intent rechargeIntent = new Intent(getActivity(), RechargeActivity.class);
                getActivity().startActivity(rechargeIntent);
                break;
            case R.id.charges:// 收费标准
                Intent chargeIntent = new Intent(getActivity(), WebBrowserActivity.class);
                chargeIntent.putExtra("title", "收费标准");
                // The driver id is formatted into the path; for example, driver 42 gives
                // "areaDetail/42", which getApiV1 turns into the full URL.
                chargeIntent.putExtra("url", App.me().getApiV1(String.format("areaDetail/%d", driverId)));
                getActivity().startActivity(chargeIntent);
                break;
            case R.id.change:// 修改密码
                LayoutInflater inflater = getActivity().getLayoutInflater();
                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.setView(inflater.inflate(R.layout.change_dialog_content, null));
                dialog.show();

                // The window's content is replaced after show(). The field and button lookups
                // below go through the window, so they must follow this call.
                dialog.getWindow().setContentView(inflater.inflate(R.layout.change_dialog_content, null));
                final EditText oldEdt = (EditText) dialog.getWindow().findViewById(R.id.old_et);
                final EditText newEdt = (EditText) dialog.getWindow().findViewById(R.id.new_et);
                final EditText comfireEdt = (EditText) dialog.getWindow().findViewById(R.id.comfire_et);
                // Cancel closes the dialog without sending any request.
                dialog.getWindow().findViewById(R.id.change_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.getWindow().findViewById(R.id.change_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String oldPass = oldEdt.getText().toString();
                        String newPass = newEdt.getText().toString();
                        String comfirePass = comfireEdt.getText().toString();
                        // Checks run in this order: all three fields filled, new password at least
                        // 4 characters, new differs from old, confirmation matches new.
                        if (!TextUtils.isEmpty(oldPass) && !TextUtils.isEmpty(newPass) && !TextUtils.isEmpty(comfirePass)) {
                            // The length rule is applied to newPass; "123" is rejected and "1234"
                            // passes.
                            if (newPass.length() >= 4) {
                                // Identical old and new passwords are rejected before the
                                // confirmation is compared.
                                if (oldPass.equals(newPass)) {
                                    ToastUtil.showMessage(getActivity(), "新旧密码需不一样");
                                    return;
                                }
                                if (newPass.equals(comfirePass)) {
                                    // Shown before the request goes out; both callbacks dismiss
                                    // it.
                                    progressDialog = ProgressDialog.show(getActivity(), null, "修改中，请稍等。。。");
                                    ModifyPassParams params = new ModifyPassParams(driverId, oldPass, newPass);
                                    Request request = new Request(App.me().getApiV1("modifyPass"));
                                    request.setMethod(HttpMethod.Post);
                                    request.setParamModel(params);
                                    asyncExcutor.execute(request, new HttpModelHandler<ApiResult>() {
                                        @Override
                                        protected void onFailure(HttpException e, Response response) {
                                            // On failure the password dialog stays open, so the
                                            // driver can retry. HttpExcept reports the error.
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            HttpExcept httpExcept = new HttpExcept(getActivity());
                                            httpExcept.handleException(e);
                                        }

                                        @Override
                                        protected void onSuccess(ApiResult result, Response response) {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            // Any server answer closes the password dialog. Code 0
                                            // shows the success toast, and any other code shows
                                            // the failure toast.
                                            if (dialog != null)
                                                dialog.dismiss();
                                            if (result.code == 0) {
                                                ToastUtil.showMessage(getActivity(), "修改密码成功");
                                            } else {
                                                ToastUtil.showMessage(getActivity(), "修改密码失败");
                                            }
                                        }
                                    });
                                } else {
                                    Toast.makeText(getActivity(), "两次输入的密码不一致！", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                ToastUtil.showMessage(getActivity(), "请确定密码长度大于3位！");
                            }
                        } else {
                            ToastUtil.showMessage(getActivity(), "请填写完整信息！");
                        }
                    }

                });
                break;
            case R.id.my_account: // 我的账户
                Intent accounIntent = new Intent(getActivity(), MyAccountActivity.class);
                getActivity().startActivity(accounIntent);
                break;
            case R.id.off_maps:
                Intent offtestIntent = new Intent(getActivity(), EmOffMap.class);
                getActivity().startActivity(offtestIntent);
                break;
            case R.id.version_upgrade:
                // Stored in the shared field so that either callback can dismiss it.
                progressDialog = ProgressDialog.show(getActivity(), null, "检测中。。。");
                // Sends the installed version code together with the platform string
                // "androiddriver".
                CheckVersionParams params = new CheckVersionParams(Utils.getAppVersionCode(mApp), "androiddriver");
                Request request = new Request(App.me().getApiV1("checkVersionV2"));
                request.setMethod(HttpMethod.Post);
                request.setParamModel(params);
                asyncExcutor.execute(request, new HttpModelHandler<ApiResult>() {
                    @Override
                    protected void onSuccess(ApiResult result, Response response) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // Only code 0 leads on to the upgrade dialog; any other code just closes
                        // the progress dialog without a message.
                        if (result.code == 0) {
                            showUpgradeDialog(result.data);
                        }
                    }

                    @Override
                    protected void onFailure(HttpException e, Response response) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        HttpExcept httpExcept = new HttpExcept(getActivity());
                        httpExcept.handleException(e);
                    }
                });
                break;
            case R.id.quit:

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("温馨提示");
                builder.setMessage("是否退出？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Sign-out needs a zero total. One new task and no others gives 1, which
                        // blocks the request and plays a spoken message instead.
                        if (getDatas() == 0) {
                            progressDialog = ProgressDialog.show(getActivity(), null, "正在退出...");
                            DriverIDParams params = new DriverIDParams(driverId);
                            Request request = new Request(App.me().getApiV1("offline"));
                            request.setMethod(HttpMethod.Post);
                            request.setParamModel(params);
                            asyncExcutor.execute(request, new HttpModelHandler<ApiResult>() {
                                @Override
                                protected void onSuccess(ApiResult result, Response response) {
                                    // Here the progress dialog is dismissed only if it is still
                                    // showing.
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    if (result.code == 0) {

                                        // The app exits only after the server confirms the offline
                                        // request with code 0.
                                        mApp.exit();
                                    } else {
                                        ToastUtil.showMessage(getActivity(), "退出失败");
                                    }
                                }

                                @Override
                                protected void onFailure(HttpException e, Response response) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    HttpExcept httpExcept = new HttpExcept(getActivity());
                                    httpExcept.handleException(e);
                                }
                            });
                        } else {
                            TTSUtils.play("有未完成的任务，不能退出");
                        }
                        dialog.dismiss();
                    }
                });
                // A null listener lets the cancel button just close the dialog.
                builder.setNegativeButton("取消", null);
                builder.show();

                break;

        }

    }

    /**
     * Adds the driver's new, executing and finished task counts from the local order store; any
     * nonzero total means the driver still has tasks.
     */
    private long getDatas() {
        long countNew = OrderInfo.countNewTask(driverId);

        long countNow = OrderInfo.countExcuteTask(driverId);

        long countDone = OrderInfo.countFinishTask(driverId);

        return countNew + countNow + countDone;
    }

    /**
     * 更新版本提示
     */
    private void showUpgradeDialog(JsonElement jsonElement) {
        // Expects data to hold a boolean "newest" and an object "appVersion" with "downloadurl".
        // The URL is read before "newest" is checked, so "appVersion" must be present even when
        // the app is up to date.
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        JsonElement newest = jsonObject.get("newest");
        JsonObject appObject = jsonObject.getAsJsonObject("appVersion");
        JsonElement downloadURL = appObject.get("downloadurl");
        if (newest.getAsBoolean()) {
            ToastUtil.showMessage(getActivity(), "您现在的使用的是最新版，谢谢您对我们的支持！");
        } else {
            this.mUpdateManager = new UpdateManager(this.getActivity());
            // UpdateManager receives the download URL string taken from the response.
            this.mUpdateManager.checkUpdateInfo(downloadURL.getAsString());
        }
    }
}
