/*
 * Draws a ripple of widening arcs near the bottom centre of the view. Each ring's alpha and radius
 * sit at the same index in two parallel lists. Every onDraw while animating draws each ring, grows
 * or removes it, and calls invalidate to ask for the next frame. start fixes the arc angles from
 * the view size, addRing seeds a ring, and stop clears everything.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.jtycore.R;

import java.util.ArrayList;
import java.util.List;

public class SoulAnimLayout extends View {

    private Paint paint;
    private float startAngle;
    private float sweepAngle;
    private int color;
    private int baseRadius;//扩散圈的初始半径
    private int maxRadius;//扩散圈的最大半径
    private boolean animating = false;

    /**
     * Kept in step with radii: index i in both lists is one ring, so additions and removals must
     * always touch both.
     */
    private List<Integer> alphas = new ArrayList<>();
    private List<Integer> radii = new ArrayList<>();

    public SoulAnimLayout(Context context) {
        this(context, null);
    }

    public SoulAnimLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SoulAnimLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        color = this.getResources().getColor(R.color.Violet);
        baseRadius = ScreenAdapter.dpToPxInt(40);
        maxRadius = ScreenAdapter.dpToPxInt(80);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);//空心的
        paint.setStrokeWidth(3);
        paint.setColor(color);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (animating) {
            for (int i = 0; i < alphas.size(); i++) {
                int alpha = alphas.get(i);
                paint.setAlpha(alpha);//透明度
                int radius = radii.get(i);//半径
                //扇形
                canvas.drawArc(
                        new RectF(getWidth() / 2 - baseRadius - radius, getHeight() - baseRadius - radius, getWidth() / 2 + baseRadius + radius, getHeight()),
                        startAngle, sweepAngle, false, paint);
                if(alpha>0&&(baseRadius+radius)<getHeight()) {//需要动画
                    // The alpha falls as the ring nears the view height. With a height of 400 and
                    // base+radius of 100, it is (1−0.25)×255 = 191. The radius then grows 5 px per
                    // frame.
                    int newAlpha = (int) ((1-(1.0f*(baseRadius+radius)/this.getHeight()))*255);//透明度
                    alphas.set(i, newAlpha);
                    radii.set(i, radius+5);//每次增大5像素
                } else {//清理动画
                    radii.remove(i);
                    alphas.remove(i);
                }
            }
            //最新一圈扩散到最大半径时再发射一圈
            if (radii.size() > 0 && radii.get(radii.size() - 1) == maxRadius) {
                addRing();
            }
            invalidate();
        }
    }

    public void start() {
        //锐角---大扇形角度
        double angle = Math.atan(this.getWidth() / 2.0 / (this.getHeight() * 2 / 3.0));
        //小扇形角度计算
        angle = Math.toDegrees(angle);
        angle = 2 * angle;
        sweepAngle = (float) angle;
        startAngle = (180 - sweepAngle) / 2 + 180;
        animating = true;
        invalidate();
    }

    public void stop() {
        radii.clear();
        alphas.clear();
        // No invalidate follows, so the drawing loop ends at the next onDraw, which draws nothing.
        animating = false;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Sets maxRadius, the radius at which the newest ring causes the next one to be added.
     */
    public void setWidth(int width) {
        this.maxRadius = width;
    }

    /** 加一圈 */
    public void addRing() {
        alphas.add(255);
        radii.add(0);
    }
}
