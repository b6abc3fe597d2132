/*
 * Stacks its children vertically inside a rounded rectangle with a triangular arrow, and paints
 * that shape itself before the children. onMeasure sizes the group to the children plus arrow
 * height, corner radius, padding and shadow, and onLayout places the children below or above the
 * arrow. dispatchDraw fills the body and arrow, then may stroke a border and add a blurred outer
 * shadow. The setters for arrow size, radius, shadow and border take dp and convert it to pixels.
 * Setters only store values, so the next measure or draw pass picks them up.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.raldedor.packet.R;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.tools.UiUtils;

/**
 *
 * 矩形角箭头控件
 * 子View竖向排列(可设置padding等布局相关属性)在矩形内
 * isUp 默认为上箭头 算上padding 本身+子View尺寸
 **/

public class RectangleArrowViewGroup extends ViewGroup {
    //箭头宽度 默认14dp
    private int arrowWidth = ScreenAdapter.dpToPxInt(14);
    //箭头高度 默认6dp
    private int arrowHeight = ScreenAdapter.dpToPxInt(6);
    //圆角半径 默认5dp
    private int radius = ScreenAdapter.dpToPxInt(5);
    //箭头偏移
    private int arrowOffset = ScreenAdapter.dpToPxInt(70);
    //背景颜色 默认白色
    private int backgroundColor = Color.WHITE;
    //阴影颜色 默认黑色
    private int shadowColor = Color.BLACK;
    //阴影大小
    private int shadowThickness = 0;
    //边框宽度
    private int borderSize = ScreenAdapter.dpToPxFloat(1.0f);
    //边框颜色
    private int borderColor = UiUtils.getColor(R.color.area_child_link_color);
    //箭头是否朝上
    private boolean isUp = true;
    //箭头方向 0 上下 1 右  2左 暂这么设置
    private int arrowSide = 0;

    public RectangleArrowViewGroup(Context context) {
        this(context, null);
        ;
    }

    public RectangleArrowViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectangleArrowViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getArrowWidth () {
        return arrowWidth;
    }

    public void setArrowWidth (int w) {
        arrowWidth = ScreenAdapter.dpToPxInt(w);
    }

    public int getArrowHeight () {
        return arrowHeight;
    }

    public void setArrowHeight (int h) {
        arrowHeight = ScreenAdapter.dpToPxInt(h);
    }

    public int getRadius () {
        return radius;
    }

    public void setRadius (int r) { this.radius = ScreenAdapter.dpToPxInt(r); }

    /**
     * Overrides View's method without calling super, so the View background stays as it is. The
     * color is read when the fill paint is first created and each time the line hiding the border
     * under the arrow is drawn.
     */
    @Override
    public void setBackgroundColor (int c) {
        backgroundColor = c;
    }

    public int getArrowOffset() {
        return arrowOffset;
    }

