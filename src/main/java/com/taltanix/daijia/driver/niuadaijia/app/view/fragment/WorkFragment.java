/*
 * Driver home screen: shows the driver's profile, on/off-duty state, order counts and income
 * statistics, and lets the driver go on or off duty. onAttach sets up the HTTP, image and
 * geocoding clients and starts loadDetailData. That sync posts the driver's position and address,
 * caches server settings in shared preferences, replaces the stored driver record and reconciles
 * the local order tables, then calls loadLocalData to recount orders and redraw through
 * showDriverInfo. Receivers registered in onStart and removed in onStop react to two kinds of
 * broadcast: a home refresh only recounts local data, and a new location reverse-geocodes into
 * driverAddress for the next sync. The counts that loadLocalData last computed decide whether
 * going off duty is allowed and which screen the current-order item opens.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.DriverApp;
import com.taltanix.daijia.driver.niuadaijia.app.common.BitmapCache;
import com.taltanix.daijia.driver.niuadaijia.app.data.DriverInfo;
import com.taltanix.daijia.driver.niuadaijia.app.data.OrderInfo;
import com.taltanix.daijia.driver.niuadaijia.app.location.BDLocManager;
import com.taltanix.daijia.driver.niuadaijia.app.model.ApiResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.DriverIDParams;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.DriverParams;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.LoadDetailParams;
import com.taltanix.daijia.driver.niuadaijia.app.receiver.PushReceiver;
import com.taltanix.daijia.driver.niuadaijia.app.service.LocationService;
import com.taltanix.daijia.driver.niuadaijia.app.service.PlayService;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ApiAdapterFactory;
import com.taltanix.daijia.driver.niuadaijia.app.utils.DensityUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.HttpExcept;
import com.taltanix.daijia.driver.niuadaijia.app.utils.NumberUtils;
import com.taltanix.daijia.driver.niuadaijia.app.utils.TTSUtils;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.UrlEncodedFormBody;
import com.taltanix.daijia.driver.niuadaijia.app.utils.Utils;
import com.taltanix.daijia.driver.niuadaijia.app.view.GrabOneActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.MainActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.MiddleWaitActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderAcceptActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderBaseActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderMakeupActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderNewActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderReportListActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderSettleActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderStartActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderTheMeterActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.OrderWaitActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.RequestMeetActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.WaitingDriverActivity;
import com.taltanix.daijia.driver.niuadaijia.app.view.widget.LoadingPro;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.igexin.sdk.PushManager;
import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExecutor;
import com.litesuits.http.data.Json;
import com.litesuits.http.data.NameValuePair;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * The lint suppression covers the preferences editor in loadDetailData, which is passed to the
 * adapter's applyPreferenceChanges instead of being committed in this class.
 */
@SuppressLint("CommitPrefEdits")
public class WorkFragment extends Fragment implements View.OnClickListener {

  /**
   * loadLocalData fills the first three from the local order store, and countTotal is their sum.
   * For example, 2 new, 1 executing and 0 finished give a total of 3, and changeWorkState then
   * refuses to go off duty. countNow also decides whether tapping the current-order item does
   * anything.
   */
  private long countNew, countNow, countDone, countTotal;
  /**
   * Inflated in onCreateView and read through findViewById by every later callback, including the
   * UI runnables posted from network and geocode results.
   */
  private View view;
  private TextView nowWorkNum, newWorkNum, unWorkNum, workCarNum;
  private TextView driverStatus;
  /**
   * Replaced in several places: onAttach, changeWorkState, both duty-change responses, the
   * indexData response and loadLocalData, which re-reads it from mApp each time.
   */
  private DriverInfo driver;
  private ImageView head;
  private ImageLoader imageLoader;
  private RequestQueue queue;
  private LoadingPro loading;
  /**
   * Progress fragment shown only by the refresh item. The loadDetailData callbacks dismiss it when
   * it is resumed, and on the onAttach sync it is still null, so nothing is dismissed.
   */
  private ShowFragment myFragment;
  /**
   * Every API post in this fragment (online, offline, indexData, queryWorkCar) goes through this
   * executor.
   */
  private HttpAsyncExecutor asyncExecutor;
  private GeoCoder geoCoder = null; //搜索模块
  private DriverApp mApp;
  /**
   * Written by the reverse-geocode callback and read by loadDetailData. It stays null until the
   * first successful geocode, so the first sync of a new instance sends a null address.
   */
  private String driverAddress = null;
  private HomeRefreshReceiver homeRefreshReceiver;

  /**
   * Registered in regist for both the home-refresh and the order-cancel actions. It only recounts
   * and redraws from local data and makes no server request.
   */
  class HomeRefreshReceiver extends BroadcastReceiver {
    @Override

    public void onReceive(Context context, Intent intent) {
      loadLocalData();

    }

  }

