/*
 * Shows a short toast from any thread: directly when already on the main thread, otherwise by
 * posting it to a Handler bound to the main looper.
 */
package com.taltanix.daijia.driver.niuadaijia.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast提示，可在任意线程调用(在主线程显示)
 */
public class ToastUtil {

	private static final Handler handler = new Handler(Looper.getMainLooper());

	public static void showMessage(final Context context, final String message) {
		// The posted Runnable captures only the application context and the message, not the
		// caller's context.
		final Context app = context.getApplicationContext();
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(app, message, Toast.LENGTH_SHORT).show();
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(app, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