    /**
     * Unlike the size setters, this value is in pixels and is not converted. arrowOffset runs
     * leftward from the body's right edge to the arrow's left corner, so adding the width puts the
     * arrow's right corner at the given distance. With arrowWidth 42 px, setArrowOffset(30) stores
     * 72 and the arrow spans right-72 to right-30.
     */
    public void setArrowOffset(int arrowOffset) {
        this.arrowOffset = arrowOffset + getArrowWidth();
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(int c) {this.shadowColor = c;}

    public int getShadowThickness() {return shadowThickness;}

    public void setShadowThickness(int t) {this.shadowThickness = ScreenAdapter.dpToPxInt(t);}

    public float getBorderSize() {
        return borderSize;
    }

    public void setBorderSize(float borderSize) {
        this.borderSize = ScreenAdapter.dpToPxFloat(borderSize);
    }

    public int getBroderColor() {
        return borderColor;
    }

    public void setBroderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public boolean isUp() {return isUp;}

    public void setIsUp(boolean up) {isUp = up;}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = this.getChildCount();
        int width = 0;
        // Height starts with the arrow height plus one corner radius, then each visible child adds
        // its height and vertical margins. Width is the widest child with its horizontal margins.
        // Two 40 px children, arrowHeight 18 and radius 15, with no padding, margins or shadow,
        // give 18+15+80 = 113. The parent's specs reach only measureChild.
        int height = arrowHeight + radius;
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            // Every child, even a GONE one, must carry MarginLayoutParams. generateLayoutParams
            // supplies them for inflated children, generateDefaultLayoutParams for plain addView.
            MarginLayoutParams layoutParams = (MarginLayoutParams) v.getLayoutParams();
            if (v.getVisibility() != View.GONE) {
                measureChild(v, widthMeasureSpec, heightMeasureSpec);
                width = Math.max(width, v.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin);
                height += v.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
            }
        }
        width += getPaddingLeft() + getPaddingRight() + shadowThickness;
        height += getPaddingTop() + getPaddingBottom() + shadowThickness;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = this.getChildCount();
        int idleTop = 0;
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            int left;
            int bottom;
            int top;
            int right;
            if (isUp()) {
                // Each top is offset by the child's own height times its index, so rows stack
                // without gaps only when all children share one height; GONE children still use up
                // an index.
                top = arrowHeight + getPaddingTop() + radius / 2 + view.getMeasuredHeight() * i;
                left = getPaddingLeft();
                bottom = top + view.getMeasuredHeight();
                // Every child is stretched from the left padding to the right edge less padding,
                // half the radius and the shadow, whatever its measured width.
                right = r - l - getPaddingRight() - radius / 2 - shadowThickness;
                idleTop = top;
            } else {
                // With the arrow at the bottom, children stack from the top padding below the
                // shadow inset.
                top = shadowThickness + getPaddingTop() + radius / 2 + view.getMeasuredHeight() * i;
                left = getPaddingLeft();
                bottom = top + view.getMeasuredHeight();
                right = r - l - getPaddingRight() - radius / 2 - shadowThickness;
            }
            view.layout(left, top, right, bottom);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        RectF rectF;
        // BlurMaskFilter, used for the shadow, is not rendered under hardware acceleration, so the
        // group draws in a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The body rectangle leaves a strip of arrowHeight for the arrow: at the right and top for
        // side 1, at the top when isUp, and at the bottom otherwise.
        if (arrowSide > 0) {
            if (arrowSide == 1) {
                rectF = new RectF(arrowHeight, arrowHeight, getMeasuredWidth() - arrowHeight, getMeasuredHeight() - shadowThickness);
            } else {
                rectF = new RectF(0, arrowHeight, getMeasuredWidth(), getMeasuredHeight() - shadowThickness);
            }
        } else {
            if (isUp) {
                rectF = new RectF(0, arrowHeight, getMeasuredWidth() - shadowThickness, getMeasuredHeight() - shadowThickness);
            } else {
                rectF = new RectF(0, shadowThickness, getMeasuredWidth() - shadowThickness,getMeasuredHeight() - arrowHeight);
            }
        }
        //背景
        if (null == fillPaint) {
            fillPaint = new Paint();
            fillPaint.setAlpha(255);
            fillPaint.setAntiAlias(true);
            fillPaint.setColor(backgroundColor);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(backgroundColor);
        }
        canvas.drawRoundRect(rectF, radius, radius, fillPaint);

        // Left corner of an up or down arrow, arrowOffset to the left of the body's right edge.
        float startX = rectF.right - arrowOffset;
        Path path = new Path();
        if (arrowSide > 0) {
            if (arrowSide == 1) {
                // Side arrows point outward from the body edge, centred at half of the body's
                // bottom coordinate, with a base arrowWidth tall.
                path.moveTo(rectF.right, rectF.bottom / 2 - arrowWidth / 2);
                path.lineTo(rectF.right + arrowHeight, rectF.bottom / 2);
                path.lineTo(rectF.right, rectF.bottom / 2 + arrowWidth / 2);
                path.close();
                canvas.drawPath(path, fillPaint);
            } else {
                path.moveTo(rectF.left, rectF.bottom / 2 - arrowWidth / 2);
                path.lineTo(rectF.left - arrowHeight, rectF.bottom / 2);
                path.lineTo(rectF.left, rectF.bottom / 2 + arrowWidth / 2);
                path.close();
                canvas.drawPath(path, fillPaint);
            }
        } else {
            if (isUp) {
                // The up arrow's base lies on the body's top edge at y = arrowHeight, and its apex
                // is at y 0 above the middle of the base.
                path.moveTo(startX, arrowHeight);
                path.lineTo(arrowWidth + startX, arrowHeight);
                path.lineTo(arrowWidth / 2 + startX, 0);
                path.close();
                canvas.drawPath(path, fillPaint);
            } else {
                // The down arrow's base lies on the body's bottom edge, with its apex arrowHeight
                // below it.
                path.moveTo(startX, rectF.bottom);
                path.lineTo(arrowWidth + startX, rectF.bottom - 1);
                path.lineTo(arrowWidth / 2 + startX, rectF.bottom + arrowHeight);
                path.close();
                canvas.drawPath(path, fillPaint);
            }
        }

