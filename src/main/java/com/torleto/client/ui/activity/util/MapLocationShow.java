/*
 * Shows one fixed place, taken from the launching intent's "la", "lo", "title" and "address"
 * extras, on an AMap 2D map with a pin, and can also locate the device and mark it with a separate
 * user marker. onCreate reads the extras and rejects a zero coordinate. It then builds the views,
 * the map and the listeners in that order, because setListeners needs both aMap and the views.
 * Each device fix reaches locationListener, which stops the client, stores the fix, caches it as
 * JSON, reports it through addPage and calls updateLocation. The locateRequested flag decides
 * whether a fix also moves the camera, and tapping the title or address returns the view to the
 * fixed place.
 */
package com.torleto.client.ui.activity.util;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.raldedor.packet.R;
import com.torleto.client.config.AppSettings;
import com.torleto.client.model.location.ActionResult;
import com.torleto.client.model.location.SearchPoi;
import com.torleto.client.platform.device.PermissionManager;
import com.torleto.client.service.FeedApi;
import com.torleto.client.task.TaskFactory;
import com.torleto.client.task.TaskManager;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.StatusBarUtils;
import com.torleto.client.tools.location.PoiConverter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.tools.AppLogs;

public class MapLocationShow extends BaseActivity {

    private MapView mapView;
    private AMap aMap;
    /**
     * Every camera move uses this zoom, starting at 15. onCameraChangeFinish overwrites it, so
     * later moves keep whatever zoom the user last chose.
     */
    private float zoomLevel = 15;
    // 当前位置信息
    private AMapLocation lastLocation;
    private UiSettings uiSettings;
    private ImageView backButton;
    private ImageView moreButton;
    private ImageView openMapButton;
    private ImageView locateButton;
    private Marker userMarker;
    /**
     * The pin marks the place from the intent and userMarker marks the device. Each marker is
     * created on its first update and only moved afterwards.
     */
    private Marker pinMarker;
    // 定位座标信息
    SearchPoi locationInfo;
    TextView titleView;
    TextView addressView;

    String title;
    String address;
    double longitude;
    double latitude;
    private AMapLocationListener locationListener;
    //声明AMapLocationClient类对象
    private AMapLocationClient locationClient = null;
    //声明AMapLocationClientOption对象
    private AMapLocationClientOption clientOption = new AMapLocationClientOption();
    private View.OnClickListener clickListener;
    // 点击定位按钮后，定位结果会移动地图视角
    boolean locateRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.applyDefaultStatusBar(this);
        // Missing extras default to 0, so an absent "la" or "lo" is caught by the zero check
        // below.
        latitude = getIntent().getDoubleExtra("la", 0);
        longitude = getIntent().getDoubleExtra("lo", 0);
        title = getIntent().getStringExtra("title");
        address = getIntent().getStringExtra("address");

