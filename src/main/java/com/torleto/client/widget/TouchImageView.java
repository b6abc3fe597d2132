/*
 * Shows a drawable through three matrices: baseMatrix fits the whole image centred in the view,
 * zoomMatrix holds the user's zoom and pan on top of it, and drawMatrix is their product after a
 * bounds correction. Pinch and double tap go through zoomBy, drags translate zoomMatrix directly,
 * and each change ends in applyMatrix, which clamps the pan and sets the image matrix. A new
 * drawable clears the zoom and refits, while a size change refits but keeps the zoom. While the
 * image is zoomed in, the parent is asked not to intercept touches.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Zoomable ImageView for full-screen pictures: the image starts fitted to the view, pinch zooms it
 * (1x to 4x), a drag pans the zoomed image inside its bounds and a double tap toggles 2x zoom.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF imageRect = new RectF();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
        // onScale gets the change since the last scale event, so each call multiplies the current
        // zoom by a small factor around the pinch centre.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY are the finger movement reversed (last point minus
                // current), so negating them moves the image with the finger; applyMatrix then
                // pulls it back inside bounds.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // When zoomed in at all, the factor 1/zoom brings the zoom back to exactly 1; at 1
                // it doubles around the tap point, e.g. from 1 to 2.
                float scale = getZoom() > 1f ? 1f / getZoom() : DOUBLE_TAP_SCALE;
                zoomBy(scale, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (zoomMatrix == null) {
            // Called by the ImageView constructor for android:src, before the fields are set.
            return;
        }
        zoomMatrix.reset();
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        // Drag and double tap are fed only while no pinch is running, so two fingers do not also
        // pan the image.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // While zoomed in, the pager around this view must not take the drag.
        getParent().requestDisallowInterceptTouchEvent(getZoom() > 1f);
        return true;
    }

    /**
     * zoomMatrix only ever gets uniform scales and translations, so its x-scale entry is the zoom
     * factor over the fitted size.
     */
    private float getZoom() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float zoom = getZoom();
        // Clamps the resulting zoom to 1..4 and scales by the ratio; e.g. zoom 3 with factor 2
        // targets 6, which is capped to 4, so the matrix is scaled by 4/3.
        float target = Math.max(1f, Math.min(MAX_SCALE, zoom * factor));
        zoomMatrix.postScale(target / zoom, target / zoom, focusX, focusY);
        applyMatrix();
    }

    /** Base matrix: the whole image centred in the view (fit center). */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // With no drawable of real size, or before the view has been laid out, there is nothing to
        // fit; onSizeChanged runs this again once the view has a size.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        applyMatrix();
    }

    /** Keeps the zoomed image covering the view where it can, and centred where it is smaller. */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // drawMatrix is rebuilt from scratch as base then zoom, so it is correct whichever of the
        // two changed.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        imageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(imageRect);
        float dx = boundShift(imageRect.left, imageRect.right, getWidth());
        float dy = boundShift(imageRect.top, imageRect.bottom, getHeight());
        // The correction also goes into zoomMatrix, so the stored pan stays in bounds and the next
        // drag starts from the shown position.
        zoomMatrix.postTranslate(dx, dy);
        drawMatrix.postTranslate(dx, dy);
        setImageMatrix(drawMatrix);
    }

    private static float boundShift(float start, float end, int size) {
        // Content no larger than the view is centred: start 100, end 300 and size 1000 give
        // (1000-200)/2-100 = 300, moving the content to 400..600.
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        }
        // Larger content must cover the view: a gap at the start is closed by moving start to 0,
        // and a gap at the end by moving end to size.
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
