/*
 * Shows one bitmap in a matrix-driven ImageView that can be zoomed and panned. The drawn transform
 * is baseMatrix followed by suppMatrix. zoomTo and scrollBy change only suppMatrix and then push
 * the combined matrix, and getScale reads the zoom back from suppMatrix. setImageBitmap records
 * the image size, derives the fit scale and zoom ceiling from the screen size, and zooms to the
 * initial scale. Animated zooms and flings re-post themselves on one Handler until their duration
 * has passed, and onDraw re-centres axes the image does not fill before each draw.
 */
package com.torleto.client.widget.mygallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.torleto.client.uiBase.ScreenAdapter;

public class MultiTouchImageView extends ImageView {

	private int imageWidth;
	private int imageHeight;
	private float scaleRate; // zoomOut scale rate 

	/**
	 * Recomputed on every getMatrixValue call as half the screen width divided by the image width,
	 * so zoomTo clamps against the value left by an earlier matrix read.
	 */
	float minScale; //min show scale
	protected Matrix baseMatrix = new Matrix(); // drawable to image view
	protected Matrix suppMatrix = new Matrix(); // coordinate projection compensator

	// postConcatenation of above two gives display matrix.
	private final Matrix displayMatrix = new Matrix();
	private final float[] matrixValues = new float[9];
	protected Bitmap bitmap = null;

	int lastIndex = -1;
	int initIndex = -1;
	/**
	 * Zoom ceiling for zoomTo. updateMaxScale replaces it only when the image is smaller than the
	 * screen on some axis; otherwise it keeps its current value.
	 */
	float maxScale = 2; //max zoom scale
	public int screenWidth = ScreenAdapter.screenWidth;
	public int screenHeight = ScreenAdapter.screenHeight;
	protected Handler handler = new Handler();

	public MultiTouchImageView(Context context) {
		super(context);
		init();
	}

	public MultiTouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setScreenSize(int width, int height){
		screenWidth = width;
		screenHeight = height;
	}
	
	private void updateScaleRate() {
		// Fit scale, the smaller screen-to-image ratio, so the whole image fits: a 2000x1000 image
		// on a 1080x1920 screen gives min(0.54, 1.92) = 0.54.
		scaleRate = Math.min((float) screenWidth / (float) imageWidth, (float) screenHeight / (float) imageHeight);
	}

