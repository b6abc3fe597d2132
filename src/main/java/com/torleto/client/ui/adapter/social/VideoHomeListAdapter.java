/*
 * Binds UserDetail entries into tall video-style cards of adapter_video_userlist_item and turns
 * taps on four child views into numbered events for one TripleArgEventCallback. For each row the
 * library calls convert, which hands the item to bindUserItem; that method sizes the card from
 * screen width, fills text and icons, toggles badges and registers the clickable children. The
 * shared childClickListener, set once in the constructor, maps the tapped id to an event code and
 * reads the row from getData() by position. The constructor's video and call flags gate two icons,
 * and actionListener is read at click time, so it may be set after construction.
 */
package com.torleto.client.ui.adapter.social;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.VipHelper;
import com.torleto.client.widget.RoundImageView;
import com.torleto.client.widget.UserLoginStatusLayout;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

/**
 * Raw BaseQuickAdapter type, so each item must be a UserDetail or the cast in convert throws
 * ClassCastException.
 */
public class VideoHomeListAdapter  extends BaseQuickAdapter implements SquareListHost {

    private Context context;
    private  boolean videoEnabled = false;
    private  boolean callEnabled = false;
    /**
     * Null until setActionListener runs; while it is null, every child click is dropped.
     */
    private TripleArgEventCallback actionListener;

    public VideoHomeListAdapter(Context context, @Nullable List<UserDetail> data, boolean videoEnable,boolean callEnable) {
        super(R.layout.adapter_video_userlist_item, data);
        this.context = context;
        this.videoEnabled = videoEnable;
        this.callEnabled = callEnable;
        // childClickListener is a field initializer, which Java runs after super() returns and
        // before this body, so it is non-null here.
        setOnItemChildClickListener(childClickListener);
    }

    @Override
    public void setActionListener(TripleArgEventCallback listener){
        this.actionListener = listener;
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        bindUserItem(helper, (UserDetail)item);
    }

