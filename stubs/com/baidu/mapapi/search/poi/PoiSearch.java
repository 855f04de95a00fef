// Stand-in for the Baidu search SDK's PoiSearch: a nearby search finds one place named by the keyword at the search centre, posted to the main looper.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult.ERRORNO;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    private OnGetPoiSearchResultListener listener;
    private boolean destroyed;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchNearby(PoiNearbySearchOption option) {
        if (destroyed || option == null) {
            return false;
        }
        final PoiResult result = find(option);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onGetPoiResult(result);
                }
            }
        });
        return true;
    }

    /**
     * Unlike the Baidu SDK, which searches its server for places, this stub returns one place
     * named by the keyword and set at the search centre.
     */
    private static PoiResult find(PoiNearbySearchOption option) {
        if (option.keyword == null || option.keyword.trim().isEmpty() || option.location == null) {
            return new PoiResult(ERRORNO.RESULT_NOT_FOUND, null);
        }
        PoiInfo place = new PoiInfo();
        place.name = option.keyword;
        place.location = option.location;
        List<PoiInfo> pois = new ArrayList<>();
        pois.add(place);
        return new PoiResult(ERRORNO.NO_ERROR, pois);
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
