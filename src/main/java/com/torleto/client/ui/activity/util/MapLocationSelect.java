/*
 * Runs a map screen where the user picks a location by device position, dragging the map, tapping
 * a nearby-place row or launching a place search, and then returns that choice to the caller.
 * Camera moves, one-shot location fixes, nearby-place searches and reverse geocoding all write
 * into the shared selectedItem and addressItems, which the address list adapter shows. The
 * mapMoved flag tells user drags from camera moves made by the code, so only drags start a reverse
 * geocode. The result intent carries "model", "poiItem" and "screen", where "screen" holds a saved
 * map screenshot path in screenshot mode and is empty otherwise.
 */
package com.torleto.client.ui.activity.util;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.raldedor.packet.R;
import com.torleto.client.config.AppSettings;
import com.torleto.client.storage.LocationTable;
import com.torleto.client.model.location.ActionResult;
import com.torleto.client.model.location.SearchPoi;
import com.torleto.client.platform.device.PermissionManager;
import com.torleto.client.tools.RecyclerUtils;
import com.torleto.client.tools.StatusBarUtils;
import com.torleto.client.tools.location.PoiCallback;
import com.torleto.client.tools.location.PoiConverter;
import com.torleto.client.ui.adapter.map.AddressAdapter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.Media.BitmapUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.MediaManager;
import com.torleto.platform.tools.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

//地图定位选择
public class MapLocationSelect extends BaseActivity {

    private MapView mapView;
    private TextView sendTextView;
    private ImageView backButton, okButton;
    private RecyclerView addressList;
    private ImageView locationButton;

    /**
     * Built in initMap, which initListeners needs because it binds the item click listener to this
     * adapter.
     */
    private AddressAdapter addressAdapter;
    /**
     * The same list object is passed to the adapter and later to setAddresses, and both search
     * callbacks rebuild it in place.
     */
    private ArrayList<SearchPoi> addressItems;

    /**
     * Created on the first screenshot and reused for later ones.
     */
    ProgressDialog progressDialog = null;

    private AMap map;
    private UiSettings uiSettings;

    /**
     * When false, the next onCameraChangeFinish is skipped and then sets this back to true, so a
     * programmatic moveCamera does not trigger a reverse geocode while later user drags do.
     */
    private boolean mapMoved = false;
    /**
     * Used as the zoom for every moveCamera, updated from user drags, and restored before a
     * screenshot is taken.
     */
    private float zoomLevel = 15;

    //位置选择
    private PoiSearch poiSearch;
    /**
     * userMarker marks the device or preset position, while thumbtackMarker follows the map center
     * or the chosen row.
     */
    private Marker userMarker, thumbtackMarker;//用户和锁点
    /**
     * A single instance serves every page request, so its firstPage flag reflects the most recent
     * searchPois call.
     */
    private PoiResultListener poiResultListener;
    private GeocodeSearch.OnGeocodeSearchListener geocodeListener;
    private AMapLocationListener locationListener;
    private AMapLocationClient locationClient = null;
    /**
     * These default options are what startLocate gives the client before every start.
     */
    private AMapLocationClientOption locationOption = new AMapLocationClientOption();
    private ObjectAnimator locationAnimator;
    //地址搜索
    private View.OnClickListener clickListener;
    /**
     * The latest query is kept so that PoiResultListener can drop results from older queries.
     */
    private PoiSearch.Query poiQuery;
    /**
     * pageCount comes from the last successful search and starts at 0, so page 0 can always be
     * requested.
     */
    private int pageIndex, pageCount;

