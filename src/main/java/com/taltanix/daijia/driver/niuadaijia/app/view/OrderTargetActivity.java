/*
 * Lets a driver set a destination and an estimated trip time for an order, then start the drive.
 * Typing in the address field runs a nearby POI search around the last known location, and the
 * results fill the index-aligned poiNames and poiInfos lists and the dropdown adapter. Picking a
 * suggestion, or loading the client's saved address from getMemberAccountInfo when the screen
 * opens, stores poiLatLng and asks for a driving route; the first route's duration, in minutes,
 * fills the time field. Confirming sends startDrive with the destination, a computed return time
 * and the driver's position, sets the order's sub-status to 3 and moves on to
 * OrderTheMeterActivity.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.taltanix.daijia.driver.niuadaijia.R;
import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.model.ApiResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.MemberdParams;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.StartDriveParams;
import com.taltanix.daijia.driver.niuadaijia.app.utils.HttpExcept;
import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;
import com.taltanix.daijia.driver.niuadaijia.app.utils.Utils;
import com.taltanix.daijia.driver.niuadaijia.app.view.fragment.ShowFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExecutor;
import com.litesuits.http.data.NameValuePair;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.content.UrlEncodedFormBody;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds the address, time and checkbox views, the two search clients and the suggestion lists, all
 * shared between the text watcher, the POI listener, the route callback and the confirm handler.
 */
public class OrderTargetActivity extends OrderBaseActivity implements View.OnClickListener,OnGetRoutePlanResultListener {
    private AutoCompleteTextView searchEdt;
    /**
     * Trip time in whole minutes; filled from a route estimate or typed by the driver, and later
     * multiplied to milliseconds in onClick.
     */
    private EditText timeEditor;
    /**
     * When checked, a destination becomes mandatory and isWannaWc is sent as 1.
     */
    private CheckBox setCheck;
    private Button confirmButton;
    /**
     * One executor shared by the getMemberAccountInfo and startDrive requests; created in onCreate
     * before loadAddress runs.
     */
    private HttpAsyncExecutor asyncExecutor;
    private PoiSearch mPoiSearch;
    /**
     * Suggestion names shown by the adapter. Kept index-aligned with poiInfos, so a dropdown
     * position picks the matching PoiInfo.
     */
    private List<String> poiNames = new LinkedList<>();
    /**
     * PoiInfo objects for the current suggestions, in the same order as poiNames.
     */
    private List<PoiInfo> poiInfos = new LinkedList<>();
    private ProgressDialog progressDialog;
    /**
     * Its results come back to this activity through onGetDrivingRouteResult.
     */
    private RoutePlanSearch routePlanSearch;
    /**
     * Replaced by a new instance on each POI result, so code that holds it must read the field
     * again rather than keep an old reference.
     */
    private ArrayAdapter<String> adapter;
    /**
     * Destination coordinates. Null until a suggestion is picked or saved coordinates are loaded,
     * and again whenever the text changes; startDrive then sends -1.0 for both.
     */
    private LatLng poiLatLng=null;

