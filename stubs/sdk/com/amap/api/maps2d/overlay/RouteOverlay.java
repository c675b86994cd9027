/*
 * Stand-in for the AMap 2D map SDK's route overlays (com.amap.api.maps2d.overlay), which the
 * current map jar lacks and no served jar can draw without AMap's servers:
 * what the bus, driving and walking overlays share. addToMap puts a start marker, a target
 * marker and the path's line on the stand-in map; removeFromMap takes them off again; zoomToSpan
 * centres the camera on the path at a zoom where its span fits 256 pixels.
 */
package com.amap.api.maps2d.overlay;

import android.content.Context;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.Path;

import java.util.ArrayList;
import java.util.List;

abstract class RouteOverlay {
    private final AMap map;
    private final List<LatLng> points = new ArrayList<LatLng>();
    private final LatLng start;
    private final LatLng target;
    private Marker startMarker;
    private Marker targetMarker;
    private Polyline line;

    RouteOverlay(Context context, AMap map, Path path, LatLonPoint start, LatLonPoint target) {
        this.map = map;
        this.start = new LatLng(start.getLatitude(), start.getLongitude());
        this.target = new LatLng(target.getLatitude(), target.getLongitude());
        for (LatLonPoint point : path.getPolyline()) {
            points.add(new LatLng(point.getLatitude(), point.getLongitude()));
        }
    }

    public void addToMap() {
        startMarker = map.addMarker(new MarkerOptions().position(start).title("起点"));
        targetMarker = map.addMarker(new MarkerOptions().position(target).title("终点"));
        line = map.addPolyline(new PolylineOptions().addAll(points));
    }

    public void removeFromMap() {
        if (startMarker != null) {
            startMarker.remove();
        }
        if (targetMarker != null) {
            targetMarker.remove();
        }
        if (line != null) {
            line.remove();
        }
        map.invalidate();
    }

    public void zoomToSpan() {
        if (points.isEmpty()) {
            return;
        }
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (LatLng point : points) {
            minLat = Math.min(minLat, point.latitude);
            maxLat = Math.max(maxLat, point.latitude);
            minLng = Math.min(minLng, point.longitude);
            maxLng = Math.max(maxLng, point.longitude);
        }
        double span = Math.max(Math.max(maxLat - minLat, maxLng - minLng), 1e-6);
        float zoom = (float) Math.min(19, Math.max(3, Math.log(360 / span) / Math.log(2)));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng((minLat + maxLat) / 2, (minLng + maxLng) / 2), zoom));
    }
}
