/*
 * Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), which draws nothing without AMap's tile
 * servers and key: the source of the map's own location. The map calls activate when
 * my-location is enabled and when its view resumes, and passes a listener through which the
 * source reports fixes back to the map.
 */
package com.amap.api.maps2d;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
