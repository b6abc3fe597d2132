package com.torleto.client.widget.layout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.raldedor.packet.R;
import com.torleto.client.ui.adapter.social.HomeChildrenViewAdapter;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.tools.UiUtils;

/**
 * Tab strip kept in step with a ViewPager. Each page adapter title becomes a tab, and the strip
 * scrolls so the current tab stays near the left edge.
 */
public class HotSlidingTabLayout extends HorizontalScrollView {

	private class PageChangeHandler implements ViewPager.OnPageChangeListener {
		private int scrollState;

		@Override
		public void onPageScrolled(int i, float v, int i1) {
			// Positions can arrive before the tabs are built or after they are cleared, so
			// out-of-range indexes are ignored.
			int child = tabStrip.getChildCount();
			if (child == 0 || i < 0 || i >= child) {
				return;
			}

			tabStrip.onPageScrolled(i, v);

			View selectedTitle = tabStrip.getChildAt(i);
			// v is the swipe fraction toward the next page. Scaling it by the current tab's width
			// makes the strip follow the finger: a 200px tab at v = 0.25 scrolls 50px past that
			// tab's left edge.
			int extraOffset = (selectedTitle != null) ? (int) (v * selectedTitle.getWidth()) : 0;
			scrollToTab(i, extraOffset);

			if (pageChangeListener != null) {
				pageChangeListener.onPageScrolled(i, v, i1);
			}
		}

		@Override
		public void onPageScrollStateChanged(int i) {
			// Recorded only so onPageSelected can tell whether scroll callbacks will follow.
			scrollState = i;

			if (pageChangeListener != null) {
				pageChangeListener.onPageScrollStateChanged(i);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// While dragging or settling, onPageScrolled already moves the strip. A selection made
			// while idle gets no scroll callbacks, so the strip is positioned here.
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				tabStrip.onPageScrolled(position, 0);
				scrollToTab(position, 0);
			}
			if (pageChangeListener != null) {
				pageChangeListener.onPageSelected(position);
			}
		}
	}