        //border
        if (borderSize > 0) {
            if (null == strokePaint) {
                strokePaint = new Paint();
                strokePaint.setAlpha(255);
                strokePaint.setAntiAlias(true);
                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(borderSize);
            }
            // Set on every draw because the same paint is switched to the background color further
            // down.
            strokePaint.setColor(borderColor);

            // Half the border is taken by integer division (3 px gives 1). The outline is inset by
            // it so the stroke, centred on its path, stays within the body.
            float borderWidthRemove = borderSize / 2;
            RectF insideRectF = new RectF();
            insideRectF.left = rectF.left + borderWidthRemove;
            insideRectF.right = rectF.right - borderWidthRemove;
            insideRectF.top = rectF.top + borderWidthRemove;
            insideRectF.bottom = rectF.bottom - borderWidthRemove;
            canvas.drawRoundRect(insideRectF, radius, radius, strokePaint);

            // Traces the arrow outline on the filled arrow's points, moved inward by the half
            // border along the body edge.
            Path linePath = new Path();
            if (arrowSide > 0) {
                if (arrowSide == 1) {
                    linePath.moveTo(rectF.right - borderWidthRemove, rectF.bottom / 2 - arrowWidth / 2);
                    linePath.lineTo(rectF.right + arrowHeight - borderWidthRemove, rectF.bottom / 2);
                    linePath.lineTo(rectF.right - borderWidthRemove, rectF.bottom / 2 + arrowWidth / 2);
                    linePath.close();
                    canvas.drawPath(linePath, strokePaint);
                } else {
                    linePath.moveTo(rectF.left + borderWidthRemove, rectF.bottom / 2 - arrowWidth / 2);
                    linePath.lineTo(rectF.left - arrowHeight + borderWidthRemove, rectF.bottom / 2);
                    linePath.lineTo(rectF.left + borderWidthRemove, rectF.bottom / 2 + arrowWidth / 2);
                    linePath.close();
                    canvas.drawPath(linePath, strokePaint);
                }
            } else {
                if (isUp) {
                    linePath.moveTo(startX, arrowHeight + borderWidthRemove);
                    linePath.lineTo(arrowWidth + startX, arrowHeight + borderWidthRemove);
                    linePath.lineTo(arrowWidth / 2 + startX, 0);
                    linePath.close();
                    canvas.drawPath(linePath, strokePaint);
                } else {
                    linePath.moveTo(startX, rectF.bottom - borderWidthRemove);
                    linePath.lineTo(arrowWidth + startX, rectF.bottom - borderWidthRemove);
                    linePath.lineTo(arrowWidth / 2 + startX, rectF.bottom + arrowHeight);
                    linePath.close();
                    canvas.drawPath(linePath, strokePaint);
                }
            }
            // Redrawing the arrow's base in the background color covers the part of the body
            // outline under the arrow, so arrow and body read as one outline.
            strokePaint.setColor(backgroundColor);
            if (arrowSide > 0) {
                if (arrowSide == 1) {
                    canvas.drawLine(rectF.right - borderWidthRemove, rectF.bottom/2 - arrowWidth/2 + borderWidthRemove,
                            rectF.right - borderWidthRemove, rectF.bottom/2 + arrowWidth/2 - borderWidthRemove, strokePaint);
                } else {
                    canvas.drawLine(rectF.left + borderWidthRemove, rectF.bottom/2 - arrowWidth/2 + borderWidthRemove,
                            rectF.left + borderWidthRemove, rectF.bottom/2 + arrowWidth/2 - borderWidthRemove, strokePaint);
                }
            } else {
                if (isUp) {
                    canvas.drawLine(startX + borderWidthRemove, arrowHeight + borderWidthRemove,
                            startX + arrowWidth - borderWidthRemove, arrowHeight + borderWidthRemove, strokePaint);
                } else {
                    canvas.drawLine(startX, rectF.bottom - borderWidthRemove,
                            startX + arrowWidth - borderWidthRemove, rectF.bottom - borderWidthRemove, strokePaint);
                }
            }

        }

        //阴影
        if (shadowThickness > 0) {
            if (null == shadowPaint) {
                shadowPaint = new Paint();
                shadowPaint.setAlpha(255);
                shadowPaint.setAntiAlias(true);
                shadowPaint.setStyle(Paint.Style.FILL);
                // OUTER blur paints only outside the shape, spreading shadowThickness pixels. The
                // rectangle below is inset by shadowThickness on each side, plus the arrow height
                // on the arrow side, chosen by isUp alone.
                shadowPaint.setMaskFilter(new BlurMaskFilter(shadowThickness, BlurMaskFilter.Blur.OUTER));
                shadowPaint.setColor(shadowColor);
            }
            if (isUp) {
                canvas.drawRoundRect(new RectF(shadowThickness, arrowHeight + shadowThickness, getMeasuredWidth() - shadowThickness, getMeasuredHeight() - shadowThickness),
                        radius, radius, shadowPaint);
            } else {
                canvas.drawRoundRect(new RectF(shadowThickness, shadowThickness,getMeasuredWidth() - shadowThickness, getMeasuredHeight() - arrowHeight),
                        radius, radius, shadowPaint);
            }
        }
        // Children draw last, over the background, border and shadow.
        super.dispatchDraw(canvas);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Created lazily on first use in dispatchDraw and reused afterwards; settings made inside the
     * null checks are applied only once.
     */
    private Paint fillPaint;
    private Paint strokePaint;
    private Paint shadowPaint;
    
    /**
     *
     * @param side 0 在上或下(由isUp决定) 1 右侧  其他 左侧
     */
    public void setIsleft(int side) {
        // A nonzero side changes only the body rectangle and arrow in dispatchDraw; onMeasure,
        // onLayout and the shadow still follow isUp.
        arrowSide = side;
    }
}
