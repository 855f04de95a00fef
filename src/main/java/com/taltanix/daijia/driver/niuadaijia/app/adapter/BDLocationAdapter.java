/*
 * Implements the Baidu location listener with an empty callback, so received locations are
 * ignored.
 */
package com.taltanix.daijia.driver.niuadaijia.app.adapter;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

public class BDLocationAdapter implements BDLocationListener {

	@Override
	public void onReceiveLocation(BDLocation location) {

	}
}
