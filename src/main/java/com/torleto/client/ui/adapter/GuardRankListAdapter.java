/*
 * A BaseQuickAdapter that binds one rank row per MoneyRecord in adapter_guard_rank_list. Each row
 * shows the avatar and name, the sex icon, the level, the amount and guard level, the rank number
 * with a badge, guard styling, status icons and an optional striped background. offsetRank makes
 * the displayed ranks start at 2 instead of 1. When the row of the signed-in user is bound,
 * rankListener is told the record and its displayed rank.
 */
package com.torleto.client.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.cp.MoneyRecord;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.SystemUserHelper;
import com.torleto.client.vip.VipHelper;
import com.torleto.client.widget.CircleImageView;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

public class GuardRankListAdapter extends BaseQuickAdapter {
    /**
     * Optional. It is called during binding, so it fires every time the current user's row is
     * bound, which can happen more than once while scrolling.
     */
    TripleArgEventCallback rankListener = null;
    private Context context;
    /**
     * When true, the displayed rank is position + 2 instead of position + 1, and the badge
     * thresholds shift to match.
     */
    private boolean offsetRank = false ;
    private boolean showStripe = true;

    public GuardRankListAdapter(Context context, @Nullable List<MoneyRecord> data , boolean isOffsetRank ,boolean isShowStripe) {
        super(R.layout.adapter_guard_rank_list, data);
        this.context = context;
        this.offsetRank = isOffsetRank;
        this.showStripe = isShowStripe;
    }
    public void setRankListener(TripleArgEventCallback rankListener) {
        this.rankListener = rankListener;
    }

    @Override
    protected void convert(BaseViewHolder item, Object data) {
        // The adapter uses raw types, so each item is cast here and any item that is not a
        // MoneyRecord throws ClassCastException.
        bindRankItem(item, (MoneyRecord) data);
    }

    protected void bindRankItem(final BaseViewHolder item, final MoneyRecord data) {
        // instanceof is false for null, so a null record leaves the row unbound.
        if (data instanceof MoneyRecord) {
            fillGuardItem(item, (MoneyRecord) data);
        }
	}

