/*
 * Extends a SmartRefreshLayout so that dragging downward enlarges a target view, and releasing
 * animates the view back to its first measured size. This only happens after setScroll(true) and
 * setView have been called, and only while the layout is not scrolled. dispatchTouchEvent records
 * the starting y, scales the drag by zoomRatio and passes the result to setZoom, which widens the
 * view by that many pixels and scales its height in proportion. resetZoomWithAnimation drives
 * setZoom back down to zero. Every touch event still reaches the superclass.
 */
package com.torleto.client.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

public class ViewPagerSwipeRefreshLayout extends SmartRefreshLayout {

    private float zoomRatio = 0.85f; //缩放系数
    private float animDurationFactor = 0.25f; //回弹时长系数,越大回弹时间越长

    private View targetView; //需要缩放的view
    private int originalWidth; //view初始宽度
    private int originalHeight; //view初始高度
    private float downY;
    private boolean zooming; //是否正在缩放中
    private boolean scrollEnabled = false;

    public ViewPagerSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ViewPagerSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPagerSwipeRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScroll(boolean flag) {
        this.scrollEnabled = flag;
    }

    public void setView(View view) {
        this.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.targetView = view;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (!scrollEnabled) {
            return super.dispatchTouchEvent(ev);
        }

        if (targetView == null) return super.dispatchTouchEvent(ev);

        // The original size is captured lazily on the first event after the view has been
        // measured. Until then both values stay 0 and setZoom does nothing.
        if (originalWidth <= 0 || originalHeight <= 0) {//取原始值
            originalWidth = targetView.getMeasuredWidth();
            originalHeight = targetView.getMeasuredHeight();
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (!zooming) {//首次移动时记录y的初始值
                    // downY is recorded only when the drag starts while getScrollY is 0. Otherwise
                    // the move is just passed on without zooming.
                    if (getScrollY() != 0) break;
                    downY = ev.getY();
                }

                // Example: a 100 px downward drag gives dy = 85. An upward drag gives a negative
                // dy and no zoom.
                int dy = (int) ((ev.getY() - downY) * zoomRatio);
                if (dy >= 0) {
                    zooming = true;
                    setZoom(dy);
                    return super.dispatchTouchEvent(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                zooming = false;
                resetZoomWithAnimation();
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * 用动画恢复回弹效果
     */
    private void resetZoomWithAnimation() {
        // The extra width is both the start value and the basis for the duration. For example, 200
        // px of extra width animates back to 0 in 50 ms.
        float currentDy = targetView.getMeasuredWidth() - originalWidth;
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(currentDy, 0f).setDuration((long) (animDurationFactor * currentDy));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setZoom((float) animation.getAnimatedValue());
            }
        });
        valueAnimator.start();
    }

    /**
     * 设置缩放大小
     */
    private void setZoom(float dy) {
        if (originalWidth > 0 && originalHeight > 0) {
            ViewGroup.LayoutParams layoutParams = targetView.getLayoutParams();
            layoutParams.width = (int) (originalWidth + dy);
            // Height keeps the aspect ratio. A 400x300 view with dy 100 becomes 500 wide and 300 *
            // (500/400) = 375 high.
            layoutParams.height = (int) (originalHeight * ((originalWidth + dy) / originalWidth));
            ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, 0, 0, 0);
            targetView.setLayoutParams(layoutParams);
        }
    }
}
