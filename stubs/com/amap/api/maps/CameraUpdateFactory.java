/*
 * Stand-in for the AMap SDK (not served here): com.amap.api.maps.CameraUpdateFactory, makes the
 * CameraUpdates AMap.moveCamera applies.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate changeLatLng(LatLng target) {
        return new CameraUpdate(target, null);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }
}
