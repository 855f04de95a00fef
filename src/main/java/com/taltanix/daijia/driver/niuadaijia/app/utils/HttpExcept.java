/*
 * Turns a failed LiteHttp request into a short toast that suits the error: a network connection
 * failure, a client-side request error, or any other HttpException, shown through the context
 * given at construction.
 */
package com.taltanix.daijia.driver.niuadaijia.app.utils;

import android.content.Context;
import android.widget.Toast;

import com.litesuits.http.exception.HttpClientException;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.exception.HttpNetException;

/**
 * 网络请求异常提示
 */
public class HttpExcept {
	private final Context context;

	public HttpExcept(Context context) {
		this.context = context;
	}

	public void handleException(HttpException e) {
		String msg;
		if (e instanceof HttpNetException) {
			msg = "网络连接失败，请检查网络";
		} else if (e instanceof HttpClientException) {
			msg = "请求出错，请稍后再试";
		} else {
			msg = "服务器异常，请稍后再试";
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
