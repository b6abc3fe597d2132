/*
 * Stand-in for the AMap search SDK's geocoding result (com.amap.api.services.geocoder.GeocodeResult): the
 * app only names it in its listener; the stand-in's GeocodeSearch does no forward geocoding.
 */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
