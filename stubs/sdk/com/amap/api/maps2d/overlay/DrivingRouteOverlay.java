/*
 * Stand-in for the AMap 2D map SDK's route overlays (com.amap.api.maps2d.overlay), which the
 * current map jar lacks and no served jar can draw without AMap's servers:
 * draws a driving route on the stand-in map (see RouteOverlay).
 */
package com.amap.api.maps2d.overlay;

import android.content.Context;

import com.amap.api.maps2d.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;

public class DrivingRouteOverlay extends RouteOverlay {
    public DrivingRouteOverlay(Context context, AMap map, DrivePath path, LatLonPoint start, LatLonPoint target) {
        super(context, map, path, start, target);
    }
}
