/*
 * Stand-in for the AMap SDK (not served here): com.amap.api.maps.MapView. No map is drawn: a plain
 * FrameLayout with a background colour that owns one AMap (the camera, markers, style and
 * listeners). onSaveInstanceState writes the camera into the bundle and onCreate restores it; the
 * other lifecycle calls have nothing to do without a renderer.
 */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class MapView extends FrameLayout {
    private static final String KEY_LAT = "amap.camera.latitude";
    private static final String KEY_LNG = "amap.camera.longitude";
    private static final String KEY_ZOOM = "amap.camera.zoom";

    private final AMap map = new AMap(this);

    public MapView(Context context) {
        super(context);
        setBackgroundColor(0xFFE8E4DC);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE8E4DC);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ZOOM)) {
            map.restoreCamera(new CameraPosition(
                    new LatLng(savedInstanceState.getDouble(KEY_LAT), savedInstanceState.getDouble(KEY_LNG)),
                    savedInstanceState.getFloat(KEY_ZOOM)));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDouble(KEY_LAT, camera.target.latitude);
        outState.putDouble(KEY_LNG, camera.target.longitude);
        outState.putFloat(KEY_ZOOM, camera.zoom);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
