// Stand-in for the Baidu search SDK's DrivingRouteResult: the route lines found, or none with an error.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class DrivingRouteResult extends SearchResult {
    private final List<DrivingRouteLine> lines;

    DrivingRouteResult(ERRORNO error, List<DrivingRouteLine> lines) {
        super(error);
        this.lines = lines;
    }

    public List<DrivingRouteLine> getRouteLines() {
        return lines;
    }
}
