/*
 * Draws a filled light purple shape across the whole view. The path runs from the bottom-left
 * corner up the left edge, across a small diagonal cut at the top-left corner, and along to the
 * top-right corner, then closes back to the start. The result is a triangle with its top-left
 * corner clipped.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.raldedor.packet.R;
import com.torleto.platform.tools.UiUtils;

/**
 * 圆角三角View
 */
public class RoundTriangleView extends View {

    private int sides = 3;
    private Paint paint;
    private Path path;

    public RoundTriangleView(Context context) {
        this(context, null);
    }

    public RoundTriangleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundTriangleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextSize(100);
        paint.setColor(UiUtils.getColor(R.color.DCLightPurpleColor));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        // Coordinates are in pixels of the view's current size, so the shape follows any resize,
        // while the 10-pixel corner cut stays fixed.
        path.moveTo(0, getHeight());
        path.lineTo(0, 10);
        path.lineTo(10, 0);
        path.lineTo(getWidth(), 0);
        path.close();
        canvas.drawPath(path, paint);
    }
}