        // A value of exactly 0 in either coordinate shows a tip and finishes. The return skips
        // setContentView, so the view fields and the client stay null, and onDestroy's null checks
        // cover this path.
        if (latitude == 0 || longitude == 0) {
            DialogHelper.showTipById(this, R.string.public_select_map_location_error);
            finish();
            return;
        }
        setContentView(R.layout.activity_map_location_show);
        // initMap writes into the title and address views, so initViews must run first.
        // setListeners needs aMap, so it must run after initMap.
        initViews();
        initMap(savedInstanceState);
        setListeners();
        PermissionManager permissionManager = PermissionManager.from(this).withLocation();
        // A request is made only when permissions are missing, and its callback starts locating
        // whatever arguments it receives. When the permissions are already granted, nothing starts
        // locating here, and locating waits for the locate button.
        if (!permissionManager.hasAllPermissions()) {
            permissionManager.setListener(new TripleArgEventCallback() {
                @Override
                public void onTripleEvent(int eventType, Object arg1, Object arg2, Object arg3) {
                    startLocation();
                }
            }).request();
        }
        // After 500 ms the camera is centred on the intent's point at the current zoom and the pin
        // is placed there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                moveCamera(latitude, longitude);
                updatePinMarker(latitude, longitude);
            }
        }, 500);
    }

    /**
     * 设置返回
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void initViews() {
        mapView = (MapView) findViewById(R.id.map_location_map);
        backButton = (ImageView) findViewById(R.id.bar_title_action_back);
        moreButton = (ImageView) findViewById(R.id.bar_title_action_more);
        openMapButton = (ImageView) findViewById(R.id.open_app_map);
        locateButton = (ImageView) findViewById(R.id.iv_location);
        titleView = (TextView) findViewById(R.id.location_title);
        addressView = (TextView) findViewById(R.id.location_address);
    }

    private void setListeners() {
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(com.amap.api.maps2d.model.CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(com.amap.api.maps2d.model.CameraPosition cameraPosition) {
                // Any finished move lands here, including the animated moves this class starts.
                // After a locate animation ends, the green icon therefore reverts to black and the
                // zoom is stored.
                if (cameraPosition != null) {
                    locateButton.setImageResource(R.drawable.location_gps_black);
                    zoomLevel = cameraPosition.zoom;
                }
            }
        });
        //设置定位回调监听
        locationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                // Null fixes are ignored and leave the client running.
                if (amapLocation != null) {
                    try {
                        // The client is stopped on every delivered fix, so each start lasts until
                        // the first callback and does not track the device continuously.
                        stopLocation();
                        // An error code of 0 means success. Failed fixes are dropped, and locating
                        // stays stopped until it is started again.
                        if (amapLocation.getErrorCode() == 0) {
                            // The fix coordinates and the current time are reported asynchronously
                            // through addPage.
                            ActionResult actionResult = new ActionResult();
                            actionResult.setLatitude(amapLocation.getLatitude());
                            actionResult.setLongitude(amapLocation.getLongitude());
                            actionResult.setTime(System.currentTimeMillis());
                            addPage(actionResult);

                            lastLocation = amapLocation;
                            // The fix is also stored as JSON in AppSettings under the key
                            // "locationInfo".
                            AppSettings.putString("locationInfo", JsonUtils.toJsonString(lastLocation));
                            //更新页面

                            updateLocation();
                        }
                    } catch (Exception e) {
                        // Exceptions from any step are logged and not rethrown, so a failing step
                        // skips the steps after it.
                        AppLogs.logException(e);
                    }
                }
            }
        };
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.bar_title_action_back:
                        MapLocationShow.this.finish();
                        break;
                    case R.id.location_title:
                    case R.id.location_address:
                        // Returns to the intent's place. updatePinMarker also shows the pin again
                        // if the locate button had hidden it.
                        moveCamera(latitude, longitude);
                        updatePinMarker(latitude, longitude);
                        break;
                    case R.id.iv_location:
                        // Setting the flag before calling updateLocation makes the camera follow
                        // the device. A stored fix is reused at once; without one, a location
                        // request is started.
                        locateRequested = true;
                        locateButton.setImageResource(R.drawable.location_gps_green);
                        if (pinMarker != null) {
                            pinMarker.setVisible(false);
                        }
                        if (lastLocation == null) {
                            startLocation();
                        } else {
                            updateLocation();
                        }
                        break;

                    default:
                        break;
                }
            }
        };
        backButton.setOnClickListener(clickListener);
        openMapButton.setOnClickListener(clickListener);
        locateButton.setOnClickListener(clickListener);
        addressView.setOnClickListener(clickListener);
        titleView.setOnClickListener(clickListener);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The MapView must receive the activity's lifecycle calls, so onResume and onPause are
        // forwarded to it.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //在页面回收的时候，先停止，再销毁
        stopLocation();
        try {
            if (mapView != null) {
                mapView.onDestroy();
            }
        } catch (Exception e) {
        }
        try {
            if (locationClient != null) {
                locationClient.onDestroy();
            }
        } catch (Exception e) {
        }
    }

    private void initMap(Bundle savedInstanceState) {
        // MapView.onCreate takes the saved state and must run before getMap.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        // 地图控件设置
        uiSettings = aMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setScaleControlsEnabled(true);
        // The built-in location layer and buttons are turned off because this class draws its own
        // markers and locate button.
        aMap.setMyLocationEnabled(false);
        // Sets the starting zoom at once, without animation, before any camera move to the target.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        if (!TextUtils.isEmpty(address)) {
            addressView.setText(address);
        }

    }

    /**
     * 默认的定位参数
     */
    private AMapLocationClientOption createLocationOption() {
        // The settings are high accuracy, network-first rather than GPS-first, a 30 s HTTP
        // timeout, a 2 s repeat interval, continuous mode, no address lookup, and Wi-Fi scan and
        // cache turned on.
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        //设置定位模式
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mOption.setGpsFirst(false);
        mOption.setHttpTimeOut(30000L);
        mOption.setInterval(2000L);
        mOption.setNeedAddress(false);
        mOption.setOnceLocation(false);
        mOption.setOnceLocationLatest(false);
        //设置定位协议
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        mOption.setSensorEnable(false);
        mOption.setWifiScan(true);
        mOption.setLocationCacheEnable(true);
        return mOption;
    }

    private void initLocationClient() {
        // The client is created once on the application context, with the listener attached. Later
        // calls reuse it.
        if (locationClient == null) {
            // 初始化定位
            locationClient = new AMapLocationClient(getApplicationContext());
            // 初始化定位参数
            AMapLocationClientOption mLocationOption = createLocationOption();
            //设置定位参数
            locationClient.setLocationOption(mLocationOption);
            // 设置定位监听
            locationClient.setLocationListener(locationListener);
        }
    }

    /**
     * 开始定位
     */
    public void startLocation() {
        // Public because the permission callback calls it. It makes sure the client exists,
        // applies clientOption over the option set earlier, then starts.
        initLocationClient();
        //设置定位参数
        locationClient.setLocationOption(clientOption);
        locationClient.startLocation();
    }

    /**
     * 停止定位
     */
    private void stopLocation() {
        // 停止定位
        if (locationClient != null) {
            // The guard is needed because onDestroy and the listener can call this before any
            // client exists.
            locationClient.stopLocation();
        }
    }

    /**
     * 更新定位后的信息
     */
    private void updateLocation() {
        // Requires lastLocation to be non-null. Both callers call this only after a fix has been
        // stored. The POI is built with id 0.
        locationInfo = new SearchPoi(0, PoiConverter.locationToPoi(lastLocation));
        // Without a locate tap, a fix only moves the user marker and the camera stays where it is.
        if (locateRequested) {
            moveCamera(lastLocation.getLatitude(), lastLocation.getLongitude());
        }
        updateUserMarker(lastLocation.getLatitude(), lastLocation.getLongitude());
    }

    private void moveCamera(double latitude, double longitude) {
        if (aMap != null) {
            // Animates to the point while keeping the current zoomLevel.
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));
        }
    }

    private void updateUserMarker(double latitude, double longitude) {
        if (userMarker == null) {
            // The marker is created at the given point on the first call and repositioned on every
            // call.
            userMarker = aMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.shape_map_user_location)).visible(true));
        }
        userMarker.setPosition(new LatLng(latitude, longitude));
    }
    private void updatePinMarker(double latitude, double longitude) {
        if (pinMarker == null) {
            pinMarker = aMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_thumbtack)).visible(true));
        }
        pinMarker.setPosition(new LatLng(latitude, longitude));
        // The pin is shown again because the locate button hides it.
        if (!pinMarker.isVisible()) {
            pinMarker.setVisible(true);
        }
    }
    /**
     * 信息反馈
     */
    private void addPage(final ActionResult result) {
        // A new dispatcher is used for each call, and dispatchDeferred runs the callback later.
        // The callback submits the result through FeedApi, and when the first element of the
        // returned result is false, it queues an item task so the result is retried through
        // TaskManager.
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage message) {
                if (!(Boolean) FeedApi.submitAction(result).getFirst()) {
                    TaskManager.getInstance().submitTask(TaskFactory.createItemTask(result));
                }
            }
        });
        dispatcher.dispatchDeferred();
    }

}
