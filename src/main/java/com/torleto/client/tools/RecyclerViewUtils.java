/*
 * Inspects a RecyclerView whose layout manager is a LinearLayoutManager or a subclass such as
 * GridLayoutManager. One method reports whether any item is visible, and the other sums the
 * natural heights of the visible items. Other layout managers get an error code.
 */
package com.torleto.client.tools;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewUtils {
    /**
     * 检测recyclerView 是否没有可见元素，-1：错误返回
     * @return 1:没有可见元素 0:有可见元素 -1:返回错误
     */
    public static int checkFirstItemState(RecyclerView recyclerView){
        if (recyclerView == null) {
            return -1;
        }

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null){
            return -1;
        }

        // Results are 1 when no item is visible and 0 when at least one is. -1 is returned for a
        // null view, a null manager or a non-linear manager.
        if (layoutManager instanceof LinearLayoutManager){
            int firstState = -1;
            firstState = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            if (firstState == RecyclerView.NO_POSITION){
                return 1;
            }
            return 0;
        }
        return -1;
    }

    /**
     * 测量recyclerview 可见范围高度
     */
    public static int  measureVisibleHeight(RecyclerView recyclerView){
        // recyclerView must be non-null. Returns -2 for a missing or non-linear manager and -1
        // when nothing is visible.
        int visibleHeight = 0;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null){
            return -2;
        }

        if (layoutManager instanceof LinearLayoutManager){
            int firstVisibleItemPositon = -1;
            int lastVisibleItemPositon= -1;
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            firstVisibleItemPositon = linearLayoutManager.findFirstVisibleItemPosition();
            lastVisibleItemPositon = linearLayoutManager.findLastVisibleItemPosition();
            if (firstVisibleItemPositon == -1 || lastVisibleItemPositon == -1){
                return -1;
            }

            //累加可见item的高度值
            for (int i = firstVisibleItemPositon ; i <= lastVisibleItemPositon; i++){
                View itemView = layoutManager.findViewByPosition(i);
                //measure方法得到item的高度
                itemView.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
                visibleHeight += itemView.getMeasuredHeight();
            }

            return visibleHeight;
        }

        return -2;
    }

}
