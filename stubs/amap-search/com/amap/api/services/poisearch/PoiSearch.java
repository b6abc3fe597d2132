/*
 * Stand-in for the AMap search SDK's place search (com.amap.api.services.poisearch.PoiSearch): AMap's
 * servers can't be reached here, so it searches the small place list the stand-in ships (PlaceList)
 * by keyword, city and distance, and answers on the main thread like the SDK, with code 1000.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceList;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    /** Searches the page of the query (pages count from 0) and hands the result to the listener. */
    public void searchPOIAsyn() {
        final SearchBound area = bound;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<String[]> found = PlaceList.find(query.keyword, query.city, area == null ? null : area.center, area == null ? 0 : area.radius);
                ArrayList<PoiItem> page = new ArrayList<>();
                for (int i = query.pageNum * query.pageSize; i < found.size() && page.size() < query.pageSize; i++) {
                    page.add(PlaceList.poi(found.get(i)));
                }
                if (listener != null) {
                    listener.onPoiSearched(new PoiResult(query, (found.size() + query.pageSize - 1) / query.pageSize, page), 1000);
                }
            }
        });
    }

    public static class Query {
        final String keyword;
        final String city;
        int pageSize = 20;
        int pageNum;

        /** A keyword, a place type (the list has none) and a city name or code ("" for anywhere). */
        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = Math.max(1, pageSize);
        }

        public void setPageNum(int pageNum) {
            this.pageNum = Math.max(0, pageNum);
        }
    }

    /** The area around a point, radius in metres; places come nearest first. */
    public static class SearchBound {
        final LatLonPoint center;
        final int radius;

        public SearchBound(LatLonPoint center, int radius, boolean distanceSort) {
            this.center = center;
            this.radius = radius;
        }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);

        void onPoiItemSearched(PoiItem item, int code);
    }
}
