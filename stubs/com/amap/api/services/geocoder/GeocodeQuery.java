/*
 * Stand-in for the AMap SDK (not served here): com.amap.api.services.geocoder.GeocodeQuery, a
 * place name to geocode, optionally limited to a city ("" = anywhere).
 */
package com.amap.api.services.geocoder;

public class GeocodeQuery {
    final String locationName;
    final String city;

    public GeocodeQuery(String locationName, String city) {
        this.locationName = locationName;
        this.city = city;
    }
}
