/*
 * A flow layout that wraps its children into rows. onMeasure measures each child against the
 * padded width and packs children left to right into CoterieRow objects with 13dp gaps, starting a
 * new row when the next child would overflow. It then sums the row heights and the gaps between
 * rows. onLayout places the rows top to bottom from the padding corner. rows is rebuilt on every
 * measure pass, so layout uses the grouping from the latest onMeasure.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.torleto.client.uiBase.ScreenAdapter;

import java.util.ArrayList;
import java.util.List;

public class MoreCoterielayout extends ViewGroup {
    private int horizontalSpacing = ScreenAdapter.dpToPxInt(13);
    private int verticalSpacing = ScreenAdapter.dpToPxInt(13);
    private CoterieRow currentRow;
    private int currentRowWidth = 0;
    private int availableWidth;
    private List<CoterieRow> rows = new ArrayList<>();

    public MoreCoterielayout(Context context) {
        super(context);
    }

    public MoreCoterielayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public MoreCoterielayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row state is reset each pass because onMeasure can run several times per layout.
        rows.clear();
        currentRow = null;
        currentRowWidth = 0;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int visiable = widthSize - getPaddingLeft() - getPaddingRight();

        availableWidth = visiable;
        int visiableHeight = heightSize - getPaddingBottom() - getPaddingTop();

        // Children get the parent's spec directly rather than one built from their LayoutParams,
        // so EXACTLY is relaxed to AT_MOST. Otherwise every child would be forced to the full
        // width.
        if (heightMode == MeasureSpec.EXACTLY) {
            heightMode = MeasureSpec.AT_MOST;
        }

        if (widthMode == MeasureSpec.EXACTLY) {
            widthMode = MeasureSpec.AT_MOST;
        }

        visiable = MeasureSpec.makeMeasureSpec(visiable, widthMode);
        visiableHeight = MeasureSpec.makeMeasureSpec(visiableHeight, heightMode);

        currentRow = new CoterieRow();
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            childView.measure(visiable, visiableHeight);
            int width = childView.getMeasuredWidth();
            // The width counted so far includes one spacing after each placed child. With 300 px
            // available, 13 px spacing and three 100 px children, the running width goes 113, then
            // 226, then 326. The third child overflows, so it starts a second row.
            currentRowWidth = currentRowWidth + width;
            if (currentRowWidth <= availableWidth) {
                currentRow.addView(childView);
                currentRowWidth = currentRowWidth + horizontalSpacing;
                // The row is closed right away when even the trailing gap no longer fits.
                if (currentRowWidth > availableWidth) {
                    startNewRow();
                }
            } else {
                // A child wider than the available width still gets placed, alone in a fresh row,
                // which is then closed.
                if (currentRow.getViewCount() > 0) {
                    startNewRow();
                }
                currentRow.addView(childView);
                currentRowWidth = width + horizontalSpacing;
                if (currentRowWidth > availableWidth) {
                    startNewRow();
                }
            }
        }
        if (!rows.contains(currentRow)) {
            rows.add(currentRow);
        }

        int viewHeight = 0;
        for (CoterieRow coterieRow : rows) {
            viewHeight += coterieRow.getMaxHeight();
        }
        // Gaps go only between rows. With no children there is one empty row, so the height is
        // just the padding.
        viewHeight += (verticalSpacing * (rows.size() - 1) + getPaddingTop() + getPaddingBottom());

        // The width is always the full padded width, whatever the content; the height goes through
        // resolveSize against the original spec.
        setMeasuredDimension(availableWidth + getPaddingLeft() + getPaddingRight(), resolveSize(viewHeight, heightMeasureSpec));
    }

    private void startNewRow() {
        rows.add(currentRow);
        currentRow = new CoterieRow();
        currentRowWidth = 0;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // children are positioned relative to this view, not to its parent
        int left = getPaddingLeft();
        int top = getPaddingTop();
        // Each row starts below the tallest child of the previous row plus the vertical spacing.
        for (int i = 0; i < rows.size(); i++) {
            CoterieRow row = rows.get(i);
            row.layoutViews(left, top);
            top += row.getMaxHeight() + verticalSpacing;
        }
    }

    /**
     * 行
     */
    private class CoterieRow {
        private List<View> views;
        int maxHeight;
        /**
         * Sum of the measured widths of the children added to this row.
         */
        int totalWidth;

        public CoterieRow() {
            views = new ArrayList<>();
            maxHeight = 0;
            totalWidth = 0;
        }

        /**
         * 每一个添加都将记录该行最大的高度
         *
         * @param view
         */
        public void addView(View view) {
            views.add(view);
            if (view.getMeasuredHeight() > maxHeight) {
                maxHeight = view.getMeasuredHeight();
            }
            totalWidth += view.getMeasuredWidth();
        }

        public int getMaxHeight() {
            return maxHeight;
        }

        public int getViewCount() {
            return views.size();
        }

        /**
         * Places children left to right at their measured sizes, separated by horizontalSpacing
         * and top-aligned at top.
         */
        public void layoutViews(int left, int top) {
            totalWidth += horizontalSpacing * (views.size() - 1);

            int extraSpace = availableWidth - totalWidth;
            int extraWidthPerView = 0;
            if (extraSpace > 0 && views.size() > 0) {
                extraWidthPerView = extraSpace / views.size();
            } else {
                extraWidthPerView = 0;
            }

            for (int i = 0; i < views.size(); i++) {
                View view = views.get(i);
                view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
                left = left + view.getMeasuredWidth() + horizontalSpacing;
            }
        }
    }
}
