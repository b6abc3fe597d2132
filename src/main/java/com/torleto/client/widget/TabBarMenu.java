/*
 * A horizontal LinearLayout whose height, and the layout params it keeps for its items, come from
 * a height band chosen by ScreenAdapter.screenHeight. It forwards clicks on child views tagged
 * with a TreeNode to an IntEventCallback. Every constructor stores the context before calling
 * init, so the inflater, the bar height and the item params are ready before any child is added.
 * Overriding removeAllViews clears the integer-keyed view cache together with the children.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torleto.client.model.TreeNode;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.events.IntEventCallback;

import java.util.HashMap;

public class TabBarMenu extends LinearLayout{
	public Context context;
	LayoutInflater inflater;
	HashMap<Integer,View> viewCache=new HashMap<Integer,View>();
	IntEventCallback itemClickListener = null;
	LinearLayout.LayoutParams itemLayoutParams = null;
	int tabBarHeight = 0;

	public TabBarMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public TabBarMenu(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public TabBarMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	/**
	 * Picks a dp height from the screen height band: up to 480 gives 46dp, up to 800 gives 49dp,
	 * below 1024 gives 52dp, and 1024 or more gives 56dp. For example, a screen height of 900
	 * falls in the third band and returns dpToPxInt(52).
	 */
	public static int getTabBarHeight() {
		// 适配不同分辨率
		if (ScreenAdapter.screenHeight <= 480) {
			return ScreenAdapter.dpToPxInt(46);
		} else if (ScreenAdapter.screenHeight <= 800) {
			return ScreenAdapter.dpToPxInt(49);
		} else if (ScreenAdapter.screenHeight < 1024) {
			return ScreenAdapter.dpToPxInt(52);
		} else if (ScreenAdapter.screenHeight >= 1024) {
			return ScreenAdapter.dpToPxInt(56);
		} else {
			return ScreenAdapter.dpToPxInt(56);
		}
	}

	void init() {
		setGravity(Gravity.CENTER);
		setOrientation(LinearLayout.HORIZONTAL);
		// Layout params may still be null while the view is being built. In that case a
		// MATCH_PARENT by WRAP_CONTENT set is created, and its height is then replaced by the band
		// height.
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		tabBarHeight = getTabBarHeight();
		layoutParams.height = tabBarHeight;
		setLayoutParams(layoutParams);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Items added with these params are as tall as the bar, and their weight of 1 gives them
		// equal shares of the row.
		itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tabBarHeight);
		itemLayoutParams.weight = 1;
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
		// Clearing the cache along with the children keeps it from holding views that are no
		// longer in the layout.
		viewCache.clear();
	}

	public void setOnIitemClicklistener(IntEventCallback itemClicklistener) {
		this.itemClickListener = itemClicklistener;
	}

	/**
	 * This click handler is shared by the items. It acts only when a callback is set and the
	 * clicked view's tag is a TreeNode, and it passes the node's id and the node itself. Any other
	 * click is ignored.
	 */
	OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (itemClickListener != null && v.getTag() != null && (v.getTag() instanceof TreeNode)) {
				TreeNode item = (TreeNode) v.getTag();
				itemClickListener.onIntEvent(item.id, item);
			}
		}

	};

	public IntEventCallback listener = null;
}
