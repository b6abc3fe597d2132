package com.torleto.client.platform.location;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.torleto.client.model.location.ActionResult;
import com.torleto.client.storage.LocationTable;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.tools.AppLogs;

/**
 * Finds the device's location once per request with the AMap location client and stores it with
 * LocationTable, where the nearby lists and distances read it. hasError tells whether the last
 * request failed, so it can be retried when the network comes back.
 */
public class LocationTracker implements AMapLocationListener {
    static LocationTracker instance;
    AMapLocationClient client;
    boolean error = false;

    public static synchronized LocationTracker getInstance() {
        if (instance == null) {
            instance = new LocationTracker();
        }
        return instance;
    }

    public boolean hasError() {
        return error;
    }

    public void requestLocation() {
        try {
            if (client == null) {
                client = new AMapLocationClient(PlatformContext.getApplication());
                AMapLocationClientOption option = new AMapLocationClientOption();
                option.setOnceLocation(true);
                option.setGpsFirst(true);
                client.setLocationOption(option);
                client.setLocationListener(this);
            }
            client.startLocation();
        } catch (Exception e) {
            error = true;
            AppLogs.logException(e);
        }
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location == null || location.getErrorCode() != 0) {
            error = true;
            return;
        }
        error = false;
        ActionResult result = new ActionResult();
        result.setFirstValue(location.getLatitude());
        result.setSecondValue(location.getLongitude());
        result.setTimeValue(System.currentTimeMillis());
        LocationTable.saveLocation(result, null);
    }
}
