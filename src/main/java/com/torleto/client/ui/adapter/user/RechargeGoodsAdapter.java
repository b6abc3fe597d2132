/*
 * Shows purchasable GoodsItem entries with single-choice selection. Each row shows a title, the
 * sale price, an optional original price, an optional tip, description and footer texts, a
 * picture, and a background that may come from a color string. A click on the row or its checkbox
 * goes through selectPosition, which keeps one selected index and refreshes the old and new rows.
 * Only then does it notify selectListener. The adapter starts empty: setGoods supplies the list,
 * and getSelectedGoods reads the item at the stored index.
 */
package com.torleto.client.ui.adapter.user;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.model.asset.GoodsItem;
import com.torleto.client.ui.adapter.viewHolder.RechargeGoodsViewHolder;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.graphics.DrawableColors;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class RechargeGoodsAdapter extends BaseQuickAdapter<GoodsItem, RechargeGoodsViewHolder> {


    ListView listView = null;
    /**
     * -1 means nothing is selected; any other value is an adapter position.
     */
    int selectedPosition = -1;
    /**
     * Receives the newly selected position only when the selection changes; it may be null.
     */
    public IntEventCallback selectListener;

    @Override
    protected void convert(RechargeGoodsViewHolder helper, GoodsItem v) {
        GoodsItem item = (GoodsItem) v;
        RechargeGoodsViewHolder goodsViewHolder = (RechargeGoodsViewHolder) helper;
        bindGoods(goodsViewHolder, item);
    }

    public RechargeGoodsAdapter(Context context) {
        // No data until setGoods is called.
        super(R.layout.adapter_rechargegoods_item,null);
    }
    /**
     * Returns true only when the selection actually changes, so re-clicking the selected row does
     * not call the listener again. The previous row, if any, and the new one are both redrawn so
     * their checkboxes swap.
     */
    private boolean selectPosition(int pos) {
        if (this.selectedPosition != pos ) {
            int oldPos = this.selectedPosition;
            this.selectedPosition = pos;
            if (oldPos != -1) {
                notifyItemChanged(oldPos);
            }
            notifyItemChanged(pos);

            return true;
        } else {
            return false;
        }
    }
    protected void bindGoods(RechargeGoodsViewHolder rh, GoodsItem gt) {

        // The position is stored as a tag so the shared click listener can tell which row was
        // tapped; it is the adapter position at bind time.
        rh.itemLayout.setTag(rh.getAdapterPosition());
        rh.selectIcon.setTag(rh.getAdapterPosition());
        if (selectedPosition == rh.getAdapterPosition()) {
            rh.selectIcon.setImageResource(R.drawable.btn_select_checkbox_yes);
        } else {
            rh.selectIcon.setImageResource(R.drawable.btn_select_checkbox_no);
        }
        rh.titleText.setText(gt.title);
        rh.moneyText.setText(gt.salesMoney + "");
        // The original price appears only when it is positive and differs from the sale price. For
        // example, 30 against a sale price of 25 is shown, while 25 against 25, or 0, hides it.
        if (gt.originalPrice != gt.salesMoney && gt.originalPrice > 0) {
            rh.originalPriceText.setText(gt.originalPrice + "");
            rh.originalPriceText.setVisibility(View.VISIBLE);
        } else {
            rh.originalPriceText.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(gt.titleSeo)) {
            rh.saleTipText.setVisibility(View.GONE);
        } else {
            rh.saleTipText.setText(gt.titleSeo);
            rh.saleTipText.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(gt.content)) {
            rh.descText.setVisibility(View.GONE);
        } else {
            rh.descText.setText(gt.content);
            rh.descText.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(gt.bodySeo)) {
            rh.seoText.setVisibility(View.GONE);
        } else {
            rh.seoText.setText(gt.bodySeo);
            rh.seoText.setVisibility(View.VISIBLE);
        }
        // The footer container is hidden only when both its description and seo texts are empty.
        if (TextUtils.isEmpty(gt.content) && TextUtils.isEmpty(gt.bodySeo)) {
            rh.bottomLayout.setVisibility(View.GONE);
        } else {
            rh.bottomLayout.setVisibility(View.VISIBLE);
        }

        com.torleto.client.tools.ImageLoader.ImageLoaderUtil.loadUrlWithSize( mContext,rh.image, gt.picUrl, 0, 0);
        if (!StringUtils.isEmptySafe(gt.background)) {
            // A color string that fails to parse yields WHITE, and a color that really is white
            // ends up the same way. Both fall back to the default item drawable rather than a
            // state drawable.
            int color = DrawableColors.parseColorOrDefault(gt.background, Color.WHITE);
            if (color == Color.WHITE) {
                rh.itemLayout.setBackgroundResource(R.drawable.listview_item_bg);
            } else {
                // Builds a state drawable from the parsed color and the app's default text color.
                StateListDrawable stateListDrawable = DrawableColors.createColorStateDrawable(color, UiUtils.getColor(R.color.app_default_text_color));
                rh.itemLayout.setBackground(stateListDrawable);
            }

        } else {
            rh.itemLayout.setBackgroundResource(R.drawable.listview_item_bg);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 // Reads the position stored at bind time; the tag must be an Integer or this cast
                 // throws.
                 int pos = (Integer) view.getTag();
                 if (selectPosition(pos)) {
                     if (selectListener != null) {
                         selectListener.onIntEvent(pos, null);
                     }
                 }
             }
         };
        rh.itemLayout.setOnClickListener(clickListener);
        rh.selectIcon.setOnClickListener(clickListener);
    }

    public void setGoods(ArrayList<GoodsItem> list) {
        setNewData(list);
    }

    public int getGoodsCount() {
        List<GoodsItem> mlist = getData();
        if (mlist != null)
            return mlist.size();
        else
            return 0;
    }
    public GoodsItem getSelectedGoods() {
        // Returns null when nothing is selected.
        return this.selectedPosition == -1 ? null : (GoodsItem)getItem(this.selectedPosition);
    }




    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes if it moves.
        return position;
    }
}