	private class TabClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				if (v == tabStrip.getChildAt(i)) {
					if (tabSelectedListener != null) {
						// Event code 1 carries the tab index and fires before the page changes.
						tabSelectedListener.onIntEvent(1, i);
					}
					viewPager.setCurrentItem(i);
					return;
				}
			}
		}

	}

	private final TabStrip tabStrip;

	private IntEventCallback tabSelectedListener;

	private int tabScrollOffset;

	private int tabViewLayoutId;

	private int tabViewTextId;

	private ViewPager.OnPageChangeListener pageChangeListener;

	Drawable tabIndicatorIcon = null;

	private ViewPager viewPager;

	public HotSlidingTabLayout(Context context) {
		this(context, null);
	}

	public HotSlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HotSlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTabIcon();

		// Disable the Scroll Bar
		setHorizontalScrollBarEnabled(false);
		// Make sure that the Tab Strips fills this View
		setFillViewport(true);

		// 20dp in pixels, e.g. 60px at density 3.
		tabScrollOffset = (int) (getResources().getDisplayMetrics().density * 20);

		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Set the {@link TabColorizer} to be used when colorizing the tabs.
	 *
	 * @param tabColorizer
	 *            the tab colorizer
	 */
	public void setCustomTabColorizer(SlidingTabLayout.TabColorizer tabColorizer) {
		tabStrip.setCustomColorizer(tabColorizer);
	}

	/**
	 * Sets the colors to be used for indicating the selected tab. These colors
	 * are treated as a circular array. Providing one color will mean that all
	 * tabs are indicated with the same color.
	 *
	 * @param colors
	 *            colors.
	 */
	public void setSelectedIndicatorColors(int... colors) {
		tabStrip.setSelectedIndicatorColors(colors);
	}

	/**
	 * Sets the colors to be used for tab dividers. These colors are treated as
	 * a circular array. Providing one color will mean that all tabs are
	 * indicated with the same color.
	 *
	 * @param colors
	 *            colors.
	 */
	public void setDividerColors(int... colors) {
		tabStrip.setDividerColors(colors);
	}

	/**
	 * Set the
	 * {@link ViewPager.OnPageChangeListener}. When
	 * using {@link HotSlidingTabLayout}
	 * you are required to set any {@link ViewPager.OnPageChangeListener}
	 * through this method. This is so that the layout can update it's scroll
	 * position correctly.
	 *
	 * @param pageChangeListener
	 *            the listener to be called.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
		this.pageChangeListener = pageChangeListener;
	}

	/**
	 * Set the {@link ViewPager} to distribute across the tabs.
	 * <p/>
	 * <p>
	 * Note that provided ViewPager must have a {@link PagerAdapter} set. Also,
	 * it is important that this method is called after the ViewPager has had
	 * {@link ViewPager#setAdapter(PagerAdapter)} called on it.
	 * </p>
	 *
	 * @param viewPager
	 *            ViewPager.
	 */
	public void setViewPager(ViewPager viewPager) {
		// Old tabs are cleared even when viewPager is null, so passing null leaves an empty strip.
		tabStrip.removeAllViews();
		this.viewPager = viewPager;
		if (viewPager != null) {
			// This replaces any listener already on the ViewPager. Other listeners must be set
			// through setOnPageChangeListener, and the handler forwards every callback to them.
			viewPager.setOnPageChangeListener(new PageChangeHandler());
			populateTabStrip();
		}
	}

	public void notifyDataSetChanged() {
		tabStrip.removeAllViews();
		if (viewPager != null) {
			populateTabStrip();
		}
	}

	/**
	 * Create a default view to be used for tabs.
	 */
	protected TextView createDefaultTabView(Context context) {
		TextView textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		textView.setBackgroundResource(R.drawable.listview_item_bg);
		if (Build.VERSION.SDK_INT >= 14) {
			// If we're running on ICS or newer, enable all-caps to match the
			// Action Bar tab style
			textView.setAllCaps(true);
		}

		int padding = (int) (getResources().getDisplayMetrics().density * 9);
		textView.setPadding(padding, padding, padding, padding);

		return textView;
	}

	private void populateTabStrip() {
		// The adapter must be a HomeChildrenViewAdapter, or the cast throws. Tabs are rebuilt from
		// its count on every call.
		final HomeChildrenViewAdapter adapter = (HomeChildrenViewAdapter) viewPager.getAdapter();
		final TabClickListener tabClickListener = new TabClickListener();

		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView = null;
			TextView tabTitleView = null;

			if (tabViewLayoutId != 0) {
				// If there is a custom tab view layout id set, try and inflate
				// it
				tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
				tabTitleView = (TextView) tabView.findViewById(tabViewTextId);
			}

			if (tabView == null) {
				tabView = createDefaultTabView(getContext());
			}

			// With no custom layout, or when the text id is not found in it, the tab view itself
			// is used as the title if it is a TextView.
			if (tabTitleView == null && TextView.class.isInstance(tabView)) {
				tabTitleView = (TextView) tabView;
			}

			tabTitleView.setText(adapter.getPageTitle(i));
			if (adapter.isPageLoaded(i)) {
				// setCompoundDrawables draws with the drawable's existing bounds, which
				// initTabIcon sets.
				tabTitleView.setCompoundDrawables(null, null, tabIndicatorIcon, null);
			}

			tabView.setOnClickListener(tabClickListener);

			tabStrip.addView(tabView);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (viewPager != null) {
			// Child positions exist only after layout, so the scroll to the current page is
			// applied again once attached.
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

			// Pulling back by tabScrollOffset leaves part of the previous tab visible. The first
			// tab at rest is not pulled back. Example: at density 2 the offset is 40px, so a tab
			// whose left edge is 300 scrolls to 260.
			if (tabIndex > 0 || positionOffset > 0) {
				// If we're not at the first child or are mid-scroll, offset
				// the scroll position by the tab scroll offset.
				targetScrollX -= tabScrollOffset;
			}

			scrollTo(targetScrollX, 0);
		}
	}

	public void setOnClickListener(IntEventCallback listener) {
		this.tabSelectedListener = listener;
	}

	public void initTabIcon() {
		if (tabIndicatorIcon == null) {
			tabIndicatorIcon = UiUtils.getDrawable(R.drawable.tab_item_ico_hot);
			// Bounds are 12dp wide and 15dp tall, starting 5dp above the text line so the icon
			// sits raised.
			tabIndicatorIcon.setBounds(0, -ScreenAdapter.dpToPxInt(5), ScreenAdapter.dpToPxInt(12), ScreenAdapter.dpToPxInt(10));
		}
	}
}
