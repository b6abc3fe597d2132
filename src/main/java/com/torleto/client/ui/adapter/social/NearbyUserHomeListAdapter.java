/*
 * Binds each ChatItem of a nearby-user list into an adapter_nearby_userlist_item row, taking every
 * profile value from the item's sender. The viewer's own location is read once from LocationTable
 * when the adapter is built, and every row reuses it for the distance text, so a later location
 * change shows only in a new adapter. BaseQuickAdapter calls convert for each row, which casts the
 * item and passes it to convertUser. Each view is set in both branches of every check because rows
 * are recycled and would otherwise keep the previous user's state.
 */
package com.torleto.client.ui.adapter.social;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.storage.LocationTable;
import com.torleto.client.model.cp.ChatItem;
import com.torleto.client.model.location.ActionResult;
import com.torleto.client.platform.location.DistanceUtils;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.VipHelper;
import com.torleto.client.widget.CircleImageView;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

public class NearbyUserHomeListAdapter extends BaseQuickAdapter {
    private Context context;
    /**
     * Null when no location was stored; then every row's distance text is cleared to an empty
     * string.
     */
    private ActionResult myLocation = null;

    public NearbyUserHomeListAdapter(Context context,@Nullable List<ChatItem> data) {
        super(R.layout.adapter_nearby_userlist_item, data);
        myLocation = LocationTable.loadLocation();
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        // The cast throws ClassCastException if the list holds anything other than ChatItem.
        convertUser(helper, (ChatItem) item);
    }

    protected void convertUser(BaseViewHolder helper, ChatItem item) {
        ImageLoaderUtil.loadWithType(context,1,((CircleImageView) helper.getView(R.id.iv_user_icon)), item.sender.nickname);
        FaceHelper.setDefaultText((TextView) helper.getView(R.id.tv_user_nickname),item.sender.name);

        Drawable d ;
        // memberType 1 picks the male icon and background; any other value falls to the female
        // pair.
        if (item.sender.memberType==1){
            d = UiUtils.getDrawable(R.drawable.ico_sex_male_while);
            helper.getView(R.id.tv_user_sex).setBackgroundResource(R.drawable.shape_round_sex_man);
        }else {
            d = UiUtils.getDrawable(R.drawable.ico_sex_female_while);
            helper.getView(R.id.tv_user_sex).setBackgroundResource(R.drawable.shape_round_sex_women);
        }
        // A compound drawable draws nothing until its bounds are set. Here they are 80% of the
        // minimum size, so a 40x50 icon is drawn at 32x40, with the int cast truncating any
        // fraction.
        d.setBounds(0, 0, (int) (d.getMinimumWidth() * 0.8), (int) (d.getMinimumHeight() * 0.8));
        ((TextView) helper.getView(R.id.tv_user_sex)).setCompoundDrawables(d, null, null, null);
        ((TextView) helper.getView(R.id.tv_user_sex)).setText(item.sender.getAge());

        VipHelper.setLevelView((TextView) helper.getView(R.id.tv_user_level),item.sender,false,true);

        // 200 marks an unknown coordinate
        if(item.sender.mediaInfo!=null&&myLocation!=null) {
            // If either the viewer or the sender has an unknown coordinate, the row shows the
            // hidden-location string instead of a distance.
            if(myLocation.getLatitude()==200||myLocation.getLongitude()==200||item.sender.mediaInfo.getLatitude()==200||item.sender.mediaInfo.getLongitude()==200){
                helper.setText(R.id.tv_commenter_time, UiUtils.getString(R.string.loction_text_hide));
            }else {
                // The formatted distance is joined to the relative age of the sender's position
                // time by a middle dot, giving distance·age in one text view.
                double distance = DistanceUtils.distance(item.sender.mediaInfo.getLatitude(), item.sender.mediaInfo.getLongitude(), myLocation.getLatitude(), myLocation.getLongitude());
                helper.setText(R.id.tv_commenter_time, DistanceUtils.formatDistance(distance) + "·" + DateUtils.formatRelativeSeconds(item.sender.mediaInfo.getTime()));
            }
        }else {
            helper.setText(R.id.tv_commenter_time, "");
        }
        // The signature needs both a voice object and a non-null body; otherwise it is GONE and
        // the row collapses its space.
        if(item.sender.voice!=null) {
            if (item.sender.voice.body != null) {
                FaceHelper.setDefaultText((TextView) helper.getView(R.id.tv_user_usersign),item.sender.voice.body);
                helper.getView(R.id.tv_user_usersign).setVisibility(View.VISIBLE);
            } else {
                helper.getView(R.id.tv_user_usersign).setVisibility(View.GONE);
            }
        }else {
            helper.getView(R.id.tv_user_usersign).setVisibility(View.GONE);
        }
        //vip
        if (GuardPermission.isActiveGuard(item.sender.privacy)){
            ((TextView)helper.getView(R.id.tv_user_nickname)).setTextColor(context.getResources().getColor(R.color.app_default_user_vip ));

            // Guard members get the VIP nickname colour and an icon chosen by privacy.level. The
            // else branch restores the default colour and hides the icon, so a recycled row does
            // not keep VIP styling.
            helper.setImageResource(R.id.iv_user_vip_ico, VipHelper.getVipIcon(item.sender.privacy.level));
            helper.getView(R.id.iv_user_vip_ico).setVisibility(View.VISIBLE);
        }else {
            ((TextView)helper.getView(R.id.tv_user_nickname)).setTextColor(context.getResources().getColor(R.color.DCNickNameColor));
            helper.getView(R.id.iv_user_vip_ico).setVisibility(View.GONE);
        }
    }
    /**
     * Returns 0 instead of throwing when the adapter holds no list.
     */
    public int getUserCount(){
        List<ChatItem> chatItems=getData();
        return (chatItems==null)?0:chatItems.size();
    }
}
