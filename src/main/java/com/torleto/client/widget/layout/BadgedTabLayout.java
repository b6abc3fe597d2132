/*
 * Replaces each tab's view with an inflated custom layout holding a title, an icon and a badge,
 * and styles it from the fields below. addTab and applyCustomView build that view through
 * createTabView, and every style setter stores its value and calls refreshTabViews, which restyles
 * the existing views in place. A selection listener registered in the constructor switches the
 * title between bold at bigTextSize and normal at 14, and toggles the indicator and the trailing
 * icon. onMeasure can then override each tab's width from its text length, reading private
 * TabLayout fields by reflection.
 */
package com.torleto.client.widget.layout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import com.raldedor.packet.R;
import com.google.android.material.tabs.TabLayout;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Custom {@link TabLayout} implementation with badge indicators. This class overrides the
 * underlying tab view and replaces it with a badged custom layout.
 */
public class BadgedTabLayout extends TabLayout {
	
	/**
	 * Tab text size, in pixels
	 */
	protected float tabTextSize = 0;
	
	/**
	 * Custom font for the tab title
	 */
	protected Typeface tabFont = null;
	
	/**
	 * Custom font for the badge text
	 */
	protected Typeface badgeFont = null;
	
	/**
	 * Specifies truncate policy when the tab label is too long.
	 */
	protected TextUtils.TruncateAt tabTruncateAt = null;
	
	/**
	 * Specifies truncate policy when the badge label is too long.
	 */
	protected TextUtils.TruncateAt badgeTruncateAt = null;
	
	/**
	 * Enables/disables marquee effect for long titles.
	 */
	protected boolean marquee = false;
	
	/**
	 * Enables to specifies minimum item width for each tab
	 */
	protected int minItemWidth = -1;
	
