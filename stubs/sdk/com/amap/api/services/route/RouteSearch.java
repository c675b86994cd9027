/*
 * Stand-in for the AMap search SDK (com.amap.api.services), which needs AMap's route server and
 * key: route planning. Each search computes one path from the start to the target (the straight
 * line, with two points between) and its great-circle length, and answers the listener on the
 * main looper, as the real asynchronous search does, with rCode 0. A query without a start or
 * target point is answered with a failure code (any code but 0) and no result.
 */
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class RouteSearch {
    static final int FAILED = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener listener;

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int rCode);

        void onDriveRouteSearched(DriveRouteResult result, int rCode);

        void onWalkRouteSearched(WalkRouteResult result, int rCode);

        void onRideRouteSearched(RideRouteResult result, int rCode);
    }

    public static class FromAndTo {
        final LatLonPoint from;
        final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }
    }

    /** mode, city and nightFlag are kept; the stand-in plans the same path for any of them. */
    public static class BusRouteQuery {
        final FromAndTo fromAndTo;
        final int mode;
        final String city;
        final int nightFlag;

        public BusRouteQuery(FromAndTo fromAndTo, int mode, String city, int nightFlag) {
            this.fromAndTo = fromAndTo;
            this.mode = mode;
            this.city = city;
            this.nightFlag = nightFlag;
        }
    }

    /** mode and the points, areas and road to pass or avoid are kept but not used. */
    public static class DriveRouteQuery {
        final FromAndTo fromAndTo;
        final int mode;
        final List<LatLonPoint> passedByPoints;
        final List<List<LatLonPoint>> avoidPolygons;
        final String avoidRoad;

        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
                               List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
            this.fromAndTo = fromAndTo;
            this.mode = mode;
            this.passedByPoints = passedByPoints;
            this.avoidPolygons = avoidPolygons;
            this.avoidRoad = avoidRoad;
        }
    }

    public static class WalkRouteQuery {
        final FromAndTo fromAndTo;
        final int mode;

        public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
            this.fromAndTo = fromAndTo;
            this.mode = mode;
        }
    }

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    public void calculateBusRouteAsyn(final BusRouteQuery query) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                FromAndTo fromAndTo = query.fromAndTo;
                if (!canPlan(fromAndTo)) {
                    listener.onBusRouteSearched(null, FAILED);
                    return;
                }
                BusRouteResult result = new BusRouteResult(fromAndTo.from, fromAndTo.to);
                result.paths.add(new BusPath(line(fromAndTo), length(fromAndTo)));
                listener.onBusRouteSearched(result, 0);
            }
        });
    }

    public void calculateDriveRouteAsyn(final DriveRouteQuery query) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                FromAndTo fromAndTo = query.fromAndTo;
                if (!canPlan(fromAndTo)) {
                    listener.onDriveRouteSearched(null, FAILED);
                    return;
                }
                DriveRouteResult result = new DriveRouteResult(fromAndTo.from, fromAndTo.to);
                result.paths.add(new DrivePath(line(fromAndTo), length(fromAndTo)));
                listener.onDriveRouteSearched(result, 0);
            }
        });
    }

    public void calculateWalkRouteAsyn(final WalkRouteQuery query) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                FromAndTo fromAndTo = query.fromAndTo;
                if (!canPlan(fromAndTo)) {
                    listener.onWalkRouteSearched(null, FAILED);
                    return;
                }
                WalkRouteResult result = new WalkRouteResult(fromAndTo.from, fromAndTo.to);
                result.paths.add(new WalkPath(line(fromAndTo), length(fromAndTo)));
                listener.onWalkRouteSearched(result, 0);
            }
        });
    }

    private static boolean canPlan(FromAndTo fromAndTo) {
        return fromAndTo != null && fromAndTo.from != null && fromAndTo.to != null;
    }

    /** Start, the points at one and two thirds of the way, and target. */
    private static List<LatLonPoint> line(FromAndTo fromAndTo) {
        LatLonPoint from = fromAndTo.from;
        LatLonPoint to = fromAndTo.to;
        List<LatLonPoint> points = new ArrayList<LatLonPoint>();
        for (int i = 0; i <= 3; i++) {
            points.add(new LatLonPoint(
                    from.getLatitude() + (to.getLatitude() - from.getLatitude()) * i / 3,
                    from.getLongitude() + (to.getLongitude() - from.getLongitude()) * i / 3));
        }
        return points;
    }

    private static float length(FromAndTo fromAndTo) {
        return AMapUtils.calculateLineDistance(
                new LatLng(fromAndTo.from.getLatitude(), fromAndTo.from.getLongitude()),
                new LatLng(fromAndTo.to.getLatitude(), fromAndTo.to.getLongitude()));
    }
}
