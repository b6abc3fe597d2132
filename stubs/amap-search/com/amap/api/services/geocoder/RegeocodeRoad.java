/*
 * Stand-in for the AMap search SDK's road near a point (com.amap.api.services.geocoder.RegeocodeRoad):
 * the road of the nearest place in the stand-in's place list.
 */
package com.amap.api.services.geocoder;

public class RegeocodeRoad {
    private final String name;

    RegeocodeRoad(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
