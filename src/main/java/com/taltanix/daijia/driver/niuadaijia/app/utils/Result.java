/*
 * Parses an Alipay result string by splitting it on semicolons and keeping only the resultStatus
 * value, with its surrounding braces removed.
 */
package com.taltanix.daijia.driver.niuadaijia.app.utils;

/**
 * 支付宝支付结果，形如 resultStatus={9000};memo={...};result={...}
 */
public class Result {

	/** 9000 支付成功，8000 等待确认，其他为失败 */
	public String resultStatus;

	public Result(String rawResult) {
		// If no part starts with resultStatus=, the field stays null.
		for (String part : rawResult.split(";")) {
			if (part.startsWith("resultStatus=")) {
				resultStatus = getValue(part.substring("resultStatus=".length()));
			}
		}
	}

	/** 去掉值两边的大括号 */
	private static String getValue(String content) {
		if (content.startsWith("{") && content.endsWith("}")) {
			return content.substring(1, content.length() - 1);
		}
		return content;
	}
}
