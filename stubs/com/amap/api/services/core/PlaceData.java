/*
 * Stand-in for the AMap SDK (not served here): the place data behind the search stand-ins
 * (GeocodeSearch, PoiSearch), which replace AMap's search server. It reads places.json (beside
 * this class on the class path) with Gson: cities {name, province, latitude, longitude} and points
 * of interest {id, name, type, address, city, district, latitude, longitude}, and does the
 * look-ups. Names match with or without a trailing 市.
 */
package com.amap.api.services.core;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class PlaceData {
    public static class City {
        public String name;
        public String province;
        public double latitude;
        public double longitude;
    }

    public static class Poi {
        public String id;
        public String name;
        public String type;
        public String address;
        public String city;
        public String district;
        public double latitude;
        public double longitude;

        public PoiItem toPoiItem() {
            return new PoiItem(id, new LatLonPoint(latitude, longitude), name, address, city);
        }
    }

    private static class Data {
        List<City> cities;
        List<Poi> pois;
    }

    private static Data data;

    private PlaceData() {
    }

    private static synchronized Data data() {
        if (data == null) {
            try (Reader reader = new InputStreamReader(
                    PlaceData.class.getResourceAsStream("places.json"), StandardCharsets.UTF_8)) {
                data = new Gson().fromJson(reader, Data.class);
            } catch (Exception e) {
                throw new IllegalStateException("places.json not readable", e);
            }
        }
        return data;
    }

    /** Strips one trailing 市, so 北京 and 北京市 compare equal. */
    public static String bare(String name) {
        return name.endsWith("市") ? name.substring(0, name.length() - 1) : name;
    }

    /** True when city is empty (any city) or names the same city as cityName. */
    public static boolean inCity(String city, String cityName) {
        return city == null || city.isEmpty() || bare(city).equals(bare(cityName));
    }

    /** Cities whose name starts with the query (with or without 市), limited to city if given. */
    public static List<City> citiesNamed(String query, String city) {
        List<City> found = new ArrayList<>();
        String q = bare(query.trim());
        if (q.isEmpty()) return found;
        for (City c : data().cities) {
            if (bare(c.name).startsWith(q) && inCity(city, c.name)) found.add(c);
        }
        return found;
    }

    /** POIs whose name (and, if withAddress, address) contains the keyword, in the given city and type. */
    public static List<Poi> poisMatching(String keyword, String city, String type, boolean withAddress) {
        List<Poi> found = new ArrayList<>();
        String k = keyword.trim();
        if (k.isEmpty()) return found;
        for (Poi p : data().pois) {
            boolean named = p.name.contains(k) || (withAddress && p.address.contains(k));
            boolean typed = type == null || type.isEmpty() || p.type.contains(type);
            if (named && typed && inCity(city, p.city)) found.add(p);
        }
        return found;
    }

    /** The nearest city within maxMetres of the point, or null. */
    public static City nearestCity(double latitude, double longitude, double maxMetres) {
        City best = null;
        double bestDistance = maxMetres;
        for (City c : data().cities) {
            double d = distance(latitude, longitude, c.latitude, c.longitude);
            if (d <= bestDistance) {
                best = c;
                bestDistance = d;
            }
        }
        return best;
    }

    /** POIs within maxMetres of the point, nearest first. */
    public static List<Poi> poisNear(double latitude, double longitude, double maxMetres) {
        List<Poi> found = new ArrayList<>();
        for (Poi p : data().pois) {
            if (distance(latitude, longitude, p.latitude, p.longitude) <= maxMetres) found.add(p);
        }
        found.sort(Comparator.comparingDouble(p -> distance(latitude, longitude, p.latitude, p.longitude)));
        return found;
    }

    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        return AMapUtils.calculateLineDistance(new LatLng(lat1, lng1), new LatLng(lat2, lng2));
    }
}