	/**
	 * Width in dp allowed per character by setMinItemTextCount; 4 characters give 4 * 18 = 72 dp,
	 * converted to pixels there.
	 */
	private final int itemTextUnit = 18;
	
	
	/**
     * Creates a new instance of BadgedTabLayout.
     */
    public BadgedTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Only index 5 of the BadgedTabLayout styleable is read, and the array is recycled in the
        // finally block even if registering the listener throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BadgedTabLayout, 0, 0);       
        try {
        	if (a.hasValue(5)) {
        		// Stored unconverted and later applied as a pixel size by applyTitleStyle.
        		tabTextSize = a.getFloat(5, 14);
        	}
			addOnTabSelectedListener(new OnTabSelectedListener() {
				@Override
				public void onTabSelected(Tab tab) {
					// getCustomView is used without a check, so every tab must have its custom
					// view before any selection change reaches this listener.
					TextView tabTextView = tab.getCustomView().findViewById(R.id.textview_tab_title);
					tabTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					// setTextSize(float) uses sp, so selection replaces the pixel size from
					// applyTitleStyle; with the default the selected title shows at 17 sp bold.
					tabTextView.setTextSize(bigTextSize);
					if (indicatorVisible) {
						tab.getCustomView().findViewById(R.id.tab_indicator).setVisibility(VISIBLE);
					}
					// setCompoundDrawables draws with the drawable's existing bounds, so icon
					// needs its bounds set before it is shown at the end of the title.
					if (hasIcon) {
						tabTextView.setCompoundDrawables(null, null,  icon, null);
					}
				}
				
				@Override
				public void onTabUnselected(Tab tab) {
					TextView tabTextView = tab.getCustomView().findViewById(R.id.textview_tab_title);
					tabTextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
					// Unselected titles return to a fixed 14 sp, not to tabTextSize.
					tabTextView.setTextSize(14);
					if (indicatorVisible) {
						tab.getCustomView().findViewById(R.id.tab_indicator).setVisibility(GONE);
					}
					if (hasIcon) {
						tabTextView.setCompoundDrawables(null, null,  null, null);
					}
				}
				
				@Override
				public void onTabReselected(Tab tab) {
					// Reselecting reports event code 1 with the tab position, and only when
					// hasIcon is set.
					if (hasIcon && listener != null) {
						listener.onIntEvent(1, tab.getPosition());
					}
				}
			});
        } finally {
           a.recycle();
        }
    }
    
    public void setListener(IntEventCallback listener) {
		this.listener = listener;
	}

	public float getTabTextSize() {
        return tabTextSize;
    }
    
    
    public void setMinItemWidth(int minWidth) {
    	minItemWidth = minWidth;
    	refreshTabViews();
    }
    
    public void setMinItemTextCount(int textCount) {
    	minItemWidth = ScreenAdapter.dpToPxInt(textCount*itemTextUnit);
    	refreshTabViews();
    }

    /**
     * Takes pixels, matching the COMPLEX_UNIT_PX used in applyTitleStyle; 0 keeps the layout's own
     * size.
     */
    public void setTabTextSize(float tabTextSize) {
        this.tabTextSize = tabTextSize;
        refreshTabViews();
    }
    
    /**
     * An int argument picks this overload and is read as a dimension resource id, not a size;
     * getDimension returns pixels.
     */
    public void setTabTextSize(@DimenRes int id) {
        this.tabTextSize = getResources().getDimension(id);
        refreshTabViews();
    }

	public Typeface getTabFont() {
		return tabFont;
	}

	public void setTabFont(Typeface tabFont) {
		this.tabFont = tabFont;
		refreshTabViews();
	}
	
	public Typeface getBadgeFont() {
		return badgeFont;
	}

	public void setBadgeFont(Typeface badgeFont) {
		this.badgeFont = badgeFont;
		refreshTabViews();
	}

	public TextUtils.TruncateAt getTabTruncateAt() {
		return tabTruncateAt;
	}

	public void setTabTruncateAt(TextUtils.TruncateAt tabTruncateAt) {
		this.tabTruncateAt = tabTruncateAt;
		refreshTabViews();
	}

	public TextUtils.TruncateAt getBadgeTruncateAt() {
		return badgeTruncateAt;
	}

	public void setBadgeTruncateAt(TextUtils.TruncateAt badgeTruncateAt) {
		this.badgeTruncateAt = badgeTruncateAt;
		refreshTabViews();
	}
	
	@Override
	public void addTab(@NonNull Tab tab, int position, boolean setSelected) {
		// The custom view is attached before the superclass adds the tab, which may select it.
		// Apply custom view
		applyCustomView(tab);
		super.addTab(tab, position, setSelected);
	}
	
	/**
	 * Because createTabView reuses an existing custom view, this restyles the same view objects
	 * instead of inflating new ones.
	 */
	public void refreshTabViews() {
		for (int i = 0 ; i < this.getTabCount(); i++) {
			Tab tab = this.getTabAt(i);
			if (tab != null) {
				View cv = createTabView(tab, R.layout.widget_badged_tablayout_tab);
				tab.setCustomView(cv);
			}
		}
	}
	
	/**
	 * Creates tab correspondent view
	 */
	private View createTabView(Tab tab, int layoutId) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View customView;
		// Inflates only on first use; later calls keep the same view, so badge text and visibility
		// set earlier survive a refresh.
		if (tab.getCustomView() == null) {
			customView = inflater.inflate(layoutId, null, false);
		}
		else {
			customView = tab.getCustomView();
		}
		// -1 is the unset marker; any value from 0 upward becomes the minimum width in pixels.
		if (minItemWidth > -1) {
			customView.setMinimumWidth(minItemWidth);
		}
		// Title, icon and badge are styled on the same view, each child found by id, so the layout
		// must contain the title and badge views and, for tabs with icons, the icon view.
		applyTitleStyle(tab, customView);
		applyIcon(tab, customView);
		applyBadgeStyle(customView);
		return customView;
	}
	
	/**
	 * Applies tab icon properties
	 */
	private void applyIcon(Tab tab, View customView) { 
		// Without an icon the image view keeps whatever visibility the layout gives it.
		if (tab.getIcon() == null) {
			return;
		}
		
		ImageView icon = customView.findViewById(R.id.imageview_tab_icon);
		
		// Apply text color
		ColorStateList colors = this.getTabTextColors();
		// The tab's own drawable is tinted with the tab text colors and then shown, so icon and
		// title follow the same state colors.
		DrawableCompat.setTintList(tab.getIcon(), colors);
		
		icon.setImageDrawable(tab.getIcon());
		icon.setVisibility(VISIBLE);
	}
	
	/**
	 * Applies badge style.
	 */
	private void applyBadgeStyle(View customView) {
		// A null truncate policy or font leaves the layout's own setting; the badge text itself is
		// set only by setBadgeText.
		TextView badgeTextView = customView.findViewById(R.id.textview_tab_badge);
		
		// Configures ellipsize mode
		if (badgeTruncateAt != null) {
			badgeTextView.setEllipsize(badgeTruncateAt);
		}
		
		if (badgeFont != null) {
			badgeTextView.setTypeface(badgeFont);
		}
	}
	
	/**
	 * Applies tab styles including custom fonts
	 */
	private void applyTitleStyle(Tab tab, View customView) {
		TextView tabTextView = customView.findViewById(R.id.textview_tab_title);
		
		// Apply text color
		tabTextView.setTextColor(this.getTabTextColors());
		
		// 0 means no override, keeping the size from the layout resource.
		if (tabTextSize != 0) {
			tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
		}
		
		// Configures ellipsize mode
		if (tabTruncateAt != null) {
			tabTextView.setEllipsize(tabTruncateAt);
		}
		
		if (tabFont != null) {
			tabTextView.setTypeface(tabFont);
		}
		// Sets marquee effect
		if (marquee) {
			// Runs after the truncate setting, so with marquee on its MIDDLE ellipsize replaces
			// tabTruncateAt; a repeat limit of -1 repeats without end.
			tabTextView.setSingleLine(false);
			tabTextView.setMarqueeRepeatLimit(-1);
			tabTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		}
		
		// Configure title
		if (!TextUtils.isEmpty(tab.getText())) {
			// TextUtils.isEmpty treats null and "" alike; such tabs get their title view hidden
			// rather than an empty line.
			tabTextView.setText(tab.getText());
		}
		else {
			tabTextView.setVisibility(GONE);
		}
	}

	
	/**
	 * Updates tab badge text.
	 */
	public void setBadgeText(int position, @Nullable String text) {
		Tab tab = this.getTabAt(position);
		// Does nothing for an out-of-range position or a tab not yet given its custom view.
		if (tab == null || tab.getCustomView() == null) {
			return;
		}
		
		// Gets custom view's badge text
		TextView badgeTextView = tab.getCustomView().findViewById(R.id.textview_tab_badge);
		// Null hides the badge; any other string, including an empty one, shows it.
		if (text == null) {
			badgeTextView.setVisibility(GONE);
		}
		else {
			// Only the parsed value decides the cap: "150" shows "99+" and "42" shows "42"; 0 is
			// passed as the fallback, which stays under the threshold.
			int num = StringUtils.parseIntegerOr(text, 0);
			if (num > 99) {
				badgeTextView.setText("99+");
			}
			else {
				badgeTextView.setText(text);
			}
			badgeTextView.setVisibility(VISIBLE);
		}
	}

	
	/**
	 * Creates and assigns a custom view for the tab label and its badge.
	 */
	public void applyCustomView(Tab tab) {
		if (tab == null)
			return;
		
		View cv = createTabView(tab, R.layout.widget_badged_tablayout_tab);
		tab.setCustomView(cv);
	}
	
	/**
	 * Reads colorPrimary and colorPrimaryDark, each defaulting to 0, and maps primary to the
	 * selected state and the dark color to all other states.
	 */
	private ColorStateList getContextColors() {
		TypedValue typedValue = new TypedValue();
        
        TypedArray a = this.getContext().obtainStyledAttributes(typedValue.data, 
        		new int[] {R.attr.colorPrimary, 
        				androidx.appcompat.R.attr.colorPrimaryDark});
        int colorPrimary = a.getColor(0, 0);
        int touch = a.getColor(1, 0);
        a.recycle();

        return createColorStateList(touch, colorPrimary);
	}
	
	private static ColorStateList createColorStateList(int normal, int selected) {
	    // ColorStateList uses the first spec that matches, and EMPTY_STATE_SET matches every
	    // state, so the selected entry has to come first.
	    final int[][] states = new int[2][];
	    final int[] colors = new int[2];
	    int i = 0;
	    states[i] = SELECTED_STATE_SET;
	    colors[i] = selected;
	    i++;
	    states[i] = EMPTY_STATE_SET;
	    colors[i] = normal;
	    i++;
	    return new ColorStateList(states, colors);
	}
	/**
	 * Read by the selection listener and onMeasure: icon is the trailing drawable of the selected
	 * title and listener receives reselect events.
	 */
	boolean hasIcon = false;
	Drawable icon = null;
	IntEventCallback listener = null;
	
	boolean leftShow = false;
	
	public void setisLeftShow(boolean isShow) {
		leftShow = isShow;
	}
	
	boolean indicatorVisible = false;
	
	/**
	 * Takes effect on the next selection change; tabs already on screen are not updated here.
	 */
	public void setIndicator(boolean visible) {
		indicatorVisible = visible;
	}
		
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Runs after the superclass has measured, so widths set below replace TabLayout's own
		// sizing; child 0 is the tab strip, whose children pair by index with the private tabs
		// list.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (hasIcon || leftShow) {
			LinearLayout mTabStrip = (LinearLayout) getChildAt(0);  
			try {
				// If any reflected name is absent, the exception is caught below and the tabs keep
				// the superclass layout.
				Field fields = TabLayout.class.getDeclaredField("tabs");
				fields.setAccessible(true);
				ArrayList<Tab> values = (ArrayList<Tab>) fields.get(this);
				for (int i = 0; i < mTabStrip.getChildCount(); i++)  
				{  
					Tab tab = values.get(i);
					Field fied=tab.getClass().getDeclaredField("view");				
					fied.setAccessible(true);
					Object view = fied.get(tab);
					Field textfield = getContext().getClassLoader()
							.loadClass("com.google.android.material.tabs.TabLayout$TabView")
							.getDeclaredField("textView");
					textfield.setAccessible(true);
					TextView myview = (TextView) textfield.get(view);
					float width;
					// Width is 12 dp plus 19 dp per character: "Home" gives 12 + 4 * 19 = 88 dp,
					// and msgTab counts one extra character, giving 107 dp.
					if (msgTab) {
						width = ScreenAdapter.dpToPxInt(12 + (myview.getText().length() + 1)*19);
					}else {
						width = ScreenAdapter.dpToPxInt(12 + (myview.getText().length())*19);
					}					
					View child = mTabStrip.getChildAt(i);
					// Padding is cleared and 2 dp margins set on both sides; setLayoutParams
					// requests another layout pass for the new size.
					child.setPadding(0, 0, 0, 0);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)width, LinearLayout.LayoutParams.MATCH_PARENT);
					params.leftMargin = ScreenAdapter.dpToPxInt(2);
					params.rightMargin = ScreenAdapter.dpToPxInt(2);
					child.setLayoutParams(params);
					child.invalidate();
				}  
			} catch (Exception e) {
				e.printStackTrace();
			}  
			
		}

	}
	/**
	 * Selected title size in sp, used only by onTabSelected.
	 */
	private float bigTextSize = 17f;
	
	public void setBigTextSize(float bigTextSize) {
		this.bigTextSize = bigTextSize;
	}
	
	/**
	 * When set, onMeasure adds one character's width to each tab.
	 */
	private boolean msgTab = false;

	public void setMsgTab(boolean msgTab) {
		this.msgTab = msgTab;
	}
	
	
}
