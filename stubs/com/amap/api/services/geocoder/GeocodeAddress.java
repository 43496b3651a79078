/*
 * Stand-in for the AMap SDK (not served here): com.amap.api.services.geocoder.GeocodeAddress, one
 * match of a geocode: its point and city.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class GeocodeAddress {
    private final LatLonPoint latLonPoint;
    private final String city;

    GeocodeAddress(LatLonPoint latLonPoint, String city) {
        this.latLonPoint = latLonPoint;
        this.city = city;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }

    public String getCity() {
        return city;
    }
}