    /**
     * Wires views, search clients and the adapter, then starts the address load before attaching
     * the text watcher.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_target_activity);
        searchEdt = (AutoCompleteTextView) this.findViewById(R.id.recar_add_edt);

        timeEditor = (EditText) this.findViewById(R.id.recar_time_edt);
        setCheck = (CheckBox) this.findViewById(R.id.set_check);
        confirmButton=(Button) this.findViewById(R.id.recar_commit_btn);
        confirmButton.setOnClickListener(this);
        mPoiSearch = PoiSearch.newInstance();
        mPoiSearch.setOnGetPoiSearchResultListener(poiListener);
        routePlanSearch = RoutePlanSearch.newInstance();
        routePlanSearch.setOnGetRoutePlanResultListener(this);
        // The adapter is backed by poiNames itself, so adding to or clearing the adapter changes
        // that list directly.
        adapter = new ArrayAdapter<>(this,R.layout.search_address_item,R.id.search_result,poiNames);
        searchEdt.setAdapter(adapter);
        searchEdt.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Index into a copy so the size check and the get see the same contents even
                    // if a new search result clears poiInfos in between.
                    List<PoiInfo> infos = new LinkedList<>();
                    infos.addAll(poiInfos);
                    // A position past the end of the copy, possible after a newer result shrank
                    // the list, is ignored and nothing is stored.
                    if (infos.size() > position) {
                        PoiInfo poiInfo = infos.get(position);
                        // Stored even when no location is known, so startDrive can still send the
                        // picked coordinates while the time field stays for manual entry.
                        poiLatLng=poiInfo.location;
                        Location location = mApp.getLastKnownLocation();
                        // The route runs from the last known position to the picked POI; its
                        // answer arrives asynchronously in onGetDrivingRouteResult.
                        if (location != null) {
                            LatLng latLng = Utils.convertLocationToGeoPoint(location);
                            PlanNode startPlanNode = PlanNode.withLocation(latLng);
                            PlanNode endPlanNode = PlanNode.withLocation(poiInfo.location);
                            DrivingRoutePlanOption drivingRoutePlanOption = new DrivingRoutePlanOption();
                            drivingRoutePlanOption.from(startPlanNode);
                            drivingRoutePlanOption.to(endPlanNode);
                            routePlanSearch.drivingSearch(drivingRoutePlanOption);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    MobclickAgent.reportError( OrderTargetActivity.this,e);
                }
            }
        });
        // A threshold of 1 shows the dropdown as soon as one character is present.
        searchEdt.setThreshold(1);
        LiteHttpClient client = LiteHttpClient.newApacheHttpClient(this);
        // Must come before loadAddress, which posts its request through this executor.
        asyncExecutor = HttpAsyncExecutor.newInstance(client);

        // The load is asynchronous, so its setText lands after the watcher below is attached and
        // triggers it like typed text.
        loadAddress();

        searchEdt.addTextChangedListener(new TextWatcher(){

            @Override
            public void afterTextChanged(Editable s) {
                // A picked suggestion or loaded address sets its coordinates after its text.
                poiLatLng=null;
                Location location = mApp.getLastKnownLocation();
                // A search needs both a known position and non-empty text; otherwise the old
                // suggestions are dropped so a stale index cannot be picked.
                if (location!=null&&!TextUtils.isEmpty(s.toString())) {
                    LatLng latLng = Utils.convertLocationToGeoPoint(location);
                    PoiNearbySearchOption poiNearbySearchOption = new PoiNearbySearchOption();
                    poiNearbySearchOption.location(latLng);
                    poiNearbySearchOption.keyword(s.toString());
                    mPoiSearch.searchNearby(poiNearbySearchOption);
                }else {
                    // adapter.clear() empties its backing list poiNames as well; poiInfos is
                    // cleared so the two lists stay the same length.
                    adapter.clear();
                    poiNames.clear();
                    poiInfos.clear();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

        });
    }

    /**
     * Page timing is closed here and reopened in onResume, bracketing each visible period with the
     * session pause and resume calls.
     */
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onDestroy() {
        // Both search clients are released here; callbacks that arrive after this point are not
        // expected to be served.
        mPoiSearch.destroy();
        routePlanSearch.destroy();
        super.onDestroy();
    }

