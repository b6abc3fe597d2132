package com.torleto.client.widget.mygallery;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import com.torleto.client.uiBase.ScreenAdapter;

/**
 * Gallery whose children are MyCoverFlowItemWrapper views, each transformed by its distance from
 * the gallery's center.
 */
public class MyCoverFlow extends Gallery {
	/**
	 * Graphics Camera used for transforming the matrix of ImageViews
	 */
	private Camera camera;

	/**
	 * The maximum angle the Child ImageView will be rotated by
	 */
	private int maxRotation;
	
	   /**
     * This is the ratio of the reflected bitmap to the actual child used to
     * create the reflection. So if the child was 100 by 100 and the
     * reflectionRatio was 0.8 the resulting reflection will be 80 by 80 This
     * must be set above 0 and at most 0.5.
     */
    private float reflectionRatio = 0.30f;

    /**
     * This is the size of the gap between the reflected bitmap and the actual
     * child.
     */
    private int reflectionGap = 20;

    /**
     * Defines whether any children should have a Reflection under them
     */
    private boolean reflectionEnabled = false;
	/**
	 * Controls how much the image on the right or left of the Coverflow is
	 * zoomed out
	 */
	private float unselectedScale;

	/**
	 * Distance from the coverflow center at which a child is fully
	 * transformed; Integer.MAX_VALUE derives it from the widths
	 */
	private int actionDistance;

	private float unselectedSaturation;

	private float unselectedAlpha;

	private float scaleDownGravity = 0.5f;

