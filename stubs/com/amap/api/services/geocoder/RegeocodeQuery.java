/*
 * Stand-in for the AMap SDK (not served here): com.amap.api.services.geocoder.RegeocodeQuery, a
 * point to reverse geocode, a search radius in metres and the point's coordinate type (kept;
 * there is one coordinate system here).
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    final LatLonPoint point;
    final float radius;
    final String latLonType;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
        this.latLonType = latLonType;
    }
}
