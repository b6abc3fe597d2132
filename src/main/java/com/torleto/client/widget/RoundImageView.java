/*
 * Clips the image to a rounded rectangle with a radius for each corner before the image draws.
 * setCornerRadius takes radii in dp, and any corner left at zero takes defaultRadius. Width and
 * height are recorded in onLayout and used by onDraw; clipping is skipped when the view is too
 * small for its radii.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.torleto.client.uiBase.ScreenAdapter;

public class RoundImageView extends androidx.appcompat.widget.AppCompatImageView
{
    private int radiusTopLeft, radiusTopRight, radiusBottomRight, radiusBottomLeft;
    private int unsetRadius = 0;
    private int defaultRadius;
    private int viewWidth = 0;
    private int viewHeight = 0;

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context, attrs);
    }

    public RoundImageView(Context context) {
        this(context, null);

        initView(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // clipPath is not hardware-accelerated below API 18, so older devices draw this view in
        // software.
        if (Build.VERSION.SDK_INT < 18) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        applyDefaultRadius();
    }

    /**
     * Only stores the value; corners pick it up the next time applyDefaultRadius runs, as it does
     * in setCornerRadius.
     */
    public void setDefaultRadius(int widthDp) {
        defaultRadius = ScreenAdapter.dpToPxInt(widthDp);
    }

    public void setCornerRadius(int topLeftDp, int topRightDp, int bottomRightDp, int bottomLeftDp)
    {
        radiusTopLeft = ScreenAdapter.dpToPxInt(topLeftDp);
        radiusTopRight = ScreenAdapter.dpToPxInt(topRightDp);
        radiusBottomRight = ScreenAdapter.dpToPxInt(bottomRightDp);
        radiusBottomLeft = ScreenAdapter.dpToPxInt(bottomLeftDp);

        applyDefaultRadius();
    }

    /**
     * Zero marks an unset corner. Example: setCornerRadius(8, 0, 0, 8) with a 4dp default leaves
     * the right-hand corners at 4dp in pixels.
     */
    private void applyDefaultRadius() {
        if (unsetRadius == radiusTopLeft) {
            radiusTopLeft = defaultRadius;
        }
        if (unsetRadius == radiusTopRight) {
            radiusTopRight = defaultRadius;
        }
        if (unsetRadius == radiusBottomRight) {
            radiusBottomRight = defaultRadius;
        }
        if (unsetRadius == radiusBottomLeft) {
            radiusBottomLeft = defaultRadius;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The larger radii on each side must fit. Radii of 10 px on every corner need a width of
        // at least 20 and a height above 20.
        final int minWidth = Math.max(radiusTopLeft, radiusBottomLeft) + Math.max(radiusTopRight, radiusBottomRight);
        final int minHeight = Math.max(radiusTopLeft, radiusTopRight) + Math.max(radiusBottomLeft, radiusBottomRight);
        if (viewWidth >= minWidth && viewHeight > minHeight) {
            // Traces the outline clockwise from the top edge; each corner is a quadratic curve
            // whose control point is the sharp corner.
            Path path = new Path();
            path.moveTo(radiusTopLeft, 0);
            path.lineTo(viewWidth - radiusTopRight, 0);
            path.quadTo(viewWidth, 0, viewWidth, radiusTopRight);
            path.lineTo(viewWidth, viewHeight - radiusBottomRight);
            path.quadTo(viewWidth, viewHeight, viewWidth - radiusBottomRight, viewHeight);
            path.lineTo(radiusBottomLeft, viewHeight);
            path.quadTo(0, viewHeight, 0, viewHeight - radiusBottomLeft);
            path.lineTo(0, radiusTopLeft);
            path.quadTo(0, 0, radiusTopLeft, 0);
            canvas.clipPath(path);
        }

        super.onDraw(canvas);
    }
}
