/*
 * Shows purchasable goods as a single-choice list. selectedPosition holds the chosen index. Each
 * bind tags the row and checkbox with the row's adapter position, and one click listener reads
 * that tag back. selectPosition redraws the old and new rows, and selectListener fires only when
 * the choice actually changed. getSelectedGoods returns the item at the chosen index.
 */
package com.torleto.client.ui.adapter.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.model.asset.GoodsItem;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.ui.adapter.viewHolder.RechargeGoodsViewHolder;
import com.torleto.platform.events.IntEventCallback;

import java.util.ArrayList;

public class DialogGoodsAdapter extends BaseQuickAdapter<GoodsItem, RechargeGoodsViewHolder> {
    ListView listView = null;
    /**
     * -1 means nothing is selected; getSelectedGoods returns null for it.
     */
    int selectedPosition = -1;
    public IntEventCallback selectListener;

    @Override
    protected void convert(RechargeGoodsViewHolder holder, GoodsItem item) {
        bindGoods(holder, item);
    }

    public DialogGoodsAdapter(Context context) {
        // Starts with no data; setGoods supplies the list later.
        super(R.layout.adapter_dialog_goods, null);
    }

    /**
     * Returns false for the already-selected position, so repeated taps do not reach
     * selectListener. Example: with 2 selected, tapping 5 marks rows 2 and 5 changed, stores 5 and
     * returns true. notifyItemChanged only schedules a rebind, so both rows redraw after
     * selectedPosition is updated.
     */
    public boolean selectPosition(int position) {
        if (selectedPosition != position) {
            int oldPos = selectedPosition;
            if (oldPos != -1) notifyItemChanged(oldPos);
            notifyItemChanged(position);
            selectedPosition = position;
            return true;
        }
        return false;
    }

    protected void bindGoods(final RechargeGoodsViewHolder holder, final GoodsItem goods) {
        // The click listener reads this tag back, so the reported position is the one at bind
        // time.
        holder.itemLayout.setTag(holder.getAdapterPosition());
        holder.selectIcon.setTag(holder.getAdapterPosition());
        if (selectedPosition == holder.getAdapterPosition()) {
            holder.selectIcon.setImageResource(R.drawable.btn_select_checkbox_yes);
        } else {
            holder.selectIcon.setImageResource(R.drawable.btn_select_checkbox_no);
        }
        holder.titleText.setText(goods.title);
        holder.moneyText.setText("" + goods.salesMoney);
        // The original price appears only when it is positive and differs from the sale price.
        if (goods.originalPrice != goods.salesMoney && goods.originalPrice > 0) {
            holder.originalPriceText.setText("" + goods.originalPrice);
            holder.originalPriceText.setVisibility(View.VISIBLE);
        } else {
            holder.originalPriceText.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(goods.titleSeo)) {
            holder.saleTipText.setVisibility(View.GONE);
        } else {
            holder.saleTipText.setText(goods.titleSeo);
            holder.saleTipText.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(goods.content)) {
            holder.descText.setVisibility(View.GONE);
        } else {
            holder.descText.setText(goods.content);
            holder.descText.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(goods.bodySeo)) {
            holder.seoText.setVisibility(View.GONE);
        } else {
            holder.seoText.setText(goods.bodySeo);
            holder.seoText.setVisibility(View.VISIBLE);
        }
        // The bottom block hides only when both the description and the SEO text are empty; the
        // sale tip text does not affect it.
        if (TextUtils.isEmpty(goods.content) && TextUtils.isEmpty(goods.bodySeo)) {
            holder.bottomLayout.setVisibility(View.GONE);
        } else {
            holder.bottomLayout.setVisibility(View.VISIBLE);
        }
        ImageLoaderUtil.loadUrlWithSize(mContext, holder.image, goods.picUrl, 0, 0);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is always an Integer set earlier in this bind, so the unboxing cast
                // holds.
                int pos = (int) v.getTag();
                if (selectPosition(pos)) {
                    if (selectListener != null) {
                        // The position goes in the int slot and the second argument is always
                        // null.
                        selectListener.onIntEvent(pos, null);
                    }
                }
            }
        };
        holder.itemLayout.setOnClickListener(clickListener);
        holder.selectIcon.setOnClickListener(clickListener);
    }

    /**
     * selectedPosition is not reset here, so a previous selection index now points at whatever
     * item sits there in the new list.
     */
    public void setGoods(ArrayList<GoodsItem> goods) {
        setNewData(goods);
    }

    /**
     * Ids equal positions, so an item's id changes when the list is reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public GoodsItem getSelectedGoods() {
        if (selectedPosition == -1) return null;
        return getItem(selectedPosition);
    }
}