    private void fillGuardItem(final BaseViewHolder item, final MoneyRecord data) {
	    // System users are detected from data.target.timestamp and get their avatar and name from
	    // SystemUserHelper. Other users get them from the record's target fields.
	    if(SystemUserHelper.isSystemUser(data.target.timestamp)){
	        CircleImageView view = item.getView(R.id.iv_user_icon);
            ImageLoaderUtil.loadWithType(mContext, 1, view, SystemUserHelper.getSystemUserAvatar(data.target.timestamp));
            TextView textView = item.getView(R.id.tv_username);

            FaceHelper.setDefaultText(textView, SystemUserHelper.getSystemUserName(data.target.timestamp).trim());
        }else {
            ImageView view = item.getView(R.id.iv_user_icon);
            ImageLoaderUtil.loadWithType(mContext, 1, view, (Object) data.target.nickname);
            TextView textView = item.getView(R.id.tv_username);
            FaceHelper.setDefaultText(textView, data.target.name);
        }

        // A memberType of 2 shows the female icon and any other value shows the male icon.
        if (data.target.memberType == 2) {
            item.setImageDrawable(R.id.iv_sex, UiUtils.getDrawable(R.drawable.ico_sex_female));
        } else {
            item.setImageDrawable(R.id.iv_sex, UiUtils.getDrawable(R.drawable.ico_sex_male));
        }

        VipHelper.setLevelView(item.getView(R.id.tv_user_level),data.target,false,true);
	    // The amount is cast to int for display, so a fractional part is dropped.
	    item.setText(R.id.tv_guard_num, UiUtils.formatString(R.string.guard_love_num, (int) data.amount));
        int level = VipHelper.getGradeByAmount(data.amount);
        // The grade is derived from the amount, and the text is the number directly followed by
        // its title.
        item.setText(R.id.tv_guard_level, "" + level + VipHelper.getGuardLevelTitle(level));
        // With the offset, positions 0 to 1 (ranks 2 and 3) get the rank-2 badge, positions 2 to 7
        // get the circular badge, and from position 8 the number is hidden. Every branch sets all
        // three views because row holders are recycled.
        if (offsetRank){
            item.setText(R.id.item_postion, "" + (item.getAdapterPosition() + 2));
            if (item.getAdapterPosition() < 2) {
                item.setImageDrawable(R.id.item_postion_ico, UiUtils.getDrawable(R.drawable.btn_ico_hot_rank_2));
                item.setVisible(R.id.item_postion_circular_ico,false);
                item.setVisible(R.id.item_postion_ico,true);
                item.setVisible(R.id.item_postion,true);
            } else if (item.getAdapterPosition() < 8) {
                item.setVisible(R.id.item_postion_ico,false);
                item.setVisible(R.id.item_postion_circular_ico,true);
                item.setVisible(R.id.item_postion,true);
            } else {
                item.setVisible(R.id.item_postion,false);
                item.setVisible(R.id.item_postion_ico,false);
                item.setVisible(R.id.item_postion_circular_ico,false);
            }
        }else{
            // Without the offset, position 0 gets the rank-1 badge, positions 1 to 2 get the
            // rank-2 badge, positions 3 to 9 get the circular badge, and from position 10 the
            // number and badges are hidden.
            item.setText(R.id.item_postion, "" + (item.getAdapterPosition() + 1));
            if (item.getAdapterPosition() == 0) {
                item.setImageDrawable(R.id.item_postion_ico, UiUtils.getDrawable(R.drawable.btn_ico_hot_rank_1));
                item.setVisible(R.id.item_postion_circular_ico,false);
                item.setVisible(R.id.item_postion_ico,true);
                item.setVisible(R.id.item_postion,true);
            } else if (item.getAdapterPosition() < 3) {
                item.setImageDrawable(R.id.item_postion_ico, UiUtils.getDrawable(R.drawable.btn_ico_hot_rank_2));
                item.setVisible(R.id.item_postion_circular_ico,false);
                item.setVisible(R.id.item_postion_ico,true);
                item.setVisible(R.id.item_postion,true);
            } else if (item.getAdapterPosition() < 10) {
                item.setVisible(R.id.item_postion_ico,false);
                item.setVisible(R.id.item_postion_circular_ico,true);
                item.setVisible(R.id.item_postion,true);
            } else {
                item.setVisible(R.id.item_postion,false);
                item.setVisible(R.id.item_postion_ico,false);
                item.setVisible(R.id.item_postion_circular_ico,false);
            }
        }

        // Active guards get a pink name and the VIP icon chosen by privacy.flag. Both branches set
        // the colour and the visibility so that a recycled row never keeps the previous user's
        // style.
        if (GuardPermission.isActiveGuard(data.target.privacy)) {
            item.setTextColor(R.id.tv_username, UiUtils.getColor(R.color.DCPinkColor));
            item.setImageResource(R.id.iv_user_vip_ico, VipHelper.getVipIcon(data.target.privacy.flag));
            item.getView(R.id.iv_user_vip_ico).setVisibility(View.VISIBLE);
        } else {
            item.setTextColor(R.id.tv_username, UiUtils.getColor(R.color.DCCellTextColor));
            item.getView(R.id.iv_user_vip_ico).setVisibility(View.GONE);
        }

	    // The row is matched to the signed-in user by comparing target.timestamp with
	    // UserSession.userId. The event type is 1 and the second argument is the displayed rank.
	    if (data.target.timestamp == UserSession.userId) {
            if (rankListener != null) {
                rankListener.onTripleEvent(1, data, offsetRank?item.getAdapterPosition() + 2:item.getAdapterPosition() + 1, null);
            }
        }

        // The real icon follows isStatusNormal and the pay icon follows isMemberActive, each set
        // in both directions for recycled rows.
        if (data.target.isStatusNormal()) {
            item.getView(R.id.iv_real_ico).setVisibility(View.VISIBLE);
        }else {
            item.getView(R.id.iv_real_ico).setVisibility(View.GONE);
        }
        if (data.target.isMemberActive()) {
            item.getView(R.id.iv_pay_ico).setVisibility(View.VISIBLE);
        }else {
            item.getView(R.id.iv_pay_ico).setVisibility(View.GONE);
        }

        // The first 10 rows alternate, with even positions in DCBlackColor and odd positions in
        // DCAppBlackColor, and later rows are all DCAppBlackColor. Without stripes the background
        // is left unchanged, and the amount and level texts use DCTextContentColor instead.
        if (showStripe){
            if (item.getAdapterPosition() < 10) {
                if(item.getAdapterPosition() % 2 == 0) {
                    //                 设置背景颜色
                    item.setBackgroundColor(R.id.layout_view, UiUtils.getColor(R.color.DCBlackColor));
                }else {
                    //                 设置背景颜色
                    item.setBackgroundColor(R.id.layout_view, UiUtils.getColor(R.color.DCAppBlackColor));
                }
            } else {
                //                 设置背景颜色
                item.setBackgroundColor(R.id.layout_view, UiUtils.getColor(R.color.DCAppBlackColor));
            }
        }else {
            item.setTextColor(R.id.tv_guard_num,UiUtils.getColor(R.color.DCTextContentColor));
            item.setTextColor(R.id.tv_guard_level,UiUtils.getColor(R.color.DCTextContentColor));
        }
    }



    /**
     * Returns the number of bound records, or 0 when the data list is null.
     */
    public int getRankCount() {
        List<MoneyRecord> list = getData();
        if (list == null) {
            return 0;
        } else {
            return list.size();
        }
    }
}
