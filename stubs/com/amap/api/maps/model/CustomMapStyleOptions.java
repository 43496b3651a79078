/*
 * Stand-in for the AMap SDK (not served here): com.amap.api.maps.model.CustomMapStyleOptions,
 * carries a custom map style id to AMap.setCustomMapStyle (the style is not fetched or drawn).
 */
package com.amap.api.maps.model;

public class CustomMapStyleOptions {
    private String styleId;

    public CustomMapStyleOptions setStyleId(String styleId) {
        this.styleId = styleId;
        return this;
    }

    public String getStyleId() {
        return styleId;
    }
}
