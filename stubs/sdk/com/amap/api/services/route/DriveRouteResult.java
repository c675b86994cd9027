/*
 * Stand-in for the AMap search SDK (com.amap.api.services), which needs AMap's route server and
 * key: the answer to a driving route search, made by the stand-in RouteSearch.
 */
package com.amap.api.services.route;

import java.util.ArrayList;
import java.util.List;

public class DriveRouteResult extends RouteResult {
    private final List<DrivePath> paths = new ArrayList<DrivePath>();

    DriveRouteResult(RouteSearch.FromAndTo fromAndTo) {
        super(fromAndTo);
        paths.add(new DrivePath(fromAndTo));
    }

    public List<DrivePath> getPaths() {
        return paths;
    }
}
