/*
 * Static helpers called from across the app: package version lookup, a device id with fallbacks,
 * vibration, foreground and root checks, dialing, converting Location for the Baidu map, size text
 * and cropping a bitmap to a circle. The methods keep no state; only the vibration pattern is
 * shared.
 */
package com.taltanix.daijia.driver.niuadaijia.app.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 常用工具方法
 */
public class Utils {

	/**
	 * Milliseconds: start at once, buzz 500, pause 200, buzz 500.
	 */
	private static final long[] VIBRATE_PATTERN = { 0, 500, 200, 500 };

	/**
	 * Returns null when the package manager cannot find this package, so both version getters fall
	 * back to their defaults.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * 版本名称(versionName)，取不到时返回空串
	 */
	public static String getAppVersion(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	/**
	 * 版本号(versionCode)，取不到时返回0
	 */
	public static int getAppVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * 设备唯一标识: 设备IMEI，其次ANDROID_ID，都没有时由硬件信息生成
	 */
	public static String getUDID(Context context) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			id = tm.getDeviceId();
		} catch (SecurityException e) {
			// newer systems refuse the IMEI
		}
		// An empty IMEI counts as missing, as does an empty ANDROID_ID below.
		if (id == null || id.length() == 0) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (id == null || id.length() == 0) {
			// The build fields are hashed into a name-based UUID, so the same fields give the same
			// id on each call.
			String hw = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MODEL + Build.PRODUCT;
			id = UUID.nameUUIDFromBytes(hw.getBytes()).toString();
		}
		return id;
	}

	/**
	 * 结束当前进程
	 */
	public static void forceClose(Context context) {
		// Ends this app's process at once; no lifecycle callbacks run first.
		Process.killProcess(Process.myPid());
	}

	/**
	 * 震动提醒，repeat为true时循环震动直到取消
	 */
	public static void vibrate(Context context, boolean repeat) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			// A repeat index of 0 loops the pattern from its start until the vibration is
			// cancelled; -1 plays it once.
			vibrator.vibrate(VIBRATE_PATTERN, repeat ? 0 : -1);
		}
	}

	/**
	 * 应用进程不在前台时返回true
	 */
	public static boolean isRunningInBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// If the list is null, or no entry matches the package name, the method reports
		// background.
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.processName.equals(context.getPackageName())) {
					// Any importance other than foreground, visible included, counts as
					// background.
					return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return true;
	}

	/**
	 * 是否有root权限(常见路径下存在su)
	 */
	public static boolean getRootAhth() {
		String[] paths = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su",
				"/vendor/bin/su", "/su/bin/su" };
		for (String path : paths) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 打印异常堆栈
	 */
	public static void printExceptionStackTrace(Throwable ex) {
		ex.printStackTrace();
	}

	/**
	 * 拨打电话
	 */
	public static void call(Context context, String phone) {
		// ACTION_CALL dials straight away instead of opening the dialer, and it needs the
		// CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
		context.startActivity(intent);
	}

	/**
	 * Location已是百度坐标，直接转为LatLng
	 */
	public static LatLng convertLocationToGeoPoint(Location location) {
		if (location == null) {
			return null;
		}
		return new LatLng(location.getLatitude(), location.getLongitude());
	}

	/**
	 * Location转为地图定位图层数据
	 */
	public static MyLocationData converLocationToLocationData(Location location) {
		// Unlike convertLocationToGeoPoint, this needs a non-null location; the bearing becomes
		// the layer's direction.
		return new MyLocationData.Builder()
				.latitude(location.getLatitude())
				.longitude(location.getLongitude())
				.accuracy(location.getAccuracy())
				.direction(location.getBearing())
				.speed(location.getSpeed())
				.build();
	}

	/**
	 * 字节数转为可读大小，如 512KB、12.3MB
	 */
	public static String formatDataSize(long size) {
		// Below 1 MB the size shows as whole kilobytes, rounded down: 1500 bytes gives 1KB, and
		// 500 gives 0KB.
		if (size < 1024 * 1024) {
			return (size / 1024) + "KB";
		}
		// From 1 MB up, one decimal: 1572864 bytes gives 1.5MB.
		return String.format(Locale.US, "%.1fMB", size / (1024.0 * 1024.0));
	}

	public static boolean isCollectionEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/**
	 * 裁剪为圆形图片(取中间的正方形)
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// The shorter side sets the output size: a 200x100 bitmap gives 100x100.
		int side = Math.min(width, height);
		Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The opaque circle is drawn first so that SRC_IN, set next, keeps only the bitmap pixels
		// inside it.
		canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Centres the square crop: for 200x100, left is 50 and top is 0, so columns 50 to 150 are
		// used.
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side),
				new Rect(0, 0, side, side), paint);
		return output;
	}
}