  /**
   * Each location broadcast starts a new reverse geocode, so the address label follows the app's
   * latest known location.
   */
  class LocationReciver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      initSearch();
    }
  }

  private LocationReciver locationReciver;
  ProgressDialog progressDialog;
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // A new Volley queue and image loader are created on every attach; the queue stops in onDestroy.
    queue = Volley.newRequestQueue(activity);
    imageLoader = new ImageLoader(queue, new BitmapCache());
    mApp = (DriverApp) DriverApp.getContext();
    // May be null; onCreateView checks for that and exits the app instead of building the screen.
    driver = mApp.getDriverInfo();
    LiteHttpClient client = LiteHttpClient.newApacheHttpClient(activity);
    asyncExecutor = HttpAsyncExecutor.newInstance(client);

    // Created here and destroyed in onDestroy. initSearch depends on it, and it is ready because
    // onStart runs after onAttach.
    geoCoder = GeoCoder.newInstance();
    geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
      @Override
      public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {

        // A failed or empty lookup returns early, so the previous label and driverAddress are
        // kept.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
          return;
        }
        ReverseGeoCodeResult.AddressComponent addressComponent = result.getAddressDetail();

        if (addressComponent == null) {
          return;
        }

        // The placeholder stays when street is empty; streetNumber is appended when present.
        String addr = "未获取到位置信息";

        String street = addressComponent.street;
        if (!TextUtils.isEmpty(street)) {
          // Uses the street alone; the street number, if any, is appended next.
          addr = String.format("%s", street);
        }
        String streetNumber = addressComponent.streetNumber;
        if (!TextUtils.isEmpty(streetNumber)) {
          // No separator is added: a street of "X Road" with number "12" gives "X Road12".
          addr = String.format("%s%s", addr, streetNumber);
        }
        final String address = addr;

        // addr starts as the placeholder and String.format never returns null, so this always
        // overwrites driverAddress. After any successful geocode without a street, loadDetailData
        // sends the placeholder text (and any street number) as the address.
        if (address != null) {
          driverAddress = address;
        }
        // The label update is posted to the UI thread because it touches a view.
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            TextView textView = (TextView) view.findViewById(R.id.work_frame_order_add_tx);
            textView.setText(address);
          }
        });

      }

      @Override
      public void onGetGeoCodeResult(GeoCodeResult result) {

      }
    });

    // On a new instance driverAddress is still null here, because onStart's geocode has not been
    // issued yet.
    loadDetailData();
  }

  @Override
  public void onDestroy() {
    // Releases the geocoder and stops the Volley queue created in onAttach, before the superclass
    // teardown.
    geoCoder.destroy();
    queue.stop();
    super.onDestroy();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // stays null when there is no driver
    View rootView = null;
    // Inflated with a null parent, so layout parameters from the container are not applied to the
    // root view.
    view = inflater.inflate(R.layout.work_frame, null);
    homeRefreshReceiver = new HomeRefreshReceiver();
    locationReciver = new LocationReciver();
    // Without a stored driver the screen is not built: a toast is shown, the app exits and
    // onCreateView returns null.
    if (driver == null) {
      ToastUtil.showMessage(getActivity(), "司机信息不存在");
      mApp.exit();
    } else {
      head = (ImageView) view.findViewById(R.id.work_frame_header);
      view.findViewById(R.id.work_state_btn).setOnClickListener(this);
      view.findViewById(R.id.makeup_work_item).setOnClickListener(this);
      view.findViewById(R.id.new_work_item).setOnClickListener(this);
      view.findViewById(R.id.now_work_item).setOnClickListener(this);
      view.findViewById(R.id.un_work_item).setOnClickListener(this);
      view.findViewById(R.id.tob_work_item).setOnClickListener(this);

      view.findViewById(R.id.today_work_item).setOnClickListener(this);
      view.findViewById(R.id.yesterday_work_item).setOnClickListener(this);
      view.findViewById(R.id.noew_month_work_item).setOnClickListener(this);
      view.findViewById(R.id.advanced_work_item).setOnClickListener(this);
      // Reads the flag that loadDetailData caches from the server settings. The default of false
      // hides the grab item until a sync has saved the flag, and loadLocalData re-applies the same
      // check later.
      boolean allowRushOrder = App.me().getSharedPreferences().getBoolean("allowRushOrder", false);
      if (allowRushOrder) {
        view.findViewById(R.id.grab_work_item).setVisibility(View.VISIBLE);
      } else {
        view.findViewById(R.id.grab_work_item).setVisibility(View.GONE);
      }
      // The listener is attached whether or not the item is visible, so showing it later needs no
      // re-wiring.
      view.findViewById(R.id.grab_work_item).setOnClickListener(this);
      view.findViewById(R.id.refresh_item).setOnClickListener(this);
      newWorkNum = (TextView) view.findViewById(R.id.work_new_order_num);
      nowWorkNum = (TextView) view.findViewById(R.id.work_now_order_num);
      unWorkNum = (TextView) view.findViewById(R.id.work_un_order_num);
      workCarNum = (TextView) view.findViewById(R.id.work_car_num);
      driverStatus = (TextView) view.findViewById(R.id.work_frame_order_add_state_tx);
      showDriverInfo(driver);
      rootView = view;
    }
    return rootView;
  }

  /**
   * Redraws the header from the given record: avatar, name with username, company, balance, duty
   * button and label, and the work-car related items. It is called from onCreateView,
   * loadLocalData and both duty-change responses, and does nothing for a null driver.
   */
  private void showDriverInfo(DriverInfo driver) {
    if (driver != null) {
      if (driver.photo != null) {
        // The avatar URL is the server base plus "/upload/driver/" plus the stored photo file
        // name.
        String url = App.me().getServer() + "/upload/driver/" + driver.photo;
        // 50dp converted to pixels serves as both the maximum width and the maximum height Volley
        // uses when decoding the bitmap.
        int pixel = DensityUtil.dip2px(mApp, 50.0F);
        imageLoader.get(url, new ImageLoader.ImageListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            head.setImageResource(R.drawable.nearby_list_tx_03);
          }

          @Override
          public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            // Volley can first call back immediately with a null bitmap when the image is not
            // cached, so the default avatar shows until the real bitmap arrives in a later call.
            Bitmap b = response.getBitmap();
            if (b != null) {
              // The bitmap is cropped round before display.
              b = Utils.toRoundBitmap(b);
              head.setImageBitmap(b);

            } else {
              head.setImageResource(R.drawable.nearby_list_tx_03);
            }

          }
        }, pixel, pixel);
      } else {
        head.setImageResource(R.drawable.nearby_list_tx_03);
      }
      ((TextView) view.findViewById(R.id.work_frame_name)).setText(driver.name + "(" + driver.username + ")");
      ((TextView) view.findViewById(R.id.work_frame_company)).setText(driver.companyName);
      ((TextView) view.findViewById(R.id.work_frame_leftgold)).setText(NumberUtils.format(driver.virtual) + "元");
      // A status of 0 is drawn as off duty. Any other value gets the on-duty button background and
      // one of two labels, chosen by mApp.isOrderExcuting(), which loadLocalData sets from
      // countNow.
      if (driver.status == 0) {
        driverStatus.setText("未上班");
        view.findViewById(R.id.work_state_btn).setBackgroundResource(R.drawable.main_tabar_r_btn_03);
      } else {
        view.findViewById(R.id.work_state_btn).setBackgroundResource(R.drawable.main_tabar_r_btn2_03);
        if (mApp.isOrderExcuting()) {
          driverStatus.setText("服务中");
        } else {
          driverStatus.setText("等待接单");
        }
      }

      // Visibility depends on two inputs. A work-car driver with the flag on sees the tob item and
      // not the advanced one; with the flag off, neither. Another driver with the flag on has tob
      // hidden, and advanced is shown only when type equals the full-time value and is otherwise
      // left as it was; with the flag off, both are hidden.
      boolean allowWorkCar = App.me().getSharedPreferences().getBoolean("allowWorkCar", false);
      if (driver.isWorkCar) {
        if (allowWorkCar) {
          view.findViewById(R.id.advanced_work_item).setVisibility(View.GONE);
          view.findViewById(R.id.tob_work_item).setVisibility(View.VISIBLE);
        } else {
          view.findViewById(R.id.advanced_work_item).setVisibility(View.GONE);
          view.findViewById(R.id.tob_work_item).setVisibility(View.GONE);
        }

      } else {
        if (allowWorkCar) {
          view.findViewById(R.id.tob_work_item).setVisibility(View.GONE);
          if ("全职".equals(driver.type)) {
            view.findViewById(R.id.advanced_work_item).setVisibility(View.VISIBLE);

          }
        } else {
          view.findViewById(R.id.advanced_work_item).setVisibility(View.GONE);
          view.findViewById(R.id.tob_work_item).setVisibility(View.GONE);
        }
      }

    }

  }

  /**
   * Receivers are registered and a geocode is requested on every start; onStop unregisters them.
   */
  @Override
  public void onStart() {
    super.onStart();
    regist();
    initSearch();
  }

  @Override
  public void onStop() {
    unregist();
    super.onStop();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Recounts from local data on every resume so changes made on other screens show up.
    loadLocalData();
    // The package is set so the stop-play intent is delivered to this app's own PlayService.
    Intent intent = new Intent(PlayService.ACTION_STOP_PLAY).setPackage(getActivity().getPackageName());
    getActivity().startService(intent);
    // Only work-car drivers get the work-car count refreshed on resume; the refresh item fetches
    // it for every driver.
    if (driver.isWorkCar) {
      getDriverData();
    }
    MobclickAgent.onPageStart("MainScreen"); //统计页面
  }

  /**
   * Two receivers, each with its own filter: one for the refresh and cancel actions, one for
   * location updates.
   */
  private void regist() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(PushReceiver.ACTION_REFRESH_HOME);
    filter.addAction(OrderBaseActivity.ACTION_ORDER_CANCEL);
    getActivity().registerReceiver(homeRefreshReceiver, filter);
    IntentFilter locationFilter = new IntentFilter();
    locationFilter.addAction(BDLocManager.ON_GET_LOCATION);
    getActivity().registerReceiver(locationReciver, locationFilter);
  }

  private void unregist() {
    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
    // here it is caught and printed.
    try {
      getActivity().unregisterReceiver(homeRefreshReceiver);
      getActivity().unregisterReceiver(locationReciver);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
  }

  /**
   * Re-reads the driver and asks for confirmation. When the driver is off duty (status 0),
   * confirming posts online. When on duty, it posts offline only if countTotal is zero, and
   * otherwise speaks a reminder. With no stored driver it only shows a toast.
   */
  private void changeWorkState() {
    driver = mApp.getDriverInfo();
    if (driver != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle("温馨提示");
      if (driver.status == 0) {
        builder.setMessage("是否开始上班？");
      } else {
        builder.setMessage("是否下班？");
      }
      builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

          if (dialog != null) {
            dialog.dismiss();
          }
          if (driver.status == 0) {
            final ShowFragment newFragment = ShowFragment.newInstance("更改中。。。");
            newFragment.show(getActivity().getSupportFragmentManager(), "SHOW");
            // Push is turned on only when it is off and a non-zero driver id is known.
            if (!PushManager.getInstance().isPushTurnedOn(getActivity()) && mApp.getDriverId() != 0L) {
              PushManager.getInstance().turnOnPush(getActivity());
            }
            // The params object supplies the token, appKey and timestamp fields that are sent
            // alongside the id.
            DriverIDParams params = new DriverIDParams(driver.id);

            Request request = new Request(App.me().getApiV1("online"));
            request.setMethod(HttpMethod.Post);
            List<NameValuePair> fields = new LinkedList<NameValuePair>();
            fields.add(new NameValuePair("id", String.valueOf(driver.id)));
            fields.add(new NameValuePair("token", params.getToken()));
            fields.add(new NameValuePair("appKey", params.appKey));
            fields.add(new NameValuePair("timestamp", params.timestamp));

            request.setHttpBody(new UrlEncodedFormBody(fields));

            // Both callbacks dismiss the progress fragment only when it is resumed, and failures
            // are passed to HttpExcept.
            asyncExecutor.execute(request, new HttpModelHandler<ApiResult>() {
              @Override
              protected void onFailure(HttpException e, Response response) {
                if (newFragment != null && newFragment.isResumed()) {
                  newFragment.dismiss();
                }
                new HttpExcept(getActivity()).handleException(e);
              }

              @Override
              protected void onSuccess(ApiResult data, Response res) {
                if (newFragment != null && newFragment.isResumed()) {
                  newFragment.dismiss();
                }
                // A code of 0 means success. The returned record replaces driver, is saved through
                // update(), the header is redrawn and the location service is started. Any other
                // code shows the server's message.
                if (data.code == 0) {
                  driver = data.getData(DriverInfo.class);
                  driver.update();
                  String name = "代驾师傅";
                  if (driver.name != null) {
                    name = driver.name + "师傅";
                  }
                  ToastUtil.showMessage(getActivity(), name + "欢迎,祝您上班愉快");
                  showDriverInfo(driver);
                  // 开启定位
                  Intent intent = new Intent(getActivity(), LocationService.class);
                  intent.setAction(LocationService.ACTION_START_LOCATION);
                  getActivity().startService(intent);

                } else {
                  ToastUtil.showMessage(getActivity(), data.message);
                }

              }
            });
            return;
          }
          // countTotal comes from the last loadLocalData run. For example, 0 new, 0 executing and
          // 1 finished give 1, so the reminder is spoken instead of going offline.
          if (countTotal == 0) {
            final ShowFragment newFragment = ShowFragment.newInstance("更改中。。。");
            newFragment.show(getActivity().getSupportFragmentManager(), "SHOW");
            DriverIDParams params = new DriverIDParams(driver.id);
            Request request = new Request(App.me().getApiV1("offline"));
            request.setMethod(HttpMethod.Post);
            List<NameValuePair> fields = new LinkedList<NameValuePair>();
            fields.add(new NameValuePair("id", String.valueOf(driver.id)));
            fields.add(new NameValuePair("token", params.getToken()));
            fields.add(new NameValuePair("appKey", params.appKey));
            fields.add(new NameValuePair("timestamp", params.timestamp));
            request.setHttpBody(new UrlEncodedFormBody(fields));

            asyncExecutor.execute(request, new HttpModelHandler<ApiResult>() {
              @Override
              protected void onFailure(HttpException e, Response response) {
                if (newFragment != null && newFragment.isResumed()) {
                  newFragment.dismiss();
                }
                new HttpExcept(getActivity()).handleException(e);
              }

              @Override
              protected void onSuccess(ApiResult data, Response res) {
                if (newFragment != null && newFragment.isResumed()) {
                  newFragment.dismiss();
                }
                if (data.code == 0) {
                  driver = data.getData(DriverInfo.class);
                  driver.update();
                  //停止定位
                  Intent intent = new Intent(getActivity(), LocationService.class);
                  intent.setAction(LocationService.ACTION_STOP_LOCATION);
                  getActivity().startService(intent);

                  // HOUR_OF_DAY ranges over 0–23. Hours 5–10 get the morning greeting and 11–17
                  // the midday one, while 18–23 and 0–4 share the night greeting; hour 7, for
                  // example, gets the morning text.
                  Calendar calendar = Calendar.getInstance();
                  long hours = calendar.get(Calendar.HOUR_OF_DAY);
                  if (hours >= 5 && hours <= 10) {
                    ToastUtil.showMessage(getActivity(), "早上好，祝您生活愉快");
                  } else if (hours >= 11 && hours <= 17) {
                    ToastUtil.showMessage(getActivity(), "中午好，祝您生活愉快");
                  } else if (hours >= 18 && hours <= 24) {
                    ToastUtil.showMessage(getActivity(), "晚安，祝您生活愉快");
                  } else if (hours >= 0 && hours <= 4) {
                    ToastUtil.showMessage(getActivity(), "晚安，祝您生活愉快");
                  } else {
                    ToastUtil.showMessage(getActivity(), "祝您生活愉快");
                  }
                  // showDriverInfo on the next line rewrites this label from the returned status.
                  driverStatus.setText("下班状态，不可接单");
                  showDriverInfo(driver);
                } else {
                  ToastUtil.showMessage(getActivity(), data.message);
                }
              }
            });
            return;
          }
          TTSUtils.play("您还有未完成的任务");
        }
      });
      builder.setNegativeButton("取消", null);
      builder.show();
    } else {
      Toast.makeText(getActivity(), "请等待服务器绑定您的设备", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * The statistics items cast the host to MainActivity, so those cases assume the fragment sits in
   * that activity.
   */
  @Override
  public void onClick(View view) {
    Activity activity = getActivity();
    switch (view.getId()) {
      case R.id.work_state_btn:
        changeWorkState();
        break;
      case R.id.new_work_item:
        getActivity().startActivity(new Intent(getActivity(), OrderNewActivity.class));
        break;
      case R.id.now_work_item:
        // Opens the screen for the first executing order in the local store, chosen by subStatus
        // 0–5; any other value opens nothing. For example, subStatus 3 opens the meter screen with
        // requested set to false.
        if (countNow != 0) {
          List<OrderInfo> orders = OrderInfo.findExcuteTask(driver.id);
          if (orders != null && orders.size() > 0) {
            Intent intent = new Intent();
            OrderInfo order = orders.get(0);
            switch (order.subStatus) {
              case 0:
                intent.setClass(getActivity(), OrderAcceptActivity.class);
                intent.putExtra("orderID", order.id);
                startActivity(intent);
                break;
              case 1:
                intent.setClass(getActivity(), OrderStartActivity.class);
                intent.putExtra("orderID", order.id);
                startActivity(intent);
                break;
              case 2:
                intent.setClass(getActivity(), OrderWaitActivity.class);
                intent.putExtra("orderID", order.id);
                startActivity(intent);
                break;
              case 3:
                intent.setClass(getActivity(), OrderTheMeterActivity.class);
                intent.putExtra("orderID", order.id);
                intent.putExtra("requested", false);
                startActivity(intent);
                break;
              case 4:
                intent.setClass(getActivity(), OrderSettleActivity.class);
                intent.putExtra("orderID", order.id);
                startActivity(intent);
                break;
              case 5:
                // Builds a new Intent rather than calling setClass, which has the same effect
                // here.
                intent = new Intent(getActivity(), MiddleWaitActivity.class);//中途等待页面
                intent.putExtra("orderID", order.id);
                startActivity(intent);
                break;
              default:
                break;
            }
          }
        }
        break;
      case R.id.un_work_item:
        getActivity().startActivity(new Intent(getActivity(), OrderReportListActivity.class));
        break;
      case R.id.today_work_item:
        ((MainActivity) activity).selectMenu(R.id.statistics_lay, StatisticsFragment.ORDERSTATIS_TODAY);
        break;
      case R.id.yesterday_work_item:
        ((MainActivity) activity).selectMenu(R.id.statistics_lay, StatisticsFragment.ORDERSTATIS_YESTERDAY);
        break;
      case R.id.noew_month_work_item:
        ((MainActivity) activity).selectMenu(R.id.statistics_lay, StatisticsFragment.ORDERSTATIS_THISMONTH);
        break;
      case R.id.makeup_work_item:
        getActivity().startActivity(new Intent(getActivity(), OrderMakeupActivity.class));
        break;
      // Shows the progress fragment that loadDetailData's callbacks dismiss, then runs a full sync
      // and the work-car count.
      case R.id.refresh_item:
        if (loading != null && loading.isShowing()) {
          loading.dismiss();
        }
        myFragment = ShowFragment.newInstance("加载信息。。。");
        myFragment.show(getActivity().getSupportFragmentManager(), "SHOW");
        loadDetailData();
        getDriverData();
        break;
      case R.id.tob_work_item:
        activity.startActivity(new Intent(getActivity(), WaitingDriverActivity.class));
        break;
      case R.id.advanced_work_item:
        activity.startActivity(new Intent(getActivity(), RequestMeetActivity.class));
        break;
      case R.id.grab_work_item:
        activity.startActivity(new Intent(getActivity(), GrabOneActivity.class));
        break;
      default:
        break;
    }

  }

  /**
   * Requests a reverse geocode of the app's last known location; the result arrives in the
   * listener set up in onAttach. It does nothing when the activity, the application or the
   * location is missing, and prints any exception.
   */
  private void initSearch() {
    try {
      Activity activity = getActivity();
      if (activity != null) {

        // A local variable that hides the mApp field of the same name.
        DriverApp mApp = (DriverApp) activity.getApplication();
        if (mApp != null) {
          Location loc = mApp.getLastKnownLocation();
          if (loc != null) {
            // Converts the platform Location into the map SDK's LatLng.
            LatLng ptCurrent = Utils.convertLocationToGeoPoint(loc);
            // 反Geo搜索
            ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption();
            reverseGeoCodeOption.location(ptCurrent);
            geoCoder.reverseGeoCode(reverseGeoCodeOption);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Posts the driver id, address and coordinates to the v3 indexData endpoint. On success it
   * caches the settings, replaces the driver record, rewrites and reconciles the local order
   * tables, recounts, and fills the statistics labels. A missing driver only shows a toast.
   */
  private void loadDetailData() {
    try {
      Location loc = mApp.getLastKnownLocation();
      // Boxed so that null can stand for having no location fix.
      Double lat = null;
      Double lng = null;
      if (loc != null) {
        lat = loc.getLatitude();
        lng = loc.getLongitude();
      }
      if (driver == null) {
        ToastUtil.showMessage(getActivity(), "没有司机信息，请重新登录");
      } else {

        final Long driverId = driver.id;
        // Built with the address and coordinates, but this method only reads its token, appKey and
        // timestamp.
        LoadDetailParams params = new LoadDetailParams(driverId, lat, lng, driverAddress);

        Request request = new Request(App.me().getApiV3("indexData"));
        request.setMethod(HttpMethod.Post);
        List<NameValuePair> fields = new LinkedList<NameValuePair>();
        fields.add(new NameValuePair("driverId", String.valueOf(driverId)));
        // A null or empty address is sent as a null value, and the coordinates are handled the
        // same way when there is no fix.
        if (driverAddress != null && !driverAddress.equals("")) {
          fields.add(new NameValuePair("address", driverAddress));
        } else {
          fields.add(new NameValuePair("address", null));
        }

        if (lat != null && lng != null) {
          fields.add(new NameValuePair("latitude", String.valueOf(lat)));
          fields.add(new NameValuePair("longitude", String.valueOf(lng)));
        } else {
          fields.add(new NameValuePair("latitude", null));
          fields.add(new NameValuePair("longitude", null));
        }
        fields.add(new NameValuePair("token", params.getTokenNull()));
        fields.add(new NameValuePair("appKey", params.appKey));
        fields.add(new NameValuePair("timestamp", params.timestamp));
        request.setHttpBody(new UrlEncodedFormBody(fields));

        asyncExecutor.execute(request, new HttpModelHandler<ApiResult>() {
          @Override
          protected void onFailure(HttpException e, Response response) {
            if (myFragment != null && myFragment.isResumed()) {
              myFragment.dismiss();
            }
            new HttpExcept(getActivity()).handleException(e);
          }

          @Override
          protected void onSuccess(ApiResult data, Response res) {
            if (myFragment != null && myFragment.isResumed()) {
              myFragment.dismiss();
            }
            if (data.code == 0) {
              JsonObject json = data.data.getAsJsonObject();
              // Six server flags are copied into shared preferences. allowRushOrder controls the
              // grab item in onCreateView and loadLocalData, and allowWorkCar controls the items
              // in showDriverInfo.
              JsonObject setting = json.get("setting").getAsJsonObject();
              Boolean mustMemberInfo = setting.get("mustMemberInfo").getAsBoolean();
              Boolean mustToPlace = setting.get("mustToPlace").getAsBoolean();
              Boolean allowRushOrder = setting.get("allowRushOrder").getAsBoolean();
              Boolean allowDriverZhuandan = setting.get("allowDriverZhuandan").getAsBoolean();
              Boolean allowWorkCar = setting.get("allowWorkCar").getAsBoolean();
              Boolean allowWorkCarZhuandan = setting.get("allowWorkCarZhuandan").getAsBoolean();
              SharedPreferences.Editor editor = App.me().getSharedPreferences().edit();
              editor.putBoolean("mustMemberInfo", mustMemberInfo);
              editor.putBoolean("mustToPlace", mustToPlace);
              editor.putBoolean("allowRushOrder", allowRushOrder);
              editor.putBoolean("allowDriverZhuandan", allowDriverZhuandan);
              editor.putBoolean("allowWorkCar", allowWorkCar);
              editor.putBoolean("allowWorkCarZhuandan", allowWorkCarZhuandan);
              ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
              JsonObject driverDetail = json.get("driver").getAsJsonObject();
              // Parsed from the driver object; workCar and status are then copied explicitly,
              // because the field is named isWorkCar while the JSON key is workCar.
              driver = Json.get()
                  .toObject(driverDetail.toString(), DriverInfo.class);
              Boolean isWorkCar = driverDetail.get("workCar").getAsBoolean();
              int status = driverDetail.get("status").getAsInt();
              driver.isWorkCar = isWorkCar;
              driver.status = status;
              // Saved through update(). loadLocalData afterwards replaces driver with
              // mApp.getDriverInfo(), so the redraw shows whatever that returns.
              driver.update();
              JsonObject statistics = json.get("statistics").getAsJsonObject();
              // Captured as final for the UI runnable below, which skips any element that is JSON
              // null.
              final JsonElement todayIncome = statistics.get("todayIncome");
              final JsonElement todayTasks = statistics.get("todayTasks");
              final JsonElement yesterdayIncome = statistics.get("yesterdayIncome");
              final JsonElement yesterdayTasks = statistics.get("yesterdayTasks");
              final JsonElement thisMonthIncome = statistics.get("thisMonthIncome");
              final JsonElement thisMonthTasks = statistics.get("thisMonthTasks");
              // After this delete, new tasks are written again from the response. The executing
              // and finished lists below are reconciled against whatever findExcuteTask and
              // queryFinishTask return afterwards.
              OrderInfo.deleteByDriverID(driver.id);
              // A JSON-null list of new tasks saves nothing.
              JsonArray newTasks = json.get("newTasks").isJsonNull() ? null : json.get("newTasks").getAsJsonArray();
              if (newTasks != null) {
                for (JsonElement jsonElement : newTasks) {
                  OrderInfo.saveJson(jsonElement);
                }
              }

              // A JSON-null list becomes an empty array so the size check below handles it.
              JsonArray excuteTasks = json.get("excuteTasks").isJsonNull() ? new JsonArray() : json.get("excuteTasks").getAsJsonArray();
              List<OrderInfo> localExcuteTasks = OrderInfo.findExcuteTask(driver.id);
              // Reconciles by id. An empty server list deletes all local executing orders, and an
              // empty local list saves all server ones. Otherwise server ids missing locally are
              // saved and local ids missing on the server are deleted, while ids in both keep
              // their local copy. For example, server {5,7} and local {7,9} save 5, delete 9 and
              // leave 7 untouched.
              if (excuteTasks.isJsonNull() || excuteTasks.size() == 0) {
                if (!Utils.isCollectionEmpty(localExcuteTasks)) {
                  for (OrderInfo orderInfo : localExcuteTasks) {
                    orderInfo.delete();
                  }
                }
              } else {
                if (Utils.isCollectionEmpty(localExcuteTasks)) {
                  for (JsonElement jsonElement : excuteTasks) {
                    OrderInfo.saveJson(jsonElement);
                  }
                } else {
                  for (JsonElement jsonElement : excuteTasks) {
                    boolean flag = false;
                    long excuteId = jsonElement.getAsJsonObject().get("id").getAsLong();
                    for (OrderInfo orderInfo : localExcuteTasks) {
                      long orderId = orderInfo.id;
                      if (excuteId == orderId) {
                        flag = true;
                        break;
                      }
                    }
                    if (!flag) {
                      OrderInfo.saveJson(jsonElement);
                    }
                  }
                  for (OrderInfo orderInfo : localExcuteTasks) {
                    long orderId = orderInfo.id;
                    boolean flag = false;
                    for (JsonElement jsonElement : excuteTasks) {
                      long excuteId = jsonElement.getAsJsonObject().get("id").getAsLong();
                      if (orderId == excuteId) {
                        flag = true;
                        break;
                      }
                    }
                    if (!flag) {
                      orderInfo.delete();
                    }
                  }
                }
              }
              // Finished orders are reconciled by id with the same rules as executing ones.
              JsonArray finishTasks = json.get("finishTasks").isJsonNull() ? new JsonArray() : json.get("finishTasks").getAsJsonArray();
              List<OrderInfo> orders = OrderInfo.queryFinishTask(driver.id);
              if (finishTasks.isJsonNull() || finishTasks.size() == 0) {
                if (!Utils.isCollectionEmpty(orders)) {
                  for (OrderInfo orderInfo : orders) {
                    orderInfo.delete();
                  }
                }
              } else {
                if (Utils.isCollectionEmpty(orders)) {
                  for (JsonElement jsonElement : finishTasks) {
                    OrderInfo.saveJson(jsonElement);
                  }
                } else {
                  for (JsonElement jsonElement : finishTasks) {
                    boolean flag = false;
                    long finishId = jsonElement.getAsJsonObject().get("id").getAsLong();
                    for (OrderInfo orderInfo : orders) {
                      long orderId = orderInfo.id;
                      if (finishId == orderId) {
                        flag = true;
                        break;
                      }
                    }
                    if (!flag) {
                      OrderInfo.saveJson(jsonElement);
                    }
                  }
                  for (OrderInfo orderInfo : orders) {
                    long orderId = orderInfo.id;
                    boolean flag = false;
                    for (JsonElement jsonElement : finishTasks) {
                      long finishId = jsonElement.getAsJsonObject().get("id").getAsLong();
                      if (orderId == finishId) {
                        flag = true;
                        break;
                      }
                    }
                    if (!flag) {
                      orderInfo.delete();
                    }
                  }
                }
              }
              // Recounts and redraws from the tables just rewritten.
              loadLocalData();
              Activity activity = getActivity();
              if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    // JSON nulls leave the previous text. Income values get a currency-sign prefix
                    // and task counts get a unit suffix.
                    if (!todayIncome.isJsonNull()) {
                      ((TextView) view.findViewById(R.id.today_work_gold)).setText("￥" + todayIncome.getAsString());
                    }
                    if (!todayTasks.isJsonNull()) {
                      ((TextView) view.findViewById(R.id.today_work_num)).setText(todayTasks.getAsString() + "单");
                    }
                    if (!yesterdayIncome.isJsonNull()) {
                      ((TextView) view.findViewById(R.id.yesterday_work_gold)).setText(
                          "￥" + yesterdayIncome.getAsString());
                    }
                    if (!yesterdayTasks.isJsonNull()) {
                      ((TextView) view.findViewById(R.id.yesterday_work_num)).setText(
                          yesterdayTasks.getAsString() + "单");
                    }
                    if (!thisMonthIncome.isJsonNull()) {
                      ((TextView) view.findViewById(R.id.tm_work_gold)).setText("￥" + thisMonthIncome.getAsString());
                    }
                    if (!thisMonthTasks.isJsonNull()) {
                      ((TextView) view.findViewById(R.id.tm_work_num)).setText(thisMonthTasks.getAsString() + "单");
                    }
                  }
                });
              }

            } else {
              Toast.makeText(getActivity(), data.message, Toast.LENGTH_SHORT).show();

            }
          }
        });
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Fetches the driver's work-car list and shows its size in workCarNum; for example, a
   * three-element array shows "3". A non-zero code changes nothing, and failures go to HttpExcept.
   */
  private void getDriverData() {
    DriverParams params = new DriverParams(driver.id);
    Request request = new Request(App.me().getApiV1("queryWorkCar"));
    request.setMethod(HttpMethod.Post);
    List<NameValuePair> fields = new LinkedList<NameValuePair>();
    fields.add(new NameValuePair("driverID", String.valueOf(driver.id)));
    fields.add(new NameValuePair("token", params.getToken()));
    fields.add(new NameValuePair("appKey", params.appKey));
    fields.add(new NameValuePair("timestamp", params.timestamp));

    request.setHttpBody(new UrlEncodedFormBody(fields));

    asyncExecutor.execute(request, new HttpModelHandler<ApiResult>() {
      @Override
      protected void onFailure(HttpException e, Response response) {
        new HttpExcept(getActivity()).handleException(e);
      }

      @Override
      protected void onSuccess(ApiResult data, Response res) {
        if (data.code == 0) {
          JsonArray array = data.data.getAsJsonArray();
          // The label is updated only when the data is an array.
          if (array != null) {
            final long work = array.size();

            Activity activity = getActivity();
            if (activity != null) {
              activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                  workCarNum.setText(work + "");

                }
              });

            }
          }
        }

      }
    });
  }

  /**
   * Called by the refresh receiver, by onResume and after each sync. It needs an attached
   * activity, and it uses the inflated view and the current driver.
   */
  public void loadLocalData() {
    Activity activity = getActivity();
    if (activity != null) {
      boolean allowRushOrder = App.me().getSharedPreferences().getBoolean("allowRushOrder", false);
      if (allowRushOrder) {
        view.findViewById(R.id.grab_work_item).setVisibility(View.VISIBLE);
      } else {
        view.findViewById(R.id.grab_work_item).setVisibility(View.GONE);
      }
      // The counts use the id of the driver object held before the reload below.
      countNew = OrderInfo.countNewTask(driver.id);
      countNow = OrderInfo.countExcuteTask(driver.id);
      countDone = OrderInfo.countFinishTask(driver.id);
      newWorkNum.setText(String.valueOf(countNew));
      nowWorkNum.setText(String.valueOf(countNow));
      unWorkNum.setText(String.valueOf(countDone));
      // For example, 2 + 1 + 4 gives a badge of 7 on MainActivity.
      countTotal = countNew + countNow + countDone;
      ((MainActivity) activity).setWorkNum(true, countTotal);
      driver = mApp.getDriverInfo();
      // The executing flag is set before showDriverInfo runs, so the on-duty label matches the new
      // count.
      if (countNow == 0) {
        mApp.setOrderExecute(false);
      } else {
        mApp.setOrderExecute(true);
      }
      showDriverInfo(driver);
    }

  }

  /**
   * Ends the analytics page timing started in onResume.
   */
  @Override
  public void onPause() {
    super.onPause();
    MobclickAgent.onPageEnd("MainScreen");
  }

}
