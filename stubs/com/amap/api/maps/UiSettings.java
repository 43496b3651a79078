/*
 * Stand-in for the AMap SDK (not served here): com.amap.api.maps.UiSettings, the map's control
 * flags (kept; there are no drawn controls).
 */
package com.amap.api.maps;

public class UiSettings {
    private boolean scaleControlsEnabled = true;
    private boolean zoomControlsEnabled = true;

    public boolean isScaleControlsEnabled() {
        return scaleControlsEnabled;
    }

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
