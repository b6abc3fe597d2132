/*
 * A ViewPager whose touch dispatch can block all swiping or only one direction. The enabled,
 * leftScrollable and rightScrollable flags are set through the setters and checked on each event.
 * When both directions are allowed, events pass through unchanged; otherwise each move is compared
 * with the last accepted x position.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SlidingViewPager extends ViewPager {
    private boolean enabled = true;// 是否可以滑动
    private boolean leftScrollable = true;//左边是否可以滚动
    private boolean rightScrollable = true;//右边是否可以滚动
    /**
     * The x of the last event that was passed on; it is set on down and on each allowed move. A
     * blocked move leaves it unchanged, so the next dX is still measured from the last accepted
     * point.
     */
    private float lastX;

    public SlidingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(enabled && (leftScrollable && rightScrollable)) {   //都可滚动
            return super.dispatchTouchEvent(ev);
        } else if(!enabled) {    //viewpager完全无法滚动
            // Returning true consumes the event without passing it on, so neither the pager nor
            // its children see the touch.
            return true;
        } else {    //只有部分方向可以滚动
            int action = ev.getAction();
            switch(action) {
                case MotionEvent.ACTION_DOWN:
                    this.lastX = ev.getX();
                    return super.dispatchTouchEvent(ev);
                case MotionEvent.ACTION_MOVE:
                    float dX = ev.getX() - this.lastX;
                    // A negative dX means the finger moved left, which would reveal the page on
                    // the right. For example, lastX 200 and x 180 give dX -20, which is swallowed
                    // when rightScrollable is false.
                    if(dX<0 && !rightScrollable) {//右滑,不允许看右边图片
                        return true;
                    } else if(dX>0 && !leftScrollable) {//左滑,不允许看左边图片
                        return true;
                    }
                    this.lastX = ev.getX();
                    return super.dispatchTouchEvent(ev);
            }
        }

        // Reached in partial mode for actions other than down and move, such as up, which pass on
        // normally.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Sets enabled; false blocks every touch whatever the direction flags say.
     */
    public void setScrollble(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLeftScrollable() {
        return leftScrollable;
    }

    /**
     * 设置左边的滚动事件
     */
    public void setLeftScrollble(boolean leftScrollble) {
        this.leftScrollable = leftScrollble;
    }

    public boolean isRightScrollable() {
        return rightScrollable;
    }

    /**
     * 设置右边的滚动事件
     */
    public void setRightScrollble(boolean rightScrollble) {
        this.rightScrollable = rightScrollble;
    }
}
