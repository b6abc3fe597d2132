/*
 * Shows a list of menu nodes as swipeable pages of icon grids, with a row of dots marking the
 * current page. setItems copies the nodes into items, but pages are only built after the first
 * size change, when initViews inflates the layout and finds the pager and the dot strip. Each
 * later size change or setItems call builds a new pager adapter and rebuilds the dots. The adapter
 * reads page count and items back from this view, and reports taps to the stored OnSelectListener.
 */
package com.torleto.client.widget.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.raldedor.packet.R;
import com.torleto.client.model.TreeNode;
import com.torleto.client.uiBase.ScreenAdapter;

import java.util.ArrayList;
import java.util.List;

public class IcoMenuLayout extends LinearLayout {
    private ViewPager pageViewPager;
    private LinearLayout pageIndexLayout;
    private boolean initialized = false;
    /**
     * Holds this view's own copy of the nodes, so later changes to the list given to setItems do
     * not change the pages.
     */
    List<TreeNode> items = new ArrayList<TreeNode>(4);
    private int layoutWidth;
    private int layoutHeight;
    private Context context;
    private OnSelectListener selectListener;

    public interface OnSelectListener {
        void onSelect(int id, IcoMenuLayout icoMenuLayout, Object userData);
    }

    public OnSelectListener getSelectListener() {
        return selectListener;
    }

    public void setSelectedListener(OnSelectListener selectedListener) {
        // Only the first listener is kept: once one is stored, later calls cannot replace or clear
        // it.
        if (this.selectListener == null) {
            this.selectListener = selectedListener;
        }
    }

    public static int getDefaultFaceColums() {
        return 4;
    }

    public static int getDefaultFaceRows() {
        return 2;
    }

    /**
     * Each page holds 4 columns times 2 rows, which is 8 items.
     */
    public static int getDefaultPerPage() {
        return getDefaultFaceColums() * getDefaultFaceRows();
    }

    public IcoMenuLayout(Context context) {
        this(context, null);
    }