    /**
     * Fetches the client's stored destination by phone number, shows a loading dialog until the
     * answer or failure, and on success puts the address into the field and, if coordinates exist,
     * sets poiLatLng and requests a route estimate.
     */
    private void loadAddress(){
        try {
            final ShowFragment myFragment = ShowFragment.newInstance("正在加载客户常用目的...");
            myFragment.show(getSupportFragmentManager(), "SHOW");
            // The params object is built only for its token, appKey and timestamp, which go into
            // the form next to the phone number.
            MemberdParams param = new MemberdParams(orderInfo.clientPhone);
            Request request = new Request(App.me().getApiV1("getMemberAccountInfo"));
            request.setMethod(HttpMethod.Post);
            List<NameValuePair> list = new LinkedList<>();
            list.add(new NameValuePair("phone", String.valueOf(orderInfo.clientPhone)));
            list.add(new NameValuePair("token", param.getToken()));
            list.add(new NameValuePair("appKey", param.appKey));
            list.add(new NameValuePair("timestamp", param.timestamp));
            request.setHttpBody(new UrlEncodedFormBody(list));
            asyncExecutor.execute(request, new HttpModelHandler<ApiResult>() {
                @Override
                protected void onFailure(HttpException e, Response res) {
                    new HttpExcept(OrderTargetActivity.this).handleException(e);
                    if (myFragment != null && myFragment.isVisible()) {
                        myFragment.dismiss();
                    }

                }

                @Override
                protected void onSuccess(final ApiResult result, Response res) {

                    // The JSON is read and the views are changed inside runOnUiThread, so the
                    // field, toast and route request all start from the main thread.
                    runOnUiThread(new Runnable() {
                        @SuppressLint("CommitPrefEdits")
                        @Override
                        public void run() {
                            if (myFragment != null && myFragment.isVisible()) {
                                myFragment.dismiss();
                            }

                            // Code 0 means success; any other code shows the server's message and
                            // leaves the field empty.
                            if (result.code == 0) {
                                JsonObject jsonObject=result.data.getAsJsonObject();
                                JsonElement address=jsonObject.get("address");
                                JsonElement lng=jsonObject.get("addressLng");
                                JsonElement lat=jsonObject.get("addressLat");
                                // The address gates everything; coordinates are used only when
                                // both longitude and latitude are non-null.
                                if (!address.isJsonNull()){
                                    // setText fires the text watcher, which also starts a nearby
                                    // search for this address and shows its suggestions.
                                    searchEdt.setText(address.getAsString());
                                    Location location = mApp.getLastKnownLocation();
                                    if (!lng.isJsonNull()&&!lat.isJsonNull()){
                                        double longitude=lng.getAsDouble();
                                        double latitude=lat.getAsDouble();
                                        // LatLng takes latitude first, so addressLat 30.5 and
                                        // addressLng 114.3 become LatLng(30.5, 114.3). It is
                                        // assigned after setText, since the watcher run by setText
                                        // resets the field.
                                        poiLatLng=new LatLng(latitude,longitude);
                                        if (location!=null){
                                            PlanNode startPlanNode = PlanNode.withLocation(Utils.convertLocationToGeoPoint(location));
                                            PlanNode endPlanNode = PlanNode.withLocation(poiLatLng);
                                            DrivingRoutePlanOption drivingRoutePlanOption = new DrivingRoutePlanOption();
                                            drivingRoutePlanOption.from(startPlanNode);
                                            drivingRoutePlanOption.to(endPlanNode);
                                            routePlanSearch.drivingSearch(drivingRoutePlanOption);
                                        }
                                    }
                                }
                            }else {
                                Toast.makeText(OrderTargetActivity.this,result.message,Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            MobclickAgent.reportError( this,e);
        }
    }

    /**
     * Three cases: checkbox on with no address shows a prompt; an address present requires a time
     * and then asks for confirmation; checkbox off with no address asks for confirmation and sends
     * an empty destination.
     */
    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.recar_commit_btn){
            final String address=searchEdt.getText().toString();
            if (setCheck.isChecked() && TextUtils.isEmpty(address)){
                ToastUtil.showMessage(this,"你选择了请求接，请输入目的地。");
            }else if (!TextUtils.isEmpty(address)){
                // The time is required only when an address is given, and it is read as whole
                // minutes in the send below.
                if (TextUtils.isEmpty(timeEditor.getText().toString())){
                    ToastUtil.showMessage(this,"请输入行程时间");
                }else{
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("确定");
                        builder.setMessage("确定出发？");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Order state is saved and the next screen opened before the
                                // request is built; finish() does not end this method, so the send
                                // below still runs.
                                dialog.dismiss();
                                // The same sub-status value 3 is set in both confirm branches
                                // before OrderTheMeterActivity opens.
                                orderInfo.subStatus = 3;
                                orderInfo.update();
                                Intent intent = new Intent(OrderTargetActivity.this, OrderTheMeterActivity.class);
                                intent.putExtra("orderID", orderID);
                                intent.putExtra("requested", false);
                                startActivity(intent);
                                finish();

                                Location location = mApp.getLastKnownLocation();
                                // Without a last known location startDrive still goes out, with
                                // -1.0 for the driver's position, since the order has moved on.
                                if (location == null) {
                                    location = new Location("");
                                    location.setLatitude(-1.0);
                                    location.setLongitude(-1.0);
                                }
                                if (location != null) {
                                    double latitude=-1.0;
                                    double longitude=-1.0;
                                    // Coordinates go out only if a suggestion or loaded address
                                    // supplied them; free-typed text with no pick keeps -1.0 for
                                    // both.
                                    if (poiLatLng!=null) {
                                        latitude=poiLatLng.latitude;
                                        longitude=poiLatLng.longitude;
                                    }
                                    int isWannaWc=0;
                                    if (setCheck.isChecked()){
                                        isWannaWc=1;
                                    }
                                    // Minutes become an absolute time: for "20", timer is
                                    // 20*60*1000 = 1,200,000 ms and workCartime is the current
                                    // epoch milliseconds plus that.
                                    long timer=Long.parseLong(timeEditor.getText().toString())*60*1000;
                                    long currentTime=System.currentTimeMillis();
                                    long workCartime=currentTime+timer;
                                    // The same values are also listed one by one in the form
                                    // below; from this object only the token, appKey and timestamp
                                    // are used.
                                    StartDriveParams params = new StartDriveParams(orderInfo.driverId, orderInfo.id, address, latitude, longitude, orderInfo.timerTapTime, isWannaWc, workCartime, location.getLatitude(), location.getLongitude(), orderInfo.outsetTime);
                                    Request request = new Request(App.me().getApiV1("startDrive"));
                                    request.setMethod(HttpMethod.Post);
                                    List<NameValuePair> list = new LinkedList<>();
                                    list.add(new NameValuePair("driverID", String.valueOf(orderInfo.driverId)));
                                    list.add(new NameValuePair("orderID", String.valueOf(orderInfo.id)));
                                    list.add(new NameValuePair("toPlace", address));
                                    list.add(new NameValuePair("toPlaceLatitude", String.valueOf(latitude)));
                                    list.add(new NameValuePair("toPlaceLongitude", String.valueOf(longitude)));
                                    list.add(new NameValuePair("arriveTime", String.valueOf(orderInfo.timerTapTime)));
                                    list.add(new NameValuePair("isWannaWc", String.valueOf(isWannaWc)));
                                    list.add(new NameValuePair("workCarTime", String.valueOf(workCartime)));
                                    list.add(new NameValuePair("driverLatitude", String.valueOf(location.getLatitude())));
                                    list.add(new NameValuePair("driverLongitude", String.valueOf(location.getLongitude())));
                                    list.add(new NameValuePair("startDriveTime", String.valueOf(orderInfo.outsetTime)));
                                    list.add(new NameValuePair("token", params.getToken()));
                                    list.add(new NameValuePair("appKey", params.appKey));
                                    list.add(new NameValuePair("timestamp", params.timestamp));
                                    request.setHttpBody(new UrlEncodedFormBody(list));
                                    // A successful reply is not examined; only failures are passed
                                    // to HttpExcept, after this screen has already been finished.
                                    asyncExecutor.execute(request,new HttpModelHandler<ApiResult>(){
                                        @Override
                                        protected void onFailure(HttpException e, Response res) {
                                            new HttpExcept(OrderTargetActivity.this).handleException(e);
                                        }

                                        @Override
                                        protected void onSuccess(ApiResult result, Response res) {

                                        }
                                    });

                                }
                            }
                        });
                        // Cancel only closes the dialog; nothing is saved or sent.
                        builder.setNegativeButton("取消", null);
                        builder.show();
                    }catch (Exception e){
                        e.printStackTrace();
                        MobclickAgent.reportError( this,e);
                    }
                }
            }else{
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("温馨提示");
                    builder.setMessage("确定出发？");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The driver's position is read inside the click, so it is current as
                            // of confirmation rather than as of the button press.
                            dialog.dismiss();
                            Location location = mApp.getLastKnownLocation();
                            // Without a last known location the driver's position goes as -1.0.
                            if (location == null) {
                                location = new Location("");
                                location.setLatitude(-1.0);
                                location.setLongitude(-1.0);
                            }
                            if (location != null) {
                                // With no destination, toPlace is empty, both destination
                                // coordinates are -1.0, isWannaWc is 0 and workCarTime is 0.
                                StartDriveParams params = new StartDriveParams(orderInfo.driverId, orderInfo.id, "", -1.0d, -1.0d, orderInfo.timerTapTime, 0, 0, location.getLatitude(), location.getLongitude(), orderInfo.outsetTime);
                                Request request = new Request(App.me().getApiV1("startDrive"));
                                request.setMethod(HttpMethod.Post);
                                List<NameValuePair> list = new LinkedList<>();
                                list.add(new NameValuePair("driverID", String.valueOf(orderInfo.driverId)));
                                list.add(new NameValuePair("orderID", String.valueOf(orderInfo.id)));
                                list.add(new NameValuePair("toPlace", ""));
                                list.add(new NameValuePair("toPlaceLatitude", String.valueOf(-1.0d)));
                                list.add(new NameValuePair("toPlaceLongitude", String.valueOf(-1.0d)));
                                list.add(new NameValuePair("arriveTime", String.valueOf(orderInfo.timerTapTime)));
                                list.add(new NameValuePair("isWannaWc", String.valueOf(0)));
                                list.add(new NameValuePair("workCarTime", String.valueOf(0)));
                                list.add(new NameValuePair("driverLatitude", String.valueOf(location.getLatitude())));
                                list.add(new NameValuePair("driverLongitude", String.valueOf(location.getLongitude())));
                                list.add(new NameValuePair("startDriveTime", String.valueOf(orderInfo.outsetTime)));
                                list.add(new NameValuePair("token", params.getToken()));
                                list.add(new NameValuePair("appKey", params.appKey));
                                list.add(new NameValuePair("timestamp", params.timestamp));
                                request.setHttpBody(new UrlEncodedFormBody(list));
                                asyncExecutor.execute(request,new HttpModelHandler<ApiResult>(){
                                    @Override
                                    protected void onFailure(HttpException e, Response res) {
                                        new HttpExcept(OrderTargetActivity.this).handleException(e);
                                    }

                                    @Override
                                    protected void onSuccess(ApiResult result, Response res) {

                                    }
                                });

                            }
                            // Unlike the destination branch, the request is sent first and the
                            // screen changes afterwards.
                            orderInfo.subStatus = 3;
                            orderInfo.update();
                            Intent intent = new Intent(OrderTargetActivity.this, OrderTheMeterActivity.class);
                            intent.putExtra("orderID", orderID);
                            intent.putExtra("requested", false);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.show();
                }catch (Exception e){
                    e.printStackTrace();
                    MobclickAgent.reportError( this,e);
                }
            }
        }
    }

    /**
     * Turns the first route's duration into whole minutes for the time field; any error leaves the
     * field as it was and shows a toast.
     */
    @Override
    public void onGetDrivingRouteResult(DrivingRouteResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            ToastUtil.showMessage(this,"抱歉，未能成功预计行程时间");
            return;
        }

        if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
            ToastUtil.showMessage(this,"抱歉，未能成功预计行程时间");
            return;
        }

