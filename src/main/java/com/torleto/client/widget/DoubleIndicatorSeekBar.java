/*
 * Draws a horizontal range selector with two round thumbs that slide along a row of evenly spaced
 * ticks, where each tick holds the value minValue + index * step. The ticks and thumbs are built
 * once from XML attributes, and onSizeChanged lays the ticks out along the vertical centre and
 * moves each thumb back onto its tick. A touch presses a thumb, moves drag it within its allowed
 * range, and release animates it to the nearest tick and then pins it there. While an animation
 * runs, touches are swallowed. Each range change reports the two tick values through
 * RangeListener.
 */
package com.torleto.client.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.raldedor.packet.R;
import com.torleto.platform.tools.UiUtils;

public class DoubleIndicatorSeekBar extends View implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    /**
     * Height is derived from width in onMeasure; for example, 1000 px wide gives 100 px tall.
     */
    float aspectRatio = 0.1f;
    /**
     * Inset in px that is taken off the thumb radius and added before the first tick.
     */
    int padding = 5;
    Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float strokeWidth = 8;
    /**
     * True only after ACTION_DOWN hits a thumb; it decides whether onTouchEvent redraws, and
     * snapThumbs clears it.
     */
    boolean touching = false;

    private int thumbColor;
    private int progressColor;
    private int lineColor;
    private int step;
    int minValue;
    int pointCount;
    // radius
    int thumbRadius;
    private final long animDuration = 200;
    private RectF ovalRect;
    Tick[] ticks;
    Thumb startThumb;
    Thumb endThumb;
    /**
     * Tick index last found by findNearestTick; onAnimationEnd reads it to pin the animated thumb,
     * so moving, snapping and animation end all share it.
     */
    private int targetIndex;
    /**
     * True from onAnimationStart until onAnimationEnd.
     */
    boolean animating;
    RangeListener seekListener;

    public DoubleIndicatorSeekBar(Context context) {
        this(context, null);
    }

    public DoubleIndicatorSeekBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DoubleIndicatorSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // View padding is zeroed because the layout math uses the padding field instead.
        setPadding(0, 0, 0, 0);
        readAttributes(context, attrs);

    }

    /**
     * Builds the ticks and both thumbs; ticks[0] and ticks[length - 1] are indexed, so pointCount
     * must be at least 1.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.MySeekBar);
        // Example: step 5, minValue 10 and pointCount 4 give tick values 10, 15, 20 and 25.
        step = arr.getInt(4, 0);
        minValue = arr.getInt(3, 0);
        pointCount = arr.getInt(5, 0);

        lineColor = arr.getColor(0, Color.LTGRAY);
        progressColor = arr.getInt(2, Color.GREEN);
        thumbColor = arr.getInt(1, Color.GRAY);

        arr.recycle();

        ticks = new Tick[pointCount];

        for (int i = 0; i < ticks.length; i++) {
            ticks[i] = new Tick(minValue + i * step);
        }

        // The initial range spans all ticks; tick coordinates stay 0 until the first
        // onSizeChanged.
        startThumb = new Thumb();
        startThumb.setTick(ticks[0]);
        endThumb = new Thumb();
        endThumb.setTick(ticks[ticks.length - 1]);


        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(strokeWidth);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(thumbColor);
        // 设置圆盘的阴影效果
        thumbPaint.setShadowLayer(5, 2, 2, Color.LTGRAY);

        ovalRect = new RectF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (width * aspectRatio);
        int heightWithMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        setMeasuredDimension(widthMeasureSpec, heightWithMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: h = 100 gives 100 / 3 - 5 = 28 px.
        thumbRadius = h / 3 - padding;
        startThumb.setRadius(thumbRadius);
        endThumb.setRadius(thumbRadius);
        int linePadding = padding + thumbRadius;
        // Example: w = 1000, padding 5, radius 28 and 4 ticks give (1000 - 10 - 56) / 3 = 311, so
        // the ticks sit at x = 33, 344, 655 and 966; integer division leaves the leftover pixels
        // past the last tick.
        int stepWidth = (w - padding * 2 - thumbRadius * 2) / (ticks.length - 1);
        int baseY = h / 2;
        for (int ix = 0; ix < ticks.length; ix++) {
            ticks[ix].setX(linePadding + ix * stepWidth);
            ticks[ix].setY(baseY);
        }
        // Thumbs keep their own x and y, so each is re-seated on its tick to copy that tick's new
        // coordinates.
        startThumb.setTick(startThumb.getTick());
        endThumb.setTick(endThumb.getTick());

        // Reports the current range once layout has placed the ticks.
        notifyListener();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(UiUtils.getColor(R.color.DCCellGrayColor));
        // With fewer than two ticks only the background is drawn.
        if (ticks.length < 2) {
            return;
        }

        // line
        linePaint.setColor(lineColor);
        // The full track is drawn first, and the progress segment between the thumbs is drawn over
        // it.
        canvas.drawLine(ticks[0].getX(), ticks[0].getY(), ticks[ticks.length - 1].getX(), ticks[ticks.length - 1].getY(), linePaint);
        linePaint.setColor(progressColor);
        canvas.drawLine(startThumb.getX(), startThumb.getY(), endThumb.getX(), endThumb.getY(), linePaint);
        // thumb
        ovalRect.set(startThumb.getX() - thumbRadius, startThumb.getY() - thumbRadius, startThumb.getX() + thumbRadius, startThumb.getY() + thumbRadius);
        canvas.drawOval(ovalRect, thumbPaint);
        // One RectF is reused for both thumbs, so drawing a frame allocates nothing.
        ovalRect.set(endThumb.getX() - thumbRadius, endThumb.getY() - thumbRadius, endThumb.getX() + thumbRadius, endThumb.getY() + thumbRadius);
        canvas.drawOval(ovalRect, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are consumed but ignored, so a thumb cannot be grabbed while it is sliding.
        if (animating) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touching = hitThumb(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                moveThumb(x);
                break;
            case MotionEvent.ACTION_UP:
                snapThumbs();
                break;
        }
        // Redraws only during a drag; returning true keeps the rest of the gesture coming to this
        // view.
        if (touching) {
            invalidate();
        }
        return true;
    }

    /**
     * Tests the square around each thumb using truncated coordinates; when the two overlap, the
     * start thumb wins.
     */
    private boolean hitThumb(float x, float y) {
        if (startThumb.getHitRect().contains((int) x, (int) y)) {
            startThumb.setPressed(true);
            return true;
        }
        if (endThumb.getHitRect().contains((int) x, (int) y)) {
            endThumb.setPressed(true);
            return true;
        }
        return false;
    }

    /**
     * Selects the start thumb at index changed and the end thumb at index relative; the call is
     * ignored unless 0 <= changed < relative < pointCount. Example: (1, 3) over the ticks above
     * gives 15..25, while (2, 2) does nothing.
     */
    public void setSelection(int changed, int relative) {
        if (relative > changed && relative >= 0 && changed >= 0 && relative < pointCount) {
            startThumb.setTick(ticks[changed]);
            endThumb.setTick(ticks[relative]);
            notifyListener();
            invalidate();
        }
    }

    /**
     * Runs on ACTION_UP and snaps whichever thumb was pressed; clearing the pressed flags means
     * later moves do nothing until a new hit.
     */
    private void snapThumbs() {
        touching = false;
        if (startThumb.isPressed()) {
            targetIndex = findNearestTick(startThumb);
            animateThumb(startThumb, targetIndex);
        }
        if (endThumb.isPressed()) {
            targetIndex = findNearestTick(endThumb);
            animateThumb(endThumb, targetIndex);
        }
        startThumb.setPressed(false);
        endThumb.setPressed(false);

    }

    /**
     * Animates from the thumb's current x to the tick's x over 200 ms; this view gets per-frame
     * updates to redraw and lifecycle callbacks to set the flag and pin the thumb.
     */
    private void animateThumb(Thumb thumb, int nearestIndex) {
        ObjectAnimator anim = ObjectAnimator.ofInt(thumb, "curX", thumb.getX(), ticks[nearestIndex].getX());
        anim.addUpdateListener(this);
        anim.addListener(this);
        anim.setDuration(animDuration);
        anim.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        invalidate();

    }

    @Override
    public void onAnimationStart(Animator animation) {
        animating = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // snap
        ObjectAnimator objAnim = (ObjectAnimator) animation;
        Thumb thumb = (Thumb) objAnim.getTarget();
        thumb.setTick(ticks[targetIndex]);
        animating = false;
        notifyListener();
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    /**
     * The start thumb may move from the first tick up to, but not onto, the end thumb; the end
     * thumb mirrors this. Its tick is updated during the drag so the listener sees live values.
     */
    private void moveThumb(float x) {
        if (startThumb.isPressed()) {
            if (x >= ticks[0].getX() && x < endThumb.getX()) {
                startThumb.setX((int) x);
                targetIndex = findNearestTick(startThumb);
                // The tick is assigned directly rather than through setTick, so the thumb stays
                // under the finger instead of jumping.
                startThumb.tick = ticks[targetIndex];
                notifyListener();
            }
        } else if (endThumb.isPressed()) {
            if (x <= ticks[ticks.length - 1].getX() && x > startThumb.getX()) {
                endThumb.setX((int) x);
                targetIndex = findNearestTick(endThumb);
                endThumb.tick = ticks[targetIndex];
                notifyListener();
            }
        }
    }

    /**
     * A linear scan in which <= lets a tie go to the later tick. Example: x = 500 is 156 from 344
     * and 155 from 655, so index 2 is chosen. The result is then shifted one step so the start
     * thumb's tick lies left of the end thumb and the end thumb's tick lies right of the start
     * thumb.
     */
    private int findNearestTick(Thumb thumb) {
        int x = thumb.getX();
        int ix;
        int minDif = Integer.MAX_VALUE;
        int dif;
        int pt = 0;
        for (ix = 0; ix < ticks.length; ix++) {
            dif = Math.abs(x - ticks[ix].getX());
            if (dif <= minDif) {
                pt = ix;
                minDif = dif;
            }
        }
        // Thumb does not override equals, so this compares references.
        if (thumb.equals(startThumb)) {
            if (ticks[pt].getX() >= endThumb.getX()) {
                pt--;
            }
        } else if (thumb.equals(endThumb)) {
            if (ticks[pt].getX() <= startThumb.getX()) {
                pt++;
            }
        }
        return pt;
    }

    public void setSeekListener(RangeListener seekListener) {
        this.seekListener = seekListener;
    }

    private void notifyListener() {
        if (seekListener != null) {
            seekListener.onRangeChanged(startThumb.getTick().getValue(), endThumb.getTick().getValue());
        }
    }

    /**
     * Inner class so setTick can invalidate the view; x is kept apart from the tick so the thumb
     * can rest between ticks while dragged.
     */
    public class Thumb {
        int x;
        int y;
        int radius;
        Tick tick;
        boolean pressed;

        /**
         * A single Rect is recomputed and returned on every getHitRect call.
         */
        Rect hitRect = new Rect();

        public Rect getHitRect() {
            hitRect.set(x - radius, y - radius, x + radius, y + radius);
            return hitRect;
        }

        public boolean isPressed() {
            return pressed;
        }

        public void setPressed(boolean pressed) {
            this.pressed = pressed;
        }

        public Tick getTick() {
            return tick;
        }

        public void setTick(Tick tick) {
            this.tick = tick;
            this.x = tick.getX();
            this.y = tick.getY();
            invalidate();
        }

        public void setRadius(int radius) {
            this.radius = radius;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public void setX(int x) {
            this.x = x;
        }
    }

    /**
     * The value is fixed when the tick is built; x and y come from onSizeChanged.
     */
    public class Tick {
        int value;
        int x;
        int y;

        public Tick(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public int getX() {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }

        public int getY() {
            return y;
        }

        public void setY(int y) {
            this.y = y;
        }
    }

    public interface RangeListener {
        void onRangeChanged(int start, int end);
    }
}
