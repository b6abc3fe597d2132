package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal gallery of user cards: one card snaps to the middle, its neighbours peek in at the
 * sides, and with grey items on the cards away from the middle are faded.
 */
public class CpInfoRecyclerView extends RecyclerView {

    private static final float FADED_ALPHA = 0.5f;

    private boolean greyItem;

    public CpInfoRecyclerView(Context context) {
        this(context, null);
    }

    public CpInfoRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        new PagerSnapHelper().attachToRecyclerView(this);
        setClipToPadding(false);
    }

    public void setGreyItem(boolean greyItem) {
        this.greyItem = greyItem;
        updateItemShades();
    }

    /** Drops the cards kept for reuse, so the next data starts from freshly built cards. */
    public void reset() {
        stopScroll();
        getRecycledViewPool().clear();
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Cards are 3/4 of the width: the side padding lets the first and the last card reach the middle.
        setPadding(w / 8, getPaddingTop(), w / 8, getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateItemShades();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        updateItemShades();
    }

    private void updateItemShades() {
        float middle = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float alpha = 1f;
            if (greyItem && child.getWidth() > 0) {
                float distance = Math.abs((child.getLeft() + child.getRight()) / 2f - middle) / child.getWidth();
                alpha = 1f - (1f - FADED_ALPHA) * Math.min(1f, distance);
            }
            child.setAlpha(alpha);
        }
    }
}
