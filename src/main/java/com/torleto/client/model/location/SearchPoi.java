package com.torleto.client.model.location;

import com.amap.api.services.core.PoiItem;

public class SearchPoi
{
    public int type = 0;
    public String name = "";
    public PoiItem poi = null;

    public SearchPoi(int type, PoiItem poi) {
        this.type = type;
        this.poi = poi;
        // Type 2 takes its name from b(); every other type takes it from d().
        if (type == 2) {
            name = poi.getCityName();
        }
        else {
            name = poi.getTitle();
        }
    }

    public SearchPoi(int type, String cityName) {
        this.type = type;
        this.poi = new PoiItem("", null, cityName, "");
        this.name = cityName;
    }

    /**
     * Type 0 reads the name from the PoiItem on each call instead of returning the stored name.
     */
    public String getName() {
        if (type == 0) {
            return poi.getTitle();
        }
        return name;
    }

    public PoiItem getPoi() {
        return poi;
    }

    /**
     * Only type 0 yields an address; every other type returns an empty string.
     */
    public String getAddress() {
        if (type == 0) {
            return poi.getProvinceName() + poi.getCityName() + poi.getAdName() + poi.getSnippet();
        }
        return "";
    }
}
