/*
 * Builds an expandable province and city list of downloadable offline maps from the EmOffMap
 * activity's search records, and starts a download when a city's button is tapped. init first
 * flattens each record into a JSONArray entry holding province, formatted size, cityId and a
 * "city" array of children. It then parses that same JSON with Gson into OffMaps objects for an
 * ExpandableFunDapter. A tap checks for Wi-Fi, asks for confirmation when there is none, and
 * jumpDownLoad then reads the cityId from array by group and child position and hands it to the
 * activity.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.fennolio.fundapter.BindDictionary;
import com.fennolio.fundapter.ExpandableFunDapter;
import com.fennolio.fundapter.extractors.ChildExtractor;
import com.fennolio.fundapter.extractors.StringExtractor;
import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.phone.PhoneFunc;
import com.taltanix.daijia.driver.niuadaijia.app.utils.DrConstants;
import com.taltanix.daijia.driver.niuadaijia.app.utils.Utils;
import com.taltanix.daijia.driver.niuadaijia.app.view.EmOffMap;
import com.taltanix.daijia.driver.niuadaijia.app.view.map.OffMap;
import com.taltanix.daijia.driver.niuadaijia.app.view.map.OffMaps;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffMapLstFrag extends GenOffFrag {

	/**
	 * Kept after init because jumpDownLoad reads cityId from it, so its order must match the
	 * adapter's group and child order.
	 */
	private JSONArray array;
	private ExpandableListView omList;
	private Typeface tfBold;

	/**
	 * Set in onCreateView before init runs, since init reads the records through it.
	 */
	private EmOffMap parentActivity;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentActivity = (EmOffMap) getActivity();
		View view = inflater.inflate(R.layout.em_offmap_lst, null);
		init(view);
		return view;
	}

	private void init(View view) {

		// The records list is iterated directly, so the activity must not return null here.
		List<MKOLSearchRecord> records  = parentActivity.getRecords();
		
		array = new JSONArray();
		
		for (MKOLSearchRecord r : records) {
			JSONObject jObject = new JSONObject();
			JSONArray cArray = new JSONArray();
			// A JSONException aborts only the current record, which is never added to array; the
			// loop goes on with the next record, and the Gson data stays in step because it is
			// parsed from array.
			try {
				jObject.put("province", r.cityName);
				jObject.put("size", Utils.formatDataSize(r.size));
				jObject.put("cityId", r.cityID);
				// A record without childCities becomes its own single child, reusing its name,
				// size and id, so every group expands to at least one downloadable row.
				if (r.childCities != null) {
					for (MKOLSearchRecord rs : r.childCities) {
						JSONObject child = new JSONObject();
						child.put("name", rs.cityName);
						child.put("size", Utils.formatDataSize(rs.size));
						child.put("cityId", rs.cityID);
						cArray.put(child);
					}
				}
				else {
					JSONObject child = new JSONObject();
					child.put("name", r.cityName);
					child.put("size", Utils.formatDataSize(r.size));
					child.put("cityId", r.cityID);
					cArray.put(child);
				}
				
				jObject.put("city", cArray);
				array.put(jObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		omList = (ExpandableListView) view.findViewById(R.id.off_map_list);
		// The bold font loaded from assets is applied only to the city name field of each child
		// row, through buildDictionary.
		tfBold = Typeface.createFromAsset(getActivity().getAssets(), "arialbd.ttf");
		
			Gson gson = new Gson();
			Type listType = new TypeToken<List<OffMaps>>() {
			}.getType();

			ArrayList<OffMaps> provinces = null;
			try {
				// The adapter's data is parsed from the same array, so the group and child
				// positions it reports index array directly in jumpDownLoad. If parsing fails,
				// provinces stays null.
				provinces = gson.fromJson(array.toString(), listType);
			} catch (Exception e) {
				e.printStackTrace();
			}
			initFunDapter(provinces);
	}

	private void initFunDapter(ArrayList<OffMaps> provinces) {

		BindDictionary<OffMap> childDictionary = buildDictionary(tfBold);
		BindDictionary<OffMaps> groupDictionary = new BindDictionary<OffMaps>();
		groupDictionary.addStringField(R.id.om_item_province, new StringExtractor<OffMaps>() {
			@Override
			public String getStringValue(OffMaps item, int position) {
				return item.province;
			}
		});

		ExpandableFunDapter<OffMaps, OffMap> adapter = new ExpandableFunDapter<OffMaps, OffMap>(getActivity(), provinces,
				groupDictionary, childDictionary, R.layout.off_map_item, R.layout.off_map_child_item,
				new ChildExtractor<OffMaps, OffMap>() {
					@Override
					public OffMap extractChild(OffMaps group, int childPosition) {
						return group.city.get(childPosition);
					}

					@Override
					public int getChildrenCount(OffMaps group) {
						// A group whose city list is null reports zero children instead of failing
						// in extractChild.
						return group.city == null ? 0 : group.city.size();
					}

				}) {

			// 使item能够响应View的焦点事件
			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			}
			
			@Override
			public View getChildView(final int groupPosition, final int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				// Binding is done by the superclass; the click listener is attached on every call,
				// so a recycled view always captures the current groupPosition and childPosition.
				View view = super.getChildView(groupPosition, childPosition, isLastChild,
						convertView, parent);
				view.findViewById(R.id.om_child_download).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							// With Wi-Fi the download starts at once; otherwise the dialog's
							// positive button only dismisses it, and the negative button starts
							// the download anyway.
							if (PhoneFunc.isWifiConnected(getActivity())) {
								jumpDownLoad(groupPosition,childPosition);
							}
							else {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
								.setTitle("温馨提醒")
								.setMessage("您正处在没有wifi的环境下，由于离线包过大，建议您开启过后下载。")
								.setPositiveButton("确定", null)
								.setNegativeButton("没wifi一样下载", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											jumpDownLoad(groupPosition,childPosition);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
								builder.create().show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				return view;
			}
		};
		omList.setAdapter(adapter);
	}

	private void jumpDownLoad(int groupPosition, int childPosition) throws JSONException {
		//切换已下載界面
		parentActivity.rightChecked();
		// Positions map one to one onto array, for example group 2 and child 0 read
		// array[2].city[0].cityId; a missing key throws JSONException, which the click handlers
		// catch and print.
		JSONObject object = array.optJSONObject(groupPosition).getJSONArray("city").optJSONObject(childPosition);
		int cityId = object.getInt("cityId");
		// The cityId is handed to the activity together with DrConstants.OMDOWN and true; what
		// happens next is decided by the activity.
		parentActivity.itemSelect(DrConstants.OMDOWN, true, cityId);
		Log.i("OFFMAP-LST", "cityId = " + cityId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Static, so other screens can build the same child binding: the city name gets the given
	 * typeface and is set to GONE when the name is null, and the size shows the preformatted
	 * string.
	 */
	public static BindDictionary<OffMap> buildDictionary(Typeface tf) {
		BindDictionary<OffMap> cityDict = new BindDictionary<OffMap>();
		cityDict.addStringField(R.id.om_child_cityname, new StringExtractor<OffMap>() {
			@Override
			public String getStringValue(OffMap item, int position) {
				return item.name;
			}
		}).typeface(tf).visibilityIfNull(View.GONE);

		cityDict.addStringField(R.id.om_child_citysize, new StringExtractor<OffMap>() {
			@Override
			public String getStringValue(OffMap item, int position) {
				return item.size;
			}
		});
		return cityDict;
	}
	

    /**
     * Reads a text asset line by line and joins the lines without separators. On an IOException
     * the text read so far is returned. If opening fails, in stays null, and the exception from
     * close is caught, so an empty string comes back.
     */
    public String readFile(String filename) {
        StringBuilder b = new StringBuilder();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(getActivity().getAssets().open(filename)));
            String str;

            while ((str = in.readLine()) != null) {
                b.append(str);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return b.toString();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	MobclickAgent.onPageStart("MainScreen");
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	MobclickAgent.onPageEnd("MainScreen");
    	
    }

}
