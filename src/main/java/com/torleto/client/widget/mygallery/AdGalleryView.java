/*
 * A picture pager that plays by itself over a list of labels. Its adapter is created in the
 * constructor, and setItems passes it the list. refreshAutoPlay jumps to a position far from zero
 * and then, through a Handler, advances one page every 3000 milliseconds while autoPlay is true.
 * Touching pauses the cycle, and detaching from the window clears all pending messages.
 */
package com.torleto.client.widget.mygallery;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.torleto.client.model.Label;
import com.torleto.client.ui.adapter.AdGalleryViewAdpager;

import java.util.ArrayList;

public class AdGalleryView extends ViewPager {

	private ArrayList<Label> items;
	private AdGalleryViewAdpager adapter;
	private Handler handler;
	private boolean autoPlay = false;
	Context context;

	public AdGalleryView(Context context) {
		super(context);
		this.context = context;
		initAdapter();
	}

	public AdGalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initAdapter();
	}

	private void initAdapter() {
		adapter = new AdGalleryViewAdpager(context);
		setAdapter(adapter);
	}

	public int getCount() {
		synchronized (this) {
			return items == null ? 0 : items.size();
		}
	}

	public void setItems(ArrayList<Label> itemList) {
		// A different new list causes the old one to be cleared before it is replaced. Passing the
		// same list again only reassigns it.
		if (items != null && items != itemList) {
			synchronized (items) {
				items.clear();
				items = itemList;
			}
		} else {
			items = itemList;
		}
		adapter.setImages(items);
		refreshAutoPlay();
	}

	public void refreshAutoPlay() {
		if (getCount() > 0) {
			this.setOnTouchListener(new GalleryTouchListener());
			// Starts at the item count times 1000, so 3 items start at position 3000. The index is
			// never wrapped, so automatic paging keeps counting upward from there.
			setCurrentItem(getCount() * 1000);
			autoPlay = true;
			scheduleNextPage();
		} else {
			autoPlay = false;
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
		}
	}

	/**
	 * The handler is created only once. Later calls drop any pending page change and restart the
	 * cycle.
	 */
	private void scheduleNextPage() {
		if (this.handler == null) {
			this.handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					int newIndex = getCurrentItem() + 1;
					// Advances by one page. A new message is posted only while autoPlay is set, so
					// setting autoPlay to false ends the cycle after the current step.
					setCurrentItem(newIndex);
					if (autoPlay) {
						handler.sendEmptyMessageDelayed(0, 3000);
					}
				}
			};
		}

		handler.removeCallbacksAndMessages(null);
		if (autoPlay) {
			handler.sendEmptyMessageDelayed(0, 3000);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts the cycle after reattaching, because detaching removes every pending message.
		if (autoPlay && handler != null) {
			scheduleNextPage();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		super.onDetachedFromWindow();
	}

	private final class GalleryTouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A touch-down drops the pending page change, and lifting or cancelling the touch
			// schedules the next one after 3000 milliseconds. Returning false lets the pager still
			// handle the swipe.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					//remove回调
					handler.removeCallbacksAndMessages(null);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					//启动自动切换功能
					handler.sendEmptyMessageDelayed(0, 3000);
					break;
			}

			return false;
		}
	}
}
