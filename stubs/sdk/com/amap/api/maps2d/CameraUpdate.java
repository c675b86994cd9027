/*
 * Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), which draws nothing without AMap's tile
 * servers and key: a camera move: a new centre, a new zoom level, or both (null = unchanged).
 */
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

public class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
