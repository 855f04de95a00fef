/*
 * Converts between dp and pixels using the display density, rounding half up by adding 0.5 before
 * truncating. A null context returns the input truncated, with no scaling.
 */
package com.taltanix.daijia.driver.niuadaijia.app.utils;

import android.content.Context;

/**
 * 像素转换工具
 */
public class DensityUtil {
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dpValue) {
		if (context == null) {
			return (int) dpValue;
		}else {
			final float scale = context.getResources().getDisplayMetrics().density;
			// For example, at density 1.5, 3 dp gives 3 × 1.5 + 0.5 = 5.0, which is 5 px.
			return (int) (dpValue * scale + 0.5f);
		}
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dip(Context context, float pxValue) {
		if (context == null) {
			return (int) pxValue;
		}else {
			final float scale = context.getResources().getDisplayMetrics().density;
			// At density 1.5, 5 px gives 5 / 1.5 + 0.5 ≈ 3.83, which truncates to 3 dp.
			return (int) (pxValue / scale + 0.5f);
		}
	}
}
