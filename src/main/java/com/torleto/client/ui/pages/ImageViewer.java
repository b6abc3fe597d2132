/*
 * Shows a swipeable gallery of images in full screen, with a position counter in the title bar and
 * title and praise bars that a tap hides or shows. bindData inflates the layout, reads the uid and
 * start position from the intent, finds the views and then wires listeners. When the gallery
 * selects an item, showImage may mark it selected, record it in loadingMap by hash code and send
 * it through a deferred EventDispatcher to imageListener. imageListener clears the selected flag
 * and the map entry. Both sides ask the adapter to redraw by sending message 1 to refreshHandler.
 */
package com.torleto.client.ui.pages;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.album.AlbumItem;
import com.torleto.client.model.media.MediaState;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.activity.EntityActivity;
import com.torleto.client.widget.mygallery.ImageGalleryAdapter;
import com.torleto.client.widget.mygallery.MyGestureGallery;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.OrderedMap;
import com.torleto.platform.libs.StringUtils;

import java.util.HashMap;

public class ImageViewer extends BaseUiView {
	
	private TextView titleText;
	View backButton;
	Button okButton;
	LinearLayout zanLayout, bianLayout;
	MyGestureGallery gallery;
	private TextView zanText,caiText;
	private ImageView loveImage,bianImage;
	ImageGalleryAdapter galleryAdapter;
	  //控件
		private RelativeLayout titleLayout;
		private LinearLayout praiseLayout;
		private LinearLayout bottomLayout;
		private TextView descText;

		
	
	private AlbumItem currentItem;
	private String currentUrl;
	private Object pending = false;
	private int mode = 1;
	/**
	 * position is the index last passed to showImage; the title counter only appears once total is
	 * above zero.
	 */
	private int total,position = 0, startPosition = -1;
	private Long uid;

	public ImageViewer(EntityActivity parent) {
		super(parent);
	}

	@Override
	public void bindData(Object extra) {
		// 设置页面要显示的布局
		this.inflateLayout(R.layout.show_sys_imagelist);
		Intent intent = getIntent2();
		this.uid = intent.getLongExtra("uid", 0);
		// Both extras fall back to 0 when absent; the start position key is spelled postion and
		// must match what the caller puts in.
		this.startPosition = intent.getIntExtra("postion", 0);
		// 页面控件的初始化
		this.bindViews();
		// 页面绑定监听器
		this.bindListeners();
		this.setupExtras();
	}

	private void bindViews() {
		this.backButton = findView(R.id.bar_title_action_back);
		this.okButton = (Button) findView(R.id.bar_title_action_ok);
		this.titleText = (TextView) findView(R.id.bar_title_text);
		this.zanLayout = (LinearLayout) this.findView(R.id.layout_read_image_zan);
		this.bianLayout = (LinearLayout) this.findView(R.id.layout_read_image_bian);
		
		this.titleLayout = (RelativeLayout)this.findView(R.id.bar_title_layout);
		this.praiseLayout = (LinearLayout)this.findView(R.id.show_down_layout_praise);
		this.bottomLayout = (LinearLayout)this.findView(R.id.show_down_layout);
		this.descText = (TextView)findView(R.id.ui_view_read_image_desc);
		
		zanText = (TextView)this.findView(R.id.read_image_text_zan);
		caiText = (TextView)this.findView(R.id.read_image_text_cai);
		loveImage = (ImageView)findView(R.id.read_image_img_love);
		bianImage = (ImageView)findView(R.id.read_image_img_bian);
		

		//隐藏不需要的控件
		bottomLayout.setVisibility(View.GONE);
		
		this.gallery = (MyGestureGallery) findView(R.id.ui_view_read_image_gallery);
		this.gallery.setVerticalFadingEdgeEnabled(false);
		this.gallery.setHorizontalFadingEdgeEnabled(false);  
		
		

		this.galleryAdapter = new ImageGalleryAdapter(getBaseActivity());
		this.galleryAdapter.setItemSize(200, 255);
		this.gallery.setAdapter(this.galleryAdapter);
	}
	
	long lastTapTime = 0;
		private boolean imageLoaded = false;
	/**
	 * Runs for every gallery selection. It resets currentUrl and pending, then works on the
	 * adapter's item at that index; a null adapter or item leaves only the title updated.
	 */
	private void showImage(int position) {

		this.position = position;

		// The counter is one-based, so index 0 of 5 items reads 1/5.
		if (total > 0)
			titleText.setText((position + 1) + "/" + total);

		MediaState item = null;
		currentUrl = null;
		this.pending = false;
		if (galleryAdapter != null)
			item = galleryAdapter.getImageItem(position);

		if (item != null) {

			imageLoaded = false;

			currentUrl = item.remoteUrl;

			// Only an item with no remote URL but a non-empty originalName goes on: it is marked
			// selected and redrawn. Any other item ends the method here.
			if (StringUtils.isEmptySafe(currentUrl)
					&& !StringUtils.isEmptySafe(item.originalName)) {
				item.selected = true;
				refreshHandler.sendEmptyMessage(1);
			} else
				return;

			// The hash code key keeps a second selection of the same item from starting another
			// dispatch until imageListener clears the entry.
			if (isImageLoaded(Integer.valueOf(item.hashCode())))
				return;

			markLoaded(Integer.valueOf(item.hashCode()));

			EventDispatcher dispatcher = new EventDispatcher();

			dispatcher.setCallback(imageListener);

			Object value = item;

			// The item travels as the event payload; imageListener reads it back with getFirst.
			dispatcher.enqueueDeferred(new EventMessage(value));

			dispatcher.dispatchDeferred();
		}
	}

