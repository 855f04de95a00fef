// Stand-in for the Baidu demo's DrivingRouteOverlay: puts start and end markers of a driving route on a BaiduMap and centres the map between them.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouteOverlay implements BaiduMap.OnMarkerClickListener {
    private final BaiduMap map;
    private final List<Overlay> added = new ArrayList<>();
    private DrivingRouteLine route;

    public DrivingRouteOverlay(BaiduMap map) {
        this.map = map;
    }

    public void setData(DrivingRouteLine route) {
        this.route = route;
    }

    public BitmapDescriptor getStartMarker() {
        return null;
    }

    public BitmapDescriptor getTerminalMarker() {
        return null;
    }

    /**
     * Unlike the Baidu demo overlay, which also draws the route's polyline, this stub adds only
     * the start and end markers.
     */
    public void addToMap() {
        removeFromMap();
        if (route == null) {
            return;
        }
        added.add(map.addOverlay(new MarkerOptions().position(route.getStartLocation()).icon(getStartMarker())));
        added.add(map.addOverlay(new MarkerOptions().position(route.getEndLocation()).icon(getTerminalMarker())));
    }

    public void removeFromMap() {
        for (Overlay o : added) {
            o.remove();
        }
        added.clear();
    }

    /**
     * Only centres on the midpoint; it does not zoom to fit both ends.
     */
    public void zoomToSpan() {
        if (route == null) {
            return;
        }
        LatLng a = route.getStartLocation(), b = route.getEndLocation();
        LatLng mid = new LatLng((a.latitude + b.latitude) / 2, (a.longitude + b.longitude) / 2);
        map.animateMapStatus(MapStatusUpdateFactory.newLatLng(mid));
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
}
