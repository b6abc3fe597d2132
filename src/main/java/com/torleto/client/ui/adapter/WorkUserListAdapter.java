/*
 * Binds user list rows from ChatItem senders: avatar and nickname, sex icon, level, relative time,
 * guard highlight, an optional translucent overlay and two status icons. System users are detected
 * from the sender's timestamp field and take their avatar and name from SystemUserHelper instead
 * of the sender. Each optional view is set to either visible or gone on every bind, because
 * BaseQuickAdapter recycles holders and old state would otherwise carry over between rows.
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
import com.torleto.client.model.cp.ChatItem;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.SystemUserHelper;
import com.torleto.client.vip.VipHelper;
import com.torleto.client.widget.CircleImageView;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

public class WorkUserListAdapter extends BaseQuickAdapter {

    /**
     * Fixed at construction; when true, every row shows the overlay image at 70 percent opacity.
     */
    private Boolean fullTransparent = false;

    public WorkUserListAdapter(Context context, @Nullable List<ChatItem> data, boolean fullTransparent) {
        super(R.layout.adapter_work_userlist_item, data);
        this.context = context;
        this.fullTransparent = fullTransparent;
    }

    private Context context;

    @Override
    protected void convert(BaseViewHolder holder, Object o) {
        bindUser(holder, (ChatItem) o);
    }


    protected void bindUser(BaseViewHolder holder, ChatItem item) {
        //判断系统用户
        if(SystemUserHelper.isSystemUser(item.sender.timestamp)){
            // System users get the fixed avatar and name looked up by the same id, not the
            // sender's own fields.
            ImageLoaderUtil.loadWithType( context, 1, (CircleImageView) holder.getView(R.id.iv_user_icon), SystemUserHelper.getSystemUserAvatar(item.sender.timestamp));
            FaceHelper.setDefaultText((TextView)holder.getView(R.id.tv_user_nickname),  SystemUserHelper.getSystemUserName(item.sender.timestamp));
        } else{  //正常用户
            // Regular users load the avatar with type 1 from the sender's nickname field and
            // display the name field.
            ImageLoaderUtil.loadWithType( context, 1, (ImageView) (CircleImageView) holder.getView(R.id.iv_user_icon), (Object) item.sender.nickname);
            FaceHelper.setDefaultText((TextView)holder.getView(R.id.tv_user_nickname),  item.sender.name);
        }

        // A memberType of 2 shows the female icon; any other value shows the male icon.
        if (item.sender.memberType == 2) {
            holder.setImageDrawable(R.id.iv_sex, UiUtils.getDrawable( R.drawable.ico_sex_female));
        } else {
            holder.setImageDrawable(R.id.iv_sex, UiUtils.getDrawable( R.drawable.ico_sex_male));
        }
        //写等级
        VipHelper.setLevelView((TextView) holder.getView(R.id.tv_user_level), item.sender, false, true);
        // The item's id is passed as a count of seconds and formatted as relative time.
        holder.setText(R.id.tv_commenter_time, DateUtils.formatRelativeSeconds(item.id));

        //如果是vip就是高亮
        if( GuardPermission.isActiveGuard(item.sender.privacy)){
            ((TextView)holder.getView(R.id.tv_user_nickname)).setTextColor(context.getResources().getColor(R.color.app_default_user_vip));
            // The VIP icon is chosen by the guard privacy level; the nickname takes the VIP color
            // only in this branch.
            holder.setImageResource(R.id.iv_user_vip_ico, VipHelper.getVipIcon(item.sender.privacy.level));
            holder.getView(R.id.iv_user_vip_ico).setVisibility(View.VISIBLE);
        } else{
            ((TextView)holder.getView(R.id.tv_user_nickname)).setTextColor(context.getResources().getColor(R.color.DCNickNameColor));
            holder.getView(R.id.iv_user_vip_ico).setVisibility(View.GONE);
        }

        if(fullTransparent){
            holder.getView(R.id.iv_user_icon_fulltransparent).setVisibility(View.VISIBLE);
            holder.getView(R.id.iv_user_icon_fulltransparent).setAlpha(0.7f);
        } else {
            holder.getView(R.id.iv_user_icon_fulltransparent).setVisibility(View.GONE);
        }

        //实名认证
        if(item.sender.isStatusNormal()){
            holder.getView(R.id.iv_real_ico).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.iv_real_ico).setVisibility(View.GONE);
        }

        //vip付费
        if(item.sender.isMemberActive()){
            holder.getView(R.id.iv_pay_ico).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.iv_pay_ico).setVisibility(View.GONE);
        }
    }

    /**
     * Returns 0 rather than failing when no list is set.
     */
    public int getDataCount(){
        List<ChatItem> data = this.getData();
        if(data == null){
            return 0;
        } else{
            return data.size();
        }
    }
}
