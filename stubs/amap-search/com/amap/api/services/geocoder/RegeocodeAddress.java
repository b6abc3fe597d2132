/*
 * Stand-in for the AMap search SDK's address of a point (com.amap.api.services.geocoder.RegeocodeAddress):
 * the area, road and township of the nearest place of the stand-in's place list within the query's
 * radius, that place as the building when the point is on it (within 100 m), and the places around,
 * nearest first. With no place in reach every part is empty.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceList;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class RegeocodeAddress {
    private final String[] nearest;
    private final List<RegeocodeRoad> roads = new ArrayList<>();
    private final List<PoiItem> pois = new ArrayList<>();
    private final boolean onIt;

    RegeocodeAddress(LatLonPoint point, List<String[]> around) {
        nearest = around.isEmpty() ? null : around.get(0);
        onIt = nearest != null && PlaceList.distance(nearest, point) <= 100;
        if (nearest != null) {
            roads.add(new RegeocodeRoad(nearest[PlaceList.ROAD]));
        }
        for (String[] place : around) {
            pois.add(PlaceList.poi(place));
        }
    }

    private String part(int index) {
        return nearest == null ? "" : nearest[index];
    }

    public String getProvince() {
        return part(PlaceList.PROVINCE);
    }

    public String getCity() {
        return part(PlaceList.CITY);
    }

    public String getCityCode() {
        return part(PlaceList.CITY_CODE);
    }

    public String getDistrict() {
        return part(PlaceList.DISTRICT);
    }

    public String getAdCode() {
        return part(PlaceList.AD_CODE);
    }

    public String getTownship() {
        return part(PlaceList.TOWNSHIP);
    }

    /** The place list knows no neighbourhoods. */
    public String getNeighborhood() {
        return "";
    }

    public String getBuilding() {
        return onIt ? part(PlaceList.NAME) : "";
    }

    public String getFormatAddress() {
        if (nearest == null) {
            return "";
        }
        String city = getCity().equals(getProvince()) ? "" : getCity() + ", ";
        return getProvince() + ", " + city + getDistrict() + ", " + getTownship() + (onIt ? ", " + part(PlaceList.ADDRESS) : "");
    }

    public List<RegeocodeRoad> getRoads() {
        return roads;
    }

    public List<PoiItem> getPois() {
        return pois;
    }
}
