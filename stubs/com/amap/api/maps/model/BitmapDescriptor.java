/*
 * Stand-in for the AMap SDK (not served here): com.amap.api.maps.model.BitmapDescriptor, a marker
 * icon. Holds either the bitmap given to BitmapDescriptorFactory.fromBitmap or the drawable
 * resource id given to fromResource (0 when made from a bitmap); tests read them with getBitmap()
 * and getResourceId().
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getResourceId() {
        return resourceId;
    }
}
