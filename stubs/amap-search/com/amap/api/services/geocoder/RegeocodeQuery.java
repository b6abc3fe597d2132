/*
 * Stand-in for the AMap search SDK's reverse geocoding query (com.amap.api.services.geocoder.RegeocodeQuery):
 * a point and the radius in metres to look for places around it.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    private final LatLonPoint point;
    final float radius;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
    }

    public LatLonPoint getPoint() {
        return point;
    }
}