    public float getScaleRate() {
		return scaleRate;
	}
	
	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the first back press without acting on it; repeats and other keys go to
		// ImageView.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		imageHeight = bitmap.getHeight();
		imageWidth = bitmap.getWidth();
		this.bitmap = bitmap;
		updateScaleRate();
		updateMaxScale();
		zoomToAnimated(getIntiShowScale(), screenWidth / 2, screenHeight / 2, 0);
	}
	
	/**
	 * Centers the image on an axis where it is smaller than the view,
	 * otherwise moves it so that no empty space shows at its edges.
	 */
	protected void keepInBounds(boolean horizontalCheck, boolean verticalCheck) {
		if (bitmap == null) {
			return;
		}

		Matrix imageViewMatrix = getImageViewMatrix();
		float deltaX = 0;
		float deltaY = 0;
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		imageViewMatrix.mapRect(rect);
		float height = rect.height();
		float width = rect.width();
		
		if (verticalCheck) {
			float viewHeight = getHeight();
			if (height < viewHeight) {
				// Centres the image when it is shorter than the view: a 600 px image in a 1000 px
				// view with its top at 100 gets deltaY = 200 - 100 = 100.
				deltaY = (viewHeight - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < viewHeight) {
				deltaY = getHeight() - rect.bottom;
			}
		}
		
		if (horizontalCheck) {
			float viewWidth = getWidth();
			if (width < viewWidth) {
				deltaX = (viewWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < viewWidth) {
				deltaX = viewWidth - rect.right;
			}
		}
		
		scrollBy(deltaX, deltaY);
		setImageMatrix(getImageViewMatrix());
	}
	
	private void init() {
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	float getIntiShowScale() {
		// If the current zoom is above the fit scale, returns the fit scale. An image smaller than
		// the screen on both axes stays at 1 unless its longer side passes a third of that screen
		// side, in which case it gets the fit scale. Any other image gets 1. On 1080x1920, a
		// 400x300 image (400 > 360) gets min(2.7, 6.4) = 2.7, and a 300x200 image gets 1.
		if (getScale() > getScaleRate()) {
			return getScaleRate();
		}
		if (imageWidth < screenWidth && imageHeight < screenHeight) {
			float rate = 1;
			if(imageWidth > imageHeight){
				if (imageWidth > screenWidth / 3) {
					rate = Math.min((float) screenWidth / (float) imageWidth, (float) screenHeight
							/ (float) imageHeight);
				}
			} else {
				if (imageHeight > screenHeight / 3) {
					rate = Math.min((float) screenWidth / (float) imageWidth, (float) screenHeight
							/ (float) imageHeight);
				}
			}
			return rate;
		} else {
			return 1;
		}
	}

	boolean updateMaxScale() {
		// If either side is smaller than the screen, the ceiling becomes the larger
		// screen-to-image ratio, so zooming can fill both screen dimensions: 540x960 on 1080x1920
		// gives max(2, 2) = 2. Returns whether the ceiling changed.
		if (imageWidth < screenWidth || imageHeight < screenHeight) {
			float rate = Math.max((float) screenWidth / (float) imageWidth, (float) screenHeight
					/ (float) imageHeight);
			maxScale = rate;
			return true;
		} else {
			return false;
		}
	}
	
	protected float getMatrixValue(Matrix matrix, int whichValue) {
		matrix.getValues(matrixValues);
		minScale = ((float) screenWidth / 2) / imageWidth;
		return matrixValues[whichValue];
	}

	protected float getMatrixScale(Matrix matrix) {
		return getMatrixValue(matrix, Matrix.MSCALE_X);
	}

	protected float getScale() {
		return getMatrixScale(suppMatrix);
	}
	
	// Combine the base matrix and supp matrix to make the display matrix.
	protected Matrix getImageViewMatrix() {	
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}
	
	// Center as much as possible in one or both axis. 
	protected void zoomTo(float scale, float centerX, float centerY) {
		if (scale > maxScale) {
			scale = maxScale;
		} else if (scale < minScale) {
			scale = minScale;
		}

		float oldScale = getScale();
		// postScale multiplies, so the absolute target becomes a ratio to the current zoom: going
		// from 1.5 to 2 scales by 1.333 around the given point, which stays fixed on screen.
		float deltaScale = scale / oldScale;
		suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);	
		setImageMatrix(getImageViewMatrix());
		keepInBounds(true, true);
	}
	
	protected void zoomToAnimated(final float scale, final float centerX, final float centerY, final float duration) {
		if (duration > 0) {
			// Linear in milliseconds: going from 1 to 0.54 over 200 ms changes the scale by
			// -0.0023 per ms, so a frame at 100 ms targets 0.77. Each frame passes an absolute
			// target, and the last frame, capped at duration, lands on scale.
			final float deltaZoomSpeed = (scale - getScale()) / duration;
			final float startScale = getScale();
			final long startTime = System.currentTimeMillis();
			handler.post(new Runnable() {
				public void run() {
					long now = System.currentTimeMillis();
					float currentMs = Math.min(duration, now - startTime);
					float target = startScale + (deltaZoomSpeed * currentMs);
					zoomTo(target, centerX, centerY);
					if (currentMs < duration) {
						handler.post(this);
					}
				}
			});			
		} else {
			zoomTo(scale, centerX, centerY);
		}
	}

	public void scrollBy(float distanceX, float distanceY) {
		suppMatrix.postTranslate(distanceX, distanceY);
		setImageMatrix(getImageViewMatrix());
	}
	
	float lastScroll = 0;
	/**
	 * Pans vertically by accel pixels in total, spread linearly over duration ms. Each frame moves
	 * by the distance covered so far minus lastScroll, so the frames sum to accel: for -50 over
	 * 200 ms, a frame at 80 ms has moved -20 in total. Every fling on this view shares the one
	 * lastScroll field.
	 */
	protected void flingScroll(float accel, final float duration) {	
		lastScroll = 0;
		final float speed = accel / duration;
		final long startTime = System.currentTimeMillis();
		handler.post(new Runnable() {
			public void run() {
				long now = System.currentTimeMillis();
				float currentMs = Math.min(duration, now - startTime);
				scrollBy(0, speed * currentMs - lastScroll);
                lastScroll = speed * currentMs;
                if (currentMs < duration) {
                	handler.post(this);
                }
			}
		});
	}
	
	@Override
	public void onDraw(Canvas canvas){
		// The scaled image size picks the axes keepInBounds corrects. Only an axis where the image
		// fits inside the screen is checked; larger axes are left to panning and flings.
		float currentScreenWidth = imageWidth * getScale();
		float currentScreenHeight = imageHeight * getScale();
		if (currentScreenWidth > screenWidth) {
			if (currentScreenHeight > screenHeight) {
				keepInBounds(false, false);
			}else{
				keepInBounds(false, true);
			}
		}else{
			if (currentScreenHeight > screenHeight) {
				keepInBounds(true, false);
			}else{
				keepInBounds(true, true);
			}
		}
		super.onDraw(canvas);
	}
}
