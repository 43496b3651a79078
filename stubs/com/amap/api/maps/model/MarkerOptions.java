/*
 * Stand-in for the AMap SDK (not served here): com.amap.api.maps.model.MarkerOptions, the builder
 * handed to AMap.addMarker. setGps only records the flag: there is one coordinate system here, so
 * nothing is converted.
 */
package com.amap.api.maps.model;

public class MarkerOptions {
    LatLng position;
    String snippet;
    BitmapDescriptor icon;
    boolean draggable;
    boolean flat;
    boolean gps;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions setFlat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public MarkerOptions setGps(boolean gps) {
        this.gps = gps;
        return this;
    }
}
