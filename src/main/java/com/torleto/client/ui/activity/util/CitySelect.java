/*
 * Lets the user drill down a place hierarchy, starting from the provinces CityStore returns, and
 * returns the picked path to the caller. Each tap appends to selectedCities and calls loadCities.
 * loadCities either shows the children found under the item's startTime and raises level, or, when
 * the depth limit is reached or no children exist, has fillResult pack the path into the result
 * and finishes. The Back key pops the last pick and reloads the list it came from, lowering level,
 * so selectedCities, level and the adapter's list stay in step.
 */
package com.torleto.client.ui.activity.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.storage.CityStore;
import com.torleto.client.model.TimeRange;
import com.torleto.client.tools.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

public class CitySelect extends Activity {
	private ListView listView;
	private List<TimeRange> cities;
	private CityAdapter adapter;
	private TextView titleView;
	/**
	 * Places picked so far, top level first; the last entry is the parent of the list on screen,
	 * and fillResult builds the result from all of them.
	 */
	ArrayList<TimeRange> selectedCities = new ArrayList<TimeRange>();
	private int[] textIds = new int[] { R.id.adapter_city_select_item_name };
	private boolean areaOnly = false;
	/**
	 * A negative value returns on the first pick; a positive n returns once a pick is made at
	 * level n, so 2 returns province and city.
	 */
	private int maxLevel = 0;// 搜索到第几层级，0表示不限
	private ArrayList<String> idPath = null;
	/**
	 * Applies only to a level-1 item whose selected flag is set; other items still drill down.
	 */
	private boolean typeFlag = false;// 选到第一层，直接返回
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_city_select);
        StatusBarUtils.setStatusBarStyle(this, R.color.DCAppBlackColor,true);
		idPath = getIntent().getStringArrayListExtra("idPath");
		maxLevel = getIntent().getIntExtra("path", 0);
		typeFlag = getIntent().getBooleanExtra("ty", false);
		areaOnly = getIntent().getBooleanExtra("area", false);
		
		initViews();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	public void initViews() {
		titleView = (TextView) findViewById(R.id.bar_title_text);
		// The screen starts on the province list at level 1 with nothing picked.
		cities = CityStore.getProvinces();
		findViewById(R.id.bar_title_action_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.city_select_list);
		adapter = new CityAdapter(this, cities, R.layout.adapter_city_select_item, textIds);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// getItemAt gives null for a position outside the current list, so such taps are
				// ignored.
				TimeRange item = (TimeRange) adapter.getItemAt(position);
				if (item == null) {
					return;
				}
				if(typeFlag && level == 1 && item.selected){
					selectedCities.add(item);
					Intent intent = new Intent();
					fillResult(intent);
					CitySelect.this.setResult(RESULT_OK, intent);
					CitySelect.this.finish();
					return;
				}
				// The pick is recorded before loadCities so that, if loadCities finishes the
				// activity, the result already includes this item.
				selectedCities.add(item);
				loadCities(item.startTime, true);
			}
		});

	}

	/**
	 * Called when Back pops the only remaining pick; the caller lowers level itself because no
	 * loadCities call happens here.
	 */
	private void resetToProvinces() {
		if (cities != null) {
			cities.clear();
		}
		titleView.setText(R.string.public_select_province_title);
		// 直接从地名中加载省列表
		cities = CityStore.getProvinces();
		adapter.setCities(cities);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 视图切换。进入下一级或者返回到上一级
	 * 
	 * @param parentId
	 *            父id，进入下一级的ID或者上一级的ID
	 * @param forward
	 *            true:下一级; false: 上一级
	 */
	private void loadCities(long parentId, boolean forward) {
		// The depth check runs before level changes: with maxLevel 2, a pick at level 1 passes and
		// moves to level 2, and the next pick finishes with both names.
		if (forward && maxLevel != 0 && (maxLevel < 0 || level >= maxLevel)) {
			Intent intent = new Intent();
			fillResult(intent);
			CitySelect.this.setResult(RESULT_OK, intent);
			CitySelect.this.finish();
			return;
		}
		titleView.setText(R.string.public_select_city_title);
		List<TimeRange> results = new ArrayList<TimeRange>();
		results = CityStore.getCitiesByParent(String.valueOf(parentId));
		// Level moves only when children exist; a null or empty result means the picked place has
		// no children, so the path so far is returned instead.
		if (results != null && results.size() > 0) {
			if (forward) {
				level++;
			} else {
				level--;
			}
			if (cities != null) {
				cities.clear();
			}
			// 直接从地名中加载城市列表
			cities = results;

			// The adapter holds its own list reference, so it must get the new list before
			// notifying or it keeps drawing the cleared one.
			adapter.setCities(cities);
			adapter.notifyDataSetChanged();
		} else {
			Intent intent = new Intent();
			fillResult(intent);
			CitySelect.this.setResult(RESULT_OK, intent);
			CitySelect.this.finish();
		}
	}

	/**
	 * 如果用户最终选了几层地名，把所有层的信息填写到intent
	 * 
	 * @param intent
	 *            接收结果的intent
	 * @return 总是返回true
	 */
	private boolean fillResult(Intent intent) {
		// Labels are joined with "-", each startTime goes into idPath, and the last startTime
		// becomes "id": picks A(11) then B(1101) give "A-B", 1101 and ["11", "1101"]. With no
		// picks the extras are an empty string, 0 and an empty list.
		StringBuilder builder = new StringBuilder();
		long parentId = 0;
		ArrayList<String> idPath = new ArrayList<String>(selectedCities.size());
		for (int i = 0; i < selectedCities.size(); i++) {
			TimeRange item = selectedCities.get(i);
			if (builder.length() > 0) {
				builder.append("-");
			}
			builder.append(item.label);
			parentId = item.startTime;
			idPath.add(String.valueOf(item.startTime));
		}

		intent.putExtra("city", builder.toString());
		intent.putExtra("id", parentId);
		intent.putStringArrayListExtra("idPath", idPath);
		builder.setLength(0);
		return true;
	}

	// 当前层级，从1开始
	private int level = 1;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 抓获Back键，进行上一级地名
			// Each press pops one pick and consumes the key while picks remain; with none left the
			// activity finishes.
			if (selectedCities.size() > 0) {
				selectedCities.remove(selectedCities.size() - 1);
				if (selectedCities.size() > 0) {
					// Shows again the list the removed place was picked from: the children of the
					// place now picked last.
					TimeRange city = selectedCities.get(selectedCities.size() - 1);
					// Passing false skips the depth check, and level drops once the list reloads.
					loadCities(city.startTime, false);
				} else {
					level--;
					resetToProvinces();
				}
				return true;
			} else {
				finish();
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	private class CityAdapter extends BaseAdapter {

		private Context context;
		private List<TimeRange> cities;
		private int layoutId;
		private int[] nameIds;
		private LayoutInflater inflater;
		private ViewHolder holder;

		public CityAdapter(Context context, List<TimeRange> cities, int layoutId, int[] nameIds) {
			this.context = context;
			this.cities = cities;
			this.layoutId = layoutId;
			this.nameIds = nameIds;
		}

		@Override
		public int getCount() {
			return cities.size();
		}

		public void setCities(List<TimeRange> cities) {
			this.cities = cities;
		}

		@Override
		public Object getItem(int pos) {
			if (pos > -1 && pos < cities.size()) {
				return cities.get(pos);
			}
			return null;
		}

		public TimeRange getItemAt(int pos) {
			Object obj = getItem(pos);
			if (obj != null) {
				return (TimeRange) obj;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Recycled rows keep their ViewHolder in the view tag, so the name view is looked up
			// only on first inflation; only nameIds[0] is used.
			if (convertView == null) {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(layoutId, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) view.findViewById(nameIds[0]);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			TimeRange item = (TimeRange) getItemAt(position);
			if (item != null) {
				holder.nameView.setText(item.label);
				holder.nameView.setTag(item.startTime);
			}
			return view;
		}

	}

	private class ViewHolder {
		private TextView nameView;
	}
}
