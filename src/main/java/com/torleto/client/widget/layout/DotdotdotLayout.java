package com.torleto.client.widget.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * Row of page dots under a looping banner. The pager holds a copy of the last page before the
 * first and a copy of the first after the last, so setNum gets the page count with both copies
 * and one dot is drawn per real page; the dot of the current page is highlighted.
 */
public class DotdotdotLayout extends LinearLayout {

    private static final int DOT_DP = 6;

    private int pageCount;
    private int selectedPage;

    public DotdotdotLayout(Context context) {
        this(context, null);
    }

    public DotdotdotLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setupWithViewPager(ViewPager pager) {
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectPage(position);
            }
        });
        selectedPage = pager.getCurrentItem();
    }

    /** pages: the pager's page count, including the two looping copies. */
    public void setNum(int pages) {
        pageCount = pages;
        removeAllViews();
        int size = (int) (DOT_DP * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pages - 2; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(size, size);
            params.leftMargin = size / 2;
            params.rightMargin = size / 2;
            addView(dot, params);
        }
        selectPage(selectedPage);
    }

    private void selectPage(int position) {
        selectedPage = position;
        int dots = getChildCount();
        if (dots == 0) {
            return;
        }
        // Page 0 is the copy of the last page and page count-1 the copy of the first.
        int current = position == 0 ? dots - 1 : position == pageCount - 1 ? 0 : position - 1;
        for (int i = 0; i < dots; i++) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == current ? Color.WHITE : 0x80FFFFFF);
            getChildAt(i).setBackground(shape);
        }
    }
}