    /**
     * Type 0 is the type that showCurrentLocation and search results create, types 1 and 2 are
     * header rows, and a preset item comes from the caller's "model" extra.
     */
    private SearchPoi selectedItem;
    /**
     * Stays null until a location fix succeeds while locateOnly is false, and the location button
     * and city lookup depend on this.
     */
    private AMapLocation currentLocation;
    /**
     * When true, a successful fix only stops the client and leaves the map and the list as they
     * are.
     */
    boolean locateOnly = false;
    /**
     * screenshotMode shows the send button and attaches a map screenshot to the result, and
     * sendMode makes row taps move the map rather than return at once.
     */
    boolean screenshotMode = false;
    boolean sendMode = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // MapView needs its own state callbacks forwarded by the activity.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the intent flags and any preset selection first, because initViews and initMap
        // read them.
        super.onCreate(savedInstanceState);
        StatusBarUtils.applyDefaultStatusBar(this);
        setContentView(R.layout.activity_map_location_select);
        this.screenshotMode = getIntent().getBooleanExtra("screen", false);
        this.sendMode = getIntent().getBooleanExtra("send", false);

        //加载已选择数据
        int model = getIntent().getIntExtra("model", -1);
        // A preset selection is restored only when "model" is 0 or higher and "poiItem" holds a
        // PoiItem.
        if (model > -1) {
            Parcelable parcelable = getIntent().getParcelableExtra("poiItem");
            if (parcelable != null && parcelable instanceof PoiItem) {
                selectedItem = new SearchPoi(model, (PoiItem) parcelable);
            }
        }
        //唤醒地图，设置地图属性等
        initViews();
        // initMap must run after initViews, which finds mapView, and before initListeners, which
        // uses map and addressAdapter.
        initMap(savedInstanceState);
        initListeners();

