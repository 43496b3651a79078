/*
 * Stand-in for the AMap SDK (not served here): com.amap.api.maps.model.CameraPosition, the map
 * centre (target) and zoom level.
 */
package com.amap.api.maps.model;

public class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
