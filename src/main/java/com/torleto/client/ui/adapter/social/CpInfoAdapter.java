/*
 * Builds profile cards from UserDetail items. A positive userId produces a card with cover image,
 * profile details and follow, chat, like and call buttons, while a zero or negative userId
 * produces a hint card with one bottom button. Each clickable view stores the row's adapter
 * position as its tag and shares one clickListener, which maps the view id to a numbered event and
 * sends the tag to the TripleArgEventCallback set through registerListener. Follow state comes
 * from ChatCache and like state from the overlay store in StoreRegistry, both keyed by userId. The
 * buttons are hidden on the signed-in user's own card.
 */
package com.torleto.client.ui.adapter.social;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.cache.ItemSettings;
import com.torleto.client.cache.StoreRegistry;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.RoundImageView;
import com.torleto.client.widget.UserLoginStatusLayout;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

public class CpInfoAdapter extends BaseQuickAdapter {
    private Context context;
    /**
     * Null until registerListener is called; clicks are dropped while it is null.
     */
    TripleArgEventCallback listener = null;

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        bindItem(helper, (UserDetail) item);
    }

    public CpInfoAdapter(Context context, @Nullable List<UserDetail> data) {
        super(R.layout.adapter_cpinfo, data);
        this.context = context;
    }

    public void registerListener(TripleArgEventCallback listener) {
        this.listener = listener;
    }

    protected void bindItem(BaseViewHolder holder, UserDetail user) {

        android.view.ViewGroup.LayoutParams layoutParams = ((RelativeLayout) holder.getView(R.id.layout_content)).getLayoutParams();
        // Card width and header height are both 75 percent of ScreenAdapter.screenWidth, which
        // makes the cover square; on a 1080-pixel screen both become 810.
        layoutParams.width = (int) (ScreenAdapter.screenWidth * 0.75);
        RoundImageView rivHeader = (RoundImageView) holder.getView(R.id.ui_user_header);
        android.view.ViewGroup.LayoutParams lp = rivHeader.getLayoutParams();
        lp.height = (int) (ScreenAdapter.screenWidth * 0.75);
        rivHeader.setCornerRadius(15, 15, 0, 0);

        // Each branch sets the visibility of all four regions, because a recycled view may last
        // have shown the other kind of card.
        if (user.userId > 0) {
            holder.getView(R.id.layout_bottom).setVisibility(View.GONE);
            holder.getView(R.id.layout_two_btn).setVisibility(View.VISIBLE);
            holder.getView(R.id.rll_content).setVisibility(View.VISIBLE);
            holder.getView(R.id.ui_user_header).setVisibility(View.VISIBLE);
            // Loads privilege.coverUrl into the header with load type 2 and radius 0.
            ImageLoaderUtil.loadWithTypeAndRadius(context, 2,
                    rivHeader, user.privilege.coverUrl, 0);

            // memberType 1 shows the hello button image and any other value the love one; the same
            // test picks the sex badge below.
            if (user.memberType == 1) {
                holder.setImageResource(R.id.iv_left_btn, R.drawable.btn_ico_say_hello_big);
            } else {
                holder.setImageResource(R.id.iv_left_btn, R.drawable.btn_ico_say_love_big);
            }

            FaceHelper.setFaceText((TextView) holder.getView(R.id.tv_user_name), user.name);

            // The leading space separates the sortOrder text from the compound icon.
            holder.setText(R.id.tv_user_sex, " " + String.valueOf(user.sortOrder));
            Drawable sex_drawable;
            if (user.memberType == 1) {
                sex_drawable = UiUtils.getDrawable(R.drawable.ico_sex_male_while);
                holder.setBackgroundRes(R.id.tv_user_sex, R.drawable.shape_round_sex_man);
            } else {
                sex_drawable = UiUtils.getDrawable(R.drawable.ico_sex_female_while);
                holder.setBackgroundRes(R.id.tv_user_sex, R.drawable.shape_round_sex_women);
            }

            // The sex icon here keeps its full intrinsic size. Explicit bounds are set because
            // setCompoundDrawables draws with whatever bounds the drawable has.
            sex_drawable.setBounds(0, 0, sex_drawable.getMinimumWidth(), sex_drawable.getMinimumHeight());
            ((TextView) holder.getView(R.id.tv_user_sex)).setCompoundDrawables(sex_drawable, null, null, null);

            if (!StringUtils.isEmptySafe(user.backgroundUrl)) {
                holder.setText(R.id.tv_user_constellation, user.backgroundUrl);
                holder.setVisible(R.id.tv_user_constellation, true);
            } else {
                holder.setVisible(R.id.tv_user_constellation, false);
            }

            // A missing voice or an empty body falls back to the card_user_lazy string.
            if (user.voice != null && !StringUtils.isEmptySafe(user.voice.body)) {
                FaceHelper.setFaceText((TextView) holder.getView(R.id.tv_user_sign), user.voice.body);
            } else {
                holder.setText(R.id.tv_user_sign, UiUtils.getString(R.string.card_user_lazy));
            }

            if (user.isStatusNormal()) {
                holder.getView(R.id.iv_real_ico).setVisibility(View.VISIBLE);
            } else {
                holder.getView(R.id.iv_real_ico).setVisibility(View.GONE);
            }

            if (user.isMemberActive()) {
                holder.getView(R.id.iv_pay_ico).setVisibility(View.VISIBLE);
            } else {
                holder.getView(R.id.iv_pay_ico).setVisibility(View.GONE);
            }

            // 关注
            if (user.userId == UserSession.userId.longValue()) {
                // On the viewer's own card the button is made INVISIBLE, which keeps its space in
                // the layout.
                holder.getView(R.id.btn_follow).setVisibility(View.INVISIBLE);
            } else {
                holder.getView(R.id.btn_follow).setVisibility(View.VISIBLE);
                // Both the followed and the not-followed branch set the icon, the label and the
                // background, so a reused card never mixes the two states.
                if (ChatCache.getInstance().isFollowing(user.userId)) {
                    ((ImageView) holder.getView(R.id.iv_btn_follow)).setImageDrawable(UiUtils.getDrawable(R.drawable.tar_me_press));
                    holder.setText(R.id.tv_btn_follow, UiUtils.getString(R.string.public_follow_had));
                    holder.setBackgroundRes(R.id.btn_follow, R.drawable.btn_super_event_dis_bg);
                } else {
                    ((ImageView) holder.getView(R.id.iv_btn_follow)).setImageDrawable(UiUtils.getDrawable(R.drawable.btn_cp_fllow_ico));
                    holder.setText(R.id.tv_btn_follow, UiUtils.getString(R.string.public_follow));
                    holder.setBackgroundRes(R.id.btn_follow, R.drawable.btn_super_event_bg);
                }
            }

            // 聊天
            if (user.userId == UserSession.userId.longValue()) {
                holder.getView(R.id.btn_chat).setVisibility(View.INVISIBLE);
            } else {
                holder.getView(R.id.btn_chat).setVisibility(View.VISIBLE);
            }

            // 点赞
            if (user.userId == UserSession.userId.longValue()) {
                holder.getView(R.id.btn_like).setVisibility(View.INVISIBLE);
            } else {
                holder.getView(R.id.btn_like).setVisibility(View.VISIBLE);
                // The overlay store entry is looked up by userId with true as the second argument;
                // a null or inactive entry shows the not-liked image.
                ItemSettings settings = StoreRegistry.getOverlayStore().getEntry(user.userId, true);
                if (settings != null && settings.active) {
                    ((ImageView) holder.getView(R.id.btn_like)).setImageDrawable(UiUtils.getDrawable(R.drawable.btn_cp_priase));
                } else {
                    ((ImageView) holder.getView(R.id.btn_like)).setImageDrawable(UiUtils.getDrawable(R.drawable.btn_cp_priase_not));
                }
            }

            UserLoginStatusLayout t_last_ativity = (UserLoginStatusLayout) holder.getView(R.id.tv_online_status);
            t_last_ativity.setType(user);

            // The tags hold the adapter position at bind time. clickListener forwards the tag, so
            // the host receives a position rather than the UserDetail and must resolve it against
            // the current data.
            holder.getView(R.id.btn_chat).setTag(holder.getAdapterPosition());
            holder.getView(R.id.btn_follow).setTag(holder.getAdapterPosition());
            holder.getView(R.id.btn_like).setTag(holder.getAdapterPosition());
            holder.getView(R.id.layout_content).setTag(holder.getAdapterPosition());
            holder.getView(R.id.btn_call).setTag(holder.getAdapterPosition());

            // All five views share one listener, which tells them apart by view id.
            holder.getView(R.id.btn_chat).setOnClickListener(clickListener);
            holder.getView(R.id.btn_follow).setOnClickListener(clickListener);
            holder.getView(R.id.btn_like).setOnClickListener(clickListener);
            holder.getView(R.id.layout_content).setOnClickListener(clickListener);
            holder.getView(R.id.btn_call).setOnClickListener(clickListener);
        } else {
            holder.getView(R.id.layout_bottom).setVisibility(View.VISIBLE);
            holder.getView(R.id.layout_two_btn).setVisibility(View.INVISIBLE);
            holder.getView(R.id.rll_content).setVisibility(View.INVISIBLE);
            holder.getView(R.id.ui_user_header).setVisibility(View.INVISIBLE);
            // This is the placeholder card's only tap target; it sends event 4 without a tag.
            holder.getView(R.id.layout_bottom).setOnClickListener(clickListener);

            // A non-positive id marks a placeholder card: 0 = no user, -2 = error text in name
            switch ((int) user.userId) {
                // Any other non-positive id, such as -1, matches no case and leaves tv_err_hint as
                // it was.
                case 0:
                    holder.setText(R.id.tv_err_hint, R.string.card_no_user_hint);
                    break;
                case -2:
                    holder.setText(R.id.tv_err_hint, user.name);
                    break;
            }

        }
    }

    // Event codes: 1 follow, 2 chat, 3 like, 4 find users, 5 detail, 6 call
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // With no listener registered, the click is ignored.
            if (listener != null) {
                switch (view.getId()) {
                    // For the card buttons, the tag passed on is the Integer position stored in
                    // bindItem.
                    case R.id.btn_follow: {
                        listener.onTripleEvent(1, view.getTag(), null, null);
                        break;
                    }
                    case R.id.btn_chat: {
                        listener.onTripleEvent(2, view.getTag(), null, null);
                        break;
                    }
                    case R.id.btn_like: {
                        listener.onTripleEvent(3, view.getTag(), null, null);
                        break;
                    }
                    case R.id.btn_call: {
                        listener.onTripleEvent(6, view.getTag(), null, null);
                        break;
                    }
                    case R.id.layout_content: {
                        listener.onTripleEvent(5, view.getTag(), null, null);
                        break;
                    }
                    case R.id.layout_bottom: {
                        listener.onTripleEvent(4, null, null, null);
                        break;
                    }
                }
            }

        }
    };


}
