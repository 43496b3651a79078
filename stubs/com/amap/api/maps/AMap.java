/*
 * Stand-in for the AMap SDK (not served here): com.amap.api.maps.AMap, the map controller of a
 * MapView. It keeps the camera (starting on Beijing, 39.908722,116.397496, zoom 10; zoom is held
 * in AMap's 3..20), the markers, the custom style id, the flags and the listeners; nothing is drawn.
 * moveCamera applies the update and then calls OnCameraChangeListener.onCameraChange and
 * onCameraChangeFinish with the new position, synchronously. setMyLocationEnabled(true) takes one
 * device fix (AMapLocationClient's settings) posted on the main Looper and, if the style shows my
 * location and the fix succeeded, moves the camera there.
 *
 * Hooks for tests (not in the real SDK):
 *   performMarkerClick(Marker) - a tap on the marker: calls the OnMarkerClickListener and returns
 *                                its answer (false when none is set);
 *   getCustomMapStyleId()      - the style id last given to setCustomMapStyle (null before);
 *   getMyLocationStyle()       - the style last given to setMyLocationStyle (null before);
 *   reloadCount()              - how many times reloadMap() was called.
 */
package com.amap.api.maps;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.908722, 116.397496), 10f);
    private int nextMarkerId = 1;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private String customMapStyleId;
    private MyLocationStyle myLocationStyle;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private int reloadCount;

    AMap(MapView view) {
        this.view = view;
    }

    void restoreCamera(CameraPosition position) {
        camera = position;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view);
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.applyTo(camera);
        camera = new CameraPosition(next.target, Math.max(3f, Math.min(20f, next.zoom)));
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
            cameraChangeListener.onCameraChangeFinish(camera);
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("Marker" + nextMarkerId++, options, markers);
        markers.add(marker);
        return marker;
    }

    /** All markers on the map now (nothing is drawn, so every added, not removed marker). */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    public void setCustomMapStyle(CustomMapStyleOptions options) {
        customMapStyleId = options.getStyleId();
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        boolean turnedOn = enabled && !myLocationEnabled;
        myLocationEnabled = enabled;
        if (turnedOn) {
            new Handler(Looper.getMainLooper()).post(() -> {
                AMapLocation fix = AMapLocationClient.deviceFix();
                boolean show = myLocationStyle == null || myLocationStyle.isMyLocationShowing();
                if (myLocationEnabled && show && fix.getErrorCode() == 0) {
                    moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(fix.getLatitude(), fix.getLongitude())));
                }
            });
        }
    }

    /** Redraws the map in the real SDK; here there is nothing to redraw, it is only counted. */
    public void reloadMap() {
        reloadCount++;
    }

    // ---- test hooks ----

    public boolean performMarkerClick(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    public String getCustomMapStyleId() {
        return customMapStyleId;
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public int reloadCount() {
        return reloadCount;
    }
}
