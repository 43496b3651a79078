/*
 * Stand-in for the AMap SDK (not served here): com.amap.api.services.geocoder.GeocodeSearch,
 * geocoding against the shipped place data (PlaceData / places.json) instead of AMap's server.
 * Results go to the listener on the main Looper with rCode 1000 (AMap's success code).
 *   getFromLocationNameAsyn: the cities whose name starts with the query (with or without 市),
 *     then the POIs whose name contains it; limited to the query's city when one is given.
 *   getFromLocationAsyn: province and city of the nearest city within 100 km ("" if none; the
 *     city is "" too for a municipality, whose province it is, as AMap answers); the
 *     district of that city's nearest listed POI (the data has no district borders; "" if none);
 *     the POIs within the query radius, widened to 5 km as the data is sparse, nearest first.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PlaceData;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {
    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private static final int SUCCESS = 1000;
    private static final double CITY_RANGE_M = 100_000;
    private static final double MIN_POI_RANGE_M = 5_000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationNameAsyn(GeocodeQuery query) {
        List<GeocodeAddress> found = new ArrayList<>();
        for (PlaceData.City c : PlaceData.citiesNamed(query.locationName, query.city)) {
            found.add(new GeocodeAddress(new LatLonPoint(c.latitude, c.longitude), c.name));
        }
        for (PlaceData.Poi p : PlaceData.poisMatching(query.locationName, query.city, "", false)) {
            found.add(new GeocodeAddress(new LatLonPoint(p.latitude, p.longitude), p.city));
        }
        GeocodeResult result = new GeocodeResult(found);
        handler.post(() -> {
            if (listener != null) listener.onGeocodeSearched(result, SUCCESS);
        });
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        double lat = query.point.getLatitude();
        double lng = query.point.getLongitude();
        PlaceData.City city = PlaceData.nearestCity(lat, lng, CITY_RANGE_M);
        String district = "";
        if (city != null) {
            for (PlaceData.Poi p : PlaceData.poisNear(lat, lng, Double.MAX_VALUE)) {
                if (p.city.equals(city.name)) {
                    district = p.district;
                    break;
                }
            }
        }
        List<PoiItem> pois = new ArrayList<>();
        for (PlaceData.Poi p : PlaceData.poisNear(lat, lng, Math.max(query.radius, MIN_POI_RANGE_M))) {
            pois.add(p.toPoiItem());
        }
        RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(
                city != null ? city.province : "",
                city != null && !city.name.equals(city.province) ? city.name : "", district, pois));
        handler.post(() -> {
            if (listener != null) listener.onRegeocodeSearched(result, SUCCESS);
        });
    }
}
