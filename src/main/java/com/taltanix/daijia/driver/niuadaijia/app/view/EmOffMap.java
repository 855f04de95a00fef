/*
 * Offline map screen built on the Baidu offline map API: two tabs swap a list fragment and a
 * download fragment into one container, and the download tab can also start downloading a city.
 * init wires the tabs, shows the list tab, then creates the offline map manager, whose state
 * callback turns download progress into local broadcasts carrying the city name and id. Fragments
 * reach back through getRecords, getLocalRecords, itemSelect and remove, which depend on the
 * manager created in init; onDestroy releases it along with the map view.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.utils.DrConstants;
import com.taltanix.daijia.driver.niuadaijia.app.view.fragment.GenOffFrag;
import com.taltanix.daijia.driver.niuadaijia.app.view.fragment.OffMapDownFrag;
import com.taltanix.daijia.driver.niuadaijia.app.view.fragment.OffMapLstFrag;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 离线地图下载管理
 * 
 */
public class EmOffMap extends BaseActivity implements View.OnClickListener {

	/**
	 * The two tab labels; leftChecked and rightChecked restyle both, so exactly one of them looks
	 * selected.
	 */
	private TextView omMenuLeft, omMenuRight;

	private MapView mMapView;
	/**
	 * Created in init and released in onDestroy; start, remove and getAllUpdateInfo all go through
	 * it.
	 */
	private MKOfflineMap mOffline;
	// 支持离线的城市列表
	private List<MKOLSearchRecord> records = null;

	/**
	 * Returns null until init has fetched the city list.
	 */
	public List<MKOLSearchRecord> getRecords() {
		return records;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.em_off_map);
		this.overridePendingTransition(R.anim.slideinright,
				R.anim.slideoutleft);
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPageEnd and onPause calls in onPause, so the analytics tool sees
		// matching start and end events.
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	/**
	 * 得到已下载离线地图列表
	 */
	public List<MKOLUpdateElement> getLocalRecords() {
		// Requires init to have run; unlike remove, there is no null check here.
		return mOffline.getAllUpdateInfo();
	}

	/**
	 * 初始化
	 */
	private void init() {
		omMenuLeft = (TextView) this.findViewById(R.id.om_menu_left);
		omMenuRight = (TextView) this.findViewById(R.id.om_menu_right);

		omMenuLeft.setOnClickListener(this);
		omMenuRight.setOnClickListener(this);

		// This runs before mOffline exists, which only a download of a chosen city uses.
		setData(R.id.om_menu_left);

		// 创建地图控件
		mMapView = new MapView(this);
		// 加载离线地图
		mOffline = new MKOfflineMap();
		// 传入listener,获取消息
		mOffline.init(new MKOfflineMapListener() {
			@Override
			public void onGetOfflineMapState(int type, int state) {
				// The state argument is passed as a city id to look up that city's update info,
				// and this lookup is done before the switch for every event type.
				MKOLUpdateElement update = mOffline.getUpdateInfo(state);
				switch (type) {
				case MKOfflineMap.TYPE_DOWNLOAD_UPDATE: {
					// 处理下载进度更新提示
					if (update != null) {
						// 通过广播更新下载信息
						Intent intent = new Intent();
						intent.setAction(DrConstants.OFFMAP_DOWN_UPDATE);
						intent.putExtra("cityName", update.cityName);
						intent.putExtra("cityID", update.cityID);
						// 发送广播
						LocalBroadcastManager.getInstance(EmOffMap.this)
								.sendBroadcast(intent);
					}
				}
					break;
				case MKOfflineMap.TYPE_NEW_OFFLINE:
					// For a new-offline event, state is only logged as a count.
					Log.d("OfflineDemo", String.format("add offlinemap num:%d",
							state));
					break;
				default:
					break;
				}
			}
		});
		// 获取支持离线的城市列表
		records = mOffline.getOfflineCityList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.om_menu_left:
		case R.id.om_menu_right:
			// Both tabs go through setData, so a click takes the same path as the initial
			// selection in init.
			setData(v.getId());
			break;
		default:
			break;
		}
	}

	private void setData(int id) {
		switch (id) {
		case R.id.om_menu_left:
			leftChecked();
			// 默认到选中fragment
			this.itemSelect(DrConstants.OMLST, false, 0);
			break;
		case R.id.om_menu_right:
			rightChecked();
			// 默认到选中fragment
			this.itemSelect(DrConstants.OMDOWN, false, 0);
			break;
		default:
			break;
		}
	}

	public void leftChecked() {
		omMenuLeft.setTextColor(this.getResources().getColor(
				R.color.work_tx_blue));
		omMenuRight.setTextColor(this.getResources().getColor(
				R.color.work_tx_white));
		omMenuLeft.setBackgroundResource(R.drawable.dj_table_lbtn_03);
		omMenuRight.setBackgroundColor(Color.TRANSPARENT);
	}

	public void rightChecked() {
		omMenuLeft.setTextColor(this.getResources().getColor(
				R.color.work_tx_white));
		omMenuRight.setTextColor(this.getResources().getColor(
				R.color.work_tx_blue));
		omMenuLeft.setBackgroundColor(Color.TRANSPARENT);
		omMenuRight.setBackgroundResource(R.drawable.dj_table_rbg_03);
	}

	// 动态加载fragment
	public void itemSelect(int position, boolean isUpdata, int cityId) {
		// Every case, including the default, assigns a fragment, so the null check below always
		// passes.
		GenOffFrag fragment = null;
		Bundle bundle = new Bundle();
		switch (position) {
		case DrConstants.OMLST:
			// 离线列表
			fragment = new OffMapLstFrag();
			break;
		case DrConstants.OMDOWN:
			// 离线下载
			fragment = new OffMapDownFrag();
			// The download fragment receives the flag under "hasArg" and the city id under
			// "cityId".
			bundle.putBoolean("hasArg", isUpdata);
			bundle.putInt("cityId", cityId);
			fragment.setArguments(bundle);
			// 开始下载离线地图
			if (isUpdata) {
				// The download begins here, before the fragment is committed, and this branch
				// needs mOffline from init. Example: itemSelect(DrConstants.OMDOWN, true, cityId)
				// shows the download tab and starts that city.
				mOffline.start(cityId);
			}
			break;
		default:
			fragment = new OffMapLstFrag();
			break;
		}
		if (fragment != null) {
			// 插入新的fgt
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.om_replace_lay, fragment).commit();
		}
	}

	@Override
	protected void onDestroy() {
		// The offline manager and the map view are released before super.onDestroy.
		if (mOffline != null) {
			mOffline.destroy();
		}
		if (mMapView != null) {
			mMapView.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * 删除指定城市的离线地图
	 * 
	 * @param cityId
	 */
	public void remove(int cityId) {
		if (mOffline != null) {
			mOffline.remove(cityId);
		}
	}

}
