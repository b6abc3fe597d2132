/*
 * Adds a pull-down bounce to a ListView: dragging down while the first item sits at the top shifts
 * the content by half the finger travel, and releasing slides it back. The gesture detector's
 * onScroll decides when a pull starts and how far to move; dispatchTouchEvent keeps the bouncing
 * flag in step, reports consumed gestures to touchListener and resets the offset on up or cancel.
 */
package com.torleto.client.widget.layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

import com.torleto.platform.events.IntEventCallback;

public class BounceListView extends ListView {

	private Context context;
	private int scrollDelta;
	private int lastTouchY;
	private boolean bouncing = false;
	public int bounceState = 0;
	public IntEventCallback touchListener;
	GestureDetector gestureDetector = new GestureDetector(
			new GestureDetector.OnGestureListener() {

				public boolean onDown(MotionEvent e) {
					return false;
				}

				public void onShowPress(MotionEvent e) {
				}

				public boolean onSingleTapUp(MotionEvent e) {
					return false;
				}

				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					BounceListView listView = (BounceListView) BounceListView.this;
					int topIndex = listView.getFirstVisiblePosition();
					int bottomIndex = listView.getLastVisiblePosition();
					 
					int totalItemCount = listView.getCount();
					if ((bouncing && topIndex != 0 && bottomIndex != totalItemCount - 1)) {
						listView.scrollTo(0, 0);
						bounceState = 0;
						return false;
					}
					View topView = listView.getChildAt(topIndex);
					if (!bouncing) {
						// Captured only before a pull starts, so it stays the anchor for the whole
						// drag.
						lastTouchY = (int)e2.getRawY();
					}
					// A pull starts only at item 0 with its top at 0 and distanceY negative,
					// meaning the finger moves down; once bouncing it continues.
					if (topView != null && (bouncing || (topIndex == 0 && topView.getTop() == 0 && distanceY < 0))) {
						bounceState = 1;
						scrollDelta = lastTouchY - (int)e2.getRawY();
						// A 100 px drag down gives scrollDelta -100 and scrollTo(0, -50), moving
						// the content 50 px down.
						listView.scrollTo(0, scrollDelta / 2);
						return true;
					} else {
						bounceState = 0;
						return false;
					}
				}

				public void onLongPress(MotionEvent e) {
				}

				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					return false;
				}
			});

	public BounceListView(Context context) {
		super(context);
		this.context = context;
		setupList();

	}

	public BounceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setupList();
	}

	public BounceListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setupList();
	}

	private void setupList() {
		setCacheColorHint(0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		bounceState = 0;
		int action=event.getAction();
		if (action==MotionEvent.ACTION_UP|| action==MotionEvent.ACTION_CANCEL){
			if (bouncing) {
				bouncing = false;
			}
		}

		if (!gestureDetector.onTouchEvent(event)) {		
			bouncing = false;
		} else {
			if (touchListener != null) {
				// Sends 0 when this event left the list in bounce state and 1 otherwise, with the
				// list itself as the second argument.
				touchListener.onIntEvent(bounceState == 1? 0: 1, this);
			}
			bouncing = true;
		}
		if (action==MotionEvent.ACTION_UP|| action==MotionEvent.ACTION_CANCEL){
		 Rect rect = new Rect();  
         getLocalVisibleRect(rect);  
         // The animation starts offset by -rect.top and slides to 0 over one second, while
         // scrollTo removes the scroll offset at once.
         TranslateAnimation anim = new TranslateAnimation(0,0,-rect.top,0);  
         anim.setDuration(1000);  
         startAnimation(anim);  
         scrollTo(0, 0);
		}
		return super.dispatchTouchEvent(event);
	}


}
