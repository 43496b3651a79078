/*
 * Stand-in for the AMap SDK (not served here): com.amap.api.maps.model.Marker, a marker on an
 * AMap, made by AMap.addMarker. remove() takes it off its map's marker list; getIcon() lets tests
 * see the icon it was given.
 */
package com.amap.api.maps.model;

import java.util.List;

public class Marker {
    private final String id;
    private final List<Marker> owner;
    private LatLng position;
    private final String snippet;
    private final BitmapDescriptor icon;

    /** Made by AMap.addMarker; owner is the map's marker list this marker is added to. */
    public Marker(String id, MarkerOptions options, List<Marker> owner) {
        this.id = id;
        this.owner = owner;
        this.position = options.position;
        this.snippet = options.snippet;
        this.icon = options.icon;
    }

    public String getId() {
        return id;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        owner.remove(this);
    }
}
