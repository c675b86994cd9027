/*
 * Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), which draws nothing without AMap's tile
 * servers and key: makes camera moves.
 */
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

public class CameraUpdateFactory {
    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }

    /** Used by the stand-in route overlays' zoomToSpan. */
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }
}