	/**
	 * Returns the stored flag, or false when the key is missing or the map was dropped by destroy.
	 */
	boolean isImageLoaded(Integer hashcode) {
		if (loadingMap != null && loadingMap.containsKey(hashcode)) {
			return loadingMap.get(hashcode);
		}
		return false;
	}
	private void markLoaded(Integer hashcode) {
		if (loadingMap == null)
			loadingMap = new HashMap<Integer, Boolean>();
		try { loadingMap.put(hashcode, true); } catch (Exception e){};
	}
	/**
	 * Removes the key and returns its old flag; false if the key or the map is missing.
	 */
	private boolean clearLoaded(Integer hashcode) {
		if (loadingMap != null && loadingMap.containsKey(hashcode)) {
			return loadingMap.remove(hashcode);
		}
		return false;
	}

	/**
	 * Ignores sticky messages. For any other message it undoes what showImage set: it clears
	 * selected, redraws, and frees the hash code key so the item can be dispatched again.
	 */
	EventCallback imageListener = new EventCallback() {
		@Override
		public void onEvent(EventMessage msg) {

			if (!msg.sticky) {
				MediaState item = (MediaState)msg.getFirst();

				// mode keeps its declared value of 1 in this class, so the item passes only when
				// its originalName is non-empty.
				if (item != null && (mode == 3 || !StringUtils.isEmptySafe(item.originalName))) {
					item.selected = false;
					refreshHandler.sendEmptyMessage(1);
					ImageViewer.this
							.clearLoaded(Integer.valueOf(item.hashCode()));
				}
			}
		}
	};



	private void bindListeners() {
		this.titleLayout.setOnClickListener(backListener);
		this.backButton.setOnClickListener(backListener);
		this.okButton.setOnClickListener(backListener);
		this.zanLayout.setOnClickListener(backListener);
		this.bianLayout.setOnClickListener(backListener);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				showImage(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Each tap flips barsHidden before toggleBars reads it, so taps alternate between hiding
		// and showing the bars.
		this.gallery.tapListener = new IntEventCallback() {
			@Override
			public void onIntEvent(int id, Object hold) {
				barsHidden = !barsHidden;
				toggleBars(barsHidden);
			}
		};
	}

	private boolean barsHidden = false;

	/**
	 * Visibility is taken from the barsHidden field; the title and praise bars always change
	 * together.
	 */
	private void toggleBars(boolean hide) {
		if (barsHidden) {
			this.titleLayout.setVisibility(View.GONE);
			this.praiseLayout.setVisibility(View.GONE);
		} else {
			this.titleLayout.setVisibility(View.VISIBLE);
			this.praiseLayout.setVisibility(View.VISIBLE);
		}
	}
	 /**
	  * Shared by the title bar, back, ok, zan and bian views, but only the back button id finishes
	  * the activity; clicks on the others match no case.
	  */
	 View.OnClickListener backListener = new View.OnClickListener() {  
	        @Override  
	        public void onClick(View v) {  

	            switch (v.getId()) {  
	            case R.id.bar_title_action_back:  
	                getBaseActivity().finish();
	                
	                break;
	            }  
	        }  
	    };  

	
	/**
	 * Adapter refreshes go through message 1, so notifyDataSetChanged runs on this handler's
	 * thread whichever path asked for it.
	 */
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					if (galleryAdapter != null)
						galleryAdapter.notifyDataSetChanged();
					break;
			}
		}
	};

	private long pressStart = 0, pressEnd = 0, dragStart = 0, dragEnd = 0;
	private long lastEvent = -1;

	/**
	 * Drops the load map, releases the adapter and nulls cached references; afterwards
	 * isImageLoaded returns false and refresh messages skip the null adapter.
	 */
	@Override
	public void destroy() {
		if (loadingMap != null) {
			loadingMap.clear();
			loadingMap = null;
		}
		if (galleryAdapter != null)
			galleryAdapter.release();
		galleryAdapter = null;
		itemCache = null;
		detailCache = null;
		currentItem = null;
		if (gallery != null) {
			gallery = null;
		}
		System.gc();
	}

	/**
	 * Maps an item's hashCode to true while its deferred load event is outstanding.
	 */
	HashMap<Integer, Boolean> loadingMap = new HashMap<Integer, Boolean>();

	OrderedMap<Long, AlbumItem> itemCache = null;
	OrderedMap<Long, MediaState> detailCache=null;

	private void setupExtras() {
	}




}