    public IcoMenuLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IcoMenuLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
    }

    /**
     * A null list is ignored and the current items stay. Before the first size change the nodes
     * are only stored, because the pager does not exist yet. initViews builds the pages later.
     */
    public synchronized void setItems(List<TreeNode> items) {
        if (items == null) return;

        this.items.clear();
        this.items.addAll(items);

        if (this.initialized) {
            updatePages();
        }
    }

    public int getLayoutWidth() {
        return layoutWidth;
    }

    public int getLayoutHeight() {
        return layoutHeight;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The layout is inflated only once. initViews must run before bindPageListener, because
        // the pager field is null until initViews finds it.
        if (!this.initialized) {
            this.initialized = true;
            this.initViews();
            this.bindPageListener();
        } else {
            this.updatePages();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size chosen by super is replaced by the width and height worked out by measureWidth
        // and measureHeight.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        this.layoutWidth = this.measureWidth(widthMeasureSpec);
        this.layoutHeight = this.measureHeight(heightMeasureSpec);
        setMeasuredDimension(this.layoutWidth, this.layoutHeight);
    }

    /**
     * Asks for 200dp. With no limit it takes 200dp, under AT_MOST it takes the smaller of 200dp
     * and the limit, and under EXACTLY it takes the given size. For example, if 200dp is 600px and
     * the parent allows at most 480px, the width is 480px.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;

        // Get the width size of this view
        int widthSize = MeasureSpec.getSize(measureSpec);

        // Get the width mode of this view
        int widthMode = MeasureSpec.getMode(measureSpec);

        // Set wanted size
        int valueWanted = ScreenAdapter.dpToPxInt(200);

        switch(widthMode) {
            case MeasureSpec.UNSPECIFIED: {
                result = valueWanted;
                break;
            }
            case MeasureSpec.AT_MOST: {
                result = Math.min(valueWanted, widthSize);
                break;
            }
            case MeasureSpec.EXACTLY: {
                result = widthSize;
                break;
            }
        }

        return result;
    }
    /**
     * Uses the same rule as measureWidth, applied to the height spec.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;

        // Get the height size of this view
        int heightSize = MeasureSpec.getSize(measureSpec);

        // Get the height mode of this view
        int heightMode = MeasureSpec.getMode(measureSpec);

        // Set wanted size
        int valueWanted = ScreenAdapter.dpToPxInt(200);

        switch(heightMode) {
            case MeasureSpec.UNSPECIFIED: {
                result = valueWanted;
                break;
            }
            case MeasureSpec.AT_MOST: {
                result = Math.min(valueWanted, heightSize);
                break;
            }
            case MeasureSpec.EXACTLY: {
                result = heightSize;
                break;
            }
        }

        return result;
    }

    private void initViews() {
        // 1. 注入视图
        LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children straight to this layout.
        layoutInflater.inflate(R.layout.widget_ico_menu_layout, this);

        this.pageViewPager = (ViewPager)this.findViewById(R.id.pageShowLayout);
        this.pageIndexLayout = (LinearLayout)this.findViewById(R.id.pageIndex);

        this.updatePages();
    }

    private void updatePages() {
        // A new adapter is created on every call, so the pager rebuilds its pages from the current
        // items.
        IcoMenuViewPagerAdapter pageAdapter = new IcoMenuViewPagerAdapter(this);
        this.pageViewPager.setAdapter(pageAdapter);

        // All dots are removed first, so setTabPageNumberIndex creates one fresh dot per page and
        // marks the first one selected.
        this.pageIndexLayout.removeAllViews();
        this.setTabPageNumberIndex(0);
        // 只有一页时, 不显示indicator
        if(getPaperCount() > 1) {
            this.pageIndexLayout.setVisibility(VISIBLE);
        } else {
            this.pageIndexLayout.setVisibility(GONE);
        }
    }

    private void bindPageListener() {
        this.pageViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // The dot for the page index reported by each scroll callback is marked, so the
                // selection follows the pager while it moves.
                IcoMenuLayout.this.setTabPageNumberIndex(i);
            }

            @Override
            public void onPageSelected(int i) {}

            @Override
            public void onPageScrollStateChanged(int i) {}
        });
    }

    public int getPaperCount() {
        // The count is rounded up: 0 items give 0 pages, 8 give 1, and 9 give 2.
        return (int)Math.ceil((float)this.items.size() / this.getDefaultPerPage());
    }

    public int getCount() {
        return this.items.size();
    }

    public TreeNode getItemAt(int index) {
        TreeNode item = null;

        // An index outside the list returns null instead of throwing. Callers check for null.
        if (index >= 0 && index < this.items.size()) {
            item = this.items.get(index);
        }

        return item;
    }

    /**
     * Matches the dot views to the page count. Existing dots are reused, extra ones are hidden,
     * and missing ones are created. Each shown dot gets its index as id and is selected only at
     * pageIndex. For example, 3 dots and 2 pages show dots 0 and 1 and hide dot 2. 1 dot and 3
     * pages reuse dot 0 and add two new ones.
     */
    private void setTabPageNumberIndex(int pageIndex) {
        int paperCount = this.getPaperCount();
        int childCount = this.pageIndexLayout.getChildCount();

        int loopCount = Math.max(childCount, paperCount);

        for (int i = 0; i < loopCount; i++) {
            ImageView imageView = null;

            if (paperCount <= childCount) {
                if (i >= paperCount) {
                    this.pageIndexLayout.getChildAt(i).setVisibility(View.GONE);
                    continue;
                } else {
                    imageView = (ImageView) this.pageIndexLayout.getChildAt(i);
                }
            } else if (i < childCount) {
                imageView = (ImageView)this.pageIndexLayout.getChildAt(i);
            } else {
                imageView = new ImageView(this.context);
                imageView.setBackgroundResource(R.drawable.selector_view_pager_indicator);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ScreenAdapter.dpToPxInt(8), ScreenAdapter.dpToPxInt(8));
                imageView.setLayoutParams(layoutParams);

                // The margins are set on the same params object that the view already holds, so
                // they still apply when the view is added below.
                layoutParams.leftMargin = ScreenAdapter.dpToPxInt(3);
                layoutParams.rightMargin = ScreenAdapter.dpToPxInt(3);

                this.pageIndexLayout.addView(imageView);
            }

            imageView.setId(i);
            imageView.setSelected(i == pageIndex);
            imageView.setVisibility(View.VISIBLE);
        }
    }
}
