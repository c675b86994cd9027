/*
 * Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), which draws nothing without AMap's tile
 * servers and key: a line kept by the stand-in AMap (a route drawn by a route overlay).
 */
package com.amap.api.maps2d.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
    private final List<LatLng> points;
    private boolean visible = true;

    /** Made by AMap.addPolyline. */
    public Polyline(PolylineOptions options) {
        this.points = new ArrayList<LatLng>(options.points);
    }

    /** Read by the stand-in map to draw the line. */
    public List<LatLng> getPoints() {
        return points;
    }

    public void remove() {
        visible = false;
    }

    /** False once removed; the stand-in map then skips it. */
    public boolean isVisible() {
        return visible;
    }
}
