/*
 * Shows the driver a list of work-car pickup items fetched from the server, lets them move each
 * item through its pickup steps, and refreshes the list on its own. onCreate builds the HTTP
 * executor, the Volley image loader, the list view and its adapter, then starts a one-second
 * Timer. onStart, the list's refresh callback and every successful status action all call
 * loadMore, which replaces driverLst and notifies the adapter. The adapter's getView fills each
 * row, starts a route search for that row's drive time, loads the photo, and binds the dialogs
 * that trigger gotoPick, driverGetOn or complete. The countdown field current is shared between
 * the Timer thread, which lowers it, and the main-thread handler, which checks it and resets it.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.DriverApp;
import com.taltanix.daijia.driver.niuadaijia.app.adapter.AppManager;
import com.taltanix.daijia.driver.niuadaijia.app.common.BitmapCache;
import com.taltanix.daijia.driver.niuadaijia.app.data.WorkcarItemInfo;
import com.taltanix.daijia.driver.niuadaijia.app.model.ApiResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.DriverParams;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.WorkCarParams;
import com.taltanix.daijia.driver.niuadaijia.app.utils.DensityUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.HttpExcept;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExecutor;
import com.litesuits.http.data.Json;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import me.maxwin.view.XListView;

/**
 * Acts as the XListView listener for pull-to-refresh and as the click listener for the refresh
 * button, so both paths lead to the same reload.
 */
public class WaitingDriverActivity extends BaseActivity implements XListView.IXListViewListener, View.OnClickListener {
    private XListView listView;
    private DriverApp mApp;
    /**
     * Backing data for DriverWiteAdapter. loadMore clears it and refills it with each response, so
     * it holds exactly the latest server list and never a merge of old and new lists.
     */
    private List<WorkcarItemInfo> driverLst;
    private DriverWiteAdapter adapter;
    private ImageLoader imageLoader;
    private HttpAsyncExecutor asyncExcutor;
    private Button wait_refresh;
    /**
     * Read once in onCreate from the application object and sent as the acting driver in every
     * request this screen makes.
     */
    private long driverId;
    /**
     * Seconds left until the next automatic refresh. The Timer thread decrements it and MyHandler
     * resets it to 60 once it drops below zero.
     */
    private int current = 60;
    private MyHandler handler;
    Timer timer = new Timer();
    /**
     * Runs on the Timer's own background thread, so it only changes the counter and posts message
     * 1. Every view change is left to the handler on the main thread.
     */
    TimerTask task = new TimerTask() {
        public void run() {
            current--;
            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waiting_driver_activity);

        // One async executor serves all four endpoints, while the Volley queue with BitmapCache is
        // used only for the driver photos in the list rows.
        LiteHttpClient client = LiteHttpClient.newApacheHttpClient(this);
        asyncExcutor = HttpAsyncExecutor.newInstance(client);
        RequestQueue mQueue = Volley.newRequestQueue(this);
        imageLoader = new ImageLoader(mQueue, new BitmapCache());
        mApp = (DriverApp) DriverApp.getContext();

        driverLst = new LinkedList<WorkcarItemInfo>();

        listView = (XListView) findViewById(R.id.waiting_driver_list);
        listView.setXListViewListener(this);
        // Only pull-to-refresh is used, because each reload replaces the whole list, and
        // onLoadMore is left empty to match.
        listView.setPullLoadEnable(false);

        adapter = new DriverWiteAdapter();
        listView.setAdapter(adapter);

        wait_refresh = (Button) findViewById(R.id.waiting_driver_refresh);
        wait_refresh.setOnClickListener(this);

        // The handler is created on the main thread in onCreate, so it posts to the main looper.
        // It must exist before the first tick, which this order ensures.
        handler = new MyHandler(this);
        // First tick after 1000 ms, then one every 1000 ms until onDestroy cancels the timer.
        timer.schedule(task, 1000, 1000);

        // Set before onStart runs, so the first loadMore already sends the real driver id.
        driverId = mApp.getDriverId();
    }

    /**
     * Static, and holding the activity only through a WeakReference, so queued messages do not
     * keep a destroyed activity reachable. A cleared reference makes handleMessage do nothing.
     */
    static class MyHandler extends Handler {
        private WeakReference<WaitingDriverActivity> mOuter;

