/*
 * Stand-in for the AMap search SDK (com.amap.api.services), which needs AMap's route server and
 * key: the answer to a driving route search, made by the stand-in RouteSearch.
 */
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class DriveRouteResult extends RouteResult {
    final List<DrivePath> paths = new ArrayList<DrivePath>();

    DriveRouteResult(LatLonPoint startPos, LatLonPoint targetPos) {
        super(startPos, targetPos);
    }

    public List<DrivePath> getPaths() {
        return paths;
    }
}
