/*
 * Sends the app's last known location for the current driver ID to the server, once per start
 * request. It skips the upload when the action, the location or the driver ID is missing, and it
 * marks the upload time before sending. On a zero result code it records the location as the last
 * uploaded one. Every path ends with stopSelf for its own start ID.
 */
package com.taltanix.daijia.driver.niuadaijia.app.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import com.taltanix.daijia.driver.niuadaijia.app.App;
import com.taltanix.daijia.driver.niuadaijia.app.DriverApp;
import com.taltanix.daijia.driver.niuadaijia.app.model.ApiResult;
import com.taltanix.daijia.driver.niuadaijia.app.model.params.LocationParams;
import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExecutor;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;

/**
 * 上传司机的最后位置, 完成后停止
 */
public class UploadService extends Service {

    public static final String ACTION_UPLOAD_DRIVER_STATUS = "com.taltanix.daijia.driver.niuadaijia.app.ACTION_UPLOAD_DRIVER_STATUS";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final DriverApp app = (DriverApp) DriverApp.getContext();
        final Location location = app.getLastKnownLocation();
        long driverId = app.getDriverId();
        if (intent == null || !ACTION_UPLOAD_DRIVER_STATUS.equals(intent.getAction())
                || location == null || driverId == 0) {
            // stopSelf with a startId takes effect only when it is the most recent start, so a
            // newer request keeps the service running.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The timestamp is set when sending begins, whether or not the upload later succeeds.
        App.sLastPositonUploaded = System.currentTimeMillis();
        LocationParams param = new LocationParams(driverId, location.getLatitude(), location.getLongitude());
        Request request = new Request(App.me().getApiV1("uploadPosition"));
        request.setMethod(HttpMethod.Post);
        request.setParamModel(param);
        LiteHttpClient client = LiteHttpClient.newApacheHttpClient(this);
        HttpAsyncExecutor.newInstance(client).execute(request, new HttpModelHandler<ApiResult>() {
            @Override
            protected void onSuccess(ApiResult result, Response resp) {
                // Only a zero code updates the last uploaded location; other codes and request
                // failures leave it unchanged.
                if (result.code == 0) {
                    app.setLastUploadLoacation(location);
                }
                stopSelf(startId);
            }

            @Override
            protected void onFailure(HttpException e, Response resp) {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }
}
