/*
 * Stand-in for the AMap search SDK (com.amap.api.services), which needs AMap's route server and
 * key: a computed route, as a list of points from the start to the target: the straight line,
 * with the points at one and two thirds of the way between.
 */
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class Path {
    private final List<LatLonPoint> polyline = new ArrayList<LatLonPoint>();

    Path(RouteSearch.FromAndTo fromAndTo) {
        LatLonPoint from = fromAndTo.from;
        LatLonPoint to = fromAndTo.to;
        for (int i = 0; i <= 3; i++) {
            polyline.add(new LatLonPoint(
                    from.getLatitude() + (to.getLatitude() - from.getLatitude()) * i / 3,
                    from.getLongitude() + (to.getLongitude() - from.getLongitude()) * i / 3));
        }
    }

    /** The points of the route, start first; read by the stand-in route overlays. */
    public List<LatLonPoint> getPolyline() {
        return polyline;
    }
}
