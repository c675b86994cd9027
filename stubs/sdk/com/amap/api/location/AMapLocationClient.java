/*
 * Stand-in for the AMap location SDK (com.amap.api.location), which needs AMap's positioning
 * service and key. startLocation reports one fix to the listener, posted on the main looper as
 * the real client answers. The fix comes from system properties read at that time:
 *   amap.lat, amap.lng       (defaults: the coordinates in com.jaldavo.express.AppConfig)
 *   amap.province, amap.city, amap.district  (defaults: the region of those coordinates)
 *   amap.desc                (the "desc" extra; default: province + city + district)
 *   amap.error               (default 0; another code reports a failed fix, as location off or
 *                             denied does: that code, latitude and longitude 0, nothing else)
 * stopLocation drops a fix not yet delivered; onDestroy also forgets the listener.
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    // Same values as AppConfig.latitude / AppConfig.longitude (com.jaldavo.express.AppConfig).
    static final String DEFAULT_LAT = "31.1806063083";
    static final String DEFAULT_LNG = "121.1852003612";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onLocationChanged(makeFix());
            }
        }
    };

    public AMapLocationClient(Context context) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** The stand-in reports one fix whatever the options say. */
    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void startLocation() {
        handler.removeCallbacks(report);
        handler.post(report);
    }

    public void stopLocation() {
        handler.removeCallbacks(report);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    static AMapLocation makeFix() {
        AMapLocation location = new AMapLocation("lbs");
        location.errorCode = Integer.parseInt(System.getProperty("amap.error", "0"));
        if (location.errorCode != 0) {
            return location;
        }
        location.setLatitude(Double.parseDouble(System.getProperty("amap.lat", DEFAULT_LAT)));
        location.setLongitude(Double.parseDouble(System.getProperty("amap.lng", DEFAULT_LNG)));
        location.setTime(System.currentTimeMillis());
        location.province = System.getProperty("amap.province", "上海市");
        location.city = System.getProperty("amap.city", "上海市");
        location.district = System.getProperty("amap.district", "青浦区");
        Bundle extras = new Bundle();
        extras.putString("desc", System.getProperty("amap.desc",
                location.province + location.city + location.district));
        location.setExtras(extras);
        return location;
    }
}
