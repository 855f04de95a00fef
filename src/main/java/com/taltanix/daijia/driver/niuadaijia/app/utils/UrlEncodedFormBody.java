/*
 * Builds a LiteHttp form body from the given pairs after dropping each pair whose value is null;
 * the rest keep their order.
 */
package com.taltanix.daijia.driver.niuadaijia.app.utils;

import com.litesuits.http.data.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * 表单请求体, 值为 null 的参数不发送
 */
public class UrlEncodedFormBody extends com.litesuits.http.request.content.UrlEncodedFormBody {

	public UrlEncodedFormBody(List<NameValuePair> list) {
		// The filter is a static helper because it has to run before the super constructor call.
		super(withoutNulls(list));
	}

	private static List<NameValuePair> withoutNulls(List<NameValuePair> list) {
		List<NameValuePair> ret = new ArrayList<>();
		for (NameValuePair p : list) {
			if (p.getValue() != null) {
				ret.add(p);
			}
		}
		return ret;
	}
}
