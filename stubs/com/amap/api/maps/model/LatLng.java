/*
 * Stand-in for the AMap SDK (not served here): com.amap.api.maps.model.LatLng, a latitude/longitude
 * pair in degrees, read by the app through its public fields.
 */
package com.amap.api.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