        if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            List<DrivingRouteLine> routes = result.getRouteLines();
            if (routes != null && routes.size() > 0) {
                // Only the first route line is used, even when several are returned.
                DrivingRouteLine route = routes.get(0);
                final int duration = route.getDuration();
                // Integer division truncates: a duration of 1,530 gives 25, and anything under 60
                // gives 0.
                final int durationMinute = duration / 60;
                // This overwrites whatever the driver typed in the time field.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timeEditor.setText(String.valueOf(durationMinute));
                    }
                });
            }
        }
    }

    /**
     * Only driving searches are started here, so the transit and walking callbacks have nothing to
     * handle.
     */
    @Override
    public void onGetTransitRouteResult(TransitRouteResult result) {

    }

    @Override
    public void onGetWalkingRouteResult(WalkingRouteResult result) {

    }

    /**
     * A field initializer, so it exists before onCreate registers it; it reads the adapter field
     * only when a result arrives.
     */
    OnGetPoiSearchResultListener poiListener = new OnGetPoiSearchResultListener() {
        public void onGetPoiResult(PoiResult result) {
            // A failed or empty search keeps the previous suggestions and adapter as they were.
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                return;
            }
            adapter.clear();
            poiNames.clear();
            poiInfos.clear();
            // poiInfos is filled first so the loop below adds names in the same order.
            poiInfos.addAll(result.getAllPoi());
            // A fresh adapter over the same poiNames list; each add appends a name to poiNames in
            // poiInfos order, keeping the two lists index-aligned.
            adapter= new ArrayAdapter<>(OrderTargetActivity.this,R.layout.search_address_item,R.id.search_result,poiNames);
            for (PoiInfo poiInfo:poiInfos){
                adapter.add(poiInfo.name);
            }
            // The new adapter is attached and refreshed on the main thread, because the views must
            // not be touched from the search callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    searchEdt.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        public void onGetPoiDetailResult(PoiDetailResult result) {
        }
    };
}
