/*
 * Renders task rewards. Each row takes the first of these that is positive: profit amount, VIP
 * grade, gold bean value, gold value amount, any of four raw counters, or else a generic fallback.
 * Most branches set the icon and the title, and the title falls back to a formatted string when
 * empty. They also set the content line through bindContent and store a route key in
 * layout_content's tag. The child-click listener turns that tag into a deep link and then notifies
 * the listener with code 1 and the position. The counter branch instead shows a second layout
 * built from one small view per positive counter.
 */
package com.torleto.client.ui.adapter.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.model.task.RewardItem;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.LinkTagHandler;
import com.torleto.client.tools.TextTagContext.TextTagHelper;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.tools.face.FaceImageGetter;
import com.torleto.client.tools.face.FaceType;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.vip.VipHelper;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.NumberFormats;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

public class DialogVariedRewardAdapter extends BaseQuickAdapter<RewardItem, BaseViewHolder> {

    private List<RewardItem> rewards;
    private LinkTagHandler tagContext = null;
    FaceImageGetter faceHelper = null;
    IntEventCallback listener = null;

    /**
     * layoutResId is not passed on; the layout is always adapter_varied_reward.
     */
    public DialogVariedRewardAdapter(int layoutResId, @Nullable List<RewardItem> data) {
        super(R.layout.adapter_varied_reward, data);
        this.rewards = data;
        // Field initializers run before the constructor body, so childClickListener is already
        // assigned when it is registered here.
        setOnItemChildClickListener(childClickListener);
        tagContext = new LinkTagHandler(mContext);
    }

    public void setListener(IntEventCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder helper, RewardItem model) {
        bindReward(helper, model);
    }

    protected void bindReward(BaseViewHolder helper, @Nullable RewardItem item) {
        // The instanceof test also rejects null, leaving a recycled row unchanged.
        if (item instanceof RewardItem) {
            //绑定任务奖励
            bindRewardItem(helper, item);
        }
    }

