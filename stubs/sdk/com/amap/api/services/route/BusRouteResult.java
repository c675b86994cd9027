/*
 * Stand-in for the AMap search SDK (com.amap.api.services), which needs AMap's route server and
 * key: the answer to a bus route search, made by the stand-in RouteSearch.
 */
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class BusRouteResult extends RouteResult {
    final List<BusPath> paths = new ArrayList<BusPath>();

    BusRouteResult(LatLonPoint startPos, LatLonPoint targetPos) {
        super(startPos, targetPos);
    }

    public List<BusPath> getPaths() {
        return paths;
    }
}
