/*
 * Stand-in for the AMap location SDK (com.amap.api.location), which needs AMap's positioning
 * service and key: the client options. They are kept; the stand-in client reports one fix
 * whatever they say.
 */
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode {
        Hight_Accuracy
    }

    AMapLocationMode locationMode;
    long interval;

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        this.locationMode = mode;
        return this;
    }

    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }
}
