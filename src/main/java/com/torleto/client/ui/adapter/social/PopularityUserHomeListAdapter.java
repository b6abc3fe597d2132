/*
 * Binds UserDetail entries into adapter_popularity_userlist_item rows and reports taps on four
 * child views as numbered events to the TripleArgEventCallback set through setActionListener. The
 * constructor fixes whether video and voice-call icons may ever show, and registers clickListener.
 * Each bind combines those switches with the user's chatPrice, fills the profile, voice and VIP
 * views, and registers the four child ids so their taps reach clickListener. Taps are ignored
 * while no listener is set. For guard members who pass isMaxGuard, the VIP icon's rotation is
 * reset to zero around its centre.
 */
package com.torleto.client.ui.adapter.social;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.VipHelper;
import com.torleto.client.widget.CircleImageView;
import com.torleto.client.widget.UserLoginStatusLayout;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

public class PopularityUserHomeListAdapter extends BaseQuickAdapter implements SquareListHost {
    /**
     * Package-private and null until setActionListener runs. Every branch of clickListener checks
     * it before sending an event.
     */
    TripleArgEventCallback listener = null;
    private Context context;
    private boolean videoEnabled = false;
    /**
     * Fixed at construction. When one is false the matching icon stays hidden for every user.
     */
    private boolean callEnabled = false;

    public PopularityUserHomeListAdapter(Context context,@Nullable List<UserDetail> data,boolean videoEnabled_,boolean callEnabled_) {
        super(R.layout.adapter_popularity_userlist_item, data);
        this.context = context;

        this.videoEnabled = videoEnabled_;
        this.callEnabled = callEnabled_;

        // Registered once. Only the ids added through addOnClickListener in convertItem reach it.
        setOnItemChildClickListener(clickListener);
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        // The cast throws ClassCastException if the list holds anything other than UserDetail.
        convertItem(helper, (UserDetail) item);
    }

    @Override
    public void setActionListener(TripleArgEventCallback listener_) {
        listener = listener_;
    }

