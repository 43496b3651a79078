/*
 * Stand-in for the AMap SDK (not served here): com.amap.api.maps.model.MyLocationStyle, how the
 * map shows the device location. With showMyLocation true (the default) enabling my-location on
 * an AMap moves the camera to the device fix (see AMap.setMyLocationEnabled). The interval is
 * kept; no repeated fixes are made.
 */
package com.amap.api.maps.model;

public class MyLocationStyle {
    private long interval = 1000;
    private boolean showMyLocation = true;

    public MyLocationStyle interval(long interval) {
        this.interval = interval;
        return this;
    }

    public MyLocationStyle showMyLocation(boolean showMyLocation) {
        this.showMyLocation = showMyLocation;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public boolean isMyLocationShowing() {
        return showMyLocation;
    }
}
