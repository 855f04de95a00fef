// Stand-in for the Baidu search SDK's GeoCoder: a reverse geocode answers an address made from the coordinates ("120.1235路" + "30.1235号"), posted to the main looper.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult.ERRORNO;

import java.util.Locale;

public class GeoCoder {
    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (destroyed || option == null) {
            return false;
        }
        final ReverseGeoCodeResult result = lookUp(option.location);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            }
        });
        return true;
    }

    /**
     * Unlike the Baidu SDK, which asks its server for a real address, this stub makes the street
     * and number from the longitude and latitude to four places.
     */
    private static ReverseGeoCodeResult lookUp(LatLng p) {
        if (p == null) {
            return new ReverseGeoCodeResult(ERRORNO.RESULT_NOT_FOUND, null);
        }
        ReverseGeoCodeResult.AddressComponent c = new ReverseGeoCodeResult.AddressComponent();
        c.street = String.format(Locale.US, "%.4f路", p.longitude);
        c.streetNumber = String.format(Locale.US, "%.4f号", p.latitude);
        return new ReverseGeoCodeResult(ERRORNO.NO_ERROR, c);
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
