/*
 * Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), which draws nothing without AMap's tile
 * servers and key: a marker kept by the stand-in AMap. It holds its position, title, the object
 * the app attaches, and whether its info window is shown; it is drawn as a plain dot, so its icon
 * and rotation are not kept.
 */
package com.amap.api.maps2d.model;

public class Marker {
    private LatLng position;
    final String title;
    private Object object;
    boolean infoWindowShown;
    private boolean visible = true;

    /** Made by AMap.addMarker. */
    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /** Read by the stand-in map to draw and hit-test the marker. */
    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public void setRotateAngle(float rotateAngle) {
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    /** Takes the marker off its map; used by the stand-in route overlays. */
    public void remove() {
        visible = false;
    }

    /** False once removed; the stand-in map then skips it. */
    public boolean isVisible() {
        return visible;
    }
}
