/*
 * Shows a row of overlapping square media thumbnails inside a frame, up to a cap on their number,
 * and reports taps through one IntEventCallback. Items come in through addItem or addPendingItems.
 * Each stores its MediaState in imageCache and a new ImageView in viewMap, both under the same
 * lastUpdate key. layoutItems then re-adds the views in cache order, moving each one right by the
 * image width minus physicSpace. onLayout recomputes the cap from the measured width, and
 * itemClickListener handles taps on both the children and the frame itself.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.raldedor.packet.R;
import com.torleto.client.model.asset.Catalog;
import com.torleto.client.model.media.MediaState;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.Media.ImageSize;
import com.torleto.platform.libs.OrderedMap;

import java.util.HashMap;

public class ImageOverlyList extends FrameLayout {

	Context context;
	private ImageSize imageSize = null;
	/**
	 * Pixels by which each image overlaps the next; the horizontal step between items is
	 * imageSize.width minus this value.
	 */
	private int physicSpace = ScreenAdapter.dpToPxInt(5);

	/**
	 * Cap on the number of items; onLayout replaces it with how many steps fit in the current
	 * width.
	 */
	private int maxCount = 8;
	/**
	 * Both maps are keyed by MediaState.lastUpdate; imageCache keeps insertion order, which sets
	 * the left-to-right order in layoutItems.
	 */
	HashMap<Long, View> viewMap = null;
	OrderedMap<Long, MediaState> imageCache = null;
	IntEventCallback listener = null;
	public ImageOverlyList(Context context) {
		super(context);
		init(context);
		
	}

	public ImageOverlyList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		
	}

	public ImageOverlyList(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(context);
		
	}

	private void init(Context context)
	{
		this.context = context;
		viewMap = new HashMap<Long, View>(maxCount);
		imageCache = new OrderedMap<Long, MediaState>(maxCount);
		int size = ScreenAdapter.dpToPxInt(25);
		imageSize = new ImageSize(size, size);
		setOnClickListener(itemClickListener);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = getWidth();
		// Example: width 300 px, image 75 px and space 15 px give 300 / 60 = 5 items.
		int maxCount = width / (imageSize.width - physicSpace);
		// A zero result, from a frame narrower than one step, keeps the previous cap.
		if(maxCount <= 0 || maxCount == this.maxCount)
			return;
		this.maxCount = maxCount;
	}

	public void setPhysicsImageSize(int iconSize)
	{
		// The argument is in dp; only views created after this call pick up the new size, because
		// createItemView reads imageSize.
		iconSize = ScreenAdapter.dpToPxInt(iconSize);
		imageSize.height = imageSize.width = iconSize;
	}

	public void setPhysicSpace(int spaceSize)
	{
		this.physicSpace = ScreenAdapter.dpToPxInt(spaceSize);
	}
	
	private ImageView createItemView()
	{
		FrameLayout.LayoutParams params = new LayoutParams(imageSize.width, imageSize.height);
		ImageView view = new ImageView(context);
		view.setLayoutParams(params);
		view.setOnClickListener(itemClickListener);
		return view;
	}

	
	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		if(maxCount <= 1)
		   maxCount = 1;
		this.maxCount = maxCount;
	}




	@Override
	public void removeAllViews() {
		super.removeAllViews();
		// Clearing both maps along with the children lets a later addItem with the same key be
		// accepted again.
		imageCache.clear();
		viewMap.clear();
	}
	
	private void removeChildViews()
	{
		// Detaches only the child views and keeps both maps, so layoutItems can re-add the same
		// views.
		super.removeAllViews();
	}
	
	
	public void addPendingItems(Catalog items, boolean refresh)
	{
		if(items == null || items.size() <= 0)
			return;
		// Takes at most getMaxCount entries and removes each from the front of items.entries, so
		// the caller's catalog keeps only the entries not added here.
		int maxCount = items.size()>getMaxCount() ? getMaxCount() : items.size();
		for(int i=0; i<maxCount; i++)
		{
			// Layout is deferred for each item and done once at the end when refresh is set.
			addItem(items.entries.remove(0), false);
		}
		if(refresh)
		    refresh();
	}
	
	public void addItem(MediaState info, boolean refresh)
	{
		if(imageCache.size() > maxCount)
			return;
		// An item whose lastUpdate is already cached is ignored, so each key appears once.
		if(imageCache.containsKey(info.lastUpdate))
			return;
		imageCache.putReplaced(info.lastUpdate, info);
		ImageView view = createItemView();
		// The tag lets itemClickListener look up the matching MediaState when this view is tapped.
		view.setTag(R.id.image_loader_id, info.lastUpdate);
		viewMap.put(info.lastUpdate, view);
		if(refresh)
		    layoutItems();

		loadImage(view, info);
	}

	void loadImage(ImageView imageView, MediaState info){
		// A positive quality is used as a drawable resource id and shown first; the default
		// drawable replaces it when neither originalName nor thumbUrl is set.
		if(info.quality > 0)
			imageView.setImageResource(info.quality);
		if(!TextUtils.isEmpty(info.originalName))
		{
			// originalName is preferred over thumbUrl when both are present.
			ImageLoaderUtil.loadObject(context, imageView, (Object) info.originalName);
		}
		else if(!TextUtils.isEmpty(info.thumbUrl))
        {
        	ImageLoaderUtil.loadObject(context, imageView, (Object) info.thumbUrl);
        }
		else{
			imageView.setImageResource(R.drawable.bg_image_default);
		}
	}

	
	
	public void refresh()
	{	
		layoutItems();
	}
	
	private synchronized void layoutItems(){
		try {
			// Detaching every child first lets each cached view be added again in cache order
			// without already having a parent.
			removeChildViews();
			int left = 0;
			int count = imageCache.size();
			for(int i=0; i<count; i++){
				MediaState info = imageCache.getValueAt(i);
				View view = findView(info.lastUpdate);
				if(view != null)
				{	addView(view);
					FrameLayout.LayoutParams params = (LayoutParams) view.getLayoutParams();
					params.leftMargin = left;
					// Example: 25 dp images with 5 dp space get left margins of 0, 20 and 40 dp.
					left += imageSize.width - physicSpace;
				}
			}
		} catch (Exception e) {
		}
	}

	private View findView(long lastUpdate)
	{
		try {
			if(viewMap.containsKey(lastUpdate) == false)
				return null;
			return viewMap.get(lastUpdate);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Overload taking an IntEventCallback: it only stores the receiver used by itemClickListener
	 * and leaves the view's own click listener, set in init, in place.
	 */
	public void setOnClickListener(IntEventCallback listener) {
		this.listener = listener;
	}
	
	OnClickListener itemClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Child images carry the tag and report flag 1 with their MediaState; the frame has no
			// tag and reports flag 0 with null.
			if(v.getTag(R.id.image_loader_id) != null)
			{
				
				if(listener != null)
					listener.onIntEvent(1, imageCache.get((Long)v.getTag(R.id.image_loader_id)));
			}
			else if(listener != null)
				listener.onIntEvent(0, null);
		}
	};

}
