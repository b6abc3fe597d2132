/*
 * Shows a strip of rotating tip texts with a horn icon and a close control, whose behavior depends
 * on the mode set by the last show method. Each show method builds a list of BaseParam items from
 * preferences, the session user and string resources. It hands the list to the TextGalleryView and
 * returns whether anything is shown. The gallery reports back through galleryListener, which swaps
 * the close button for an authentication text link or hides the strip. The mode and targetId
 * fields are shared between the show methods and the click handlers, so the last show call decides
 * what a click does.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.BaseParam;
import com.torleto.client.platform.im.ChatSystemMessages;
import com.torleto.client.tools.TipUtils;
import com.torleto.client.vip.SystemUserHelper;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.mygallery.TextGalleryView;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class TipsGalleryLayout extends RelativeLayout {
    private Context context;

    private View rootView;

    private RelativeLayout contentLayout;
    private ImageView hornIcon;
    private ImageView closeButton;
    private TextView closeText;
    private TextGalleryView userGallery;

    /**
     * Stays 0 until a show method runs, and in mode 0 close hides the strip. showDynamicTips,
     * showContributeTips, showCoterieTips and showAlbumTips set 1, where close opens the rule
     * dialog. showChatTips sets 2, where close posts an event and the text link sends a chat
     * system message. showPersonalTips and showUserCardTips leave it unchanged.
     */
    private int mode = 0;
    /**
     * Holds the boxed long uid from showChatTips; the (long) casts in the click handler unbox it,
     * so it must be set before a mode 2 or 3 text click or the cast fails on null.
     */
    private Object targetId;

    public TipsGalleryLayout(Context context) {
        super(context);

        this.context = context;

        init(context);
    }

    public TipsGalleryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        init(context);
    }

    public TipsGalleryLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        init(context);
    }

    private void init(Context context) {
        if (rootView == null) {
            rootView = View.inflate(this.context, R.layout.layout_tips_gallery, this);
        }

        contentLayout = rootView.findViewById(R.id.rll_layout);
        hornIcon = rootView.findViewById(R.id.iv_horn);
        closeButton = rootView.findViewById(R.id.btn_close);
        closeText = rootView.findViewById(R.id.tv_btn_close);
        userGallery = rootView.findViewById(R.id.tgv_user_list);
        // galleryListener is a field initializer, which runs before the constructor body, so it is
        // already non-null when passed here.
        userGallery.setClickListener(galleryListener);

        initClickListeners();
    }

    private void initClickListeners() {
        View.OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.btn_close) {
                    // In mode 1 the close button asks the user to accept the posting rules instead
                    // of hiding the strip.
                    if (mode == 1) {
                        if (userGallery != null) {
                            showTopWarningDialog();
                        }
                    } else if (mode == 2) {
                        // Mode 2 keeps the strip visible and only posts an event on the bus;
                        // whatever is registered for code 179 decides what follows.
                        Intent intent = new Intent();
                        intent.putExtra("nofince", 183);
                        EventBus.getDefault().postTo(179, intent);
                    } else {
                        // Mode 0 hides the strip and stops gallery scrolling through reset().
                        setVisibility(View.GONE);
                        reset();
                    }
                } else if (id == R.id.tv_btn_close) {
                    if (mode == 2) {
                        // Acts only when galleryListener last tagged the text with index 2, the
                        // first authentication prompt; the instanceof check guards the unboxing
                        // cast. It then switches to the repeat wording, asks the gallery to set
                        // item 0 to state 3 and creates a chat system message for the stored uid.
                        if (closeText.getTag() instanceof Integer && ((int) closeText.getTag() == 2)) {
                            closeButton.setVisibility(View.INVISIBLE);
                            closeText.setVisibility(VISIBLE);
                            closeText.setText(UiUtils.getString(R.string.invitation_authentication_again));
                            userGallery.updateItemText(0, 3);

                            ChatSystemMessages.createMessage((long) targetId);
                        }
                    } else if (mode == 3) {
                        ChatSystemMessages.createMessage((long) targetId);
                    }
                }
            }

        };

        closeButton.setOnClickListener(onClickListener);
        closeText.setOnClickListener(onClickListener);
    }

    /**
     * Replaces the gallery's items; each show method builds its list and passes it here.
     */
    public void setDataList(List<BaseParam> infoList) {
        if (userGallery != null) {
            userGallery.setItems(infoList);
        }
    }

    public void setIsMarquee(boolean isMarquee) {
        if (userGallery != null) {
            userGallery.setIsMarquee(isMarquee);
        }
    }

    public void setTextColor(int color) {
        if (userGallery != null) {
            userGallery.setTextColor(color);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the icon's space in the layout.
     */
    public void setHornVisible(boolean visible) {
        if (visible) {
            hornIcon.setVisibility(View.VISIBLE);
        } else {
            hornIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stops gallery scrolling; every hide path in this class calls it right after
     * setVisibility(GONE).
     */
    public void reset() {
        if (userGallery != null) {
            userGallery.stopScroll();
        }
    }

    /**
     * Calls the gallery's resumeScroll; the gallery's stopScroll is reached through reset()
     * instead.
     */
    public void stopScroll() {
        if (userGallery != null) {
            userGallery.resumeScroll();
        }
    }

    public void startScroll() {
        if (userGallery != null) {
            userGallery.destroy();
        }
    }

    /**
     * Receives events from the gallery. For what 1, v1 carries the current item's index as an
     * Integer, and any other type fails the cast. Index 1 hides both controls, and 2 and 3 show
     * the lavender authentication link in first or repeat wording, tagged with the index. Any
     * other index shows the plain close button. For what 2 the strip hides and scrolling stops.
     */
    TripleArgEventCallback galleryListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int what, Object v1, Object v2, Object v3) {
            switch (what) {
                case 1:
                    if(v1 != null) {
                        int index = (int)v1;

                        if(index == 1) {
                            closeButton.setVisibility(INVISIBLE);
                            closeText.setVisibility(INVISIBLE);
                        } else if (index == 2) {
                            closeButton.setVisibility(INVISIBLE);
                            closeText.setVisibility(VISIBLE);
                            closeText.setText(UiUtils.getString(R.string.invitation_authentication));
                            closeText.setTextColor(UiUtils.getColor(com.torleto.jtycore.R.color.lavender));
                            // The tag is read by the text click handler, which only responds to 2.
                            closeText.setTag(index);
                        } else if (index == 3) {
                            closeButton.setVisibility(INVISIBLE);
                            closeText.setVisibility(VISIBLE);
                            closeText.setText(UiUtils.getString(R.string.invitation_authentication_again));
                            closeText.setTextColor(UiUtils.getColor(com.torleto.jtycore.R.color.lavender));
                            closeText.setTag(index);
                        } else {
                            closeButton.setVisibility(VISIBLE);
                            closeText.setVisibility(INVISIBLE);
                        }
                    }

                    break;
                case 2:
                    setVisibility(View.GONE);
                    reset();

                    break;
            }
        }
    };

    /**
     * Only OK has an effect. It stores the accepted-rule flag, so later showDynamicTips,
     * showContributeTips and showCoterieTips calls leave out their rule tip. It also posts an
     * event with extra 170 to bus code 189.
     */
    void showTopWarningDialog() {
        PickDialog dialog = new PickDialog(getContext());
        dialog.setTitle(R.string.diao_title_string);
        dialog.setMessageRes(R.string.user_dynamic_top_warning_dialog);
        dialog.setCancelable(true);
        dialog.setButtonsWithListener(DialogType.ok_cancel,
                new PickDialog.PickListener() {
                    @Override
                    public void onPick(DialogPick pick, PickDialog pickDialog, Object v1, Object v2) {
                        if (pick == DialogPick.ok) {
                            UserTipsPrefs.setDynamicRule(true);

                            Intent intent = new Intent();
                            intent.putExtra("nofince", 170);
                            EventBus.getDefault().postTo(189, intent);
                        }
                    }
                });

        dialog.show();
    }

    /**
     * Builds the chat screen tips for the conversation with uid. For a non-system uid the list
     * starts with the session user's profile tip, or, when that is null and allTips is set, uid's
     * real-name tip. The chat_top_tips strings follow when allTips is set. For example, a
     * non-system uid with allTips, no profile tip, a real-name tip and a two-entry array gives
     * four items. The green talk tip is appended in every case, so the list is never empty and
     * this returns true.
     */
    public boolean showChatTips(long uid, boolean allTips) {
        mode = 2;
        targetId = uid;

        List<BaseParam> infoList = new ArrayList<>();

        if (!SystemUserHelper.isSystemUser(uid)) {
            // The profile tip is looked up for the logged-in user, not for uid.
            BaseParam info = TipUtils.getProfileTip(UserSession.userId);

            if (info != null) {
                infoList.add(info);
            } else {
                if(allTips) {
                    info = TipUtils.getRealNameTip(uid);

                    if (info != null)
                        infoList.add(info);
                }
            }

            // 聊天顶部的提示列表
            if(allTips) {
                String[] tips = UiUtils.getStringArray(com.torleto.jtycore.R.array.chat_top_tips);

                for (String tip : tips) {
                    info = new BaseParam();
                    info.name = tip;

                    infoList.add(info);
                }
            }
        }

        // 绿色文明提示
        BaseParam talkTip = new BaseParam();
        talkTip.name = UiUtils.getString(R.string.chating_talk_green);
        talkTip.kind = 1;

        infoList.add(talkTip);

        if(infoList.size() > 0) {
            setDataList(infoList);

            return true;
        }

        return false;
    }

    /**
     * Builds the feed screen tips: the session user's profile tip, then the posting rule reminder
     * until the user accepts the rules in showTopWarningDialog. With neither, the strip hides
     * itself and false is returned.
     */
    public boolean showDynamicTips() {
        mode = 1;

        List<BaseParam> infoList = new ArrayList<>();
        BaseParam info;

        info = TipUtils.getProfileTip(UserSession.userId);

        if (info != null) {
            info.kind = 1;
            infoList.add(info);
        }

        // 动态规则提醒
        if(!UserTipsPrefs.isDynamicRule()) {
            String content = UiUtils.getString(R.string.user_dynamic_top_warning);
            info = new BaseParam();
            info.kind = 1;
            info.hint = "open_dynamic_rule";
            info.name = content;

            infoList.add(info);
        }

        if(infoList.size() > 0) {
            setDataList(infoList);
        } else {
            setVisibility(View.GONE);
            reset();

            return false;
        }

        return true;
    }

    /**
     * Works like showDynamicTips without the rule reminder, and it leaves mode unchanged, so the
     * close button keeps the behavior of the previous show call, or mode 0 if there was none.
     */
    public boolean showPersonalTips() {
        List<BaseParam> infoList = new ArrayList<>();
        BaseParam info;

        info = TipUtils.getProfileTip(UserSession.userId);

        if (info != null) {
            info.kind = 1;
            infoList.add(info);
        }

        if(infoList.size() > 0) {
            setDataList(infoList);
        } else {
            setVisibility(View.GONE);
            reset();

            return false;
        }

        return true;
    }

    /**
     * Shares the isDynamicRule flag with showDynamicTips and showCoterieTips, so accepting the
     * rules once removes the reminder from all three.
     */
    public boolean showContributeTips() {
        mode = 1;

        List<BaseParam> infoList = new ArrayList<>();
        BaseParam info;

        // 动态投稿规则
        if(!UserTipsPrefs.isDynamicRule()) {
            String content = UiUtils.getString(R.string.user_dynamic_contribute_top_warning);
            info = new BaseParam();
            info.kind = 1;
            info.hint = "open_dynamic_rule_case";
            info.name = content;

            infoList.add(info);
        }

        if(infoList.size() > 0) {
            setDataList(infoList);
        } else {
            setVisibility(View.GONE);
            reset();

            return false;
        }

        return true;
    }

    /**
     * The second warning is added unconditionally, so this always has at least one item and
     * returns true; only the first item depends on the rules flag.
     */
    public boolean showCoterieTips() {
        mode = 1;

        List<BaseParam> infoList = new ArrayList<>();
        BaseParam info;

        // 话题投稿规则
        if(!UserTipsPrefs.isDynamicRule()) {
            String content = UiUtils.getString(R.string.user_topic_contribute_top_warning);
            info = new BaseParam();
            info.kind = 1;
            info.hint = "open_coterie_rule_case";
            info.name = content;

            infoList.add(info);
        }

        String content2 = UiUtils.getString(R.string.user_topic_contribute_top_warning2);
        info = new BaseParam();
        info.kind = 1;
        info.name = content2;

        infoList.add(info);

        if(infoList.size() > 0) {
            setDataList(infoList);
        } else {
            setVisibility(View.GONE);
            reset();

            return false;
        }

        return true;
    }

    /**
     * Leaves mode unchanged, like showPersonalTips.
     */
    public boolean showUserCardTips() {
        List<BaseParam> infoList = new ArrayList<>();
        BaseParam info;

        info = TipUtils.getProfileTip(UserSession.userId);

        if (info != null) {
            info.kind = 1;
            infoList.add(info);
        }

        info = TipUtils.getSoulMatchTip();

        if (info != null) {
            infoList.add(info);
            // Setting hint after the add still reaches the listed item, because the list holds the
            // same object.
            info.hint = "open_userCard";
        }

        if(infoList.size() > 0) {
            setDataList(infoList);
        } else {
            setVisibility(View.GONE);
            reset();

            return false;
        }

        return true;
    }

    /**
     * 个人中心相册Tips
     */
    public boolean showAlbumTips() {
        // A single fixed item is always added, so this returns true.
        mode = 1;

        List<BaseParam> infoList = new ArrayList<>();
        BaseParam info;

        String content = UiUtils.getString(R.string.main_me_setting_item_album_tips);
        info = new BaseParam();
        info.kind = 1;
        info.hint = "";
        info.name = content;

        infoList.add(info);

        if (infoList.size() > 0) {
            setDataList(infoList);
        } else {
            setVisibility(View.GONE);
            reset();
            return false;
        }
        return true;
    }
}
