/*
 * When the app is not in debug mode, installs itself as the process-wide handler for uncaught
 * exceptions and keeps the handler it replaced. On a crash it builds a text report with device,
 * driver, version, open activities, time and the full cause chain. It prints the report, sends it
 * to Umeng analytics if analysis is enabled, and exits the app. handleException returns true
 * unless the throwable is null, so the previous handler only runs in that case.
 */
package com.taltanix.daijia.driver.niuadaijia.app.utils;

import android.content.Context;

import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.DriverApp;
import com.taltanix.daijia.driver.niuadaijia.app.data.DriverInfo;
import com.umeng.analytics.MobclickAgent;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	/**
	 * Static, so it is shared by every instance; it is set by the first construction outside debug
	 * mode.
	 */
	private static DriverApp app;

	/**
	 * 非调试模式下注册为默认异常处理器
	 * @param context
	 */
	public CrashHandler(Context context) {
		// In debug mode no handler is installed and crashes follow the platform's default
		// handling.
		if (!App.me().isDebug()) {
			if (app == null) {
				app = (DriverApp) DriverApp.getContext();
			}
			init();
		}
	}

	/**
	 * init app
	 */
	private void init() {
		// 获取系统默认的UncaughtException处理器
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		 //设置该CrashHandler为程序的默认处理器
		Thread.setDefaultUncaughtExceptionHandler(this);
	}


	/*
	 * (non-Javadoc)
	 * @see
	 * java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang
	 * .Thread, java.lang.Throwable)
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Reports are handled only when a previous handler was captured at init.
		if (mDefaultHandler != null) {
			// 如果用户没有处理则让系统默认的异常处理器来处理
			if (!handleException(ex)) {
				mDefaultHandler.uncaughtException(thread, ex);
			}
		}
	}

	/**
	 * 自定义的Crash处理
	 * 
	 * @Title: handleException
	 * @param ex
	 * @return boolean true-处理了该异常信息
	 */
	private boolean handleException(Throwable ex) {
		if (ex == null)
			return false;
		try {
			Utils.printExceptionStackTrace(ex);
			String crashMsg = createCrashMessage(ex);
			System.out.println(crashMsg);
		    // umeng错误统计
	        if (App.isAnalysisDataEnabled() && app != null) {
	            MobclickAgent.reportError(app, new Exception(crashMsg));
	        }
			if (app != null) {
				app.exit();
			}
			// Both the success path and the catch return true, so a failure while building the
			// report still keeps the previous handler from running.
			return true;
		} catch (Throwable t) { 
			return true;
		} // try catch
	}

	/**
	 * 创建Crash信息
	 * 
	 * @Title: createCrashMessage
	 * @param ex
	 * @return
	 */
	private String createCrashMessage(Throwable ex) {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("device: ").append(App.getDeviceInfo())
				.append("\n");
		if (app != null && app.getDriverInfo() != null) {
			DriverInfo info = app.getDriverInfo();
			strBuilder.append("user: ").append(info.id)
					.append(", status: ").append(info.status)
					.append(", work_status: ")
					.append(app.isOrderExcuting())
					.append("\n");
		}
		strBuilder.append("app_ver: ").append(App.me().getAppVersion()).append("\n");
		strBuilder.append("activitys: ").append(app.getAllActivities());
		String time = TimeUtil.getTime("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
		strBuilder.append("crashtime: ").append(time).append("\n");
		strBuilder.append("crashlog:").append("\n");
		strBuilder.append(getCrashInfo(ex, true));
		Throwable cause = ex.getCause();
		// Each nested cause is appended in order under a "Caused by: " line until getCause returns
		// null.
		while(cause != null) {
			strBuilder.append(getCrashInfo(cause, false));
			cause = cause.getCause();
		} // while
		return strBuilder.toString();
	}
	private String getCrashInfo(Throwable cause, boolean originException) {
		StringBuilder info = new StringBuilder();
		if (cause == null) {
			return "";
		}
		if (!originException) {
			info.append("Caused by: ");
		}
		info.append(cause.getClass().getName()).append(": ")
				.append(cause.getLocalizedMessage()).append("\n");
		StackTraceElement[] steacks = cause.getStackTrace();
		if (steacks != null && steacks.length > 0) {
			for (StackTraceElement ste : steacks) {
				// Each frame is written as "\tat: class.method(file:line)", close to the standard
				// stack trace format.
				info.append("\tat: ").append(ste.getClassName()).append(".")
						.append(ste.getMethodName()).append("(")
						.append(ste.getFileName()).append(":")
						.append(ste.getLineNumber()).append(")").append("\n");
			}
		} // if
		return info.toString();
	}


}
