// Stand-in for the Baidu search SDK's GeoCodeResult: only a type here, since no forward geocode is made.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
    GeoCodeResult(ERRORNO error) {
        super(error);
    }
}
