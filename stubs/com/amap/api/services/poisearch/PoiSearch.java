/*
 * Stand-in for the AMap SDK (not served here): com.amap.api.services.poisearch.PoiSearch, keyword
 * search over the shipped place data (PlaceData / places.json) instead of AMap's server: the POIs
 * whose name or address contains the keyword, of the query's type when one is given (a type
 * matches when the POI's type contains it; "" = any), in data order. The result goes to the
 * listener's onPoiSearched on the main Looper with rCode 1000 (AMap's success code).
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PlaceData;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        final String query;
        final String ctgr;

        public Query(String query, String ctgr) {
            this.query = query;
            this.ctgr = ctgr;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        ArrayList<PoiItem> found = new ArrayList<>();
        for (PlaceData.Poi p : PlaceData.poisMatching(query.query, "", query.ctgr, true)) {
            found.add(p.toPoiItem());
        }
        PoiResult result = new PoiResult(found);
        handler.post(() -> {
            if (listener != null) listener.onPoiSearched(result, 1000);
        });
    }
}
