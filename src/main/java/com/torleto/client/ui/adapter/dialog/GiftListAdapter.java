/*
 * Shows GiftItem entries as rows and reuses views through a GiftViewHolder kept in each row's tag.
 * One position at a time is highlighted through selectedPosition, and setSelectedPosition changes
 * it before redrawing all rows. moneyType decides how the icon and price text are filled. Each
 * gift's markText and markColor decide whether a corner mark is drawn and how.
 */
package com.torleto.client.ui.adapter.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.asset.GiftItem;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

public class GiftListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<GiftItem> gifts;
	private int itemBackgroundRes = R.drawable.listview_item_bg;
	private int layoutRes;
	private LayoutInflater inflater;
	// display mode: 0 priced gifts, 2 gold beans, anything else money items
	public int moneyType = 0;

	/**
	 * -1 highlights nothing, since no position is negative.
	 */
	private int selectedPosition = -1;

	public GiftListAdapter(Context context, ArrayList<GiftItem> gifts) {
		this.context = context;
		this.gifts = gifts;
		layoutRes = R.layout.dialogs_gift_item;
	}

	public void setSelectedPosition(int selectedPosition, boolean onClick) {
		this.selectedPosition = selectedPosition;
		// Redraws every row, so the old highlight is cleared and the new one appears.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (gifts == null) {
			return 0;
		}

		return gifts.size();
	}

	@Override
	public Object getItem(int position) {
		return getGift(position);
	}

	public GiftItem getGift(int position) {
		if (gifts != null && position >= 0 && position < gifts.size()) {
			return gifts.get(position);
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GiftItem item = getGift(position);

		// An out-of-range position returns the given convertView unchanged, which may be null.
		if (item == null) {
			return convertView;
		}

		GiftViewHolder holder = null;

		// A row is inflated only when no recycled view is given; the holder stored in its tag
		// saves the findViewById lookups when the row is reused.
		if (convertView == null) {
			holder = new GiftViewHolder();

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutRes, null, false);

			holder.tvMark = (TextView) convertView.findViewById(R.id.tv_mark);
			holder.ivMarkBg = (ImageView) convertView.findViewById(R.id.iv_mark_bg);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.widgetview_dialogl_gift_item_title);
			holder.tvCount = (TextView) convertView.findViewById(R.id.widgetview_dialogl_gift_item_count);
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.widgetview_dialogl_gift_item_ico);

			convertView.setTag(holder);
		} else {
			holder = (GiftViewHolder) convertView.getTag();
		}

		// Both branches set a background, so a recycled row never keeps another position's
		// highlight.
		if (position == selectedPosition) {
			convertView.setBackgroundResource(R.drawable.shape_gift_select_bg);
		} else {
			convertView.setBackgroundResource(R.drawable.shape_gift_not_sel_bg);
		}

		holder.tvTitle.setText(item.name);
		holder.tvTitle.setTag(position);

		if (moneyType == 0) {
			ImageLoaderUtil.loadObjectWithSize(context, holder.ivIcon, (Object) item.icon, 0, 0);

			// In the default mode the gift's own moneyType picks the unit suffix: 2 appends the
			// gold value string and anything else the gold bean string, so price 10 shows as "10"
			// followed by that string.
			if (item.moneyType == 2) {
				holder.tvCount.setText(item.price + UiUtils.getString(R.string.money_type_gold_value));
			} else {
				holder.tvCount.setText(item.price + UiUtils.getString(R.string.money_type_gold_bean));
			}
		} else if (moneyType == 2) {
			holder.ivIcon.setImageResource(R.drawable.ico_goldbean);
			holder.tvCount.setText(item.price + UiUtils.getString(R.string.money_type_gold_bean));
		} else {
			ImageLoaderUtil.loadObjectWithSize(context, holder.ivIcon, (Object) item.icon,
			        0, 0);
			holder.tvCount.setText(UiUtils.formatString(
			        R.string.gift_view_money_item_count));
		}

		// The mark is hidden when its text is empty or markColor is "0". "1" shows the stock
		// background image. Any other value is read as hex, so "FF5500" becomes a rounded #FF5500
		// pill, and a value Color.parseColor cannot read throws IllegalArgumentException.
		if (StringUtils.isEmptySafe(item.markText) || "0".equals(item.markColor)) {
			holder.ivMarkBg.setVisibility(View.INVISIBLE);
			holder.tvMark.setVisibility(View.GONE);
		} else {
			holder.tvMark.setText(item.markText);
			if ("1".equals(item.markColor)) {
				holder.ivMarkBg.setVisibility(View.VISIBLE);
			} else {
				GradientDrawable mGroupDrawable = new GradientDrawable();
				mGroupDrawable.setShape(GradientDrawable.RECTANGLE);
				mGroupDrawable
						.setGradientType(GradientDrawable.LINEAR_GRADIENT);
				mGroupDrawable.setCornerRadius(20);
				mGroupDrawable.setColor(Color.parseColor("#" + item.markColor));
				holder.tvMark.setBackground(mGroupDrawable);
				holder.ivMarkBg.setVisibility(View.INVISIBLE);
			}
			// Visibility is reset on both paths because holders are reused across gifts.
			holder.tvMark.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	private class GiftViewHolder {
		public TextView tvTitle, tvCount, tvMark;
		public ImageView ivIcon, ivMarkBg;
	}
}
