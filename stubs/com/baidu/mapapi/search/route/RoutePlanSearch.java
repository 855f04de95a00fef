// Stand-in for the Baidu search SDK's RoutePlanSearch: a driving route is the straight line between the two points, driven at 30 km/h; the result is posted to the main looper.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult.ERRORNO;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.Collections;

public class RoutePlanSearch {
    private static final double SPEED_M_PER_S = 30000 / 3600.0;
    private OnGetRoutePlanResultListener listener;
    private boolean destroyed;

    private RoutePlanSearch() {
    }

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    public boolean drivingSearch(DrivingRoutePlanOption option) {
        if (destroyed || option == null) {
            return false;
        }
        final DrivingRouteResult result = plan(option.from, option.to);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onGetDrivingRouteResult(result);
                }
            }
        });
        return true;
    }

    /**
     * Unlike the Baidu SDK, which plans a route along roads, this stub uses the straight-line
     * distance at 30 km/h, so 1000 m gives 120 s.
     */
    private static DrivingRouteResult plan(PlanNode from, PlanNode to) {
        LatLng a = from == null ? null : from.getLocation();
        LatLng b = to == null ? null : to.getLocation();
        if (a == null || b == null) {
            return new DrivingRouteResult(ERRORNO.RESULT_NOT_FOUND, null);
        }
        double metres = DistanceUtil.getDistance(a, b);
        int seconds = (int) Math.round(metres / SPEED_M_PER_S);
        DrivingRouteLine line = new DrivingRouteLine(a, b, (int) Math.round(metres), seconds);
        return new DrivingRouteResult(ERRORNO.NO_ERROR, Collections.singletonList(line));
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
