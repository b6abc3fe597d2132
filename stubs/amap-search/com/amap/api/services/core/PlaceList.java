/*
 * Part of the stand-in for the AMap search SDK (com.amap.api.services): the SDK's place search and
 * reverse geocoding ask AMap's servers, which can't be reached here. This stand-in ships a small list
 * of places instead and really searches it: PoiSearch by keyword, city and distance from a point,
 * GeocodeSearch for the places nearest to a point.
 */
package com.amap.api.services.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class PlaceList {
    public static final int NAME = 0, ADDRESS = 1, LATITUDE = 2, LONGITUDE = 3, PROVINCE = 4, CITY = 5, CITY_CODE = 6,
            DISTRICT = 7, AD_CODE = 8, TOWNSHIP = 9, ROAD = 10;

    private static final String[] PLACES = {
            "People's Square|120 Renmin Avenue|31.2317|121.4726|Shanghai|Shanghai|021|Huangpu|310101|Nanjing East Road Subdistrict|Renmin Avenue",
            "The Bund|Zhongshan East 1st Road|31.2400|121.4903|Shanghai|Shanghai|021|Huangpu|310101|Waitan Subdistrict|Zhongshan East 1st Road",
            "Yu Garden|218 Anren Street|31.2272|121.4921|Shanghai|Shanghai|021|Huangpu|310101|Yuyuan Subdistrict|Anren Street",
            "Oriental Pearl Tower|1 Century Avenue|31.2397|121.4998|Shanghai|Shanghai|021|Pudong|310115|Lujiazui Subdistrict|Century Avenue",
            "Shanghai Tower|501 Yincheng Middle Road|31.2335|121.5055|Shanghai|Shanghai|021|Pudong|310115|Lujiazui Subdistrict|Yincheng Middle Road",
            "Jing'an Temple|1686 Nanjing West Road|31.2235|121.4455|Shanghai|Shanghai|021|Jing'an|310106|Jing'an Temple Subdistrict|Nanjing West Road",
            "Shanghai Railway Station|303 Moling Road|31.2497|121.4555|Shanghai|Shanghai|021|Jing'an|310106|Tianmu West Road Subdistrict|Moling Road",
            "Xujiahui Park|1 Hengshan Road|31.2004|121.4407|Shanghai|Shanghai|021|Xuhui|310104|Xujiahui Subdistrict|Hengshan Road",
            "Tiananmen Square|Chang'an Avenue|39.9031|116.3976|Beijing|Beijing|010|Dongcheng|110101|Donghuamen Subdistrict|Chang'an Avenue",
            "Palace Museum|4 Jingshan Front Street|39.9163|116.3972|Beijing|Beijing|010|Dongcheng|110101|Jingshan Subdistrict|Jingshan Front Street",
            "Wangfujing Street|Wangfujing Street|39.9149|116.4108|Beijing|Beijing|010|Dongcheng|110101|Wangfujing Subdistrict|Wangfujing Street",
            "Beijing Railway Station|13 Maojiawan Hutong|39.9029|116.4271|Beijing|Beijing|010|Dongcheng|110101|Jianguomen Subdistrict|Maojiawan Hutong",
            "Temple of Heaven|1 Tiantan East Road|39.8822|116.4066|Beijing|Beijing|010|Dongcheng|110101|Tiantan Subdistrict|Tiantan East Road",
            "Canton Tower|222 Yuejiang West Road|23.1066|113.3245|Guangdong|Guangzhou|020|Haizhu|440105|Chigang Subdistrict|Yuejiang West Road",
    };

    private PlaceList() {
    }

    /**
     * The places whose name or address holds the keyword (every place for an empty one): within radius
     * metres of the center when one is given, nearest first; else in the city named by its name or
     * code (anywhere for an empty city).
     */
    public static List<String[]> find(String keyword, String city, LatLonPoint center, double radius) {
        String key = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        List<String[]> found = new ArrayList<>();
        for (String line : PLACES) {
            String[] place = line.split("\\|");
            boolean named = place[NAME].toLowerCase(Locale.ROOT).contains(key) || place[ADDRESS].toLowerCase(Locale.ROOT).contains(key);
            boolean inArea = center != null ? distance(place, center) <= radius
                    : city == null || city.isEmpty() || city.equalsIgnoreCase(place[CITY]) || city.equals(place[CITY_CODE]);
            if (named && inArea) {
                found.add(place);
            }
        }
        if (center != null) {
            found.sort(Comparator.comparingDouble(place -> distance(place, center)));
        }
        return found;
    }

    public static double distance(String[] place, LatLonPoint point) {
        return point.distanceTo(new LatLonPoint(Double.parseDouble(place[LATITUDE]), Double.parseDouble(place[LONGITUDE])));
    }

    /** A place as the SDK hands it out. */
    public static PoiItem poi(String[] place) {
        PoiItem poi = new PoiItem(place[AD_CODE] + "-" + place[NAME].hashCode(),
                new LatLonPoint(Double.parseDouble(place[LATITUDE]), Double.parseDouble(place[LONGITUDE])), place[NAME], place[ADDRESS]);
        poi.setProvinceName(place[PROVINCE]);
        poi.setCityName(place[CITY]);
        poi.setCityCode(place[CITY_CODE]);
        poi.setAdName(place[DISTRICT]);
        poi.setAdCode(place[AD_CODE]);
        poi.setBusinessArea(place[TOWNSHIP]);
        return poi;
    }
}
