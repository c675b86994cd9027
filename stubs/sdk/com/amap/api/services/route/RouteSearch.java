/*
 * Stand-in for the AMap search SDK (com.amap.api.services), which needs AMap's route server and
 * key: route planning. Each search computes one path from the start to the target (the straight
 * line, with two points between) and answers the listener on the main looper, as the real
 * asynchronous search does, with rCode 0. A query without a start or target point is answered
 * with a failure code (any code but 0) and no result.
 */
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class RouteSearch {
    private static final int FAILED = 1;
    private static final int BUS = 0;
    private static final int DRIVE = 1;
    private static final int WALK = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener listener;

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int rCode);

        void onDriveRouteSearched(DriveRouteResult result, int rCode);

        void onWalkRouteSearched(WalkRouteResult result, int rCode);

        void onRideRouteSearched(RideRouteResult result, int rCode);
    }

    /**
     * Has no getFrom or getTo here; AMap's FromAndTo offers both.
     */
    public static class FromAndTo {
        final LatLonPoint from;
        final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }
    }

    /** Only the start and target are used; the stand-in plans the same path for any mode. */
    public static class BusRouteQuery {
        final FromAndTo fromAndTo;

        public BusRouteQuery(FromAndTo fromAndTo, int mode, String city, int nightFlag) {
            this.fromAndTo = fromAndTo;
        }
    }

    /** Only the start and target are used; points, areas and roads to pass or avoid are not. */
    public static class DriveRouteQuery {
        final FromAndTo fromAndTo;

        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
                               List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
            this.fromAndTo = fromAndTo;
        }
    }

    public static class WalkRouteQuery {
        final FromAndTo fromAndTo;

        /**
         * The mode is dropped here, while AMap's WalkRouteQuery keeps it and returns it from
         * getMode.
         */
        public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
            this.fromAndTo = fromAndTo;
        }
    }

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    public void calculateBusRouteAsyn(BusRouteQuery query) {
        search(query.fromAndTo, BUS);
    }

    public void calculateDriveRouteAsyn(DriveRouteQuery query) {
        search(query.fromAndTo, DRIVE);
    }

    public void calculateWalkRouteAsyn(WalkRouteQuery query) {
        search(query.fromAndTo, WALK);
    }

    private void search(final FromAndTo fromAndTo, final int kind) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                boolean planned = fromAndTo != null && fromAndTo.from != null && fromAndTo.to != null;
                int rCode = planned ? 0 : FAILED;
                if (kind == BUS) {
                    listener.onBusRouteSearched(planned ? new BusRouteResult(fromAndTo) : null, rCode);
                } else if (kind == DRIVE) {
                    listener.onDriveRouteSearched(planned ? new DriveRouteResult(fromAndTo) : null, rCode);
                } else {
                    listener.onWalkRouteSearched(planned ? new WalkRouteResult(fromAndTo) : null, rCode);
                }
            }
        });
    }
}
