package com.torleto.client.platform.location;

import android.Manifest;
import android.content.pm.PackageManager;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.torleto.platform.PlatformContext;

import java.util.Locale;

/**
 * Distances between two coordinates, in metres, and their display text.
 */
public class DistanceUtils {

    public static double distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        return AMapUtils.calculateLineDistance(new LatLng(latitude1, longitude1), new LatLng(latitude2, longitude2));
    }

    /** "850m" below a kilometre, else kilometres with one decimal, e.g. "1.2km". */
    public static String formatDistance(double metres) {
        if (metres < 1000) {
            return String.format(Locale.US, "%dm", (int) metres);
        }
        return String.format(Locale.US, "%.1fkm", metres / 1000);
    }

    /** 1 when the app may read the location, 0 when it lacks the permission. */
    public static int getMode() {
        int granted = PlatformContext.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        if (granted != PackageManager.PERMISSION_GRANTED) {
            granted = PlatformContext.getApplication().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        return granted == PackageManager.PERMISSION_GRANTED ? 1 : 0;
    }
}