    protected void convertItem(BaseViewHolder helper, UserDetail item) {
        ImageLoaderUtil.loadWithType(context,1,((CircleImageView) helper.getView(R.id.iv_user_icon)), item.nickname);
        FaceHelper.setDefaultText((TextView) helper.getView(R.id.tv_user_nickname),item.name);

        Drawable d ;
        if (item.memberType==1){
            d = UiUtils.getDrawable(R.drawable.ico_sex_male_while);
            helper.getView(R.id.tv_user_sex).setBackgroundResource(R.drawable.shape_round_sex_man);
        }else {
            d = UiUtils.getDrawable(R.drawable.ico_sex_female_while);
            helper.getView(R.id.tv_user_sex).setBackgroundResource(R.drawable.shape_round_sex_women);
        }
        // Bounds are 80% of the minimum size, so a 40x50 icon is drawn at 32x40; the int cast
        // truncates any fraction.
        d.setBounds(0, 0, (int) (d.getMinimumWidth() * 0.8), (int) (d.getMinimumHeight() * 0.8));
        ((TextView) helper.getView(R.id.tv_user_sex)).setCompoundDrawables(d, null, null, null);
        ((TextView) helper.getView(R.id.tv_user_sex)).setText(""+item.sortOrder);

        // A null or empty backgroundUrl hides tv_user_constellation; otherwise its value becomes
        // that view's text.
        if (TextUtils.isEmpty(item.backgroundUrl)){
            helper.getView(R.id.tv_user_constellation).setVisibility(View.GONE);
        }else {
            helper.setText(R.id.tv_user_constellation,String.valueOf(item.backgroundUrl));
            helper.getView(R.id.tv_user_constellation).setVisibility(View.VISIBLE);
        }

        if (item.voice!=null) {
            if(item.voice.body!=null){
                FaceHelper.setDefaultText((TextView) helper.getView(R.id.tv_user_usersign),item.voice.body);
                helper.getView(R.id.tv_user_usersign).setVisibility(View.VISIBLE);
            }else {
                helper.getView(R.id.tv_user_usersign).setVisibility(View.INVISIBLE);
            }

            // Needs a duration above 1000 and a non-empty url. The label is duration / 1000
            // followed by s, and 1000 itself hides the control.
            if(item.voice.duration>1000&&!StringUtils.isEmptySafe(item.voice.url)) {
                helper.setText(R.id.tv_sound_duration, item.voice.duration / 1000+"s");
                helper.getView(R.id.layout_sound_play).setVisibility(View.VISIBLE);
            }else {
                helper.getView(R.id.layout_sound_play).setVisibility(View.GONE);
            }
        }else {
            helper.getView(R.id.tv_user_usersign).setVisibility(View.INVISIBLE);
            helper.getView(R.id.layout_sound_play).setVisibility(View.GONE);
        }

        // isStatusNormal alone decides whether the real-name icon is shown.
        if(item.isStatusNormal()){
            helper.getView(R.id.iv_real_ico).setVisibility(View.VISIBLE);
        }else {
            helper.getView(R.id.iv_real_ico).setVisibility(View.GONE);
        }

        // Shown only when the adapter switch is on, chatPrice exists and videoStatus is 1. The
        // call icon below follows the same rule with voiceStatus.
        if (videoEnabled&&item.chatPrice!=null&&item.chatPrice.videoStatus == 1) {
            helper.getView(R.id.iv_video_ico).setVisibility(View.VISIBLE);
        } else {
            helper.getView(R.id.iv_video_ico).setVisibility(View.GONE);
        }

        if (callEnabled&&item.chatPrice!=null&&item.chatPrice.voiceStatus == 1) {
            helper.getView(R.id.iv_call_ico).setVisibility(View.VISIBLE);
        } else {
            helper.getView(R.id.iv_call_ico).setVisibility(View.GONE);
        }

        // Unlike the audio list, the VIP image here comes from getVipBackground for privacy.level.
        if (GuardPermission.isActiveGuard(item.privacy)){
            ((TextView)helper.getView(R.id.tv_user_nickname)).setTextColor(UiUtils.getColor(R.color.app_default_user_vip ));

            helper.setImageResource(R.id.iv_user_vip_ico,VipHelper.getVipBackground(item.privacy.level));
            helper.getView(R.id.iv_user_vip_ico).setVisibility(View.VISIBLE);

            if(GuardPermission.isMaxGuard(item.privacy)) {
                // The pivot is set to the icon's centre from its current size; before the icon is
                // laid out, getWidth and getHeight return 0 and the pivot falls at the top-left
                // corner. Rotation is then reset to 0, so a recycled icon keeps no earlier angle.
                helper.getView(R.id.iv_user_vip_ico).setPivotX(helper.getView(R.id.iv_user_vip_ico).getWidth()/2);
                helper.getView(R.id.iv_user_vip_ico).setPivotY(helper.getView(R.id.iv_user_vip_ico).getHeight()/2);

                helper.getView(R.id.iv_user_vip_ico).setRotation(0);
            }

        }else {
            ((TextView)helper.getView(R.id.tv_user_nickname)).setTextColor(UiUtils.getColor(R.color.white));
            helper.getView(R.id.iv_user_vip_ico).setVisibility(View.GONE);
        }

        // memberType 1 gets the say-hello image; any other value gets the say-love image.
        if (item.memberType==1){
            helper.setImageResource(R.id.iv_sayhello, R.drawable.btn_ico_say_hello_big);
        }else {
            helper.setImageResource(R.id.iv_sayhello, R.drawable.btn_ico_say_love_big);
        }

        // The pay icon follows isMemberActive and is hidden otherwise, so recycled rows do not
        // keep it.
        if(item.isMemberActive()){
            helper.getView(R.id.iv_pay_ico).setVisibility(View.VISIBLE);
        }else {
            helper.getView(R.id.iv_pay_ico).setVisibility(View.GONE);
        }

        ((UserLoginStatusLayout)(helper.getView(R.id.tv_online_status))).setType(item);

        // These registrations route taps on the four child views to clickListener; an unregistered
        // view sends no event.
        helper.addOnClickListener(R.id.layout_sound_play);
        helper.addOnClickListener(R.id.iv_sayhello);
        helper.addOnClickListener(R.id.iv_video_ico);
        helper.addOnClickListener(R.id.iv_call_ico);
    }

    @Override
    public int getDataCount() {
        // Returns 0 when the adapter holds no list.
        List<UserDetail> chatItems = getData();
        return (chatItems == null) ? 0 : chatItems.size();
    }

    OnItemChildClickListener clickListener = new OnItemChildClickListener() {
        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
            // Codes: 1 sends position, item and the tapped view; 2 and 3 send the item for video
            // and call; 4 sends only the user's timestamp. position indexes getData() directly.
            switch (view.getId()){
                case R.id.layout_sound_play:
                    if(listener!=null){listener.onTripleEvent(1,position,getData().get(position),view);}
                    break;
                case R.id.iv_video_ico:
                    if(listener!=null){listener.onTripleEvent(2,getData().get(position),null,null);}
                    break;
                case R.id.iv_call_ico:
                    if(listener!=null){listener.onTripleEvent(3,getData().get(position),null,null);}
                    break;
                case R.id.iv_sayhello:
                    // The raw list element is cast to UserDetail to read its timestamp, which is
                    // the only value passed on.
                    if(listener!=null){listener.onTripleEvent(4,((UserDetail)getData().get(position)).timestamp,null,null);}
                    break;
            }
        }
    };

}
