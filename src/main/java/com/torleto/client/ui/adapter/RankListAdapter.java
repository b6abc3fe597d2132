/*
 * Binds ranking rows for ChatItem senders: avatar, a name tinted by guard status, a rank number, a
 * score chosen by rankType and a follow button. Both the score field that is read and the label
 * that wraps it depend on rankType. Tapping the follow button reports to the
 * TripleArgEventCallback only while the sender is not already followed. getDataCount exposes the
 * current list size and treats a missing list as empty.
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
import com.torleto.client.model.cp.ChatItem;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.vip.GuardPermission;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.tools.UiUtils;

import java.text.DecimalFormat;
import java.util.List;

public class RankListAdapter extends BaseQuickAdapter {

    /**
     * Optional; while it is null, taps on the follow button do nothing.
     */
    TripleArgEventCallback listener = null;

    /**
     * Expected to be one of charm, wealth, know, startup, godman or goddess; any other value
     * leaves the score text unset.
     */
    private String rankType ;

    public RankListAdapter(Context context, @Nullable List<ChatItem> data, String rankType) {
        super(R.layout.adapter_rank_list_item, data);
        this.rankType = rankType;
    }

    public void setListener(TripleArgEventCallback l) {
        this.listener = l;
    }

    @Override
    protected void convert(final BaseViewHolder holder, Object o) {
        bindItem(holder, (ChatItem) o);
    }

    protected void bindItem(final BaseViewHolder holder, final ChatItem item) {
        if (item instanceof ChatItem) {
            bindUserItem(holder, item);
        }
    }

    private void bindUserItem(final BaseViewHolder holder, final ChatItem item) {
        ImageLoaderUtil.loadWithType(mContext, 1, (ImageView) holder.getView(R.id.iv_user_icon), (Object) item.sender.nickname);
        FaceHelper.setFaceText((TextView) holder.getView(R.id.tv_rank_username), item.sender.name);
        //如果是vip就是高亮
        if( GuardPermission.isActiveGuard(item.sender.privacy)){
            ((TextView)holder.getView(R.id.tv_rank_username)).setTextColor(UiUtils.getColor(R.color.DCPinkColor));
        }else {
            ((TextView)holder.getView(R.id.tv_rank_username)).setTextColor(UiUtils.getColor(R.color.DCNickNameColor));
        }
        // Rows are numbered from 4, so position 0 shows 4 and position 6 shows 10.
        holder.setText(R.id.tv_rank_num, String.valueOf(holder.getAdapterPosition() + 4));
        // Positions above 6, that is rank numbers 11 and beyond, get the gray circle; ranks 4 to
        // 10 keep the other circle.
        if(holder.getAdapterPosition() > 6){
            holder.setBackgroundRes(R.id.layout_rank_num_bg, R.drawable.shape_guard_rank_circular_gray);
        } else {
            holder.setBackgroundRes(R.id.layout_rank_num_bg, R.drawable.shape_guard_rank_circular);
        }

        if("charm".equals(rankType)){
            bindRankValue(holder, item.sender.distance);
        } else if ("wealth".equals(rankType)) {
            bindRankValue(holder, item.sender.latitude);
        }else if ("know".equals(rankType)) {
            bindRankValue(holder, item.sender.longitude);
        }else if ("startup".equals(rankType)) {
            bindRankValue(holder, item.sender.balance);
        }else if ("godman".equals(rankType)) {
            bindRankValue(holder, item.sender.rating);
        }else if ("goddess".equals(rankType)) {
            bindRankValue(holder, item.sender.weight);
        }

        //如果只是自己，就不要显示了
        if(item.sender.timestamp == UserSession.userId){
            // Only the signed-in user's own row, matched through the sender's timestamp field,
            // hides the follow button; INVISIBLE keeps the button's space in the layout.
            holder.getView(R.id.item_task_btn).setVisibility(View.INVISIBLE);
        } else {
            holder.getView(R.id.item_task_btn).setVisibility(View.VISIBLE);
            // Followed senders get a plain text label with no button background, and others get
            // the button drawable; both branches set background, color and text because rows are
            // recycled.
            if( ChatCache.getInstance().isFollowing(item.sender.timestamp)){
                holder.getView(R.id.item_task_btn).setBackground(null);
                holder.setTextColor(R.id.item_task_btn, UiUtils.getColor(R.color.DCPinkColor));
                holder.setText(R.id.item_task_btn, UiUtils.getString(R.string.public_follow_had));
            } else {
                holder.getView(R.id.item_task_btn).setBackground(UiUtils.getDrawable(R.drawable.btn_task_list_item_ok));
                holder.setTextColor(R.id.item_task_btn, UiUtils.getColor(R.color.DCCellTextColor));
                holder.setText(R.id.item_task_btn, UiUtils.getString(R.string.public_follow));
            }
        }
        holder.getView(R.id.item_task_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Follow state is checked again at tap time, so a sender followed after
                    // binding does not fire another event; the event code is 1, sent with the item
                    // and its current adapter position.
                    if( !ChatCache.getInstance().isFollowing(item.sender.timestamp)){
                        listener.onTripleEvent(1, item, holder.getAdapterPosition(), null);
                    }
                }
            }
        });
    }

    /**
     * Values under 10000 show as whole numbers and larger ones as thousands with a K suffix,
     * rounded by the DecimalFormat pattern 0: 9500 shows 9500, and 25300 becomes 25.3 and shows
     * 25K.
     */
    private void bindRankValue(BaseViewHolder holder, double rankValue){
        DecimalFormat intFormat = new DecimalFormat("0");
        String unit = "";
        if(rankValue < 10000){
            unit = intFormat.format(rankValue) + unit;
        } else{
            unit = intFormat.format(rankValue / 1000d) + "K";
        }
        // The formatted number goes into the string resource for this rankType, so each ranking
        // keeps its own label.
        if(rankType.equals("charm")){
            holder.setText(R.id.tv_rank_model_num, UiUtils.formatString(R.string.rank_user_charm_num, new Object[]{unit}));

        }else if(rankType.equals("wealth")){
            holder.setText(R.id.tv_rank_model_num, UiUtils.formatString(R.string.rank_user_wealth_num, new Object[]{unit}));

        }
        else if(rankType.equals("know")){
            holder.setText(R.id.tv_rank_model_num, UiUtils.formatString(R.string.rank_user_know_num, new Object[]{unit}));
        }
        else if(rankType.equals("startup")){
            holder.setText(R.id.tv_rank_model_num, UiUtils.formatString(R.string.rank_user_startup_num, new Object[]{unit}));
        }
        else if(rankType.equals("godman")){
            holder.setText(R.id.tv_rank_model_num, UiUtils.formatString(R.string.rank_user_mangod_num, new Object[]{unit}));
        }        else if(rankType.equals("goddess")){
            holder.setText(R.id.tv_rank_model_num, UiUtils.formatString(R.string.rank_user_womengod_num, new Object[]{unit}));
        }
    }

    public int getDataCount(){
        List<ChatItem> data = this.getData();
        if(data == null){
            return 0;
        } else{
            return data.size();
        }
    }
}
