/*
 * A ViewPager that shows a list of image paths as a wrap-around carousel that advances on a timer.
 * setItems pads the list with a copy of the last path at the front and a copy of the first path at
 * the end. The page listener then jumps from either padding page to its real twin. A Handler
 * message sent every interval milliseconds moves one page ahead. Touching the pager pauses the
 * pending advance, and lifting the finger restarts it. getCount returns the padded size.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.torleto.client.ui.adapter.TalkPeopleAlbumViewAdapter;

import java.util.ArrayList;

public class TalkPeopleAlbumViewPager extends ViewPager {

	private ArrayList<String> items;

	private TalkPeopleAlbumViewAdapter adapter;
	private Handler handler;

	private boolean autoScrolling = false;
	private int interval = 5000;

	Context context;

	public TalkPeopleAlbumViewPager(Context context) {
		super(context);
		this.context = context;
		setupPageListener();
	}

	public TalkPeopleAlbumViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setupPageListener();
	}

	private void setupPageListener() {
		addOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(final int position) {
				// Position 0 holds a copy of the last real page, and the last position holds a
				// copy of the first. Posting the jump lets the current selection finish before
				// setCurrentItem moves. With 3 real images the padded list has 5 entries: landing
				// on 0 jumps to 3, and landing on 4 jumps to 1.
				if (items != null && items.size() > 2) {
					Handler handler = new Handler();
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (position == 0) {
								setCurrentItem(items.size() - 2);
							} else if (position == items.size() - 1) {
								setCurrentItem(1);
							}
						}
					});
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	public int getCount() {
		synchronized (this) {
			return items == null ? 0 : items.size();
		}
	}

	public void setItems(ArrayList<String> items) {
		if (this.items != null) {
			synchronized (this.items) {
				this.items.clear();
				this.items = items;
			}
		} else {
			this.items = items;
		}
		// For 2 or more paths, the last path is inserted at index 0 and the first path is
		// appended, so [a,b,c] becomes [c,a,b,c,a]. The caller's list object is changed in place.
		if (this.items.size() > 1) {
			String firstImage = this.items.get(0);
			String lastImage = this.items.get(this.items.size() - 1);
			this.items.add(0, lastImage);
			this.items.add(firstImage);

		}

		// Each call creates a fresh adapter and hands it the padded list.
		adapter = new TalkPeopleAlbumViewAdapter(context);
		setAdapter(adapter);
		adapter.setImagePaths(this.items);

		updateAutoScroll();
	}

	public void updateAutoScroll() {
		if (getCount() > 1) {
			setOnTouchListener(new TouchListener());
			// Page 1 is the first real image after the front padding.
			setCurrentItem(1);
			autoScrolling = true;
			scheduleAutoScroll();
		} else {
			autoScrolling = false;
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
		}
	}

	/**
	 * The Handler is created once and then reused. Each message advances one page and wraps to 1
	 * when the next index would reach the trailing padding page; with 5 entries, current page 3
	 * gives next 4, which wraps to 1. A message reschedules itself only while autoScrolling is
	 * true. Removing pending messages before each send keeps at most one advance queued.
	 */
	private void scheduleAutoScroll() {
		if (handler == null) {
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					int nextItem = getCurrentItem() + 1;
					if (nextItem >= items.size() - 1) {
						nextItem = 1;
					}
					setCurrentItem(nextItem);
					if (autoScrolling) {
						handler.removeCallbacksAndMessages(null);
						handler.sendEmptyMessageDelayed(0, interval);
					}
				}
			};

			// On first creation the initial message is queued only if autoScrolling is set;
			// updateAutoScroll sets it before calling here.
			if (autoScrolling) {
				handler.removeCallbacksAndMessages(null);
				handler.sendEmptyMessageDelayed(0, interval);
			}
		} else {
			handler.removeCallbacksAndMessages(null);
			handler.sendEmptyMessageDelayed(0, interval);
		}
	}

	public void stopAutoScroll() {
		autoScrolling = false;
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Returns false so the ViewPager still receives the touch for swiping. DOWN drops the pending
	 * advance, and UP or CANCEL queues a fresh full interval.
	 */
	private final class TouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (handler != null) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Stop auto scroll when touched
					handler.removeCallbacksAndMessages(null);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					// Start auto scroll when no longer touched
					handler.removeCallbacksAndMessages(null);
					handler.sendEmptyMessageDelayed(0, interval);
					break;
				default:
					break;
				}
			}
			return false;
		}
	}
}