        // Both paths call refreshSelection, and the permission callback calls it whatever the
        // request result was.
        PermissionManager pm = PermissionManager.from(this).withLocation();
        if (!pm.hasAllPermissions()) {
            pm.setListener(new TripleArgEventCallback() {
                @Override
                public void onTripleEvent(int result, Object action, Object opt1, Object opt2) {
                    refreshSelection();
                }
            }).request();
        } else {
            refreshSelection();
        }
    }

    /**
     * Needs the listeners from initListeners, because it starts a location client and may start a
     * POI search.
     */
    private void refreshSelection() {
        if (selectedItem != null && selectedItem.type == 0) {
            //明确坐标选择
            confirmSelection();
        }

        // This test reduces to a type-0 preset: its preset view stays and the fix is ignored,
        // while any other case lets the first fix move the map.
        if (selectedItem != null && (selectedItem == null || selectedItem.type == 0)) {
            //定位
            startLocate(true);
        } else {
            //定位一次
            startLocate(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards lifecycle to MapView, as the AMap SDK requires.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled search returns no intent, so nothing changes.
        if (data == null) {
            return;
        }
        // Request code 1001 is the place search launched by the ok button.
        if (1001 == requestCode) {
            try {
                PoiItem poiItem = data.getParcelableExtra("searchInfo");
                // mapMoved is cleared so the camera move below does not reverse geocode and
                // replace the picked place.
                if (poiItem != null) {
                    //通知地图移动
                    mapMoved = false;
                    //显示地址列表
                    searchPois(true, "", currentLocation != null ? currentLocation.getCity() : poiItem.getCityName(), poiItem.getLatLonPoint());
                    //移动地址
                    moveCamera(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());
                    // The searched place becomes the type-0 selection, and the POI search above
                    // puts it at the top of the list when its results arrive.
                    selectedItem = new SearchPoi(0, poiItem);
                    //显示锁点位置
                    updateThumbtackMarker(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());
                }
            } catch (Exception e) {
                AppLogs.logException(e);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops any pending fix before the map and the location client are released.
        super.onDestroy();
        stopLocation();
        mapView.onDestroy();
        if (poiSearch != null) {
            poiSearch = null;
        }
        if (locationClient != null) {
            locationClient.onDestroy();
        }
    }

    private void initViews() {
        mapView = findViewById(R.id.map_location_map);
        backButton = findViewById(R.id.bar_title_action_back);
        okButton = findViewById(R.id.bar_title_action_ok);
        sendTextView = findViewById(R.id.bar_title_action_send);
        locationButton = findViewById(R.id.iv_location);
        addressList = findViewById(R.id.address_list);
        RecyclerUtils.addDivider(addressList, true);
        // INVISIBLE keeps the space of the send button in the title bar layout.
        if (screenshotMode) {
            sendTextView.setVisibility(View.VISIBLE);
            sendTextView.setText(R.string.public_send);
        } else {
            sendTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets up camera, tap, geocode, location and list callbacks, and the four title and map
     * buttons share one click handler that switches on the view id.
     */
    private void initListeners() {
        //地图更新
        map.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // Runs only for moves not made by the code: the zoom is saved, the thumbtack moves
                // to the new center and a reverse geocode for that center rebuilds the list.
                if (null != cameraPosition && mapMoved) {
                    locationButton.setImageResource(R.drawable.location_gps_black);
                    //记录缩放比例
                    zoomLevel = cameraPosition.zoom;
                    if (thumbtackMarker != null) {
                        // Hidden first, then shown again by updateThumbtackMarker at the new
                        // center.
                        thumbtackMarker.setVisible(false);
                    }
                    //更新锁点位置
                    updateThumbtackMarker(cameraPosition.target.latitude, cameraPosition.target.longitude);
                    //搜索坐标
                    reverseGeocode(cameraPosition.target.latitude, cameraPosition.target.longitude);
                    startAnimation();
                }
                // Re-arms the flag after a skipped programmatic move, so the next user drag is
                // handled.
                if (!mapMoved) {
                    mapMoved = true;
                }
            }
        });
        //地图点击，手指地图移动
        map.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap marks the next camera change as user-made.
                mapMoved = true;
            }
        });
        //接口回调
        poiResultListener = new PoiResultListener();
        //坐标搜索
        geocodeListener = new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                // 1000 is the success code checked by both search callbacks, and anything else
                // leaves the list unchanged.
                if (rCode == 1000 && regeocodeResult != null) {
                    // The geocoded address replaces the selection and becomes the top row, above
                    // the nearby places returned with it.
                    selectedItem = PoiConverter.geocodeToPoi(regeocodeResult);
                    if (addressItems != null) {
                        addressItems.clear();
                    }
                    addressItems.addAll(PoiConverter.toPoiResults(regeocodeResult.getRegeocodeAddress().getPois()));
                    if (selectedItem != null) {
                        addressItems.add(0, selectedItem);
                    }
                    addHeaderItems(addressItems);//添加不显示项
                    addressAdapter.setAddresses(addressItems);
                    addressList.smoothScrollToPosition(0);
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
            }
        };
        //定位结果，更新地图中心位置
        locationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                if (aMapLocation != null) {
                    try {
                        //定位一次后停止
                        stopLocation();
                        // Error code 0 is a good fix; any other code makes the map fall back to
                        // the saved location.
                        if (aMapLocation.getErrorCode() == 0) {//获取定位成功
                            // With locateOnly set, a good fix is dropped but the client is still
                            // stopped above.
                            if (!locateOnly) {
                                //记录当前位置
                                currentLocation = aMapLocation;
                                //保存新位置到缓存
                                AppSettings.putString("locationInfo", JsonUtils.toJsonString(currentLocation));
                                //移动至当前位置
                                showCurrentLocation();
                            }
                        } else {
                            //定位失败：读取本地保存的位置更新地图
                            AppLogs.logAtLevel(5, "AmapError", "location Error, ErrCode:" + aMapLocation.getErrorCode() + ", errInfo:" + aMapLocation.getErrorInfo());
                            ActionResult location = LocationTable.loadLocation();
                            // A saved location is skipped if its latitude or longitude equals 200
                            // or its time is 0, and only the camera moves, with no list search.
                            if (location != null && location.getLatitude() != 200 && location.getLongitude() != 200 && location.getTime() != 0) {
                                moveCamera(location.getLatitude(), location.getLongitude());
                            }
                        }
                    } catch (Exception e) {
                        AppLogs.logException(e);
                    }
                }
            }
        };
        //地址列表项目绑定
        addressAdapter.setOnItemClickListener(new PoiCallback() {
            @Override
            public void onPoiResult(SearchPoi poiItem) {
                try {
                    // The camera move below comes from the code, so the next camera-finish event
                    // must not reverse geocode.
                    mapMoved = false;
                    locationButton.setImageResource(R.drawable.location_gps_black);
                    // In send mode a tap only shows the place, and the send button returns the row
                    // that the adapter reports as selected.
                    if (sendMode) {
                        //更新锁点位置
                        LatLonPoint poiPoint = poiItem.getPoi().getLatLonPoint();
                        //移动地址
                        moveCamera(poiPoint.getLatitude(), poiPoint.getLongitude());
                        //显示锁点位置
                        updateThumbtackMarker(poiPoint.getLatitude(), poiPoint.getLongitude());
                    } else {
                        //返回所选地址
                        returnSelected(poiItem);
                    }
                } catch (Exception e) {
                    AppLogs.logException(e);
                }
            }
        });

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.bar_title_action_back: {
                        finish();
                        break;
                    }
                    case R.id.bar_title_action_ok: {
                        // Opens the place search, and its result comes back through
                        // onActivityResult with code 1001.
                        startActivityForResult(new Intent(MapLocationSelect.this, MapLocationSearch.class), 1001);
                        break;
                    }
                    case R.id.bar_title_action_send: {
                        // getSelectedPosition returns -1 when no row is selected, and the button then
                        // does nothing.
                        int index = addressAdapter.getSelectedPosition();
                        if (index > -1) {
                            SearchPoi poiItem = addressAdapter.getAddress(addressAdapter.getSelectedPosition());
                            if (poiItem != null) {
                                //返回所选地址
                                returnSelected(poiItem);
                            }
                        }
                        break;
                    }
                    case R.id.iv_location: {
                        // Green marks the view as following the device, and any user drag turns it
                        // black again.
                        locationButton.setImageResource(R.drawable.location_gps_green);
                        if (thumbtackMarker != null) {
                            thumbtackMarker.setVisible(false);
                        }
                        // Without an earlier fix a new fix is requested, and when it succeeds
                        // showCurrentLocation runs through the location listener.
                        if (currentLocation == null) {
                            //定位一次
                            startLocate(false);
                        } else {
                            showCurrentLocation();
                        }
                        break;
                    }
                }
            }
        };
        sendTextView.setOnClickListener(clickListener);
        ;
        backButton.setOnClickListener(clickListener);
        ;
        okButton.setOnClickListener(clickListener);
        ;
        locationButton.setOnClickListener(clickListener);
        ;
    }

    /**
     * Hides the device marker, restores the saved zoom and captures the map, then finishes with
     * RESULT_OK whether or not a file was saved.
     */
    void returnScreenshot(Intent data) {
        // The dialog is created once, and each later screenshot shows it again.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(MapLocationSelect.this);
            progressDialog.setMode(0);
            progressDialog.setTitle(R.string.public_select_map_location_send);
        }
        progressDialog.show();
        // The device marker is taken off so it does not appear in the image.
        if (userMarker != null) {
            userMarker.remove();
            userMarker.destroy();
        }

        // Captures at the zoom of the last user move, or the initial value if the user never moved
        // the map.
        if (map.getCameraPosition().zoom != zoomLevel) {
            //设置地图缩放比例
            map.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
        }
        //截屏事件
        map.getMapScreenShot(new AMap.OnMapScreenShotListener() {
            @Override
            public void onMapScreenShot(Bitmap bmp) {
                // The dialog closes as soon as the capture returns, before the file is written.
                progressDialog.cancel();
                if (bmp != null) {
                    // Images wider than 960 pixels are center-cropped to 960x540, and the original
                    // is recycled only when a crop comes back.
                    if (bmp.getWidth() > 960) {
                        Bitmap temp = BitmapUtils.cropCenter(bmp, 960, 540);
                        if (temp != null) {
                            BitmapUtils.recycleBitmap(bmp);
                            bmp = temp;
                        }
                    }
                    //保存截屏图片
                    boolean saved = false;
                    FileOutputStream os = null;
                    try {
                        // The timestamp to the second gives each capture its own file name in the
                        // media temp folder.
                        String imageName = "IMG_Map_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
                        String fileName = MediaManager.getTempPath(imageName);
                        File file = new File(fileName);
                        os = new FileOutputStream(file);
                        // JPEG at quality 80; only a successful compress puts the file path in the
                        // result and finishes.
                        if (bmp.compress(Bitmap.CompressFormat.JPEG, 80, os)) {
                            data.putExtra("screen", file.getAbsolutePath());
                            setResult(RESULT_OK, data);
                            finish();
                            saved = true;
                        }
                    } catch (Exception e) {
                        //异常错误
                    } finally {
                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException e) {
                                AppLogs.logException(e);
                            }
                        }
                    }
                    // On success finish has already run, so return here to avoid a second result.
                    if (saved) {
                        //截屏图片保存成功
                        return;
                    }
                }
                // Reached when there is no bitmap or saving failed, and the caller then gets an
                // empty "screen" with the selection.
                data.putExtra("screen", "");
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * Puts the row type as "model" and its PoiItem as "poiItem", the same keys onCreate reads for
     * a preset.
     */
    void returnSelected(SearchPoi poiItem) {
        Intent data = new Intent();
        data.putExtra("model", poiItem.type);
        data.putExtra("poiItem", poiItem.getPoi());
        if (screenshotMode) {
            //地图截屏
            returnScreenshot(data);
        } else {
            data.putExtra("screen", "");
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private void initMap(Bundle savedInstanceState) {
        // MapView.onCreate must run before getMap, which returns the map used by every later call.
        mapView.onCreate(savedInstanceState);
        map = mapView.getMap();
        uiSettings = map.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setScaleControlsEnabled(true);
        // The built-in location layer is off, because this screen draws its own user marker.
        map.setMyLocationEnabled(false);
        // 设置地图缩放比例
        map.moveCamera(CameraUpdateFactory.zoomBy(zoomLevel));
        //地址列表初始化
        addressItems = new ArrayList<SearchPoi>();
        addressAdapter = new AddressAdapter(MapLocationSelect.this, addressItems);
        // Mode 1 is set on the adapter only when the screen runs in send mode.
        if (sendMode) {
            addressAdapter.mode = 1;
        }
        // The adapter gets the preset's type and point when a preset was passed in.
        if (selectedItem != null) {
            addressAdapter.setLocation(selectedItem.type, selectedItem.getPoi().getLatLonPoint());
        }
        addressList.setLayoutManager(new LinearLayoutManager(this));
        addressList.setAdapter(addressAdapter);
    }

    private void startLocation() {
        // The client is created once and reused, and onDestroy releases it.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(getApplicationContext());
            locationClient.setLocationOption(createLocationOption());
            locationClient.setLocationListener(locationListener);
        }
    }

    /**
     * Builds high-accuracy, network-first options with a 30000 ms timeout, a 2000 ms interval,
     * address lookup and caching, given to a client when startLocation creates it.
     */
    private AMapLocationClientOption createLocationOption() {
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationOption.setGpsFirst(false);
        locationOption.setHttpTimeOut(30000);
        locationOption.setInterval(2000);
        locationOption.setNeedAddress(true);
        locationOption.setOnceLocation(false);
        locationOption.setOnceLocationLatest(false);
        // This setter is static, so it sets the protocol for every option object.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        locationOption.setSensorEnable(false);
        locationOption.setWifiScan(true);
        locationOption.setLocationCacheEnable(true);
        return locationOption;
    }

    //开始定位；locateOnly 为 true 时忽略定位结果
    public void startLocate(boolean locateOnly) {
        // The locationListener reads this flag when the fix arrives, so the last call decides how
        // a fix is handled.
        this.locateOnly = locateOnly;
        startLocation();
        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();
    }

    private void stopLocation() {
        if (locationClient != null) {
            // Called after each fix, so every start gives at most one handled result.
            locationClient.stopLocation();
        }
    }

    //显示当前位置
    private void showCurrentLocation() {
        // Requires a non-null currentLocation, and both callers check for one first.
        mapMoved = false;
        //定位成功，设置地址列表
        selectedItem = new SearchPoi(0, PoiConverter.locationToPoi(currentLocation));
        // The fix becomes the type-0 selection, and nearby places in its city fill the list below
        // it.
        searchPois(true, "", currentLocation.getCity(), new LatLonPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
        //定位成功，移动坐标
        moveCamera(currentLocation.getLatitude(), currentLocation.getLongitude());
        //用户位置
        updateUserMarker(currentLocation.getLatitude(), currentLocation.getLongitude());
        //锁点位置
        updateThumbtackMarker(currentLocation.getLatitude(), currentLocation.getLongitude());
    }

    private void confirmSelection() {
        if (selectedItem != null) {
            // Shows the preset place in the same way that showPoi shows any PoiItem.
            showPoi(selectedItem.getPoi());
        }
    }

    //显示POI
    private void showPoi(PoiItem poiItem) {
        // Copies the point, searches nearby places in the place's own city, and puts both markers
        // on the place.
        if (poiItem != null) {
            LatLonPoint poiPoint = new LatLonPoint(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());
            searchPois(true, "", poiItem.getCityName(), poiPoint);
            //移动至当前地址
            moveCamera(poiPoint.getLatitude(), poiPoint.getLongitude());
            //显示用户位置
            updateUserMarker(poiPoint.getLatitude(), poiPoint.getLongitude());
            //显示锁点位置
            updateThumbtackMarker(poiPoint.getLatitude(), poiPoint.getLongitude());
        }
    }

    private void startAnimation() {
        // Starts the animator only when one is set and not already running.
        if (locationAnimator != null && !locationAnimator.isRunning()) {
            locationAnimator.start();
        }
    }

    /**
     * 移动地图至指定坐标，保持当前缩放比例
     */
    private void moveCamera(double lat, double lng) {
        // Keeps the last saved zoom, so a list tap or search result does not undo the user's zoom.
        if (map != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoomLevel));
        }
    }

    /**
     * 更新用户位置
     */
    private void updateUserMarker(double lat, double lng) {
        // The marker is made on first use and moved afterwards, so the map holds one user marker.
        if (userMarker == null) {
            userMarker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(lat, lng))//位置
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.shape_map_user_location))//图标
                    .visible(true));//设置可见
        }
        userMarker.setPosition(new LatLng(lat, lng));//刷新坐标
    }

    /**
     * Makes the marker on first use, and then moves it and shows it again if a camera drag or the
     * location button hid it.
     */
    private void updateThumbtackMarker(double lat, double lng) {
        if (thumbtackMarker == null) {
            //锁点
            thumbtackMarker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(lat, lng))//位置
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_thumbtack))//图标
                    .visible(true));//设置可见
        }
        thumbtackMarker.setPosition(new LatLng(lat, lng));
        if (!thumbtackMarker.isVisible()) {
            thumbtackMarker.setVisible(true);
        }
    }

    /**
     * Sends a nearby search of 30 results per page, and the results come back through
     * poiResultListener.
     */
    protected void searchPois(boolean firstPage, String keyword, String city, LatLonPoint point) {
        poiQuery = new PoiSearch.Query(keyword, "", city);
        poiQuery.setPageSize(30);// 查询条目
        // A first-page request resets the page to 0, while any other call moves one page forward
        // from the last request.
        if (firstPage) {
            pageIndex = 0;
        } else {
            pageIndex++;
        }
        // With pageCount 2, later-page calls ask for pages 1 and 2, then stop at 3, with pageIndex
        // left at 3.
        if (pageIndex > pageCount) {
            return;
        }
        poiQuery.setPageNum(pageIndex);// 设置查询页码
        poiSearch = new PoiSearch(MapLocationSelect.this, poiQuery);
        // Set on the shared listener before the search starts, so it applies to the response of
        // this query.
        poiResultListener.setFirstPage(firstPage);
        poiSearch.setOnPoiSearchListener(poiResultListener);// 设置数据返回的监听器
        if (point != null) {
            // With a point, the search covers a 10000 radius around it; without one it covers the
            // given city.
            poiSearch.setBound(new PoiSearch.SearchBound(point, 10000, true));// 设置周边搜索的中心点以及区域
        }
        poiSearch.searchPOIAsyn();// 执行搜索
    }

    private void reverseGeocode(double lat, double lng) {
        GeocodeSearch geocodeSearch = new GeocodeSearch(this);
        //点坐标查询地址
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(lat, lng), 3000, GeocodeSearch.AMAP);
        geocodeSearch.getFromLocationAsyn(query);
        //设置查询监听
        geocodeSearch.setOnGeocodeSearchListener(geocodeListener);
    }

    /**
     * Only outside send mode. The rows are inserted at index 0, so the final order is: the model-1
     * "no show" row, then a model-2 copy of the former first item (added only when its poi's city name
     * text is non-empty), then the former list. With [selected, A, B], the list becomes [noShow,
     * hidden(selected), selected, A, B].
     */
    public void addHeaderItems(ArrayList<SearchPoi> addressItems) {
        if (!sendMode) {
            //在列表开头增加一些选项
            SearchPoi first = addressItems.size() > 0 ? addressItems.get(0) : null;
            // The hidden copy takes its display name from the city name of the first row's poi.
            if (first != null && !TextUtils.isEmpty(first.getPoi().getCityName())) {
                //如果有明确的项目则插入不显示项目
                SearchPoi itemHide = new SearchPoi(2, first.getPoi());
                itemHide.name = first.getPoi().getCityName();
                addressItems.add(0, itemHide);
            }
            //增加不显示地图图标
            addressItems.add(0, new SearchPoi(1, UiUtils.getString(R.string.public_select_map_no_show)));
        }
    }

    /**
     * Handles POI search pages for this activity and writes into its fields.
     */
    class PoiResultListener implements PoiSearch.OnPoiSearchListener {

        /**
         * Set by searchPois before every request; true makes the next matching result replace the
         * list instead of adding to it.
         */
        private boolean firstPage;

        public void setFirstPage(boolean firstPage) {
            this.firstPage = firstPage;
        }

        @Override
        public void onPoiSearched(PoiResult poiResult, int rCode) {
            if (rCode == 1000) {
                if (poiResult != null && poiResult.getQuery() != null) {
                    // pageCount is updated from every successful response, even one that is then
                    // dropped as stale.
                    pageCount = poiResult.getPageCount();// 总页数
                    // Results whose query differs from the latest poiQuery are dropped, so a slow
                    // earlier search cannot overwrite newer rows.
                    if (poiResult.getQuery().equals(poiQuery)) {// 是否是同一条
                        // A first page starts a fresh list with the current selection on top,
                        // above the new places.
                        if (firstPage && addressItems != null) {
                            addressItems.clear();
                            if (selectedItem != null) {
                                addressItems.add(0, selectedItem);
                            }
                        }
                        // Later pages are appended after the rows already present, and then
                        // addHeaderItems adds its header rows at the top again.
                        addressItems.addAll(PoiConverter.toPoiResults(poiResult.getPois()));
                        addHeaderItems(addressItems);//添加不显示项
                        if (addressAdapter != null) {
                            addressAdapter.setAddresses(addressItems);
                            addressList.smoothScrollToPosition(0);
                        }
                    }
                }
            }
        }

        @Override
        public void onPoiItemSearched(PoiItem poiItem, int i) {
        }
    }

}
