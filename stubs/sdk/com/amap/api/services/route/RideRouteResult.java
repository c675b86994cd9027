/*
 * Stand-in for the AMap search SDK (com.amap.api.services), which needs AMap's route server and
 * key: the answer to a riding route search. The app never asks for one; it
 * only names the type in its listener.
 */
package com.amap.api.services.route;

public class RideRouteResult {
}
