/*
 * Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), which draws nothing without AMap's tile
 * servers and key: a marker icon, given as a bitmap or a drawable resource id. The stand-in
 * map draws a plain dot instead, so nothing of it is kept.
 */
package com.amap.api.maps2d.model;

public class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
