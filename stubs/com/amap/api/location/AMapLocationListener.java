/*
 * Stand-in for the AMap SDK (not served here): com.amap.api.location.AMapLocationListener,
 * receives fixes from AMapLocationClient.
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
