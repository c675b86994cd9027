/*
 * Stand-in for the AMap search SDK (com.amap.api.services), which needs AMap's route server and
 * key: the answer to a bus route search, made by the stand-in RouteSearch.
 */
package com.amap.api.services.route;

import java.util.ArrayList;
import java.util.List;

public class BusRouteResult extends RouteResult {
    private final List<BusPath> paths = new ArrayList<BusPath>();

    BusRouteResult(RouteSearch.FromAndTo fromAndTo) {
        super(fromAndTo);
        paths.add(new BusPath(fromAndTo));
    }

    public List<BusPath> getPaths() {
        return paths;
    }
}
