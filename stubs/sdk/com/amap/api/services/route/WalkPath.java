/*
 * Stand-in for the AMap search SDK (com.amap.api.services), which needs AMap's route server and
 * key: a route for walking, made by the stand-in RouteSearch.
 */
package com.amap.api.services.route;

public class WalkPath extends Path {
    WalkPath(RouteSearch.FromAndTo fromAndTo) {
        super(fromAndTo);
    }
}
