/*
 * Draws the selection indicator, a bottom border and vertical separators under a row of tab
 * titles, and recolors the titles on every draw. The owning layout reports scroll progress through
 * onPageScrolled, which stores the page and fraction and invalidates, and onDraw then slides the
 * indicator between the current tab and the next. Colors come from a caller-supplied colorizer
 * when one is set, otherwise from the built-in TabColors. Every child is cast to TextView, so only
 * TextViews can be added.
 */
package com.torleto.client.widget.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.platform.tools.UiUtils;

@SuppressLint("ViewConstructor")
class TabStrip extends LinearLayout {

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorThickness;
    private final Paint indicatorPaint;

    private final float dividerHeightRatio;
    private final Paint dividerPaint;

    private final int defaultTabColor;
    /**
     * Fallback palette used whenever colorizer is null; it starts with one border color, one
     * indicator color and a single divider color of 0.
     */
    private final TabColors defaultColors;

    private SlidingTabLayout.TabColorizer colorizer;

    private int selectedPosition;
    private float positionOffset;

    TabStrip(Context context) {
        this(context, null);
    }

    TabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default, so without this call the indicator and separators
        // would never be drawn.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        int colorActive = outValue.data;
        defaultTabColor = 0;

        defaultColors = new TabColors();
        defaultColors.setBorderColors(UiUtils.getColor(R.color.DCCellTextColor));
        defaultColors.setIndicatorColors(UiUtils.getColor(R.color.DCPinkColor));
        defaultColors.setDividerColorsValues(0);

        bottomBorderThickness = (int) (0 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(defaultTabColor);

        // Indicator height in pixels, drawn flush with the bottom edge: 2dp at density 3.0 gives
        // 6px.
        selectedIndicatorThickness = (int) (2 * density);
        indicatorPaint = new Paint();

        dividerHeightRatio = 0;
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth((int) (1 * density));
    }

    void setCustomColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        colorizer = customTabColorizer;
        invalidate();
    }

    /**
     * Clearing the custom colorizer makes onDraw read the new palette from defaultColors.
     */
    void setSelectedIndicatorColors(int... colors) {
        colorizer = null;
        defaultColors.setIndicatorColors(colors);
        invalidate();
    }

    void setDividerColors(int... colors) {
        colorizer = null;
        defaultColors.setDividerColorsValues(colors);
        invalidate();
    }

    /**
     * positionOffset is the fraction of the way toward position + 1; onDraw blends only while it
     * is above 0 and a next tab exists.
     */
    void onPageScrolled(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int tabCount = getChildCount();
        // The ratio is clamped to 0..1 and then scaled by the view height; with the ratio of 0 set
        // in the constructor this comes to 0px.
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeightRatio), 1f)*height);
        SlidingTabLayout.TabColorizer tabColorizer = colorizer != null ? colorizer : defaultColors;

        //绘制指示条
        if (tabCount > 0) {
            // The selected title takes the unblended indicator color, and the other titles get
            // their border color in the loop below.
            int color = tabColorizer.getIndicatorColor(selectedPosition);
            TextView selectedTitle = (TextView) getChildAt(selectedPosition);
            selectedTitle.setTextColor(color);

            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            // Blending happens only mid-scroll and only when a following tab exists, so the last
            // tab never reads past the child list.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if(color!=nextColor){
                    // blendColors weights its first argument by ratio, so at offset 0.25 the bar
                    // is 25% next-tab color and 75% current color.
                    color = blendColors(nextColor, color, positionOffset);
                }

                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear interpolation of both edges: with a current left of 0, a next left of 200
                // and an offset of 0.5, the left edge is 100.
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            indicatorPaint.setColor(color);

            canvas.drawRect(left,
                    height - selectedIndicatorThickness, right, height, indicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
        // Top of the vertically centered separator: a height of 48 with a divider of 20 gives (48
        // - 20) >> 1 = 14.
        int offsetY = (height - dividerHeightPx) >> 1;

        // Vertical separators between the titles
        for (int i = 0; i < tabCount; i++) {
            TextView title = (TextView) getChildAt(i);
            // Skipping the selected title keeps the indicator color set above from being
            // overwritten.
            if(i!=selectedPosition){
                title.setTextColor(defaultColors.getBorderColor(i));
            }

            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            // Each separator sits on the right edge of its title, including the last one.
            canvas.drawLine(title.getRight(), offsetY, title.getRight(), offsetY + dividerHeightPx, dividerPaint);
        }
    }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio.
     *
     * @param ratio of which to blend. 1.0 will return {@code color1}, 0.0 will return {@code color2}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        // Color.rgb yields an opaque color, and each channel is truncated, so red 255 and 0 at a
        // ratio of 0.5 gives 127.
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Each getter cycles through its array by position modulo length, so tab 5 with two colors
     * uses index 1. Every array must be non-empty, or the modulo throws ArithmeticException.
     */
    private static class TabColors implements SlidingTabLayout.TabColorizer {
        private int[] indicatorColors;
        private int[] dividerColors;
        private int[] borderColors;

        @Override
        public final int getIndicatorColor(int position) {
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

        public final int getBorderColor(int position) {
            return borderColors[position % borderColors.length];
        }

        void setIndicatorColors(int... colors) {
            indicatorColors = colors;
        }

        void setDividerColorsValues(int... colors) {
            dividerColors = colors;
        }

        void setBorderColors(int... colors) {
            borderColors = colors;
        }
    }
}
