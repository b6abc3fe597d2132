/*
 * A horizontally scrolling strip of thumbnails. A one-row GridView of fixed-width columns sits in
 * a content layout inside a HorizontalScrollView, all inflated from a layout resource. Widths are
 * recomputed from the adapter count whenever the adapter, the spacing or the adapter's data
 * changes. The content layout gets the full row width, and the scroll view gets the same width
 * capped at the screen. Grid clicks and long clicks go to listeners that may be set at any time.
 */
package com.torleto.client.widget.mygallery;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.raldedor.packet.R;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.libs.Media.ImageSize;

public class MySimpleGallery extends LinearLayout {
	public Context context;
	private GridView gridView;
	private LinearLayout contentLayout;
	private HorizontalScrollView scrollView;
	ListAdapter adapter;
	private DataChangeObserver observer = null;
	ImageSize thumbSize = new ImageSize(ScreenAdapter.dpToPxInt(94), ScreenAdapter.dpToPxInt(120));
	int spacing = 0;
	AdapterView.OnItemClickListener itemClickListener = null;
	AdapterView.OnItemLongClickListener itemLongClickListener = null;

	public MySimpleGallery(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public MySimpleGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			// The single observer moves from the old adapter to the new one, so data changes in a
			// replaced adapter no longer resize the strip.
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		this.adapter.registerDataSetObserver(observer);
		gridView.setAdapter(this.adapter);
		updateWidths();
	}
	
	public void setHorizontalSpacing(int px){
		// Takes dp and stores pixels. Since spacing feeds computeWidth, the widths are refreshed.
		spacing = ScreenAdapter.dpToPxInt(px);
		gridView.setHorizontalSpacing(spacing);
		updateWidths();
	}
	
	void init(){
		observer = new DataChangeObserver();
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.widget_simple_gallery, this, true);
		gridView = (GridView)findViewById(R.id.widgetview_my_simple_gallery_list);
		gridView.setColumnWidth(thumbSize.width);
		// Unlimited columns keep every item on one row, so the strip's width comes from the layout
		// params set in updateWidths.
		gridView.setNumColumns(Integer.MAX_VALUE);
		contentLayout = (LinearLayout)findViewById(R.id.widgetview_my_simple_gallery_layout);
		scrollView = (HorizontalScrollView)findViewById(R.id.widgetview_my_simple_gallery_scroll);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(parent, view, position, id);
				}
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (itemLongClickListener != null) {
					return itemLongClickListener.onItemLongClick(parent, view, position, id);
				}
				// With no listener the long press is reported as unhandled.
				return false;
			}
		});
	}
	
	public int getCount(){
		if (adapter != null) {
			return adapter.getCount();
		}
		return 0;
	}
	
	public int getShowCount(){
		return (int)(ScreenAdapter.screenWidth/(thumbSize.width+spacing) + 0.9);
	}

	void updateWidths() {
		int count = getCount();
		if (count > 0) {
			ViewGroup.LayoutParams params = scrollView.getLayoutParams();
			// The scroll view is capped at the screen width while the content keeps its full
			// width, so any excess becomes scrollable.
			params.width = computeWidth(count, false);
			params = contentLayout.getLayoutParams();
			params.width = computeWidth(count, true);
		}else{
			ViewGroup.LayoutParams params = scrollView.getLayoutParams();
			// With no adapter or no items, both views collapse to zero width.
			params.width = 0;
			params = contentLayout.getLayoutParams();
			params.width = 0;
		}
	}

	int computeWidth(int count, boolean ignoreLimit){
		int width = 0;
		if (count > 0) {
			// Count thumbnails plus count + 1 gaps, one before each item and one after the last: 5
			// thumbnails of 188 px with 10 px spacing give 940 + 60 = 1000.
			width = thumbSize.width * count + (count * spacing + spacing);
			if (!ignoreLimit && width > ScreenAdapter.screenWidth) {
				width = ScreenAdapter.screenWidth;
			}
		}
		return width;
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		itemLongClickListener = listener;
	}
	
	class DataChangeObserver extends DataSetObserver {
		public DataChangeObserver() {
		}

		@Override
		public void onChanged() {
			// Any data change re-runs the width calculation before the base notification.
			updateWidths();
			super.onChanged();
		}
	}
}
