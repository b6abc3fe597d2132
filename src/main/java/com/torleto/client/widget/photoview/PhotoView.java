/*
 * Shows a drawable through a fitted base matrix and a zoom matrix, which apply combines while it
 * also clamps the pan and sets the image matrix. Pinch, double tap and drag each change the zoom
 * matrix and then call apply. A single tap is located inside the displayed image rect and reported
 * as fractions of its size. A new drawable or a size change resets both matrices, dropping any
 * zoom. Zoom stays between 1 and MAX_SCALE, and while it is above 1 the parent is asked not to
 * intercept touches.
 */
package com.torleto.client.widget.photoview;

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
 * Image view for viewing a photo: the image is fitted into the view, can be zoomed (pinch, or a
 * double tap toggling 1x/3x) and dragged while zoomed. A single tap on the image goes to the
 * OnPhotoTapListener with its position in the image, each coordinate from 0 to 1.
 */
public class PhotoView extends AppCompatImageView {

    public interface OnPhotoTapListener {
        void onPhotoTap(android.view.View view, float x, float y);
    }

    private static final float MAX_SCALE = 3f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF rect = new RectF();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OnPhotoTapListener tapListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // The incremental factor is clamped so the total zoom stays within 1..3; at scale
                // 2.5 a factor of 1.5 is cut to 3/2.5 = 1.2, which ends at exactly 3.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the GestureDetector go on to report scrolls, taps
                // and double taps for this gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                zoomMatrix.postTranslate(-dx, -dy);
                apply();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The 1.01 margin absorbs float error after zooming back out: any zoom above it is
                // scaled by 1/scale back to 1, and otherwise the image goes straight to 3x around
                // the tap.
                float scale = getScale() > 1.01f ? 1f / getScale() : MAX_SCALE;
                zoomMatrix.postScale(scale, scale, e.getX(), e.getY());
                apply();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF shown = getDisplayRect();
                // Taps outside the shown image, e.g. on the bars beside a fitted image, are
                // dropped; inside it each fraction is offset over size, so x 250 on a rect from 0
                // to 1000 gives 0.25.
                if (tapListener != null && shown != null && shown.contains(e.getX(), e.getY())) {
                    tapListener.onPhotoTap(PhotoView.this, (e.getX() - shown.left) / shown.width(),
                            (e.getY() - shown.top) / shown.height());
                }
                return true;
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        tapListener = listener;
    }

    private float getScale() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Maps the drawable's bounds through drawMatrix into the shared rect field, so the result
     * reflects drawMatrix as last set and is overwritten by the next call.
     */
    private RectF getDisplayRect() {
        Drawable d = getDrawable();
        if (d == null) return null;
        rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.mapRect(rect);
        return rect;
    }

    /** Fits the image into the view, centred, and forgets any zoom. */
    private void reset() {
        Drawable d = getDrawable();
        zoomMatrix.reset();
        baseMatrix.reset();
        // The fit uses the area inside the padding, placed at 0,0.
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (d != null && w > 0 && h > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    /** Keeps the zoomed image covering the view (or centred where it is smaller) and draws it. */
    private void apply() {
        // getDisplayRect reads drawMatrix, so drawMatrix has to hold base then zoom before the
        // bounds are checked.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        RectF shown = getDisplayRect();
        if (shown != null) {
            float dx = 0, dy = 0;
            // The same rule holds on each axis: a smaller image is centred, and a larger one is
            // moved only to close a gap at an edge.
            if (shown.width() <= getWidth()) dx = (getWidth() - shown.width()) / 2 - shown.left;
            else if (shown.left > 0) dx = -shown.left;
            else if (shown.right < getWidth()) dx = getWidth() - shown.right;
            if (shown.height() <= getHeight()) dy = (getHeight() - shown.height()) / 2 - shown.top;
            else if (shown.top > 0) dy = -shown.top;
            else if (shown.bottom < getHeight()) dy = getHeight() - shown.bottom;
            // The shift also goes into zoomMatrix, so the kept pan stays inside bounds for the
            // next gesture.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(drawMatrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor sets a src drawable before this class's fields exist.
        if (zoomMatrix != null) reset();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reset();
    }

    /**
     * The parent is asked using the scale from before this event is processed, so a zoom change
     * made by this event takes effect on the next one.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While zoomed the drag belongs to the photo, not to a pager around it.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(getScale() > 1.01f);
        // Both detectors see every event, a pinch included; returning true keeps the rest of the
        // gesture coming to this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
