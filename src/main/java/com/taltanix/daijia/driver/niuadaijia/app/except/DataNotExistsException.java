/*
 * Unchecked exception whose message is whatever setDetailMessage last set, and null until that is
 * called.
 */
package com.taltanix.daijia.driver.niuadaijia.app.except;

/**
 * 数据不存在
 */
public class DataNotExistsException extends RuntimeException {
	private String detailMessage;

	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
	}

	@Override
	public String getMessage() {
		return detailMessage;
	}
}