    protected void bindUserItem(BaseViewHolder helper, final UserDetail item){

        //设置高度
        RelativeLayout rl=helper.getView(R.id.layout_content);
        ViewGroup.LayoutParams para1=rl.getLayoutParams();
        // Card height is 80% of screen width, truncated to int: 1080 gives 864, and 1081 gives 864
        // too, since 864.8 is cut down.
        para1.height=(int)(ScreenAdapter.screenWidth*0.8);

        RoundImageView ivImage = (RoundImageView) helper.getView(R.id.iv_user_icon);
        ivImage.setCornerRadius(15, 15, 15, 15);
        ImageLoaderUtil.loadWithType(context, 3, ivImage, (Object) item.nickname);

        FaceHelper.setDefaultText((TextView) helper.getView(R.id.tv_user_nickname), item.name);

        Drawable drawable;
        // memberType 1 picks the ico_sex_male_while icon and the shape_round_sex_man background;
        // any other value gets the female pair.
        if(item.memberType == 1){
            drawable = UiUtils.getDrawable(R.drawable.ico_sex_male_while);
            helper.getView(R.id.tv_user_sex).setBackgroundResource(R.drawable.shape_round_sex_man);
        }else{
            drawable = UiUtils.getDrawable(R.drawable.ico_sex_female_while);
            helper.getView(R.id.tv_user_sex).setBackgroundResource(R.drawable.shape_round_sex_women);
        }
        //按比例缩放性別图标 icon*0.8
        drawable.setBounds(0,0, (int)(drawable.getMinimumWidth()*0.8), (int)(drawable.getMinimumHeight()*0.8));
        ((TextView)helper.getView(R.id.tv_user_sex)).setCompoundDrawables(drawable, null, null, null);
        ((TextView)helper.getView(R.id.tv_user_sex)).setText("" + item.sortOrder);


        // null and "" both hide the label, because TextUtils.isEmpty treats them alike.
        if(TextUtils.isEmpty(item.backgroundUrl)){
            helper.getView(R.id.tv_user_constellation).setVisibility(View.GONE);
        }else{
            helper.setText(R.id.tv_user_constellation, String.valueOf(item.backgroundUrl));
            helper.getView(R.id.tv_user_constellation).setVisibility(View.VISIBLE);
        }

        // isStatusNormal alone decides the real-name badge.
        if(item.isStatusNormal()){
            helper.getView(R.id.iv_real_ico).setVisibility(View.VISIBLE);
        }else{
            helper.getView(R.id.iv_real_ico).setVisibility(View.GONE);
        }

        // A null voice hides both the sign and the play button; unlike SmallSquareAdapter, the
        // sign uses GONE here, so its space collapses.
        if(item.voice != null){
            if(item.voice.url != null){
                FaceHelper.setDefaultText((TextView)helper.getView(R.id.tv_user_usersign), item.voice.url);
                helper.getView(R.id.tv_user_usersign).setVisibility(View.VISIBLE);
            }else{
                helper.getView(R.id.tv_user_usersign).setVisibility(View.GONE);
            }

            // Strict bound with truncating division: 3500 shows "3s", 1999 shows "1s", and 1000 or
            // less hides the button, as does an empty url.
            if(item.voice.duration > 1000 && !StringUtils.isEmptySafe(item.voice.url)) {
                helper.setText(R.id.tv_sound_duration, (item.voice.duration/1000) + "s");
                helper.getView(R.id.layout_sound_play).setVisibility(View.VISIBLE);
            }else{
                helper.getView(R.id.layout_sound_play).setVisibility(View.GONE);
            }
        }else{
            helper.getView(R.id.tv_user_usersign).setVisibility(View.GONE);
            helper.getView(R.id.layout_sound_play).setVisibility(View.GONE);
        }

        // Shown for any videoStatus except 3, including 0, while the call icon below needs
        // voiceStatus exactly 1; a null chatPrice hides both.
        if(videoEnabled && item.chatPrice != null && item.chatPrice.videoStatus != 3){
            helper.getView(R.id.iv_video_ico).setVisibility(View.VISIBLE);
        }else{
            helper.getView(R.id.iv_video_ico).setVisibility(View.GONE);
        }
        if(callEnabled && item.chatPrice != null && item.chatPrice.voiceStatus == 1){
            helper.getView(R.id.iv_call_ico).setVisibility(View.VISIBLE);
        }else{
            helper.getView(R.id.iv_call_ico).setVisibility(View.GONE);
        }

        if(GuardPermission.isActiveGuard(item.privacy)){
            ((TextView)helper.getView(R.id.tv_user_nickname)).setTextColor(UiUtils.getColor(R.color.app_default_user_vip2));
            // privacy.flag is read only after isActiveGuard accepted privacy.
            helper.setImageResource(R.id.iv_user_vip_ico, VipHelper.getVipIcon(item.privacy.flag));
            helper.getView(R.id.iv_user_vip_ico).setVisibility(View.VISIBLE);
        }else{
            ((TextView)helper.getView(R.id.tv_user_nickname)).setTextColor(UiUtils.getColor(R.color.white));
            helper.getView(R.id.iv_user_vip_ico).setVisibility(View.GONE);
        }

        if(item.isMemberActive()){
            helper.getView(R.id.iv_pay_ico).setVisibility(View.VISIBLE);
        }else{
            helper.getView(R.id.iv_pay_ico).setVisibility(View.GONE);
        }

        // memberType 1 gets the say-hello drawable, any other value the say-love one.
        if(item.memberType == 1){
            helper.setImageResource(R.id.iv_sayhello, R.drawable.btn_ico_say_hello_big);
        }else{
            helper.setImageResource(R.id.iv_sayhello, R.drawable.btn_ico_say_love_big);
        }
        //online status
        ((UserLoginStatusLayout)(helper.getView(R.id.tv_online_status))).setType(item);

        // These registrations route taps on the four children to childClickListener; they repeat
        // on every bind.
        helper.addOnClickListener(R.id.layout_sound_play);
        helper.addOnClickListener(R.id.iv_video_ico);
        helper.addOnClickListener(R.id.iv_call_ico);
        helper.addOnClickListener(R.id.iv_sayhello);
    }


    /**
     * Event codes: 1 for the sound layout, with the position, the row's item and the tapped view;
     * 2 for video and 3 for call, with the item; 4 for say-hello, with the item's timestamp. Taps
     * on other ids are ignored.
     */
    OnItemChildClickListener childClickListener = new OnItemChildClickListener() {
        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
            int id = view.getId();
            if(id == R.id.layout_sound_play){
                if(actionListener != null){
                    actionListener.onTripleEvent(1, position, getData().get(position), view);
                }
            }else if(id == R.id.iv_video_ico){
                if(actionListener != null){
                    actionListener.onTripleEvent(2, getData().get(position), null, null);
                }
            }else if(id == R.id.iv_call_ico){
                if(actionListener != null){
                    actionListener.onTripleEvent(3, getData().get(position), null, null);
                }
            }else if(id == R.id.iv_sayhello){
                if(actionListener != null){
                    // Only this branch casts, because it reads a UserDetail field rather than
                    // passing the item on.
                    actionListener.onTripleEvent(4, ((UserDetail)getData().get(position)).timestamp, null, null);
                }
            }
        }
    };

    @Override
    public int getDataCount(){
        List<UserDetail> data = getData();
        // A null list from getData counts as zero rows.
        return (data == null) ? 0 : data.size();
    }
}
