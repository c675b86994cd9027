/*
 * Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), which draws nothing without AMap's tile
 * servers and key: the map controller of a stand-in MapView. It keeps its markers and lines,
 * its camera (centre and zoom) and its listeners, and draws the markers as dots and the lines as
 * strokes on a plain background. With my-location enabled it activates its LocationSource (also
 * when the view resumes) and centres on each fix the source reports.
 *
 * Screen projection (plain equirectangular): the camera centre is the middle of the view, and
 * one degree of latitude or longitude is 256 * 2^zoom / 360 pixels. A tap within 24 pixels of a
 * marker is a marker click (the last added marker first; if the listener does not consume it,
 * the marker's info window is shown); any other tap is a map click at the point under it.
 */
package com.amap.api.maps2d;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    // Same values as AppConfig.latitude / AppConfig.longitude (com.jaldavo.express.AppConfig).
    private static final LatLng DEFAULT_CENTRE = new LatLng(31.1806063083, 121.1852003612);
    private static final float TAP_RADIUS_PX = 24;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private LatLng centre = DEFAULT_CENTRE;
    private float zoom = 10;

    private final LocationSource.OnLocationChangedListener myLocationListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location != null) {
                        centre = new LatLng(location.getLatitude(), location.getLongitude());
                        invalidate();
                    }
                }
            };

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    /** The markers on the map (all of them: the stand-in does not cut them to the view). */
    public List<Marker> getMapScreenMarkers() {
        List<Marker> shown = new ArrayList<Marker>();
        for (Marker marker : markers) {
            if (marker.isVisible()) {
                shown.add(marker);
            }
        }
        return shown;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        invalidate();
        return marker;
    }

    /** Used by the stand-in route overlays to draw their path. */
    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        invalidate();
        return polyline;
    }

    public void setLocationSource(LocationSource source) {
        this.locationSource = source;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled) {
            activateLocation();
        } else if (locationSource != null) {
            locationSource.deactivate();
        }
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            centre = update.target;
        }
        if (update.zoom != null) {
            // The zoom is kept as given, while AMap holds it within its minimum and maximum
            // levels; here a zoom of 20 gives 256 * 2^20 / 360, about 745654 pixels per degree.
            zoom = update.zoom;
        }
        invalidate();
    }

    /** Removes every marker and line. */
    public void clear() {
        markers.clear();
        polylines.clear();
        invalidate();
    }

    public void invalidate() {
        view.invalidate();
    }

    void activateLocation() {
        if (myLocationEnabled && locationSource != null) {
            locationSource.activate(myLocationListener);
        }
    }

    private double pixelsPerDegree() {
        return 256 * Math.pow(2, zoom) / 360;
    }

    /**
     * Latitude is scaled the same as longitude here, while AMap's Mercator projection stretches it
     * by 1/cos(latitude), about 1.17 at 31 degrees north, so vertical pixel distances differ from
     * a real map.
     */
    PointF toScreen(LatLng point) {
        double scale = pixelsPerDegree();
        return new PointF((float) (view.getWidth() / 2.0 + (point.longitude - centre.longitude) * scale),
                (float) (view.getHeight() / 2.0 - (point.latitude - centre.latitude) * scale));
    }

    void tap(float x, float y) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (!marker.isVisible() || marker.getPosition() == null) {
                continue;
            }
            PointF p = toScreen(marker.getPosition());
            if (Math.hypot(p.x - x, p.y - y) <= TAP_RADIUS_PX) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
                return;
            }
        }
        if (mapClickListener != null) {
            double scale = pixelsPerDegree();
            mapClickListener.onMapClick(new LatLng(centre.latitude - (y - view.getHeight() / 2.0) / scale,
                    centre.longitude + (x - view.getWidth() / 2.0) / scale));
        }
    }

    /**
     * Only lines and markers are drawn; with my-location enabled, AMap also shows a location
     * marker at each fix, which this stub never draws.
     */
    void draw(Canvas canvas) {
        paint.setStrokeWidth(6);
        paint.setColor(Color.BLUE);
        for (Polyline polyline : polylines) {
            List<LatLng> points = polyline.getPoints();
            for (int i = 1; polyline.isVisible() && i < points.size(); i++) {
                PointF a = toScreen(points.get(i - 1));
                PointF b = toScreen(points.get(i));
                canvas.drawLine(a.x, a.y, b.x, b.y, paint);
            }
        }
        paint.setColor(Color.RED);
        for (Marker marker : markers) {
            if (marker.isVisible() && marker.getPosition() != null) {
                PointF p = toScreen(marker.getPosition());
                canvas.drawCircle(p.x, p.y, 10, paint);
            }
        }
    }
}
