/*
 * Stand-in for the AMap SDK (not served here): com.amap.api.maps.Projection. getVisibleRegion()
 * derives the shown area from the camera and the view size, as Web Mercator does at the centre:
 *   lngSpan = 360 / 2^zoom                                (degrees across the view's width)
 *   latSpan = lngSpan * (height / width) * cos(centre latitude)
 * (a view not yet laid out counts as square), centred on the camera target.
 */
package com.amap.api.maps;

import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

public class Projection {
    private final CameraPosition camera;
    private final View view;

    Projection(CameraPosition camera, View view) {
        this.camera = camera;
        this.view = view;
    }

    public VisibleRegion getVisibleRegion() {
        double lngSpan = 360.0 / Math.pow(2, camera.zoom);
        int width = view.getWidth();
        int height = view.getHeight();
        double aspect = width > 0 && height > 0 ? (double) height / width : 1.0;
        double latSpan = lngSpan * aspect * Math.cos(Math.toRadians(camera.target.latitude));
        LatLng c = camera.target;
        return new VisibleRegion(new LatLngBounds(
                new LatLng(c.latitude - latSpan / 2, c.longitude - lngSpan / 2),
                new LatLng(c.latitude + latSpan / 2, c.longitude + lngSpan / 2)));
    }
}
