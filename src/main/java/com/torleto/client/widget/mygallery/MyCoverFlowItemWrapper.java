/*
 * Wraps one child view. With reflection enabled, it draws that child through a cached bitmap.
 * onMeasure shrinks the child by scaleFactor to leave room below it, and onLayout allocates the
 * cache at the measured size and centres the child. dispatchDraw renders the child into the cache,
 * from Honeycomb on adds a flipped copy beneath it, and draws the cache with the saturation paint.
 * With reflection off, children draw normally and the saturation filter is not applied.
 */
package com.torleto.client.widget.mygallery;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

class MyCoverFlowItemWrapper extends ViewGroup {
	
	/**
	 * The Cache for the bitmap of the Child
	 */
	private Bitmap childBitmap;

	/**
	 * The Canvas used to draw the Bitmap Cache (childBitmap)
	 */
	private Canvas bitmapCanvas;

	/**
	 * The scaling factor for reflected bitmap
	 */
	private float scaleFactor;

	/**
	 * The reflection offset
	 */
	private int reflectionOffset;

	private float visibleFraction;

	private float saturation;

	private ColorMatrix colorMatrix;

	private Paint paint;

	private boolean reflectionEnabled = false;

	public MyCoverFlowItemWrapper(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MyCoverFlowItemWrapper(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint = new Paint();
		colorMatrix = new ColorMatrix();
		// saturation starts at 0, so this first call always differs and installs an identity
		// colour filter.
		setSaturation(1.0f);
	}

	public void setSaturation(float s) {
		// Skips rebuilding the filter when the value is unchanged, since the cover flow can set it
		// on every transformation pass.
		if(s != saturation) {
			saturation  = s;
			colorMatrix.setSaturation(s);
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChild();
		if (reflectionEnabled) {
			setMeasuredDimension((int) (getMeasuredWidth() * scaleFactor), getMeasuredHeight());
		}
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		if (changed) {
			final int w = getMeasuredWidth();
			final int h = getMeasuredHeight();

			// Make a cache bitmap and canvas to render to
			if (reflectionEnabled) {
				// The cache is reallocated only when the measured size changes, and bitmapCanvas
				// is recreated with it so it always targets the current bitmap.
				if (childBitmap == null || (childBitmap.getWidth() != w || childBitmap.getHeight() != h)) {
					childBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					bitmapCanvas = new Canvas(childBitmap);
				}
			}

			// Layout the child view and centre horizontally
			final View child = getChildAt(0);
			final int cw = child.getMeasuredWidth();
			final int ch = child.getMeasuredHeight();
			// Centres the first child: w 300 and cw 200 give left 50 and right 250.
			final int childLeft = (w - cw) / 2;
			child.layout(childLeft, 0, w - childLeft, ch);
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void dispatchDraw(Canvas canvas) {
		if (reflectionEnabled) {
			final View child = getChildAt(0);
			if (child != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// Only redraw the cache when the child is dirty
					if (child.isDirty()) {
						child.draw(bitmapCanvas);
						if (reflectionEnabled) {
							drawReflection();
						}
					}
				} else {
					// Before Honeycomb the child is always redrawn
					child.draw(bitmapCanvas);
				}
			}
			canvas.drawBitmap(childBitmap, (getWidth() - child.getWidth()) / 2, 0, paint);
		} else {
			super.dispatchDraw(canvas);
		}
	}

	private void measureChild() {
		final View child = getChildAt(0);
		if (child != null) {
			final int mh = getMeasuredHeight();
			// Share of the height the child may use: height 400, visibleFraction 0.25 and
			// reflectionOffset 20 give (300 - 20) / 400 = 0.7. The child then gets at most 280 px,
			// and the rest holds the gap and the reflection.
			scaleFactor = reflectionEnabled ? ((1 - visibleFraction) * mh - reflectionOffset) / mh : 1.0f;
			int height = (int) (scaleFactor * mh);
			int width = (int) (scaleFactor * getMeasuredWidth());
			int hspec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
			int wspec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
			getChildAt(0).measure(wspec, hspec);
		}
	}

	/**
	 * Draws the Relection Bitmap Cache
	 */
	private void drawReflection() {

		final int w = childBitmap.getWidth();
		final int h = childBitmap.getHeight();
		final Matrix flip = new Matrix();
		flip.postScale(1f, -1f);

		// Mirrors the heightA rows just above y into the space below the gap. With h 400,
		// scaleFactor 0.7 and offset 20: y = 280 and heightA = 100, so rows 180 to 280 are flipped
		// and drawn from 300 to the bottom.
		final int y = (int) (h * scaleFactor);

		int heightA = h - y - reflectionOffset;

		final Bitmap blah = Bitmap.createBitmap(childBitmap, 0, y - heightA, w, heightA, flip, true);
		bitmapCanvas.drawBitmap(blah, 0, y + reflectionOffset, null);

	}

}
