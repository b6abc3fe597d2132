/*
 * Searches points of interest through the AMap PoiSearch service as the user types, and returns
 * the tapped result to the caller. Each text change builds a new query in searchPoi, limited to
 * the current city and a surrounding circle when a location is known. poiListener shows only the
 * response to the latest query. On resume, a location saved as JSON under "locationInfo" is loaded
 * if none is set. Tapping a row goes through addressListener, which puts the poi under
 * "searchInfo" with RESULT_OK and finishes.
 */
package com.torleto.client.ui.activity.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.poisearch.PoiResult;
import com.raldedor.packet.R;
import com.torleto.client.config.AppSettings;
import com.torleto.client.model.location.SearchPoi;
import com.torleto.client.tools.RecyclerUtils;
import com.torleto.client.tools.StatusBarUtils;
import com.torleto.client.tools.location.PoiCallback;
import com.torleto.client.ui.adapter.map.SearchAddressAdapter;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.tools.AppLogs;

import java.util.ArrayList;
import java.util.List;

public class MapLocationSearch extends BaseActivity {

    private ImageView backButton;
    private EditText searchInput;
    private RecyclerView resultList;
    private List<PoiItem> poiItems;
    private SearchAddressAdapter addressAdapter;

    private PoiSearch poiSearch;
    private PoiSearch.Query poiQuery;
    /**
     * Stays null when nothing is saved or parsing fails; searches then run with an empty city and
     * no bound.
     */
    public AMapLocation location;   // 当前坐标地址数据

    private PoiCallback addressListener;
    private View.OnClickListener backClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.applyDefaultStatusBar(this);
        setContentView(R.layout.activity_map_location_search);
        initViews();
        initList();
        initListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads only once; a location already set is kept on later resumes.
        if (location == null) {
            String locationStr = AppSettings.getString("locationInfo", "");
            if (!TextUtils.isEmpty(locationStr)) {
                try {
                    location = JsonUtils.parseObject(locationStr, AMapLocation.class);
                } catch (Exception e) {
                    // A parse failure is only logged, leaving location null.
                    AppLogs.logException(e);
                }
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
        super.onDestroy();
        if (poiSearch != null) {
            poiSearch = null;
        }
    }

    private void initViews() {
        backButton = (ImageView)findViewById(R.id.bar_title_action_back);
        searchInput = (EditText) findViewById(R.id.bar_title_text);
        resultList = (RecyclerView) findViewById(R.id.search_reslut_list);
        RecyclerUtils.addDivider(resultList, true);
    }

    private void initList() {
        poiItems = new ArrayList<>();
        addressAdapter = new SearchAddressAdapter(this, poiItems);
        resultList.setLayoutManager(new LinearLayoutManager(this));
        resultList.setAdapter(addressAdapter);
    }

    private void initListeners() {
        backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.bar_title_action_back) {
                    MapLocationSearch.this.finish();
                }
            }
        };
        backButton.setOnClickListener(backClickListener);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    // Emptying the text clears the list without starting a search.
                    if (s.length() == 0) {
                        poiItems.clear();
                        addressAdapter.setPoiItems(poiItems, "");
                    }else {
                        // With a location the search uses its city and coordinates as the centre
                        // of the bound; without one neither is applied.
                        if (location != null) {
                            searchPoi(s.toString(), location.getCity(), new LatLonPoint(location.getLatitude(), location.getLongitude()));
                        }else {
                            searchPoi(s.toString(), "", null);
                        }
                    }
                }
            }
        });

        addressListener = new PoiCallback() {
            @Override
            public void onPoiResult(SearchPoi poi) {
                if (poi != null) {
                    // A null poi is ignored and the screen stays open; otherwise the caller
                    // receives whatever getPoi returns under "searchInfo".
                    Intent intent = new Intent();
                    intent.putExtra("searchInfo", poi.getPoi());
                    MapLocationSearch.this.setResult(Activity.RESULT_OK, intent);
                    MapLocationSearch.this.finish();
                }
            }
        };
        addressAdapter.setOnItemClickListener(addressListener);

        poiListener = new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult result, int rCode) {
                // Only a result code of 1000 with a non-null result is handled; any other code
                // leaves the list as it was.
                if (rCode == 1000 && result != null) {
                    // 只处理最近一次查询的结果
                    if (result.getQuery() != null && result.getQuery().equals(poiQuery)) {
                        // searchPoi replaces poiQuery on every keystroke, so a late response for
                        // older text fails the equals check above and never gets here.
                        if (poiItems != null) {
                            poiItems.clear();
                        }
                        // The list the adapter was built with is cleared and refilled in place,
                        // then handed back with the trimmed input, and the view scrolls to the
                        // top.
                        poiItems.addAll(result.getPois());
                        if (addressAdapter != null) {
                            addressAdapter.setPoiItems(poiItems, searchInput.getText().toString().trim());
                            resultList.smoothScrollToPosition(0);
                        }
                    }
                }
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {

            }
        };
    }

    /**
     * Assigned in initListeners during onCreate; searchPoi attaches it to each new PoiSearch.
     */
    private PoiSearch.OnPoiSearchListener poiListener;

    protected void searchPoi(String key, String cityCode, LatLonPoint point) {
        poiQuery = new PoiSearch.Query(key, "", cityCode);// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域

        // Only the first page of at most 20 results is requested, and each call makes a new
        // PoiSearch bound to the new query.
        poiQuery.setPageSize(20);
        poiQuery.setPageNum(0);
        poiSearch = new PoiSearch(this, poiQuery);
        poiSearch.setOnPoiSearchListener(poiListener);
        // The bound is set only when a point was passed, so searches without a location cover the
        // whole city argument.
        if (point != null) {
            poiSearch.setBound(new PoiSearch.SearchBound(point, 10000, true));// 设置周边搜索的中心点以及半径，10公里内
        }
        poiSearch.searchPOIAsyn(); // 异步搜索
    }

}
