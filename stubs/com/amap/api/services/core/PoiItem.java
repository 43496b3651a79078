/*
 * Stand-in for the AMap SDK (not served here): com.amap.api.services.core.PoiItem, a point of
 * interest from a search (id, title, address snippet, city, point). Parcelable, so it travels in
 * an Intent; two items are equal when their POI ids are.
 */
package com.amap.api.services.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds one search result's id, title, snippet, city and point. Equality and hashing use only the
 * id. writeToParcel and CREATOR must read and write the fields in the same order, with the point
 * stored as two doubles.
 */
public class PoiItem implements Parcelable {
    private final String poiId;
    private final String title;
    private final String snippet;
    private final String cityName;
    private final LatLonPoint latLonPoint;

    public PoiItem(String poiId, LatLonPoint latLonPoint, String title, String snippet, String cityName) {
        this.poiId = poiId;
        this.latLonPoint = latLonPoint;
        this.title = title;
        this.snippet = snippet;
        this.cityName = cityName;
    }

    public String getPoiId() {
        return poiId;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getCityName() {
        return cityName;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PoiItem && poiId.equals(((PoiItem) other).poiId);
    }

    @Override
    public int hashCode() {
        return poiId.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(poiId);
        dest.writeString(title);
        dest.writeString(snippet);
        dest.writeString(cityName);
        dest.writeDouble(latLonPoint.getLatitude());
        dest.writeDouble(latLonPoint.getLongitude());
    }

    public static final Creator<PoiItem> CREATOR = new Creator<PoiItem>() {
        @Override
        public PoiItem createFromParcel(Parcel in) {
            String id = in.readString();
            String title = in.readString();
            String snippet = in.readString();
            String city = in.readString();
            LatLonPoint point = new LatLonPoint(in.readDouble(), in.readDouble());
            return new PoiItem(id, point, title, snippet, city);
        }

        @Override
        public PoiItem[] newArray(int size) {
            return new PoiItem[size];
        }
    };
}
