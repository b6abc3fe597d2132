/*
 * A gallery whose selected MultiTouchImageView can be pinched, panned and double-tapped while
 * horizontal swipes still change items. A touch listener handles two-finger pinch zoom and always
 * lets the event through. onTouchEvent feeds taps to a GestureDetector and, on release, eases a
 * zoomed image's vertical edges back onto the screen. onScroll decides per move whether to pan the
 * image or scroll the gallery, and onFling turns a fast horizontal fling into a one-item step.
 * Each handler takes currentImage afresh from the selected view.
 */
package com.torleto.client.widget.mygallery;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.events.IntEventCallback;

public class MyGestureGallery extends Gallery {
	private MultiTouchImageView currentImage;

	private int slop = ScreenAdapter.dpToPxInt(5);

	private class GalleryGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e){
			View currentView = MyGestureGallery.this.getSelectedView();
			if (currentView instanceof MultiTouchImageView) {
				currentImage = (MultiTouchImageView) currentView;
				// Double tap toggles the zoom: above the fit scale it animates back to fit over
				// 200 ms, otherwise to scale 1, both around the screen centre.
				if (currentImage.getScale() > currentImage.getScaleRate()) {
					currentImage.zoomToAnimated(currentImage.getScaleRate(),
							currentImage.screenWidth / 2, currentImage.screenHeight / 2, 200);
				}else{
					currentImage.zoomToAnimated(1, currentImage.screenWidth / 2,
							currentImage.screenHeight / 2, 200);
				}
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			View curView = MyGestureGallery.this.getSelectedView();
			if (curView instanceof MultiTouchImageView) {
				if(tapListener != null){
					// Passes the selected view's tag, which must be an Integer, as the second
					// value, with 0 as the first.
					tapListener.onIntEvent(0, (Integer) curView.getTag());
				}
			}
			
			return super.onSingleTapUp(e);
		}

	}

	private GestureDetector gestureDetector;
	public IntEventCallback tapListener = null;
	private int minFlingVelocity = 8;

	public MyGestureGallery(Context context) {
		super(context);
		init();
	}

	public MyGestureGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyGestureGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	void init() {
		setAnimation(null);
		gestureDetector = new GestureDetector(new GalleryGestureListener());

		setOnTouchListener(new OnTouchListener() {
			float oldScale, oldDist;
        	@Override
			public boolean onTouch(View v, MotionEvent event) {
        		View currentView = MyGestureGallery.this.getSelectedView();
        		if (currentView instanceof MultiTouchImageView) {
    				currentImage = (MultiTouchImageView) currentView;
    		        if (event.getAction() == MotionEvent.ACTION_DOWN) {
    	        		// Each new gesture clears the baseline distance and remembers the zoom to
    	        		// scale from.
    	        		oldDist = 0;
    	        		oldScale = currentImage.getScale();
    		        }
    		        if (event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 2) {
    		        	float x = event.getX(0) - event.getX(1);
    		        	float y = event.getY(0) - event.getY(1);
    		        	float newDist = (float) Math.sqrt(x * x + y * y);
    		        	if (oldDist == 0) {
    		        		// The first two-finger move only records the finger distance.
    		        		oldDist = newDist;
    		        	}else{
    		        		// Zoom follows the distance ratio since the gesture began: fingers
    		        		// going from 200 to 300 px apart at start scale 1 ask for 1.5, which
    		        		// zoomTo clamps. Since x + getX(1) equals getX(0), the zoom centres on
    		        		// the first finger.
    		        		float scale = newDist / oldDist * oldScale;
    		        		currentImage.zoomTo(scale, x + event.getX(1), y + event.getY(1));
    		        	}
    		        }
    			}
				// Returning false lets the gallery still handle taps, scrolls and flings.
				return false;
			}
		});
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		View currentView = MyGestureGallery.this.getSelectedView();
		if (currentView instanceof MultiTouchImageView) {
			currentImage = (MultiTouchImageView) currentView;
			float[] values = new float[9];
			currentImage.getImageMatrix().getValues(values);
			float currentWidth = currentImage.getScale() * currentImage.getImageWidth();
			float currentHeight = currentImage.getScale() * currentImage.getImageHeight();
			if ((int) currentWidth > currentImage.screenWidth
					|| (int) currentHeight > currentImage.screenHeight) {
				// Translation x of the image matrix, that is, the image's left edge in view
				// pixels.
				float leftEdge = values[2];
				float rightEdge = leftEdge + currentWidth;
				Rect rect = new Rect();
				currentImage.getGlobalVisibleRect(rect);
				// distanceX > 0 is a drag to the left. The gallery takes the move if the item is
				// already displaced (its visible rect no longer starts at 0) or the image's right
				// edge is inside the screen. Otherwise the image pans, opposite to the distances,
				// on both axes.
				if (distanceX > 0) {
					if (rect.left > 0) {
						super.onScroll(e1, e2, distanceX, distanceY);
					}else if (rightEdge < currentImage.screenWidth){
						super.onScroll(e1, e2, distanceX, distanceY);
					}else{
						currentImage.scrollBy(-distanceX, -distanceY);
					}
				}else if(distanceX < 0) {
					if (rect.right < currentImage.screenWidth) {
						super.onScroll(e1, e2, distanceX, distanceY);
					}else if (leftEdge > 0) {
						super.onScroll(e1, e2, distanceX, distanceY);
					}else{
						currentImage.scrollBy(-distanceX, -distanceY);
					}
				}
			}else{
				super.onScroll(e1, e2, distanceX, distanceY);
			}
		}else{
			super.onScroll(e1, e2, distanceX, distanceY);
		}
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
		// A fling faster than 8 px/s steps one item: a rightward fling selects the previous item
		// through the left key, a leftward one the next. Slower flings are reported as unhandled.
		if(velocityX > minFlingVelocity) {
			onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
			return true;
		}else if(velocityX < -minFlingVelocity) {
			onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// The detector sees every event first, so taps and double taps are recognised whatever the
		// gallery does with it.
		gestureDetector.onTouchEvent(event);

		if (event.getAction() == MotionEvent.ACTION_UP) {
			View currentView = MyGestureGallery.this.getSelectedView();
			if (currentView instanceof MultiTouchImageView) {
				currentImage = (MultiTouchImageView) currentView;
				float currentWidth = currentImage.getScale() * currentImage.getImageWidth();
				float currentHeight = currentImage.getScale() * currentImage.getImageHeight();
				if ((int) currentWidth > currentImage.screenWidth
						|| (int) currentHeight > currentImage.screenHeight) {
					float[] values = new float[9];
					currentImage.getImageMatrix().getValues(values);
					float topEdge = values[5];
					float bottomEdge = topEdge + currentHeight;
					// On release, a top edge below the screen top or a bottom edge above the
					// screen bottom is pulled back over 200 ms: a top edge at 50 gives
					// flingScroll(-50, 200).
					if(topEdge > 0) {
						currentImage.flingScroll(-topEdge, 200);
					}
					if(bottomEdge < currentImage.screenHeight) {
						currentImage.flingScroll(currentImage.screenHeight - bottomEdge, 200);
					}
				}
			}
		}
		return super.onTouchEvent(event);
	}

}
