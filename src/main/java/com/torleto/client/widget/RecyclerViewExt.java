/*
 * Keeps running totals of horizontal and vertical scroll distance by adding each delta reported to
 * onScrolled.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

//记录累计的横向与竖向滚动偏移
public class RecyclerViewExt extends RecyclerView {
    public RecyclerViewExt(Context context) {
        super(context);
    }

    public RecyclerViewExt(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewExt(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Deltas are signed, so scrolling down 30 then up 10 leaves scrollOffsetY at 20; nothing here
     * resets the totals.
     */
    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        scrollOffsetY += dy;
        scrollOffsetX += dx;
    }

    int scrollOffsetX = 0;
    int scrollOffsetY = 0;

    public int getScrollOffsetY() {
        return scrollOffsetY;
    }

    public int getScrollOffsetX() {
        return scrollOffsetX;
    }
}
