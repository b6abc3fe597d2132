/*
 * Feeds a list of DialogButton rows to an Android list view, building each row in getView from the
 * button's message, tag, summary, icon and new-tip fields. Selection is kept as a list of button
 * codes in selectedIds. toggleItem and toggleSelection change that list and call
 * notifyDataSetChanged so the checkboxes redraw. The click listener reads the row position that
 * getView stores in the view's tag, toggles that row and reports the position and new state to the
 * IntEventCallback. The style setters only change fields that getView reads, so they take effect
 * on the next redraw.
 */
package com.torleto.client.ui.adapter.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.DialogButton;
import com.torleto.client.tools.appNewTip.AppNewTipStore;
import com.torleto.client.tools.appNewTip.AppNewTipType;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

public class DialogListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<DialogButton> items;
	private int itemBackgroundRes = R.drawable.listview_item_bg;
	private int textColorRes = R.color.app_default_text_color;
	private int layoutRes;
	private LayoutInflater inflater;

	/**
	 * Holds button codes, not positions, of the selected rows; it is created on the first toggle,
	 * so null means nothing has been toggled yet.
	 */
	private ArrayList<Integer> selectedIds = null;
	// 0: no selection, 1: single selection, other: multiple selection
	private int choiceMode = 0;

	/**
	 * These row views come from the most recent getView call and are overwritten for every row, so
	 * they only ever describe the last row built.
	 */
	LinearLayout layout;
	TextView oneText;
	TextView twoText;
	TextView tagText;

	ImageView icon;
	ImageView newTipIcon;

	ImageView selectIcon;

	boolean centerText = false;
	boolean spaced = false;

	public IntEventCallback listener;

	View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Works only on views whose tag getView set to the row position; any other tag fails
			// the Integer cast.
			int position = (Integer) v.getTag();
			boolean selected = toggleItem(position);

			if (listener != null) {
				listener.onIntEvent(position, selected);
			}

		}
	};

	public DialogListAdapter(Context context, ArrayList<DialogButton> items) {
		this.context = context;
		this.items = items;
		layoutRes = R.layout.dialogs_list_item;
	}

	/**
	 * An out-of-range position gives a null button, which toggleSelection treats as a no-op
	 * returning false.
	 */
	public boolean toggleItem(int position) {
		DialogButton button = getDialogItem(position);
		return toggleSelection(button);
	}

	public boolean toggleSelection(DialogButton button) {
		boolean isSelected = false;
		if (button == null) {
			return isSelected;
		}

		if (selectedIds == null) {
			selectedIds = new ArrayList<Integer>();
		}

		if (selectedIds.contains(button.code)) {
			// Integer.valueOf makes remove drop the matching code as an object instead of treating
			// it as an index.
			selectedIds.remove(Integer.valueOf(button.code));
		} else {
			// In single-selection mode the previous choice is cleared first: with [3] selected,
			// toggling code 5 leaves [5] and returns true, and toggling 5 again leaves [] and
			// returns false.
			if (choiceMode == 1) {
				selectedIds.clear();
			}

			selectedIds.add(button.code);

			isSelected = true;
		}

		notifyDataSetChanged();

		return isSelected;
	}

	public void setItemBackground(int itemBackgroundRes) {
		this.itemBackgroundRes = itemBackgroundRes;
	}

	public void setLargeStyle(boolean large) {
		this.spaced = large;
	}

	public void setTextColorRes(int textColorRes) {
		this.textColorRes = textColorRes;
	}

	public void setItems(ArrayList<DialogButton> items) {
		this.items = items;

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (items == null) {
			return 0;
		}

		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		if (items != null && arg0 >= 0 && arg0 < items.size()) {
			return items.get(arg0);
		}

		return null;
	}

	public DialogButton getDialogItem(int arg0) {
		Object item = getItem(arg0);

		if (item != null) {
			return (DialogButton) item;
		}

		return null;

	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	/**
	 * Sets checked on every button, which getView uses to decide whether the summary line shows; a
	 * null or empty list is left alone without a redraw.
	 */
	public void setAllChecked(boolean checked) {
		if (items == null || items.size() <= 0) {
			return;
		}

		for (DialogButton b : items) {
			b.checked = checked;
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DialogButton item = getDialogItem(position);

		if (item == null) {
			return convertView;
		}

		// A button with dismissOnClick and its own anchor view is shown as that view itself, with
		// none of the styling below.
		if (item.dismissOnClick && item.anchorView != null) {
			return item.anchorView;
		}

		// A new row is inflated on every call and convertView is not reused, so each row starts
		// from the layout's defaults.
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflater.inflate(layoutRes, null, false);

		layout = convertView.findViewById(R.id.dialog_list_item_layout);
		// Spaced rows get new layout params: full width, wrapped height, and 20-pixel top and
		// bottom margins.
		if (spaced) {
			LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			parameter.topMargin = 20;
			parameter.bottomMargin = 20;
			layout.setLayoutParams(parameter);
		}

		oneText = (TextView) convertView
				.findViewById(R.id.dialog_list_item_one_text);
		twoText = (TextView) convertView
				.findViewById(R.id.dialog_list_item_two_text);

		tagText = (TextView) convertView
				.findViewById(R.id.dialog_list_item_tag_text);

		icon = (ImageView) convertView.findViewById(R.id.dialog_list_item_ico);
		newTipIcon = convertView.findViewById(R.id.dialog_list_item_newtip);

		if (centerText) {
			LinearLayout txtLayout = (LinearLayout) convertView.findViewById(R.id.dialog_list_item_text_layout);
			LinearLayout.LayoutParams txtParams = (LinearLayout.LayoutParams) txtLayout.getLayoutParams();
			txtParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		}
		if (choiceMode != 0) {
			selectIcon = (ImageView) convertView
					.findViewById(R.id.dialog_list_item_select);
			selectIcon.setVisibility(View.VISIBLE);
		}

		convertView.setBackgroundResource(itemBackgroundRes);
		oneText.setTextColor(UiUtils.getColor(textColorRes));
		oneText.setText(item.message == null ? "" : item.message);

		
		// itemClickListener reads this position tag back.
		convertView.setTag(position);
		
		// 选中状态
		if (selectedIds != null && choiceMode != 0) {
			// selectIcon is looked up only when choiceMode is non-zero, and this branch also
			// requires that.
			boolean isSelected = selectedIds.contains(item.code);
			selectIcon.setImageResource(isSelected ? R.drawable.btn_select_checkbox_yes
					: R.drawable.btn_select_checkbox_no);
		}

		// Text colour precedence: the iconRes colour state list wins, then gray for a button that
		// is not visible, then the textColorRes colour set above.
		if (item.iconRes > 0) {
			oneText.setTextColor(UiUtils.getColorStateList(item.iconRes));
		} else if (!item.visible) {
			oneText.setTextColor(UiUtils.getColor(com.torleto.jtycore.R.color.gray));
		}

		if (TextUtils.isEmpty(item.title)) {
			tagText.setVisibility(View.GONE);
		} else {
			tagText.setText(item.title);
			tagText.setVisibility(View.VISIBLE);
			// When requestCode is positive, it is used as a colour resource id for the tag text.
			if (item.requestCode > 0) {
				tagText.setTextColor(UiUtils.getColor(item.requestCode));
			}
		}

		// 显示 summary
		if (item.summary == null || !item.checked) {
			// The summary shows only when the button is checked and has a summary; a positive
			// textColor is used as a colour state list resource for it.
			twoText.setVisibility(View.GONE);
		} else {
			twoText.setText(item.summary);
			twoText.setVisibility(View.VISIBLE);
			if (item.textColor > 0) {
				twoText.setTextColor(UiUtils.getColorStateList(item.textColor));
			}
		}

		// 显示 图标
		if (item.priority > 0) {
			// priority holds the drawable resource for the leading icon; zero or less hides the
			// icon.
			icon.setImageResource(item.priority);
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setVisibility(View.GONE);
		}

		// The new-tip badge needs both a tip type other than NONE and a set flag in AppNewTipStore
		// for that type.
		if (item.tipType == AppNewTipType.NONE ||
				!AppNewTipStore.getTip(item.tipType)) {
			newTipIcon.setVisibility(View.GONE);
		} else {
			newTipIcon.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	public void setSpaced(boolean spaced) {
		this.spaced = spaced;
	}
}
