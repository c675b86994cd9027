/*
 * Stand-in for the AMap location SDK (com.amap.api.location), which needs AMap's positioning
 * service and key: a fix with the region names of the place, or a failed one with its error
 * code, made by the stand-in AMapLocationClient.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    String province;
    String city;
    String district;
    int errorCode;

    AMapLocation(String provider) {
        super(provider);
    }

    /** 0 for a fix; another code (e.g. 12, no location permission) for a failed one. */
    public int getErrorCode() {
        return errorCode;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }
}
