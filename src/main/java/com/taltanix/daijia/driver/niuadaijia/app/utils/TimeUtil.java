/*
 * Formats and parses millisecond timestamps with a pattern given by the caller, building a new
 * Chinese-locale SimpleDateFormat on each call.
 */
package com.taltanix.daijia.driver.niuadaijia.app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化与解析
 */
public class TimeUtil {

	/**
	 * 按pattern格式化毫秒时间戳，如 getTime("yyyy-MM-dd HH:mm", t)
	 */
	public static String getTime(String pattern, long millis) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
	}

	/**
	 * 按pattern解析为毫秒时间戳，解析失败返回0
	 */
	public static long parseTime(String pattern, String text) {
		try {
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(text).getTime();
		} catch (ParseException e) {
			// 0 is the failure value, so callers cannot tell unparseable text from a time exactly
			// at the epoch.
			return 0;
		}
	}
}
