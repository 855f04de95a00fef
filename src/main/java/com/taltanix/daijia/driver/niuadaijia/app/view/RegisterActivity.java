/*
 * Registers a driver: it collects name, ID number, phone and an optional introducer, checks that
 * the first three are filled, then posts them to the register API through LiteHttp. A progress
 * dialog covers the request. The async handler dismisses it and then either closes the screen when
 * code is 0, shows the server's message, or passes a network failure to HttpExcept.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.model.ApiResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.RegisterParams;
import com.taltanix.daijia.driver.niuadaijia.app.utils.HttpExcept;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;
import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExecutor;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;

/**
 * 司机注册: 姓名、身份证、手机号和介绍人
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private EditText realnameEdit, idCardEdit, phoneEdit, introducerEdit;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);
        realnameEdit = (EditText) findViewById(R.id.register_realname);
        idCardEdit = (EditText) findViewById(R.id.register_idcard);
        phoneEdit = (EditText) findViewById(R.id.register_phone);
        introducerEdit = (EditText) findViewById(R.id.register_introducer);
        findViewById(R.id.register_submit).setOnClickListener(this);
        findViewById(R.id.register_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back and submit buttons get this listener, so any other click here is a submit.
        if (v.getId() == R.id.register_back) {
            finish();
            return;
        }
        // Each field is trimmed first, so input of only spaces counts as empty.
        String realname = realnameEdit.getText().toString().trim();
        String idCard = idCardEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        String introducer = introducerEdit.getText().toString().trim();
        if (TextUtils.isEmpty(realname)) {
            ToastUtil.showMessage(this, "姓名不能为空");
            return;
        }
        if (TextUtils.isEmpty(idCard)) {
            ToastUtil.showMessage(this, "身份证号不能为空");
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showMessage(this, "手机号不能为空");
            return;
        }
        // Indeterminate and not cancelable, so the user cannot send a second submit while the
        // request runs; both callbacks must dismiss it.
        progressDialog = ProgressDialog.show(this, null, "提交中...", true, false);

        // The introducer may be an empty string; only the three checked fields are required.
        RegisterParams param = new RegisterParams(realname, idCard, phone, introducer);
        Request request = new Request(App.me().getApiV1("register"));
        request.setMethod(HttpMethod.Post);
        request.setParamModel(param);
        // A new client and executor are built on each submit.
        LiteHttpClient client = LiteHttpClient.newApacheHttpClient(this);
        HttpAsyncExecutor.newInstance(client).execute(request, new HttpModelHandler<ApiResult>() {
            @Override
            protected void onSuccess(ApiResult result, Response resp) {
                progressDialog.dismiss();
                // Code 0 means success and closes the screen; any other code leaves it open with
                // the server's message.
                if (result.code == 0) {
                    ToastUtil.showMessage(RegisterActivity.this, "注册成功，请等待审核");
                    finish();
                } else {
                    ToastUtil.showMessage(RegisterActivity.this, result.message);
                }
            }

            @Override
            protected void onFailure(HttpException e, Response resp) {
                progressDialog.dismiss();
                new HttpExcept(RegisterActivity.this).handleException(e);
            }
        });
    }
}
