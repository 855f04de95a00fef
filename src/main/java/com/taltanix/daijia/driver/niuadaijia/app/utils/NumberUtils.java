/*
 * Formats doubles as fixed-decimal text, rounded to two or to one place, with Locale.US so the
 * separator is always a dot.
 */
package com.taltanix.daijia.driver.niuadaijia.app.utils;

import java.util.Locale;

/**
 * 数字格式化
 */
public class NumberUtils {

	/**
	 * 保留两位小数，如 12.50
	 */
	public static String format(double number) {
		return String.format(Locale.US, "%.2f", number);
	}

	/**
	 * 保留一位小数，如 12.5
	 */
	public static String formatToOne(double number) {
		return String.format(Locale.US, "%.1f", number);
	}
}
