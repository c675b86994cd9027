/*
 * Stand-in for the AMap location SDK (com.amap.api.location), which needs AMap's positioning
 * service and key: the client options. They are not kept; the stand-in client reports one fix
 * whatever they say.
 */
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode {
        Hight_Accuracy
    }

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        return this;
    }

    public AMapLocationClientOption setInterval(long interval) {
        return this;
    }
}
