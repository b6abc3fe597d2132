package com.torleto.client.tools.location;

import com.torleto.client.model.location.SearchPoi;

/**
 * 定位回调
 */
public interface PoiCallback {
    /**
     * 定位回调
     *
     * @param poi POI信息
     */
    void onPoiResult(SearchPoi poi);
}
