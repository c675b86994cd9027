/*
 * Stand-in for the AMap search SDK (com.amap.api.services), which needs AMap's route server and
 * key: a route for bus, made by the stand-in RouteSearch.
 */
package com.amap.api.services.route;

public class BusPath extends Path {
    BusPath(RouteSearch.FromAndTo fromAndTo) {
        super(fromAndTo);
    }
}
