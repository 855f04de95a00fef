/*
 * Shows the offline map packages that the hosting EmOffMap activity reports as local records. Each
 * row holds the city name, formatted size, download progress and a delete button. The list is read
 * from the activity at creation and read again by updateView, which runs after a delete click and
 * on each local broadcast of DrConstants.OFFMAP_DOWN_UPDATE. The adapter reads the shared
 * localMapList field directly, so a refresh replaces that field and then calls
 * notifyDataSetChanged. Page start and end analytics events are sent on resume and pause.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.utils.DrConstants;
import com.taltanix.daijia.driver.niuadaijia.app.utils.Utils;
import com.taltanix.daijia.driver.niuadaijia.app.view.EmOffMap;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 已下载列表
 * @ClassName: OffMapDownFrag 
 *
 */
public class OffMapDownFrag extends GenOffFrag{

	/**
	 * Replaced rather than mutated on each refresh, and never null after init: a null result from
	 * the activity becomes an empty list, so getCount returns 0 instead of throwing.
	 */
	private List<MKOLUpdateElement> localMapList;
	private LocalMapAdapter lAdapter;
	private ListView localMapListView;

	private UpdateElementBroadcastReciver reciver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.em_off_map_down, null);

		init(view);

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
		
	}
	private void init(View view) {
		// Assumes the host is an EmOffMap; any other activity makes this cast throw
		// ClassCastException.
		localMapList = ((EmOffMap) getActivity()).getLocalRecords();
		if (localMapList == null) {
			localMapList = new ArrayList<MKOLUpdateElement>();
		}
		localMapListView = (ListView) view.findViewById(R.id.off_map_lst);
		lAdapter = new LocalMapAdapter();
		localMapListView.setAdapter(lAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Registered here and unregistered in onDestroy; each
		// "com.taltanix.action.offmap.down.update" broadcast reloads the list.
		reciver = new UpdateElementBroadcastReciver();
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter filter = new IntentFilter();
		filter.addAction(DrConstants.OFFMAP_DOWN_UPDATE);
		broadcastManager.registerReceiver(reciver, filter);
		super.onActivityCreated(savedInstanceState);
	}

	public class LocalMapAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return localMapList.size();
		}

		@Override
		public Object getItem(int index) {
			return localMapList.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			MKOLUpdateElement e = (MKOLUpdateElement) getItem(index);
			// A fresh row is inflated for every position and the passed-in recycled view is
			// ignored, so no listener or text from an earlier row can leak into this one.
			view = View.inflate(getActivity(), R.layout.em_localmap_item, null);
			initViewItem(view, e);
			return view;
		}

		void initViewItem(View view, final MKOLUpdateElement e) {

			Button remove = (Button) view.findViewById(R.id.localmap_delete);

			TextView name = (TextView) view.findViewById(R.id.localmap_cityname);

			TextView size = (TextView) view.findViewById(R.id.localmap_size);

			TextView ratio = (TextView) view.findViewById(R.id.localmap_ratio);

			// A ratio of exactly 100 shows the finished label; any other value is shown as a
			// percentage, for example 42 becomes "42%".
			if (e.ratio == 100) {
				ratio.setText("已下载");
			} else {
				ratio.setText(e.ratio + "%");
			}
			name.setText(e.cityName);
			
			size.setText(String.valueOf(Utils.formatDataSize(e.size)));

			remove.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
						((EmOffMap) getActivity()).remove(e.cityID);
						updateView();
				}
			});
		}
	}

	public void updateView() {
		Activity activity = getActivity();
		// A broadcast or click can arrive after the fragment is detached, when getActivity returns
		// null; the refresh is skipped then instead of failing on the cast.
		if (activity != null) {
			localMapList = ((EmOffMap) activity).getLocalRecords();
			if (localMapList == null) {
				localMapList = new ArrayList<MKOLUpdateElement>();
			}
			lAdapter.notifyDataSetChanged();
		}
	}

	class UpdateElementBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateView();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		broadcastManager.unregisterReceiver(reciver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MainScreen");
	}
}
