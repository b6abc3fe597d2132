package com.torleto.client.widget.layout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.raldedor.packet.R;

/**
 * Horizontally scrollable tab bar bound to a {@link ViewPager}; one tab per page title.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Creates the default tab view used when no custom tab layout is set.
     */
    protected TextView createTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(17);
        textView.setTextSize(2, 14.0F);
        textView.setBackgroundResource(R.drawable.listview_item_bg);
        // setAllCaps exists only from API 14 on.
        if(Build.VERSION.SDK_INT >= 14) {
            textView.setAllCaps(true);
        }

        // A 16dp padding on every side, e.g. 32px at density 2.0.
        int padding = (int)(16.0F * this.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    /**
     * Updates the strip and scroll first, then forwards every event to pageListener.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabCount = tabStrip.getChildCount();
            // Ignores positions without a tab, e.g. when the adapter changed before refreshTabs.
            if (tabCount == 0 || position < 0 || position >= tabCount) {
                return;
            }

            tabStrip.onPageScrolled(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // Scrolls partway toward the next tab, e.g. a 200px tab at offset 0.25 adds 50px.
            int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);

            if (pageListener != null) {
                pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;

            if (pageListener != null) {
                pageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While dragging or settling, onPageScrolled already moves the strip. Only an idle
            // selection, such as a jump by setCurrentItem, has to move it here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPageScrolled(position, 0);
                scrollToTab(position, 0);
            }

            if (pageListener != null) {
                pageListener.onPageSelected(position);
            }

        }
    }

    /**
     * Allows control over the colors drawn in the tab layout. Set with
     * {@link #setCustomTabColorizer(TabColorizer)}.
     */
    public interface TabColorizer {

        public int getIndicatorColor(int position);

        public int getDividerColor(int position);

    }

    /**
     * Space kept before the selected tab so part of the previous tab stays visible.
     */
    private static final int TITLE_OFFSET_DIPS = 24;

    private int tabScrollOffset;

    private int tabLayoutRes;
    private int tabTitleId;

    private final TabStrip tabStrip;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageListener;

    Drawable tabDrawable = null;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        // E.g. density 2.0 gives 48px.
        tabScrollOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        tabStrip = new TabStrip(context);
        // The strip is the scroll view's only child and holds one view per tab.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Set the custom {@link SlidingTabLayout.TabColorizer} to be used.
     */
    public void setCustomTabColorizer(SlidingTabLayout.TabColorizer tabColorizer) {
        tabStrip.setCustomColorizer(tabColorizer);
    }

    /**
     * Sets the colors to be used for indicating the selected tab.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Sets the colors to be used for tab dividers.
     */
    public void setDividerColors(int... colors) {
        tabStrip.setDividerColors(colors);
    }

    /**
     * Set the {@link ViewPager.OnPageChangeListener}. When using {@link SlidingTabLayout} you are
     * required to set any {@link ViewPager.OnPageChangeListener} through this method, because
     * {@link #setViewPager(ViewPager)} replaces the pager's own listener.
     *
     * @see ViewPager#setOnPageChangeListener(ViewPager.OnPageChangeListener)
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageListener = listener;
    }

    /**
     * Set the {@link ViewPager} to use when instantiating this widget.
     *
     * @param viewPager the ViewPager to attach from.
     */
    public void setViewPager(ViewPager viewPager) {
        // Tabs are cleared before the null check, so passing null leaves an empty bar.
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            // Replaces the pager's listener, which is why others must go through
            // setOnPageChangeListener.
            viewPager.setOnPageChangeListener(new PageChangeListener());
            populateTabs();
        }
    }

    public void refreshTabs() {
        tabStrip.removeAllViews();
        if ( viewPager != null ) {
            populateTabs();
        }
    }

    /**
     * Needs a pager with an adapter. A custom tab layout must hold a TextView with tabTitleId or
     * be a TextView itself.
     */
    private void populateTabs() {
        final PagerAdapter adapter = viewPager.getAdapter();
        final View.OnClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;

            if (tabLayoutRes != 0) {
                // Not attached here. The tab is added to the strip after its title and click
                // handler are set.
                tabView = LayoutInflater.from(getContext()).inflate(tabLayoutRes, tabStrip, false);
                tabTitleView = (TextView) tabView.findViewById(tabTitleId);
            }

            if (tabView == null) {
                tabView = createTabView(getContext());
            }

            if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                tabTitleView = (TextView) tabView;
            }

            tabTitleView.setText(adapter.getPageTitle(i));
            // The drawable goes on the right. Its bounds must already be set, because
            // setCompoundDrawables does not set them.
            tabTitleView.setCompoundDrawables(null, null, tabDrawable, null);
            tabView.setOnClickListener(tabClickListener);

            tabStrip.addView(tabView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            // Restores the scroll position for the current page when the view is reattached.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            // At rest on the first tab the bar scrolls to exactly 0. Otherwise the offset is
            // subtracted, e.g. left 300 with offset 48 gives 252.
            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= tabScrollOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Finds the tab's index by identity and moves the pager there.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

}
