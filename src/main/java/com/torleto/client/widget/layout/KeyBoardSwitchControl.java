/*
 * A row of buttons, created one at a time by addItem, that switches a bound KeyboardSwitchLayout
 * between the soft keyboard (index 0) and panels (indexes 1 to 5). keyTargets maps each index to a
 * panel view id inside the switch layout, where 0 means no panel and -1 means a button that opens
 * none. A click reports its index to the IndexCallback listener and then calls switchPanel.
 * switchPanel tracks currentState (-1 hidden, 0 keyboard, 1 to 5 panel), refreshes the icons and
 * shows or hides both this row and the switch layout. Each child view's id is computed from
 * rootViewId and the index, and setItemIcon and getBadgeView later find the views by recomputing
 * that id.
 */
package com.torleto.client.widget.layout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.callback.ActionCallback;
import com.torleto.client.callback.IndexCallback;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KeyBoardSwitchControl extends LinearLayout implements ActionCallback {
	
	/**
	 * Base for the computed child ids: for index 2, the icon id is rootViewId + 202, the badge id
	 * is rootViewId + 302 and the text id is rootViewId + 402.
	 */
	final int rootViewId = R.id.activity_root_view_id;
	/**
	 * Read only when item 4 is created, so the text must be set before that item exists.
	 */
	String buttonText = "";
	int iconSize = ScreenAdapter.dpToPxInt(22);
	int badgeSize = ScreenAdapter.dpToPxInt(15);
	
	/**
	 * Both collections stay null until the first addItem call, and hasItem returns false until
	 * then.
	 */
	ArrayList<Integer> visibleKeys = null;
	HashMap<Integer, Integer> keyTargets = null;
	IndexCallback keyboardListener = null;
	KeyboardSwitchLayout switchLayout = null;
	
	// state of panel
	private int currentState = -1;
	
	// prevent re-entry
	private boolean switching = false;

	/**
	 * When true, the hide paths hide only the switch layout and leave this row visible.
	 */
	public boolean keepVisible = false;

	/**
	 * Each case reports its index and then switches to the same index; btn_like maps to 3, btn_me
	 * to 4 and btn_more0 to 5, matching the id array in createItemLayout.
	 */
	private OnClickListener itemClickListener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_jump:
				if(keyboardListener != null) {
					keyboardListener.onIndexChanged(0);
				}
				if(switchLayout != null) {
					switchPanel(true, 0);
				}
				break;
			case R.id.btn_k:
				if(keyboardListener != null) {
					keyboardListener.onIndexChanged(1);
				}
				if(switchLayout != null) {
					switchPanel(true, 1);
				}
				break;
			case R.id.btn_l:
				if(keyboardListener != null) {
					keyboardListener.onIndexChanged(2);
				}
				if(switchLayout != null) {
					switchPanel(true, 2);
				}
				break;
			case R.id.btn_me:
				if(keyboardListener != null) {
					keyboardListener.onIndexChanged(4);
				}
				if(switchLayout != null) {
					switchPanel(true, 4);
				}
				break;
			case R.id.btn_more0:
				if(keyboardListener != null) {
					keyboardListener.onIndexChanged(5);
				}
				if(switchLayout != null) {
					switchPanel(true, 5);
				}
				break;
			case R.id.btn_like:
				if(keyboardListener != null) {
					keyboardListener.onIndexChanged(3);
				}
				if(switchLayout != null) {
					switchPanel(true, 3);
				}
				break;
			}
		}
	};

	public KeyBoardSwitchControl(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public KeyBoardSwitchControl(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public KeyBoardSwitchControl(Context context) {
		this(context, null);
	}
	
	public void setKeyboardListener(IndexCallback listener) {
		this.keyboardListener = listener;
	}
	
	public IndexCallback getKeyboardListener() {
		return keyboardListener;
	}
	
	public boolean hasItem(int index) {
		if(visibleKeys != null) {
			return visibleKeys.contains(index);
		}
		
		return false;
	}
	
	public boolean addItem(int index) {
		// Target 0 binds no panel, because updatePanels skips entries whose value is 0 or less.
		return addItem(index, 0);
	}
	
	public boolean setButtonText(String text) {
		buttonText = text;
		// Item 4 gets target -1, so it opens no panel and does not change the icons. If item 4
		// already exists, its text view is not updated and false is returned.
		return addItem(4, -1);
	}
	
	public boolean addItem(int index, int target) {
		if(visibleKeys == null) {
			visibleKeys = new ArrayList<Integer>(5);
		}
		if(keyTargets == null) {
			keyTargets = new HashMap<Integer, Integer>(5);
		}
		
		// The target is stored even for an existing index, so a repeated call rebinds the panel
		// without adding a view. The method returns true only when a new view was created.
		keyTargets.put(index, target);
		
		if(!visibleKeys.contains(index)) {
			RelativeLayout v = createItemLayout(index);
			if(v != null) {
				visibleKeys.add(index);
				addView(v);
				return true;
			}
		}
		
		return false;
	}
	
	public void setBadgeCount(int index, int count) {
		TextView tv = getBadgeView(index);
		if(tv != null) {
			// Counts above 99 show "99+": for example, 150 shows "99+" and 7 shows "7". Zero or a
			// negative count hides the badge.
			tv.setText(String.valueOf(count > 99 ? "99+" : count));
			tv.setVisibility(count <= 0 ? GONE : VISIBLE);
		}
	}

	public void updateIcons(int index) {
		// Only the item matching index is highlighted, and -1 clears all highlights. Item 4 has no
		// icon to update.
		if(hasItem(0)) {
			setItemIcon(0, index == 0);
		}
		if(hasItem(1)) {
			setItemIcon(1, 1 == index);
		}
		if(hasItem(2)) {
			setItemIcon(2, 2 == index);
		}
		if(hasItem(3)) {
			setItemIcon(3, 3 == index);
		}
		if(hasItem(5)) {
			setItemIcon(5, 5 == index);
		}
		hasItem(4);
	}
	
	private void setItemIcon(int index, boolean selected) {
		// This must match the icon id that createItemLayout assigns, rootViewId + index + 200.
		int id = rootViewId + index + 200;
		ImageView imageView = (ImageView)findViewById(id);
		if(imageView != null) {
			imageView.setImageResource(iconResFor(index, selected));
		}
	}
	
	private TextView getBlockText() {
		return (TextView)findViewById(R.id.freeback_photo_list);
	}
	
	private TextView getBadgeView(int index) {
		int id = rootViewId + index + 300;
		TextView textView = (TextView)findViewById(id);
		return textView;
	}
	
	private int iconResFor(int index, boolean selected) {
		int resource = 0;

		// Index 4, and any index not listed below, gives 0, which createItemLayout treats as
		// having no icon.
		switch (index) {
			case 0:
				resource = selected ? R.drawable.ico_keyboard_h : R.drawable.ico_keyboard;
				break;
			case 1:
				resource = selected ? R.drawable.ico_emojykeyboard_h : R.drawable.ico_emojykeyboard;
				break;
			case 2:
				// Item 2 with target -1 always uses the same background drawable, whether selected
				// or not.
				if(keyTargets != null && keyTargets.get(2) == -1) {
					resource = R.drawable.btn_pickboard_bg;
				}
				else {	
					resource = selected ? R.drawable.ico_pickeyboard_h : R.drawable.ico_pickeyboard;
				}
				break;
			case 3:
				resource = selected ? R.drawable.ico_videokeyboard_h : R.drawable.ico_videokeyboard;
				break;
			case 5:
				resource = selected ? R.drawable.ico_recordboard_h : R.drawable.ico_recordboard;
				break;
		}

		return resource;
	}

	public void bindSwitchLayout(KeyboardSwitchLayout l) {
		switchLayout = l;
	}
	
	/**
	 * Shows the panel bound to the given index and hides the other panels.
	 * Returns false if the index has no panel.
	 */
	private boolean updatePanels(int index) {
		// Requires at least one addItem call and a bound switch layout. Returning false leaves
		// every panel unchanged.
		Integer target = keyTargets.get(index);
		if(target != null && target == -1) {
			return false;
		}
		
		for(Map.Entry<Integer, Integer> pair : keyTargets.entrySet()) {
			View v;
			if(pair.getValue() <= 0) {
				continue;
			}

			v = switchLayout.findViewById(pair.getValue());
			if(v != null) {
				// Only the panel whose key equals index is shown, so index 0 hides every bound
				// panel.
				if(index <= 0 || index != pair.getKey()) {
					v.setVisibility(GONE);
				}
				else {
					v.setVisibility(VISIBLE);
				}
			}
		}

		return true;
	}
	
	public void beginSwitch() {
		// A second call is ignored until onStart, onStop or a show call of switchPanel clears the
		// flag.
		if(switching) {
			return;
		}

		switching = true;
		if(switchLayout != null) {
			switchPanel(false, 0);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.torleto.client.callback.ActionCallback#onStop()
	 */
	@Override
	public void onStop() {
		switching = false;
		// A -1 hide leaves the panels open while one of panels 1 to 5 is showing.
		if(switchLayout != null) {
			switchPanel(false, -1);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.torleto.client.callback.ActionCallback#onStart()
	 */
	@Override
	public void onStart() {
		switching = false;
		if(switchLayout != null) {
			if(switchLayout.isKeyboardShown()) {
				switchPanel(true, -1);
			}
			else {
				// Resetting to -1 makes case 0 open the keyboard instead of treating it as already
				// open and closing it.
				currentState = -1;
				switchPanel(true, 0);
			}
		}
	}
	
	/**
	 * switch panel
	 * 
	 * @param showKeyboard - true to show the keyboard or a panel, false to hide
	 * @param index - -1 to 5
	 */
	public void switchPanel(boolean showKeyboard, int index) {
		if(showKeyboard) {
			switching = false;
			switch(index) {
			case 0:
				// trigger keyboard, if already opened, close otherwise open it!
				if(currentState == 0) {
					// A second keyboard request while the keyboard is open closes everything.
					switchPanel(false, 0);
				}
				else {
					updateIcons(index);
					if(switchLayout != null) {
						switchLayout.applySoftInputMode(true);
					}
					// The restore call hides the panels, sets currentState to 0 and makes both
					// views visible before the keyboard is requested.
					switchPanel(true, -1);
					if(switchLayout != null) {
						switchLayout.showKeyboard();
					}
				}

				// done!
				return;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				// currentState takes the index even when updatePanels returns false, for example
				// for item 4 bound to -1, so a later -1 hide is still skipped.
				currentState = index;
				if(switchLayout != null && switchLayout.isKeyboardShown()) {
					switchLayout.hideKeyboard();
				}
				if(updatePanels(index)) {
					updateIcons(index);
				}
				break;
			case -1:
				// restore
				updatePanels(0);
				currentState = 0;
				updateIcons(0);
				break;
			}
			
			if(switchLayout != null) {
				switchLayout.setVisibility(VISIBLE);
				switchLayout.resetLayoutHeight();
			}
			
			// Reached for panels, for -1 and for unlisted values; case 0 has already made the row
			// visible through its restore call.
			setVisibility(VISIBLE);
		}
		else
		{
			if(index == 0) {
				if(switchLayout != null && switchLayout.isKeyboardShown()) {
					switchLayout.hideKeyboard();
				}
				updateIcons(-1);
				if(!keepVisible) {
					setVisibility(GONE);
				}
				if(switchLayout != null) {
					switchLayout.setVisibility(GONE);
				}
				
				currentState = -1;
			}
			else if (index == -1) {
				// A -1 hide is ignored while a panel is open; only the keyboard (0) and hidden
				// (-1) states fall through.
				switch(currentState) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					return;
				}
				
				updateIcons(-1);
				if(!keepVisible) {
					setVisibility(GONE);
				}
				if(switchLayout != null) {
					switchLayout.setVisibility(GONE);
				}
			}
		}
	}
	
	public RelativeLayout createItemLayout(int index) {
		int resource = 0;

		// Index 4 is a text button with no icon. Any other index whose icon resource is 0 produces
		// no item, so the id array below is only indexed with 0 to 5.
		if (index == 4) {
			resource = 0;
		} else {
			resource = iconResFor(index, false);

			if (resource <= 0) {
				return null;
			}
		}

		RelativeLayout layout = new RelativeLayout(getContext());
		int id = rootViewId + index;
		// the click listener tells the items apart by these ids, one per index 0 to 5
		layout.setId(new int[]{R.id.btn_jump, R.id.btn_k, R.id.btn_l, R.id.btn_like, R.id.btn_me, R.id.btn_more0}[index]);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// Weight 1 gives each item an equal share of this LinearLayout along its orientation.
		lp.weight = 1;
		layout.setLayoutParams(lp);
		layout.setOnClickListener(itemClickListener);

		int childId;
		if (index != 4) {
			ImageView iconView = new ImageView(getContext());
			childId = id + 200;
			iconView.setId(childId);
			// The icon's drawable states follow the clickable RelativeLayout, so a state-list
			// drawable reacts to presses on the whole item.
			iconView.setDuplicateParentStateEnabled(true);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					iconSize, iconSize);
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			iconView.setLayoutParams(rlp);
			iconView.setImageResource(resource);

			layout.addView(iconView);
		} else {
			TextView buttonTextView = new TextView(getContext());
			childId = id + 400;
			buttonTextView.setId(childId);
			buttonTextView.setDuplicateParentStateEnabled(true);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			buttonTextView.setLayoutParams(rlp);
			buttonTextView.setGravity(Gravity.CENTER);
			buttonTextView.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
			buttonTextView.setVisibility(View.VISIBLE);
			buttonTextView.setTextSize(15);
			buttonTextView.setText(buttonText);

			layout.addView(buttonTextView);

		}

		TextView badgeView = new TextView(getContext());
		// The badge id becomes rootViewId + index + 300, the id getBadgeView looks for. The badge
		// sits right of the icon or text, pulled 5dp to the left so it overlaps, and stays hidden
		// until setBadgeCount is given a positive count.
		id += 300;
		badgeView.setId(id);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(badgeSize, badgeSize);
		rlp.addRule(RelativeLayout.RIGHT_OF, childId);
		rlp.leftMargin = -1 * ScreenAdapter.dpToPxInt(5);
		badgeView.setLayoutParams(rlp);
		badgeView.setBackgroundResource(R.drawable.ico_number_bg);
		badgeView.setGravity(Gravity.CENTER);
		badgeView.setTextColor(Color.WHITE);
		badgeView.setVisibility(View.GONE);
		badgeView.setTextSize(9);
		layout.addView(badgeView);

		return layout;
	}
}
