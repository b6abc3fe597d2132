package com.torleto.client.model.location;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.PoiItem;
import com.torleto.platform.libs.JsonUtils;

public class LocationInfo
{
    public double longitude;
    public double latitude;
    public String title;
    public String address;
    public String city;
    public String leadingPoi;

    public void fromPoi(PoiItem poiItem) {
        if (poiItem != null) {
            // Joins the results of c, b, a and e in that order with no separator;
            // SearchPoi.getAddress builds the same string.
            address = poiItem.getProvinceName() + poiItem.getCityName() + poiItem.getAdName() + poiItem.getSnippet();
            latitude = poiItem.getLatLonPoint().getLatitude();
            longitude = poiItem.getLatLonPoint().getLongitude();
        }
    }

    @Override
    public String toString() {
        // Writes the short keys lo, la, t, ad, lp and cu that parse reads back. Null strings are
        // written as empty strings, so a round trip gives empty strings, not null.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("lo", longitude);
        jsonObject.put("la", latitude);
        jsonObject.put("t", title == null ? "" : title);
        jsonObject.put("ad", address == null ? "" : address);
        jsonObject.put("lp", leadingPoi == null ? "" : leadingPoi);
        jsonObject.put("cu", city == null ? "" : city);
        return jsonObject.toString();
    }

    /**
     * Returns null only for a null object. Because parse fails only on null, any non-null object
     * yields an instance, with missing keys read as 0 or empty.
     */
    public static LocationInfo fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        LocationInfo locationInfo = new LocationInfo();
        if (!locationInfo.parse(jsonObject)) {
            return null;
        }
        return locationInfo;
    }

    public boolean parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return false;
        }
        latitude = JsonUtils.getDoubleOr(jsonObject, "la", 0.0);
        longitude = JsonUtils.getDoubleOr(jsonObject, "lo", 0.0);
        title = JsonUtils.getStringOr(jsonObject, "t", "");
        address = JsonUtils.getStringOr(jsonObject, "ad", "");
        city = JsonUtils.getStringOr(jsonObject, "cu", "");
        leadingPoi = JsonUtils.getStringOr(jsonObject, "lp", "");
        return true;
    }
}
