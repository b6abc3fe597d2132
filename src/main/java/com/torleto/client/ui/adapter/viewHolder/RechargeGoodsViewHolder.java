/*
 * Wraps one recharge-option row: the constructor resolves each subview by ID into a public field,
 * strikes through the original-price text, and attaches one shared click listener to the item
 * layout and the select icon.
 */
package com.torleto.client.ui.adapter.viewHolder;

import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;

/**
 * 充值项的holder
 */
public class RechargeGoodsViewHolder extends BaseViewHolder {

    public ImageView image;          //背景图
    public TextView originalPriceText;     //现/原价
    public TextView titleText;             //名称
    public TextView moneyText;      //现价
    public TextView descText;       //说明
    public RelativeLayout itemLayout;
    public ImageView tagIcon;       //标签
    public ImageView selectIcon;    //选中标记
    public TextView seoText;        //折扣比
    public TextView saleTipText;    //促销提示
    public LinearLayout bottomLayout;    //大促销型模块


    public RechargeGoodsViewHolder(View itemView) {
        super(itemView);

        // The explicit casts do the same job as the generic findViewById in the other holders: a
        // view of another type under the ID throws ClassCastException.
        image = (ImageView)itemView.findViewById(R.id.adapter_rechargegoods_item_image);
        originalPriceText = (TextView)itemView.findViewById(R.id.adapter_rechargegoods_item_texsalse);
        // setFlags replaces the paint's whole flag set with the strike-through flag alone rather
        // than adding to it; setting it once here keeps it on each time the holder is rebound.
        originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        titleText = (TextView)itemView.findViewById(R.id.adapter_rechargegoods_item_texttitle);
        moneyText = (TextView)itemView.findViewById(R.id.adapter_rechargegoods_item_texmoney);
        descText = (TextView)itemView.findViewById(R.id.adapter_rechargegoods_item_text);
        itemLayout = (RelativeLayout)itemView.findViewById(R.id.adapter_rechargegoods_item_layout);
        tagIcon = (ImageView)itemView.findViewById(R.id.adapter_rechargegoods_item_tags);
        selectIcon = (ImageView)itemView.findViewById(R.id.adapter_rechargegoods_item_select);
        seoText = (TextView)itemView.findViewById(R.id.adapter_rechargegoods_item_text_seo);
        saleTipText = (TextView)itemView.findViewById(R.id.adapter_rechargegoods_item_salse_tip);
        bottomLayout = (LinearLayout)itemView.findViewById(R.id.layout_bottom);

        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int)v.getTag();
            }
        };
        // The same listener instance handles both views and reads the clicked view's tag as an
        // int, so each needs an Integer tag before it is clicked.
        itemLayout.setOnClickListener(l);
        selectIcon.setOnClickListener(l);
    }
}
