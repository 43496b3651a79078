/*
 * Stand-in for the AMap SDK (not served here): com.amap.api.maps.model.BitmapDescriptorFactory,
 * makes marker icons from a bitmap or a drawable resource id (the resource is not decoded, as
 * nothing is rendered).
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap, 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }
}