        public MyHandler(WaitingDriverActivity activity) {
            mOuter = new WeakReference<WaitingDriverActivity>(activity);
        }

        public void handleMessage(Message msg) {
            WaitingDriverActivity outer = mOuter.get();
            if (outer != null) {
                switch (msg.what) {
                    case 1:
                        // Trace: current starts at 60 and each tick subtracts 1, so the 61st tick
                        // leaves -1 and triggers a refresh and a reset to 60. That gives about 61
                        // seconds between automatic refreshes. A manual refresh does not reset the
                        // counter.
                        if (outer.current < 0) {
                            outer.listView.refresh();
                            outer.current = 60;
                        }
                        break;

                    default:
                        break;
                }
            }
        }

    }

    @Override
    protected void onStart() {
        // Reloads every time the screen becomes visible, including on return from the map screen
        // opened by the address button, so item states are current.
        loadMore();
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Analytics page end and page start are reported under the fixed name "SplashScreen" in
        // onPause and onResume.
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Stops further ticks so the background thread does not keep posting to the handler after
        // the activity is gone.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Posts the driver id to the queryWorkCar endpoint and rebuilds the list from the JSON array
     * in data. It is called for the first load, for every refresh and after each successful status
     * action.
     */
    private void loadMore() {
        DriverParams params = new DriverParams(driverId);
        Request request = new Request(App.me().getApiV1("queryWorkCar"));
        request.setMethod(HttpMethod.Post);
        request.setParamModel(params);
        asyncExcutor.execute(request, new HttpModelHandler<ApiResult>() {
            @Override
            protected void onSuccess(ApiResult data, Response res) {
                // The refresh and load-more indicators are stopped on success and on failure
                // alike, so the pull header never stays spinning.
                listView.stopLoadMore();
                listView.stopRefresh();
                // Any nonzero code leaves the current list and adapter untouched, and no message
                // is shown for it.
                if (data.code == 0) {
                    JsonArray lst = data.data.getAsJsonArray();
                    // Clearing first makes the reload a full replacement. Without it, each refresh
                    // would append duplicates of every item.
                    driverLst.clear();
                    for (JsonElement js : lst) {
                        // Each array element is turned back into a string and parsed on its own
                        // into a WorkcarItemInfo.
                        WorkcarItemInfo wkc = Json.get().toObject(js.toString(), WorkcarItemInfo.class);
                        driverLst.add(wkc);
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onFailure(HttpException e, Response res) {
                // Transport errors are passed to HttpExcept for handling. The list keeps what it
                // showed before.
                new HttpExcept(WaitingDriverActivity.this).handleException(e);
                listView.stopLoadMore();
                listView.stopRefresh();
            }
        });
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh, the refresh button and the timer's list refresh all end up running the
        // same reload.
        loadMore();
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * First step for an item in status 0: posts the driver id and item id to goPickup. On code 0
     * the list is reloaded so the row shows its new status and button label; otherwise the
     * server's message is shown.
     */
    private void gotoPick(WorkcarItemInfo driver) {
        WorkCarParams params = new WorkCarParams(driverId, driver.id);
        Request request = new Request(App.me().getApiV1("goPickup"));
        request.setMethod(HttpMethod.Post);
        request.setParamModel(params);
        asyncExcutor.execute(request, new HttpModelHandler<ApiResult>() {
            @Override
            protected void onSuccess(ApiResult data, Response res) {
                if (data.code == 0) {
                    loadMore();
                } else {
                    ToastUtil.showMessage(WaitingDriverActivity.this, data.message);
                }
            }

            @Override
            protected void onFailure(HttpException e, Response res) {
                new HttpExcept(WaitingDriverActivity.this).handleException(e);
            }
        });
    }

    /**
     * Step for status 1: same request shape and result handling as gotoPick, sent to the
     * driverGetOn endpoint.
     */
    private void driverGetOn(WorkcarItemInfo driver) {
        WorkCarParams params = new WorkCarParams(driverId, driver.id);
        Request request = new Request(App.me().getApiV1("driverGetOn"));
        request.setMethod(HttpMethod.Post);
        request.setParamModel(params);
        asyncExcutor.execute(request, new HttpModelHandler<ApiResult>() {
            @Override
            protected void onSuccess(ApiResult data, Response res) {
                if (data.code == 0) {
                    loadMore();
                } else {
                    ToastUtil.showMessage(WaitingDriverActivity.this, data.message);
                }
            }

            @Override
            protected void onFailure(HttpException e, Response res) {
                new HttpExcept(WaitingDriverActivity.this).handleException(e);
            }
        });
    }

    /**
     * Step for status 2: same request shape and result handling, sent to the completePickup
     * endpoint.
     */
    private void complete(WorkcarItemInfo driver) {
        WorkCarParams params = new WorkCarParams(driverId, driver.id);
        Request request = new Request(App.me().getApiV1("completePickup"));
        request.setMethod(HttpMethod.Post);
        request.setParamModel(params);
        asyncExcutor.execute(request, new HttpModelHandler<ApiResult>() {
            @Override
            protected void onSuccess(ApiResult data, Response res) {
                if (data.code == 0) {
                    loadMore();
                } else {
                    ToastUtil.showMessage(WaitingDriverActivity.this, data.message);
                }
            }

            @Override
            protected void onFailure(HttpException e, Response res) {
                new HttpExcept(WaitingDriverActivity.this).handleException(e);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Goes through the list view's refresh rather than calling loadMore directly, so the pull
        // header is shown during the reload.
        if (v == wait_refresh)
            listView.refresh();
    }

    /**
     * Inner class so that getView can read driverLst, imageLoader and mApp and call the three
     * status actions directly.
     */
    class DriverWiteAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return driverLst.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the item, and getView reads driverLst itself.
            return position;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        class ViewHolder {
            ImageView waiting_driver_photo;
            TextView waiting_driver_name, waiting_driver_number, waiting_driver_requesttime, waiting_driver_address_detail, waiting_driver_distance, waiting_driver_arrivetime, waiting_driver_arrvieDistance, waiting_driver_waittime;
            Button waiting_driver_call, waiting_driver_address_btn, waiting_driver_state_btn;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Standard view-holder reuse: child views are looked up only when a row is first
            // inflated and are read back from the tag when the row is recycled.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.waiting_driver_item, null);
                holder.waiting_driver_photo = (ImageView) convertView.findViewById(R.id.waiting_driver_photo);
                holder.waiting_driver_name = (TextView) convertView.findViewById(R.id.waiting_driver_name);
                holder.waiting_driver_number = (TextView) convertView.findViewById(R.id.waiting_driver_number);
                holder.waiting_driver_requesttime = (TextView) convertView.findViewById(R.id.waiting_driver_requesttime);
                holder.waiting_driver_address_detail = (TextView) convertView.findViewById(R.id.waiting_driver_address_detail);
                holder.waiting_driver_distance = (TextView) convertView.findViewById(R.id.waiting_driver_distance);
                holder.waiting_driver_arrivetime = (TextView) convertView.findViewById(R.id.waiting_driver_arrivetime);
                holder.waiting_driver_arrvieDistance = (TextView) convertView.findViewById(R.id.waiting_driver_arrvieDistance);
                holder.waiting_driver_waittime = (TextView) convertView.findViewById(R.id.waiting_driver_waittime);
                holder.waiting_driver_call = (Button) convertView.findViewById(R.id.waiting_driver_call);
                holder.waiting_driver_address_btn = (Button) convertView.findViewById(R.id.waiting_driver_address_btn);
                holder.waiting_driver_state_btn = (Button) convertView.findViewById(R.id.waiting_driver_state_btn);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final WorkcarItemInfo driver = driverLst.get(position);
            if (driver.driverName == null) {
                holder.waiting_driver_name.setText("");
            } else {
                holder.waiting_driver_name.setText(driver.driverName);
            }
            if (driver.driverAccount == null) {
                holder.waiting_driver_number.setText("");
            } else {
                holder.waiting_driver_number.setText("(" + driver.driverAccount + ")");
            }
            // created is taken as epoch milliseconds. A value of 0 shows only the label, and any
            // other value is printed as year-month-day hour:minute.
            if (driver.created == 0) {
                holder.waiting_driver_requesttime.setText("请求时间：");
            } else {
                long transTime = driver.created;
                Date date = new Date(transTime);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE);
                String rtime = format.format(date);
                holder.waiting_driver_requesttime.setText("请求时间：" + rtime);
            }
            if (driver.place == null) {
                holder.waiting_driver_address_detail.setText("请求地址:");
            } else {
                holder.waiting_driver_address_detail.setText("请求地址:" + driver.place);
            }
            // toPlaceDistance is shown exactly as the server sent it, with KM appended and no
            // rounding.
            holder.waiting_driver_distance.setText("司机距离请求地：" + driver.toPlaceDistance + "KM");
            // A finished item shows the arrived text in blue. Otherwise a server time estimate is
            // shown in red, or an empty text when there is none.
            if (driver.orderComplete) {
                holder.waiting_driver_arrivetime.setTextColor(getResources().getColor(R.color.blue));
                holder.waiting_driver_arrivetime.setText("(已到达请求地)");
            } else if (driver.toPlaceTime == null) {
                holder.waiting_driver_arrivetime.setText("");
            } else {
                holder.waiting_driver_arrivetime.setTextColor(getResources().getColor(R.color.red));
                holder.waiting_driver_arrivetime.setText("(大约" + driver.toPlaceTime + "分钟)");
            }
            // The distance and route lines are filled only when the app has a last known location.
            // Without one, those two text views keep whatever a recycled row last showed.
            Location loc = mApp.getLastKnownLocation();
            if (loc != null) {
                LatLng ll = Utils.convertLocationToGeoPoint(loc);
                // Stays 999 when the location cannot be converted, so the row then reads 999.00
                // KM.
                double dis = 999;
                if (ll != null) {
                    LatLng endLatLng = new LatLng(driver.latitude, driver.longitude);
                    // The Baidu distance is in meters and is divided into kilometers, so 1500 m
                    // becomes 1.5.
                    dis = DistanceUtil.getDistance(ll, endLatLng) / 1000;
                    PlanNode startp = PlanNode.withLocation(ll);
                    PlanNode endp = PlanNode.withLocation(endLatLng);
                    DrivingRoutePlanOption routeOption = new DrivingRoutePlanOption();
                    routeOption.from(startp);
                    routeOption.to(endp);
                    // A new driving route search from the driver's position to the item's
                    // coordinates is made each time the row is bound, and its answer arrives later
                    // through the listener.
                    RoutePlanSearch routePlanSearch = RoutePlanSearch.newInstance();
                    routePlanSearch.drivingSearch(routeOption);
                    routePlanSearch.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {
                        @Override
                        public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {

                        }

                        @Override
                        public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {

                        }

                        @Override
                        public void onGetDrivingRouteResult(DrivingRouteResult result) {
                            // A null result or any error code shows a toast. Only a result without
                            // error goes on to read route lines.
                            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                                //提示未找到结果
                                ToastUtil.showMessage(WaitingDriverActivity.this, "抱歉，未能成功预计行程时间");
                            } else if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
                                ToastUtil.showMessage(WaitingDriverActivity.this, "抱歉，未能成功预计行程时间");
                            } else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                                List<DrivingRouteLine> routeLines = result.getRouteLines();
                                if (routeLines != null && routeLines.size() > 0) {
                                    DrivingRouteLine drivingRouteLine = routeLines.get(0);
                                    // The first route line's duration is in seconds and is turned
                                    // into whole minutes by integer division, so 725 s shows as
                                    // 12.
                                    final int time = drivingRouteLine.getDuration();
                                    // The answer is written to the holder on the UI thread. The
                                    // text is set only when the item has a server time estimate.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            int minute = time / 60;

                                            if (driver.toPlaceTime == null) {
                                                holder.waiting_driver_waittime.setText("");
                                            } else {
                                                holder.waiting_driver_waittime.setText("(大约" + String.valueOf(minute) + "分钟)");
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
                // Exactly two fraction digits in the default locale's number format, so 1.5
                // becomes 1.50.
                NumberFormat formater= NumberFormat.getNumberInstance();
                formater.setMaximumFractionDigits(2);
                formater.setMinimumFractionDigits(2);
                String distance = formater.format(dis);
                // An item without a place shows only the label, even though a distance was
                // computed.
                if (driver.place == null) {
                    holder.waiting_driver_arrvieDistance.setText("我距离请求地：");
                } else {
                    holder.waiting_driver_arrvieDistance.setText("我距离请求地：" + distance + "KM");
                }

            }
            // The photo view is tagged with its driver, so a late answer for a recycled row is dropped.
            holder.waiting_driver_photo.setTag(driver);
            if (driver.driverPhoto == null) {
                holder.waiting_driver_photo.setImageResource(R.drawable.photo_of_customer);
            } else {
                // The photo URL is the server base plus /upload/driver/ plus the stored file name,
                // requested at a 50 dp square converted to pixels.
                String imageUrl = App.me().getServer() + "/upload/driver/" + driver.driverPhoto;
                int imgSize = DensityUtil.dip2px(WaitingDriverActivity.this, 50);
                // Volley can call onResponse right away with a null bitmap when the image is not
                // cached. The placeholder covers that case until the real bitmap arrives.
                imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (holder.waiting_driver_photo.getTag() == driver) {
                            holder.waiting_driver_photo.setImageResource(R.drawable.photo_of_customer);
                        }
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (holder.waiting_driver_photo.getTag() != driver) {
                            return;
                        }
                        Bitmap bitmap = response.getBitmap();
                        if (bitmap != null) {
                            // The loaded bitmap is made round before it is shown.
                            bitmap = Utils.toRoundBitmap(bitmap);
                            holder.waiting_driver_photo.setImageBitmap(bitmap);
                        } else {
                            holder.waiting_driver_photo.setImageResource(R.drawable.photo_of_customer);
                        }
                    }
                }, imgSize, imgSize);
            }
            // recycled rows may still carry the disabled state of a cancelled item
            holder.waiting_driver_state_btn.setEnabled(true);
            // Status chooses the button label: 0, 1 and 2 are the three pickup steps, and 3 is
            // shown disabled. The click handler below uses the same numbers.
            if (driver.status == 0) {
                holder.waiting_driver_state_btn.setText("我去接");
            } else if (driver.status == 1) {
                holder.waiting_driver_state_btn.setText("已接到");
            } else if (driver.status == 2) {
                holder.waiting_driver_state_btn.setText("完成");
            } else if (driver.status == 3) {
                holder.waiting_driver_state_btn.setEnabled(false);
                holder.waiting_driver_state_btn.setText("取消接");
            }
            // The listeners are set again on every bind, so a recycled row always acts on the
            // driver item it currently shows.
            holder.waiting_driver_address_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(WaitingDriverActivity.this)
                            .setTitle("信息提示")
                            .setMessage("进入导航")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Only the item's coordinates go to the map screen. After
                                    // starting it, any open OrderAcceptActivity is finished
                                    // through AppManager.
                                    Intent intent = new Intent(WaitingDriverActivity.this, WaitDriverMapActivity.class);
                                    intent.putExtra("driverLatitude", driver.latitude);
                                    intent.putExtra("driverLongitude", driver.longitude);
                                    startActivity(intent);
                                    AppManager.getAppManager().finishActivity(OrderAcceptActivity.class);
                                }
                            })
                            .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).create().show();
                }
            });
            holder.waiting_driver_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(WaitingDriverActivity.this)
                            .setTitle("信息提示")
                            .setMessage("拨打电话")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The item's phone number is dialed only after the
                                    // confirmation dialog is accepted.
                                    Utils.call(WaitingDriverActivity.this, driver.driverPhone);
                                }
                            })
                            .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).create().show();
                }
            });
            holder.waiting_driver_state_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each status opens a confirmation dialog for its own step: 0 goes to
                    // gotoPick, 1 to driverGetOn and 2 to complete. Status 3 has no branch, and
                    // its button is disabled anyway.
                    if (driver.status == 0) {
                        new AlertDialog.Builder(WaitingDriverActivity.this)
                                .setTitle("信息提示")
                                .setMessage("我去接")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        gotoPick(driver);
                                    }
                                })
                                .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).create().show();
                    } else if (driver.status == 1) {
                        new AlertDialog.Builder(WaitingDriverActivity.this)
                                .setTitle("信息提示")
                                .setMessage("已接到")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        driverGetOn(driver);
                                    }
                                })
                                .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).create().show();
                    } else if (driver.status == 2) {
                        new AlertDialog.Builder(WaitingDriverActivity.this)
                                .setTitle("信息提示")
                                .setMessage("完成")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        complete(driver);
                                    }
                                })
                                .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).create().show();
                    }

                }
            });
            // The recycled or newly inflated row is returned with all its texts and listeners
            // bound to this position's item.
            return convertView;
        }

    }

}
