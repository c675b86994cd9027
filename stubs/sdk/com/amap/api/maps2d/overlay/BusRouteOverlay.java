/*
 * Stand-in for the AMap 2D map SDK's route overlays (com.amap.api.maps2d.overlay), which the
 * current map jar lacks and no served jar can draw without AMap's servers:
 * draws a bus route on the stand-in map (see RouteOverlay).
 */
package com.amap.api.maps2d.overlay;

import android.content.Context;

import com.amap.api.maps2d.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;

public class BusRouteOverlay extends RouteOverlay {
    public BusRouteOverlay(Context context, AMap map, BusPath path, LatLonPoint start, LatLonPoint target) {
        super(context, map, path, start, target);
    }
}
