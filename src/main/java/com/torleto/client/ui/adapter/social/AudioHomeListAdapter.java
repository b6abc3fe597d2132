/*
 * Shows UserDetail cards with avatar, name, sex badge, voice clip, verification, VIP and call
 * buttons, and turns taps on four child views into numbered events for a single
 * TripleArgEventCallback. convert casts each item to UserDetail, and bindItem fills the row and
 * registers the tappable child ids. The constructor attaches itemClickListener so those taps
 * arrive there. The host sets the callback through setActionListener, and taps are ignored until
 * it does. videoEnabled and callEnabled, fixed at construction, gate the call buttons on top of
 * each user's chatPrice flags.
 */
package com.torleto.client.ui.adapter.social;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.VipHelper;
import com.torleto.client.widget.RoundImageView;
import com.torleto.client.widget.UserLoginStatusLayout;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

public class AudioHomeListAdapter extends BaseQuickAdapter implements SquareListHost {
    /**
     * Context used by the image loader in bindItem.
     */
    private Context context;
    /**
     * Receives the numbered events; it stays null until setActionListener is called, and each
     * event is dropped while it is null.
     */
    TripleArgEventCallback listener = null;
    private boolean videoEnabled = true;
    private boolean callEnabled = true;

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        bindItem(helper, (UserDetail) item);
    }

    public AudioHomeListAdapter(Context context,
                                @Nullable List<UserDetail> data,
                                boolean videoEnabled,
                                boolean callEnabled) {
        super(R.layout.adapter_new_userlist_item, data);
        this.context = context;
        this.videoEnabled = videoEnabled;
        this.callEnabled = callEnabled;
        // Instance field initializers run before this constructor body, so itemClickListener is
        // already assigned when it is passed here.
        setOnItemChildClickListener(itemClickListener);
    }

    // Event codes: 1 play voice, 2 video call, 3 audio call, 4 greeting
    BaseQuickAdapter.OnItemChildClickListener itemClickListener = new BaseQuickAdapter.OnItemChildClickListener() {
        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
            // The arguments differ by event: 1 sends the position, the UserDetail and the tapped
            // view; 4 sends only the user's timestamp; 2 and 3 send the UserDetail.
            switch (view.getId()) {
                case R.id.layout_sound_play:
                    if (listener != null) {
                        listener.onTripleEvent(1, position, getData().get(position), view);
                    }
                    break;
                case R.id.iv_sayhello:
                    if (listener != null) {
                        listener.onTripleEvent(4, ((UserDetail) getData().get(position)).timestamp, null, null);
                    }
                    break;
                case R.id.iv_video_ico:
                    if (listener != null) {
                        listener.onTripleEvent(2, getData().get(position), null, null);
                    }
                    break;
                case R.id.iv_call_ico:
                    if (listener != null) {
                        listener.onTripleEvent(3, getData().get(position), null, null);
                    }
                    break;
            }
        }
    };

    @Override
    public void setActionListener(TripleArgEventCallback listener) {
        this.listener = listener;
    }

    protected void bindItem(BaseViewHolder holder, UserDetail user) {
        RoundImageView userIcon = (RoundImageView) holder.getView(R.id.iv_user_icon);
        // All four corners get radius 15.
        userIcon.setCornerRadius(15, 15, 15, 15);
        // The value handed to the image loader is user.nickname, with load type 1.
        ImageLoaderUtil.loadWithType(context, 1, (ImageView) userIcon, (Object) user.nickname);

        FaceHelper.setDefaultText((TextView) holder.getView(R.id.tv_user_nickname), user.name);
        Drawable sex_drawable;
        // memberType 1 selects the male icon and background; any other value, including 0, selects
        // the female ones.
        if (user.memberType == 1) {
            sex_drawable = UiUtils.getDrawable(R.drawable.ico_sex_male_while);
            holder.getView(R.id.tv_user_sex).setBackgroundResource(R.drawable.shape_round_sex_man);
        } else {
            sex_drawable = UiUtils.getDrawable(R.drawable.ico_sex_female_while);
            holder.getView(R.id.tv_user_sex).setBackgroundResource(R.drawable.shape_round_sex_women);
        }
        // Scales the icon to 80 percent of its intrinsic size, truncated, so a 40 by 40 drawable
        // becomes 32 by 32. setCompoundDrawables draws with whatever bounds are set, which is why
        // they are set explicitly here.
        sex_drawable.setBounds(0, 0, (int) (0.8d * sex_drawable.getMinimumWidth()), (int) (0.8d * sex_drawable.getMinimumHeight()));
        ((TextView) holder.getView(R.id.tv_user_sex)).setCompoundDrawables(sex_drawable, null, null, null);
        ((TextView) holder.getView(R.id.tv_user_sex)).setText("" + user.sortOrder);

        // backgroundUrl is shown as text in the constellation label, and the label is hidden when
        // the value is null or empty.
        if (TextUtils.isEmpty(user.backgroundUrl)) {
            holder.getView(R.id.tv_user_constellation).setVisibility(View.GONE);
        } else {
            holder.setText(R.id.tv_user_constellation, String.valueOf(user.backgroundUrl));
            holder.getView(R.id.tv_user_constellation).setVisibility(View.VISIBLE);
        }
        if (user.voice != null) {
            if (user.voice.body != null) {
                FaceHelper.setDefaultText((TextView) holder.getView(R.id.tv_user_usersign), user.voice.body);
                holder.getView(R.id.tv_user_usersign).setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the signature's space in the layout.
                holder.getView(R.id.tv_user_usersign).setVisibility(View.INVISIBLE);
            }
            // The voice button appears only for clips longer than one second that have a non-empty
            // url. duration is in milliseconds and integer division truncates, so 4500 shows "4s",
            // while exactly 1000 hides the button.
            if (user.voice.duration > 1000L && !StringUtils.isEmptySafe(user.voice.url)) {
                holder.setText(R.id.tv_sound_duration, user.voice.duration / 1000L + "s");
                holder.getView(R.id.layout_sound_play).setVisibility(View.VISIBLE);
            } else {
                holder.getView(R.id.layout_sound_play).setVisibility(View.GONE);
            }
        } else {
            holder.getView(R.id.tv_user_usersign).setVisibility(View.INVISIBLE);
            holder.getView(R.id.layout_sound_play).setVisibility(View.GONE);
        }

        if (user.isStatusNormal()) {
            holder.getView(R.id.iv_real_ico).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.iv_real_ico).setVisibility(View.GONE);
        }
        // The video icon needs the adapter-wide switch, a non-null chatPrice and videoStatus 1;
        // the null check comes first so a missing chatPrice is never dereferenced.
        if (videoEnabled && user.chatPrice != null && user.chatPrice.videoStatus == 1) {
            holder.getView(R.id.iv_video_ico).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.iv_video_ico).setVisibility(View.GONE);
        }

        if (callEnabled && user.chatPrice != null && user.chatPrice.voiceStatus == 1) {
            holder.getView(R.id.iv_call_ico).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.iv_call_ico).setVisibility(View.GONE);
        }

        // An active guard gives the nickname the VIP color and shows the icon for privacy.level;
        // otherwise the color is set back to white because the TextView may be reused from a VIP
        // row.
        if (GuardPermission.isActiveGuard(user.privacy)) {
            ((TextView) holder.getView(R.id.tv_user_nickname)).setTextColor(UiUtils.getColor(R.color.app_default_user_vip));
            holder.setImageResource(R.id.iv_user_vip_ico, VipHelper.getVipIcon(user.privacy.level));
            holder.getView(R.id.iv_user_vip_ico).setVisibility(View.VISIBLE);
        } else {
            ((TextView) holder.getView(R.id.tv_user_nickname)).setTextColor(UiUtils.getColor(R.color.white));
            holder.getView(R.id.iv_user_vip_ico).setVisibility(View.GONE);
        }

        if (user.memberType == 1) {
            holder.setImageResource(R.id.iv_sayhello, R.drawable.btn_ico_say_hello_big);
        } else {
            holder.setImageResource(R.id.iv_sayhello, R.drawable.btn_ico_say_love_big);
        }
        if (user.isMemberActive()) {
            holder.getView(R.id.iv_pay_ico).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.iv_pay_ico).setVisibility(View.GONE);
        }

        UserLoginStatusLayout t_last_ativity = (UserLoginStatusLayout) holder.getView(R.id.tv_online_status);
        t_last_ativity.setType(user);

        // These are the ids itemClickListener handles; a child view not registered here never
        // reaches it.
        holder.addOnClickListener(R.id.layout_sound_play);
        holder.addOnClickListener(R.id.iv_sayhello);
        holder.addOnClickListener(R.id.iv_video_ico);
        holder.addOnClickListener(R.id.iv_call_ico);
    }

    @Override
    public int getDataCount() {
        // A null data list counts as zero rows.
        List<UserDetail> list = getData();
        return list == null ? 0 : list.size();
    }
}
