/*
 * Stand-in for the AMap search SDK (com.amap.api.services), which needs AMap's route server and
 * key: a route for driving, made by the stand-in RouteSearch.
 */
package com.amap.api.services.route;

public class DrivePath extends Path {
    DrivePath(RouteSearch.FromAndTo fromAndTo) {
        super(fromAndTo);
    }
}
