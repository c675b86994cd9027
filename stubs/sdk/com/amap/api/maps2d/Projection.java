/*
 * Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), which draws nothing without AMap's tile
 * servers and key: turns a map point into the stand-in map view's pixels (see AMap's projection).
 */
package com.amap.api.maps2d;

import android.graphics.Point;
import android.graphics.PointF;

import com.amap.api.maps2d.model.LatLng;

public class Projection {
    private final AMap map;

    Projection(AMap map) {
        this.map = map;
    }

    public Point toScreenLocation(LatLng point) {
        PointF p = map.toScreen(point);
        return new Point(Math.round(p.x), Math.round(p.y));
    }
}
