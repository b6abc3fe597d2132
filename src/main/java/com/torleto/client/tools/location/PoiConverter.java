/*
 * Converts AMap location results into PoiItem and SearchPoi objects. Each single-value converter
 * returns null for null input and takes the first non-empty of several fields as the display name,
 * with "[位置]" as the last fallback. It copies the region fields into the PoiItem and turns any
 * exception into a logged null result. toPoiResults wraps a whole PoiItem list.
 */
package com.torleto.client.tools.location;

import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.torleto.client.model.location.SearchPoi;
import com.torleto.platform.tools.AppLogs;

import java.util.ArrayList;
import java.util.List;

/**
 * POI和模型转换器
 * <br/>用于将定位/高德POI转换为搜索结果POI
 */
public class PoiConverter {
    /**
     * 将定位信息转换为POI对象
     *
     * @param location 定位信息
     * @return POI对象
     */
    public static PoiItem locationToPoi(AMapLocation location) {
        if (location != null) {
            PoiItem poi;
            try {
                // Name priority is description, then POI name, then street, then the placeholder.
                // Example: an empty description with a POI name gives the POI name, even when a
                // street is set.
                String name = location.getDescription();
                if (TextUtils.isEmpty(name)) {
                    name = location.getPoiName();
                }
                if (TextUtils.isEmpty(name)) {
                    name = location.getStreet();
                }
                if (TextUtils.isEmpty(name)) {
                    name = "[位置]";
                }

                // The building id becomes the PoiItem id, and the street is also reused as the
                // business area below.
                poi = new PoiItem(location.getBuildingId(), new LatLonPoint(location.getLatitude(), location.getLongitude()), name, location.getAddress());
                poi.setAdCode(location.getAdCode());
                poi.setAdName(location.getDistrict());
                poi.setBusinessArea(location.getStreet());
                poi.setCityCode(location.getCityCode());
                poi.setCityName(location.getCity());
                poi.setProvinceName(location.getProvince());
            } catch (Exception ex) {
                AppLogs.logException(ex);
                poi = null;
            }
            return poi;
        }
        return null;
    }

    /**
     * 将高德逆地理编码结果转换为搜索结果对象
     *
     * @param result 地址信息对象
     * @return 转换为搜索结果对象
     */
    public static SearchPoi geocodeToPoi(RegeocodeResult result) {
        if (result != null) {
            SearchPoi poi;

            try {
                // Name priority is building, then neighborhood, then township, then the
                // placeholder. The raw building value, even when empty, still becomes the PoiItem
                // id below.
                String name = result.getRegeocodeAddress().getBuilding();
                if (TextUtils.isEmpty(name)) {
                    name = result.getRegeocodeAddress().getNeighborhood();
                }
                if (TextUtils.isEmpty(name)) {
                    name = result.getRegeocodeAddress().getTownship();
                }
                if (TextUtils.isEmpty(name)) {
                    name = "[位置]";
                }

                // Coordinates come from the point of the original query rather than from the
                // returned address.
                PoiItem item = new PoiItem(result.getRegeocodeAddress().getBuilding(), result.getRegeocodeQuery().getPoint(), name, result.getRegeocodeAddress().getFormatAddress());
                item.setAdCode(result.getRegeocodeAddress().getAdCode());
                item.setAdName(result.getRegeocodeAddress().getDistrict());
                // Takes the first road's name. List.get(0) on an empty road list throws, and the
                // catch below turns that into a null result.
                item.setBusinessArea(result.getRegeocodeAddress().getRoads().get(0).getName());
                item.setCityCode(result.getRegeocodeAddress().getCityCode());
                item.setCityName(result.getRegeocodeAddress().getCity());
                item.setProvinceName(result.getRegeocodeAddress().getProvince());
                poi = new SearchPoi(0, item);
            } catch (Exception ex) {
                AppLogs.logException(ex);
                poi = null;
            }
            return poi;
        }
        return null;
    }

    /**
     * 将POI列表转换为搜索结果列表
     *
     * @param pois POI信息
     * @return 转换完成后的列表
     */
    public static ArrayList<SearchPoi> toPoiResults(List<PoiItem> pois) {
        // pois must be non-null; an empty list gives an empty result. Each entry is wrapped as is,
        // in input order, with 0 as the first SearchPoi argument.
        ArrayList<SearchPoi> values = new ArrayList<>(pois.size());
        for (PoiItem poi : pois) {
            SearchPoi result = new SearchPoi(0, poi);
            values.add(result);
        }
        return values;
    }
}
