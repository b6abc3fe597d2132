/*
 * Binds ItemDetail records into rows about each record's owner: avatar, nickname, level label, the
 * relative time of creation and, for active guards, a VIP icon. A mode field switches the trailing
 * area between a money amount (mode 1) and a gift icon with piece count (any other value). Mode is
 * read at bind time, so a change affects only rows bound after setMode is called.
 */
package com.torleto.client.ui.adapter.user;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.model.asset.ItemDetail;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.vip.VipHelper;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.widget.CircleImageView;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

public class AlbumUserListAdapter extends BaseQuickAdapter {


    private Context context;
    /**
     * 1 shows the money text; 0 and every other value show the gift icon and count.
     */
    int mode = 0;

    @Override
    protected void convert(BaseViewHolder holder, Object v) {
        ItemDetail item = (ItemDetail) v;
        bindUser(holder, item);
    }

    public AlbumUserListAdapter(Context context, @Nullable List<ItemDetail> data) {
        super(R.layout.adapter_album_userlist_item, data);
        this.context = context;
    }
    /**
     * Only stores the value; rows already on screen keep their look until they are rebound, for
     * example after notifyDataSetChanged.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    protected void bindUser(BaseViewHolder holder, ItemDetail userInfo) {
        ImageLoaderUtil.loadWithType(context, 0, ((CircleImageView) holder.getView(R.id.iv_user_icon)), (Object) userInfo.owner.nickname);
        FaceHelper.setDefaultText(((TextView) holder.getView(R.id.tv_user_nickname)), userInfo.owner.name);

        holder.setText(R.id.tv_user_level, VipHelper.getLevelLabel(userInfo.owner));
        holder.setText(R.id.tv_commenter_time, DateUtils.formatRelativeSeconds(userInfo.createdAt));
        // The VIP icon is chosen by privacy level and shows only when isActiveGuard accepts the
        // owner's privacy. Otherwise it is set GONE so a recycled row does not keep the previous
        // owner's icon.
        if (GuardPermission.isActiveGuard(userInfo.owner.privacy)) {
            holder.setImageResource(R.id.iv_user_vip_ico, VipHelper.getVipIcon(userInfo.owner.privacy.level));
            holder.getView(R.id.iv_user_vip_ico).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.iv_user_vip_ico).setVisibility(View.GONE);
        }

        // Both branches set the visibility of all three views, because a recycled row may last
        // have been bound in the other mode.
        if (mode == 1) {
            holder.getView(R.id.item_gift_ico).setVisibility(View.GONE);
            holder.getView(R.id.item_gift_count).setVisibility(View.GONE);
            holder.getView(R.id.item_money).setVisibility(View.VISIBLE);
            holder.setText(R.id.item_money, String.valueOf(UiUtils.formatString(R.string.album_userlist_money_num, userInfo.money)));
        } else {
            holder.getView(R.id.item_gift_ico).setVisibility(View.VISIBLE);
            holder.getView(R.id.item_gift_count).setVisibility(View.VISIBLE);
            holder.getView(R.id.item_money).setVisibility(View.GONE);
            ImageLoaderUtil.loadUrlWithSize(context, ((ImageView) holder.getView(R.id.item_gift_ico)), userInfo.iconUrl, 0, 0);
            holder.setText(R.id.item_gift_count, String.valueOf(UiUtils.formatString(R.string.album_userlist_gift_num, userInfo.piece)));
        }
    }

    /**
     * Returns 0 instead of throwing when the base adapter holds no list.
     */
    public int getDataCount() {
        List<ItemDetail> mlist = getData();
        if (mlist == null)
            return 0;
        return mlist.size();
    }
}
