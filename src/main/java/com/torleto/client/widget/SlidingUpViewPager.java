/*
 * A ViewPager that decides on every touch event whether its parent may intercept the gesture.
 * Before handing each event to the normal ViewPager dispatch, it blocks the parent on a press and
 * on most drags, and frees the parent only for a mostly vertical upward drag.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SlidingUpViewPager extends ViewPager {
    /**
     * Raw screen coordinates of the press, set on ACTION_DOWN and compared with every later move.
     */
    int startX ;
    int startY ;
    private boolean enabled = true;// 是否可以滑动
    /**
     * 根据拖动方向决定是否允许父容器拦截触摸事件：
     * 按下时禁止父容器拦截，记录起点；移动时只有向上滑动才交给父容器处理。
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 设置不允许父容器拦截，只能自己拦截
                getParent().requestDisallowInterceptTouchEvent(true);
                // 将按下的坐标设置为第一次移动的坐标
                startX = (int) ev.getRawX();
                startY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int endX = (int) ev.getRawX();
                int endY = (int) ev.getRawY();
                // 如果用户左右滑动的距离大于上下滑动的距离，就认为是左右滑动；否则认为是上下滑动
                if (Math.abs(endX - startX) > Math.abs(endY - startY)) { // 左右滑动
                    if(endX > startX){
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }else {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                } else { // 上下滑动
                    if (endY > startY){
                        // 设置不允许父容器拦截，只能自己拦截
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }else {
                        // 允许父容器拦截，交给父容器处理
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }

                }
                break;
            default:
                break;
        }
        // Every event still reaches the ViewPager, so paging keeps working whatever was decided
        // for the parent.
        return super.dispatchTouchEvent(ev);
    }
    public SlidingUpViewPager(Context context) {
        super(context);
    }

    public SlidingUpViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
