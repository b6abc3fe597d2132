/*
 * Draws the view's image inside a circle centred in the view. A fill color set through the setters
 * is painted first as a full circle, then the canvas is clipped to that same circle and the normal
 * ImageView drawing runs inside it. The paint and the path are fields reused on every draw.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.torleto.platform.tools.UiUtils;

/**
 * ImageView that shows its image cut to the largest circle that fits the view, over an optional
 * fill color (used behind placeholders while an avatar loads).
 */
public class CircleImageView extends AppCompatImageView {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fillPaint.setStyle(Paint.Style.FILL);
        // Transparent means no fill circle is drawn until setFillColor gives another color.
        fillPaint.setColor(Color.TRANSPARENT);
    }

    public void setFillColor(int color) {
        if (fillPaint.getColor() != color) {
            fillPaint.setColor(color);
            invalidate();
        }
    }

    public void setFillColorResource(int colorRes) {
        setFillColor(UiUtils.getColor(colorRes));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is half the shorter side, e.g. a 200x120 view gives a circle of radius 60
        // centred at (100, 60).
        float radius = Math.min(cx, cy);
        // Before layout the size is zero, and then nothing is drawn, not even the image.
        if (radius <= 0) {
            return;
        }
        if (fillPaint.getColor() != Color.TRANSPARENT) {
            canvas.drawCircle(cx, cy, radius, fillPaint);
        }
        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        // save and restore keep the circular clip from reaching anything drawn on this canvas
        // after the image.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