    OnItemChildClickListener childClickListener = new OnItemChildClickListener() {
        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
            // Only layout_content is handled; clicks on other registered child ids do nothing.
            switch (view.getId()) {
                case R.id.layout_content: {
                    // An empty or missing tag skips both the navigation and the listener call.
                    if (!StringUtils.isEmptySafe((String) view.getTag())) {
                        DeepLinkRouter.handleLinkFull(mContext, TextTagHelper.buildBaseUrl((String) view.getTag()), true, true, null);
                        if (listener != null) {
                            listener.onIntEvent(1, position);
                        }
                    }
                }
            }
        }
    };

    //绘制任务
    private void bindRewardItem(BaseViewHolder helper, @Nullable RewardItem item) {
        // Both layouts are reset at the start of every bind because a recycled row may still show
        // the counter layout from its previous item.
        helper.getView(R.id.layout_varied_reward).setVisibility(View.VISIBLE);
        helper.getView(R.id.layout_Reward).setVisibility(View.GONE);
        // Branch order decides the display: an item with both a profit amount and a VIP grade
        // shows only the profit.
        if (item.getProfitAmount() > 0) {
            bindContent(helper, item, 0);
            helper.setImageResource(R.id.item_task_ico, R.drawable.vv_ico_proifmoney);
            if (StringUtils.isEmptySafe(item.getTitle()))
                FaceHelper.setFaceTextWithOptions(((TextView) helper.getView(R.id.item_title)), UiUtils.formatString(R.string.task_profit_value_title, item.getProfitAmount()), getFaceHelper(FaceType.DefaultFace), tagContext);
            else
                FaceHelper.setFaceTextWithOptions(((TextView) helper.getView(R.id.item_title)), item.getTitle(), getFaceHelper(FaceType.DefaultFace), tagContext);
            // The tag is the route key that the click listener hands to DeepLinkRouter.
            helper.getView(R.id.layout_content).setTag("open_user_wallet");
        } else if (item.getVipGrade() > 0) {
            // Type 1 makes bindContent show the VIP validity text built from the item's day count
            // when the content is empty.
            bindContent(helper, item, 1);
            helper.setImageResource(R.id.item_task_ico, VipHelper.getVipBackground(item.getVipGrade()));
            if (StringUtils.isEmptySafe(item.getTitle()))
                FaceHelper.setFaceTextWithOptions(((TextView) helper.getView(R.id.item_title)), VipHelper.getGradeName((item.getVipGrade()),true), getFaceHelper(FaceType.DefaultFace), tagContext);
            else
                FaceHelper.setFaceTextWithOptions(((TextView) helper.getView(R.id.item_title)), item.getTitle(), getFaceHelper(FaceType.DefaultFace), tagContext);

            helper.getView(R.id.layout_content).setTag("open_vip");
        } else if (item.getGoldBeanValue() > 0) {
            bindContent(helper, item, 0);
            helper.setImageResource(R.id.item_task_ico, R.drawable.vv_ico_glodben);
            if (StringUtils.isEmptySafe(item.getTitle()))
                FaceHelper.setFaceTextWithOptions(((TextView) helper.getView(R.id.item_title)), UiUtils.formatString(R.string.task_gold_bean_title, item.getGoldBeanValue()), getFaceHelper(FaceType.DefaultFace), tagContext);
            else
                FaceHelper.setFaceTextWithOptions(((TextView) helper.getView(R.id.item_title)), item.getTitle(), getFaceHelper(FaceType.DefaultFace), tagContext);
            helper.getView(R.id.layout_content).setTag("open_user_wallet");
        } else if (item.getGoldValueAmount() > 0) {
            bindContent(helper, item, 0);
            helper.setImageResource(R.id.item_task_ico, R.drawable.ico_packet_flow);
            if (StringUtils.isEmptySafe(item.getTitle()))
                FaceHelper.setFaceTextWithOptions(((TextView) helper.getView(R.id.item_title)), UiUtils.formatString(R.string.task_gold_value_title, item.getGoldValueAmount()), getFaceHelper(FaceType.DefaultFace), tagContext);
            else
                FaceHelper.setFaceTextWithOptions(((TextView) helper.getView(R.id.item_title)), item.getTitle(), getFaceHelper(FaceType.DefaultFace), tagContext);
            helper.getView(R.id.layout_content).setTag("open_user_wallet");
        } else if (item.goldBean > 0 ||
                item.goldValue > 0 ||
                item.profitValue > 0 ||
                item.unused > 0) {
            // In this branch the icon, title and content views are hidden, and layout_content's
            // tag is left as the previous binding set it.
            helper.getView(R.id.layout_varied_reward).setVisibility(View.GONE);
            helper.getView(R.id.layout_Reward).setVisibility(View.VISIBLE);
            ((LinearLayout) helper.getView(R.id.layout_Reward)).removeAllViews();
            // Views are added in a fixed order: gold value, profit value, unused, then gold bean.
            // Only positive counters get a view, so goldValue 3 and goldBean 10 produce two views,
            // in that order.
            if (item.goldValue > 0) {
                LinearLayout view = createRewardView(R.drawable.vv_ico_charm, NumberFormats.formatTwoDecimals((double) item.goldValue));
                ((LinearLayout) helper.getView(R.id.layout_Reward)).addView(view);
            }
            if (item.profitValue > 0) {
                LinearLayout view = createRewardView(R.drawable.vv_ico_wealt, NumberFormats.formatTwoDecimals((double) item.profitValue));
                ((LinearLayout) helper.getView(R.id.layout_Reward)).addView(view);
            }
            if (item.unused > 0) {
                LinearLayout view = createRewardView(R.drawable.vv_ico_know, NumberFormats.formatTwoDecimals((double) item.unused));
                ((LinearLayout) helper.getView(R.id.layout_Reward)).addView(view);
            }
            if (item.goldBean > 0) {
                LinearLayout view = createRewardView(R.drawable.vv_ico_exp, NumberFormats.formatTwoDecimals((double) item.goldBean));
                ((LinearLayout) helper.getView(R.id.layout_Reward)).addView(view);
            }

        } else {
            // Fallback for items with no positive amount: the icon loads from the item's URL and
            // the title is used as is.
            bindContent(helper, item, 0);
            ImageLoaderUtil.loadDefaultRounded(mContext, helper.getView(R.id.item_task_ico), item.getIcoUrl());
            FaceHelper.setFaceTextWithOptions(((TextView) helper.getView(R.id.item_title)), item.getTitle(), getFaceHelper(FaceType.DefaultFace), tagContext);
            // The tag is the item's own link, so an empty link makes a tap do nothing.
            helper.getView(R.id.layout_content).setTag(item.getLink());
        }
        // Registered in every branch so the base adapter forwards layout_content taps to
        // childClickListener.
        helper.addOnClickListener(R.id.layout_content);
    }

    /**
     * type 0 hides an empty content line; type 1 fills it with the VIP validity text instead.
     */
    private void bindContent(BaseViewHolder helper, RewardItem item, int type) {
        if (StringUtils.isEmptySafe(item.getContent())) {
            if (type == 1) {//VIP特殊处理
                FaceHelper.setFaceTextWithOptions(helper.getView(R.id.item_content), UiUtils.formatString(R.string.task_vip_term_of_validity, item.getDay()), getFaceHelper(FaceType.DefaultFace), tagContext);
                helper.getView(R.id.item_content).setVisibility(View.VISIBLE);
            } else {
                helper.getView(R.id.item_content).setVisibility(View.GONE);
            }
        } else {
            FaceHelper.setFaceTextWithOptions(helper.getView(R.id.item_content), item.getContent(), getFaceHelper(FaceType.DefaultFace), tagContext);
            helper.getView(R.id.item_content).setVisibility(View.VISIBLE);
        }
    }

    //创建数值view
    private LinearLayout createRewardView(int icoID, String num) {
        // Inflated without a parent, so the inflated root carries no parent layout params; they
        // are set explicitly below before the view is added.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.item_reward_task_num, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each counter view gets 5dp of space on its left and right, giving 10dp between
        // neighbors.
        layoutParams.setMargins(ScreenAdapter.dpToPxInt(5), 0, ScreenAdapter.dpToPxInt(5), 0);
        layout.setLayoutParams(layoutParams);
        ImageView icoImg = (ImageView) layout.findViewById(R.id.iv_item_img);
        TextView numText = (TextView) layout.findViewById(R.id.tv_item_num);
        numText.setTextSize(12);
        icoImg.setImageResource(icoID);
        // Every counter is shown with a leading plus sign.
        numText.setText("+" + num);
        return layout;

    }

    /**
     * One FaceImageGetter is created on first use and shared by every row and text field. The
     * faceType argument is not read, and the large size is set again to 25 by 25 on each call.
     */
    FaceImageGetter getFaceHelper(FaceType faceType)

    {
        if (faceHelper == null) {
            faceHelper = new FaceImageGetter(false);
        }
        faceHelper.setLargeSize(25, 25);
        return faceHelper;
    }
}
