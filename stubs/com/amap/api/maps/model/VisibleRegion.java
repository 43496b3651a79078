/*
 * Stand-in for the AMap SDK (not served here): com.amap.api.maps.model.VisibleRegion, the area
 * the map view shows; computed by com.amap.api.maps.Projection.
 */
package com.amap.api.maps.model;

public class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
