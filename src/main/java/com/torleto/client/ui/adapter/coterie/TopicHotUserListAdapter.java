/*
 * Binds CycleStats entries to rows of users, each with an avatar, name, level, relative time and
 * an optional VIP badge. The raw BaseQuickAdapter type means convert receives Object items and
 * casts each one to CycleStats, so the data list must hold only that type.
 */
package com.torleto.client.ui.adapter.coterie;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.model.item.entity.CycleStats;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.VipHelper;
import com.torleto.client.widget.CircleImageView;
import com.torleto.platform.libs.DateUtils;

import java.util.List;

public class TopicHotUserListAdapter extends BaseQuickAdapter {

    private android.content.Context context;

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        CycleStats user = (CycleStats) item;
        bindUser(helper, user);
    }


    public TopicHotUserListAdapter(Context context, @Nullable List<CycleStats> data) {
        super(R.layout.adapter_coterie_topic_hot_userlist_item, data);
        this.context = context;
    }

    protected void bindUser(BaseViewHolder helper, CycleStats user) {
        CircleImageView ico = helper.getView(R.id.iv_user_icon);
        // Each row requires a non-null profile, since the avatar, name, level and guard state are
        // all read from it.
        ImageLoaderUtil.loadWithType(context, 0, ico, user.profile.nickname);
        helper.setText(R.id.tv_user_nickname, user.profile.name);
        //等级
        VipHelper.setLevelView((TextView) helper.getView(R.id.tv_user_level), user.profile, false, false);
        helper.setText(R.id.tv_commenter_time, DateUtils.formatRelativeSeconds(user.sequence));

        // The VIP badge is shown only for an active guard and is hidden otherwise, so a recycled
        // row does not keep an earlier badge.
        if(GuardPermission.isActiveGuard(user.profile.privacy)) {
            helper.setImageResource(R.id.iv_user_vip_ico, VipHelper.getVipIcon(user.profile.privacy.level));
            helper.getView(R.id.iv_user_vip_ico).setVisibility(View.VISIBLE);
        } else {
            helper.getView(R.id.iv_user_vip_ico).setVisibility(View.GONE);
        }
    }

    public int getUserCount() {
        final List<CycleStats> data = getData();
        // A null data list counts as zero users.
        return (data == null) ? 0 : data.size();
    }
}
