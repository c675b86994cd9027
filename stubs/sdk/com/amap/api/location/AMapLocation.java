/*
 * Stand-in for the AMap location SDK (com.amap.api.location), which needs AMap's positioning
 * service and key: a fix with the region names of the place, made by the stand-in
 * AMapLocationClient.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    String province;
    String city;
    String district;

    AMapLocation(String provider) {
        super(provider);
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