	/**
	 * Constructor that is used when inflating via XML
	 * 
	 * @param context
	 * @param attrs
	 */
	public MyCoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		resetDefaults(attrs);
	}

	/**
	 * Constructor that is used when inflating programatically See
	 * {@link android.view.View}
	 */
	public MyCoverFlow(Context context) {
		super(context);
		init();
		resetDefaults(null);
	}

	public MyCoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	    resetDefaults(attrs);
	}
	
	private void init() {
		camera = new Camera();
		this.setSpacing(getSpaceing());
	}
	
	public int getSpaceing(){
		return ScreenAdapter.dpToPxInt(0);
	}

	/**
	 * Every constructor applies these defaults.
	 */
	private void resetDefaults(AttributeSet attrs) {
		setActionDistance(Integer.MAX_VALUE);

		setScaleDownGravity((float)0.5);

		setMaxRotation(0);

		unselectedAlpha = 1f;

		unselectedSaturation = (float) 1.0;
		unselectedScale = (float) 0.90;
	}

	public float getReflectionRatio() {
		return reflectionRatio;
	}

	public void setReflectionRatio(float reflectionRatio) {
		// Values outside (0, 0.5] are ignored, and the previous ratio is kept.
		if (reflectionRatio <= 0 || reflectionRatio > 0.5f) {
			return;
		}
		this.reflectionRatio = reflectionRatio;

		// Reconstruct cache
		if (this.getAdapter() != null) {
			((GalleryBaseAdapter) this.getAdapter()).notifyDataSetChanged();
		}
	}

	public int getReflectionGap() {
		return reflectionGap;
	}

	public void setReflectionGap(int reflectionGap) {
		this.reflectionGap = reflectionGap;
		if (getAdapter() != null) {
			((GalleryBaseAdapter) getAdapter()).notifyDataSetChanged();
		}
	}

	public void setReflectionEnabled(boolean reflectionEnabled) {

		this.reflectionEnabled = reflectionEnabled;
		if (getAdapter() != null) {
			((GalleryBaseAdapter) getAdapter()).notifyDataSetChanged();
		}
	}
	
	@Override
	public void setAdapter(final SpinnerAdapter adapter) {
		//Enforcing subclassing
		if (!(adapter instanceof GalleryBaseAdapter)) {
			// Fails early because the reflection setters cast the adapter to GalleryBaseAdapter.
			throw new ClassCastException(MyCoverFlow.class.getSimpleName() + " only works in conjunction with a "
					+ GalleryBaseAdapter.class.getSimpleName());
		}

		super.setAdapter(adapter);
	}

	public int getMaxRotation() {
		return maxRotation;
	}

	public void setMaxRotation(int maxRotation) {
		this.maxRotation = maxRotation;
	}

	public float getUnselectedAlpha() {
		return unselectedAlpha;
	}

	public float getUnselectedScale() {
		return unselectedScale;
	}

	public void setUnselectedScale(float unselectedScale) {
		this.unselectedScale = unselectedScale;
	}

	public float getScaleDownGravity() {
		return scaleDownGravity;
	}

	public void setScaleDownGravity(float scaleDownGravity) {
		this.scaleDownGravity = scaleDownGravity;
	}

	public int getActionDistance() {
		return actionDistance;
	}

	public void setActionDistance(int actionDistance) {
		this.actionDistance = actionDistance;
	}

	@Override
	public void setUnselectedAlpha(float unselectedAlpha) {
		super.setUnselectedAlpha(unselectedAlpha);
		this.unselectedAlpha = unselectedAlpha;
	}

	public float getUnselectedSaturation() {
		return unselectedSaturation;
	}

	public void setUnselectedSaturation(float unselectedSaturation) {
		this.unselectedSaturation = unselectedSaturation;
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		
		// Every child must be a MyCoverFlowItemWrapper, or this cast throws.
		final MyCoverFlowItemWrapper item = (MyCoverFlowItemWrapper) child;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    		item.invalidate();
    	}

		final int coverFlowWidth = getWidth();
		final int coverFlowCenter = coverFlowWidth / 2;
		final int childWidth = item.getWidth();
		final int childHeight = item.getHeight();
		final int childCenter = item.getLeft() + childWidth / 2;
		
		// Integer.MAX_VALUE means the distance is derived from the widths. A 1080 wide gallery and
		// a 540 wide child give 810.
		int halfActionDistance = (actionDistance == Integer.MAX_VALUE ? (int) ((coverFlowWidth + childWidth) / 2.0f) : actionDistance);

		// Offset from -1 (left) to 1 (right). A child centered at 1350 with the gallery center at
		// 540 and a distance of 810 gives 1.
		float imageOffset = 1.0f / halfActionDistance * (childCenter - coverFlowCenter);
		imageOffset = Math.min(imageOffset, 1.0f);
		imageOffset = Math.max(imageOffset, -1.0f);

		t.clear();
		t.setTransformationType(Transformation.TYPE_BOTH);

		if (unselectedAlpha != 1.0f) {
			// Blends linearly from 1 at the center to the unselected value at |offset| 1. With 0.5
			// at offset 0.5 the result is 0.75; scale and saturation blend the same way.
			final float alpha = (unselectedAlpha - 1.0f) * Math.abs(imageOffset) + 1.0f;
			t.setAlpha(alpha);
		}
		
		if(unselectedSaturation != 1.0f) {
			// Pass one as the saturation value so we interpolate between that and zero (grayscale)
			final float s = (unselectedSaturation - 1.0f) * Math.abs(imageOffset) + 1.0f;
			item.setSaturation(s);
		}
		
		final Matrix imageMatrix = t.getMatrix();

		if (maxRotation != 0) {
			// Children right of center turn by a negative angle, children left of center by a
			// positive one.
			final int rotationAngle = (int) (-imageOffset * maxRotation);
			camera.save();
			camera.rotateY(rotationAngle);
			camera.getMatrix(imageMatrix);
			camera.restore();
		}

		if (unselectedScale != 1.0f) {
			final float zoomAmount = (unselectedScale - 1.0f) * Math.abs(imageOffset) + 1.0f;
			
			final float d = childWidth / 2.0f;
			final float h = childHeight * scaleDownGravity;
			
			// Scales about (half width, height * scaleDownGravity). Gravity 0.5 shrinks toward the
			// middle, and 1 keeps the bottom edge fixed.
			imageMatrix.preTranslate(-d, -h);
			imageMatrix.postScale(zoomAmount, zoomAmount);
			imageMatrix.postTranslate(d, h);
		}

		// Returning true makes Gallery apply t to the child.
		return true;
	}

}
