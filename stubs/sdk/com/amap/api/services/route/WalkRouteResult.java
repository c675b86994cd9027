/*
 * Stand-in for the AMap search SDK (com.amap.api.services), which needs AMap's route server and
 * key: the answer to a walking route search, made by the stand-in RouteSearch.
 */
package com.amap.api.services.route;

import java.util.ArrayList;
import java.util.List;

public class WalkRouteResult extends RouteResult {
    private final List<WalkPath> paths = new ArrayList<WalkPath>();

    WalkRouteResult(RouteSearch.FromAndTo fromAndTo) {
        super(fromAndTo);
        paths.add(new WalkPath(fromAndTo));
    }

    public List<WalkPath> getPaths() {
        return paths;
    }
}
