/*
 * Stand-in for the AMap SDK (not served here): com.amap.api.maps.model.LatLngBounds, the
 * north-east and south-west corners of an area.
 */
package com.amap.api.maps.model;

public class LatLngBounds {
    public final LatLng northeast;
    public final LatLng southwest;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
