/*
 * Builds a one-off tip dialog and handles its buttons. An integer tip type, fixed at construction,
 * chooses both the layout and the button behavior. The constructor inflates a shell layout and
 * calls setupContent, which sends the type to one show* builder. Each builder creates a
 * TipDialogView, adds its pieces to the content area and title slot, and routes its clicks to
 * actionListener. When the dialog is shown, content is retried if the first build failed, buttons
 * are bound and the window is centered at screen width. A click saves a tip preference, navigates,
 * or forwards a numbered event to the caller's listener, and each actionListener path then calls
 * cancel, which resumes the task dispatcher.
 */
package com.torleto.client.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.ConfigStore;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.task.dispatch.TaskDispatcher;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.TipDialogView;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.vip.ChatCache;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

public class TipsDialog extends BaseDialog {
    /**
     * Kept for inflating views and starting navigation from button handlers, which run long after
     * construction.
     */
    private Context context;
    private RelativeLayout rootView = null;
    /**
     * Created by whichever show* builder runs, so it stays null for types that setupContent
     * rejects; actionListener and showGuardGiftTip both read it.
     */
    private TipDialogView dialogHelper;
    private ImageView helpButton;
    private ImageView closeButton;
    private LinearLayout contentLayout;
    private RelativeLayout layoutView;
    /**
     * Selects the builder in setupContent and also the branch in actionListener, so the two
     * switches must agree on the meaning of each value.
     */
    private int tipType = 0;
    /**
     * Optional caller callback; every forward in actionListener checks it for null, so a dialog
     * with no listener still closes normally.
     */
    private TripleArgEventCallback listener;
    /**
     * Meaning depends on the tip type: a UserDetail for 11, 12, 18 and 19, a call duration Integer
     * for 14 to 17, a Boolean for 20, and an opaque payload forwarded as-is for 5 and 9.
     */
    private Object data;
    /**
     * Only read for types 14 to 17, where an Integer 1 picks the video label and any other Integer
     * picks audio.
     */
    private Object extra;//附加参数
    /**
     * Result of the constructor's setupContent call; show retries the build when this is false.
     */
    private boolean contentValid;

    /**
     * Receives the TipDialogView's button events and translates them per tip type. Event 1 runs
     * the type's main action, event 2 forwards the alternative choice for two-button tips, and
     * event 3 only acts for type 10. Each event type ends by cancelling the dialog.
     */
    TripleArgEventCallback actionListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int eventType, Object obj, Object arg2, Object arg3) {
            switch (eventType) {
                // The listener is read at click time, not when this object is created, so a
                // listener attached through setListener after construction is still used.
                case 1:
                    switch (TipsDialog.this.tipType) {
                        case 1:
                            // The preference is written only when the box is ticked, so the stored
                            // value is always true here; an unticked box leaves any earlier stored
                            // value alone.
                            if (TipsDialog.this.dialogHelper.isChecked()) {
                                UserTipsPrefs.setAlbumContributeAgree(TipsDialog.this.dialogHelper.isChecked());
                            }
                            break;
                        case 2:
                            if (TipsDialog.this.dialogHelper.isChecked()) {
                                UserTipsPrefs.setDynamicContributeAgree(TipsDialog.this.dialogHelper.isChecked());
                            }
                            break;
                        case 3:
                            if (TipsDialog.this.dialogHelper.isChecked()) {
                                UserTipsPrefs.setCoterieContributeAgree(TipsDialog.this.dialogHelper.isChecked());
                            }
                            break;
                        case 5:
                            // Unlike the checkbox types, this type records its preference
                            // unconditionally and forwards event 7 with the original data object.
                            UserTipsPrefs.enableUserAccstedGift();
                            if (null != TipsDialog.this.listener) {
                                TipsDialog.this.listener.onTripleEvent(7, TipsDialog.this.data, null, null);
                            }
                            break;
                        case 6:
                            if (null != listener) {
                                listener.onTripleEvent(1, null, null, null);
                            }
                            break;
                        case 7:
                            if (TipsDialog.this.dialogHelper.isChecked()) {
                                UserTipsPrefs.enableUserTipsTaskList();
                            }
                            break;
                        case 8:
                            if (TipsDialog.this.dialogHelper.isChecked()) {
                                UserTipsPrefs.enableUserTipsAskForPhoto();
                            }
                            if (null != listener) {
                                listener.onTripleEvent(3, null, null, null);
                            }
                            break;
                        case 9:
                            if (TipsDialog.this.dialogHelper.isChecked()) {
                                UserTipsPrefs.enableUserTipsSelectPhoto();
                            }
                            if (null != listener) {
                                listener.onTripleEvent(4, data, null, null);
                            }
                            break;
                        case 10:
                            //开通女神
                            TaskDispatcher.getInstance().removeStale();
                            // Stale dispatcher tasks are cleared before leaving for the routine
                            // task screen; the cancel that follows then resumes the dispatcher.
                            DeepLinkRouter.navigate(context, ServerTag.open_user_routine_task,
                                    IntentFactory.nofince17TypeIntent());
                            break;
                        // Both call tips forward the callee's timestamp, as event 5 for types 12
                        // and 19 and event 6 for types 11 and 18, and only when data is a
                        // UserDetail.
                        case 12:
                        case 19:
                            if (null != listener) {
                                if (data instanceof UserDetail) {
                                    listener.onTripleEvent(5, ((UserDetail) data).timestamp, null, null);
                                }
                            }
                            break;
                        case 11:
                        case 18:
                            if (null != listener) {
                                if (data instanceof UserDetail) {
                                    listener.onTripleEvent(6, ((UserDetail) data).timestamp, null, null);
                                }
                            }
                            break;
                        // This case has no break, so type 13 sends event 8 and then continues into
                        // the case 14 to 17 code, which sends event 1 as well.
                        case 13:
                            //特权
                            if (null != listener) {
                                listener.onTripleEvent(8, null, null, null);
                            }
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                            //密碎主 去认证 按钮点击事件
                            if (null != listener) {
                                listener.onTripleEvent(1, null, null, null);
                            }
                            break;
                        case 20:
                            ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, context, null);
                            break;
                    }
                    // Runs for every tip type, including types that match no branch above, so
                    // event 1 always dismisses the dialog.
                    cancel();
                    break;
                // Only types 6 and 14 to 17 forward event 2 to the caller; for other types the
                // event just closes the dialog.
                case 2:
                    switch (tipType) {
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                            //密碎主 继续聊天 按钮点击事件
                            if (null != listener) {
                                listener.onTripleEvent(2, null, null, null);
                            }
                            break;
                        case 6:
                            if (null != listener) {
                                listener.onTripleEvent(2, null, null, null);
                            }
                            break;
                    }
                    cancel();
                    break;
                // Only the type 10 tip reacts to event 3, opening the mark-money route before
                // closing.
                case 3:
                    if (tipType == 10) {
                        DeepLinkRouter.navigate(TipsDialog.this.getContext(), ServerTag.open_mark_money, null);
                    }
                    cancel();
                    break;
            }
        }
    };

    /**
     * Convenience form for tip types that need no data or extra argument.
     */
    public TipsDialog(Context context, int type) {
        this(context, type, null, null);
    }

    /**
     * Builds the whole view tree up front, so content exists before onCreate attaches rootView. A
     * null context stops construction before any view is inflated.
     */
    public TipsDialog(Context context, int type, Object data, Object extra) {
        super(context);
        if (rootView != null || context == null) {
            return;
        }
        this.context = context;
        tipType = type;
        this.data = data;
        this.extra = extra;
        // Inflated with no parent, so layout params are assigned by hand here and again in
        // onCreate.
        rootView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dialog_tips, null);
        layoutView = (RelativeLayout) rootView.findViewById(R.id.layout_view);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.layout_content);
        helpButton = (ImageView) rootView.findViewById(R.id.btn_help);
        closeButton = (ImageView) rootView.findViewById(R.id.btn_close);

        // Centers the inner layout vertically and horizontally inside the root and lets it grow to
        // its content height.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutView.setLayoutParams(params);

        // Returns false when the type is unknown or the data object is the wrong kind; show uses
        // this to decide whether to retry.
        contentValid = setupContent();
    }

    /**
     * Returns this so calls can be chained, for example new TipsDialog(ctx,
     * 6).setListener(cb).show().
     */
    public TipsDialog setListener(TripleArgEventCallback listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Dispatches the tip type to one builder and reports whether content was built. Types 11, 12,
     * 18 and 19 return false before adding any views when data is not a UserDetail, so a later
     * retry after setData starts from a clean layout. Type 4 and any unlisted value fall to
     * default and return false.
     */
    private boolean setupContent() {
        switch (tipType) {
            // Types 1, 2 and 3 share the same text; they differ only in which preference
            // actionListener saves.
            case 1:
            case 2:
            case 3:
                showIKnowTip(UiUtils.getString(R.string.user_dynamic_contribute_hint));
                break;
            case 7:
                showIKnowTip(UiUtils.getString(R.string.task_tips_hint));
                break;
            // Type 6 is the only tip that shows the help button and the only one that inflates the
            // guard content view used by showGuardGiftTip.
            case 6:
                helpButton.setVisibility(View.VISIBLE);
                showTwoButtonTip();
                break;
            case 8:
                showIKnowTip(UiUtils.getString(R.string.ask_for_photo_send_hint));
                break;
            case 9:
                showIKnowTip(UiUtils.getString(R.string.ask_for_photo_select_phone));
                break;
            case 5:
                showAccostedTip();
                break;
            case 10:
                showGoddessTip();
                break;
            case 11:
                // Type 11 builds a call tip with callType 2 and type 12 with callType 1;
                // showCallTip treats 1 as voice and anything else as video.
                if (data instanceof UserDetail) {
                    showCallTip((UserDetail) data, 2);
                    break;
                } else {
                    return false;
                }
            case 12:
                if (data instanceof UserDetail) {
                    showCallTip((UserDetail) data, 1);
                    break;
                } else {
                    return false;
                }
            case 13:
                showPrivilegeTip();
                break;
            case 14:
                // The continue-call line appears only when data is a positive Integer duration and
                // extra is an Integer. For example, data 30 and extra 1 format the hint with the
                // video label and 30; data 0 or a non-Integer extra skips to the single-line
                // version below.
                if (null != data && data instanceof Integer && null != extra && extra instanceof Integer) {
                    int duration = (Integer) data;
                    if (duration > 0) {
                        int callType = ((Integer) extra) == 1 ? R.string.calling_chat_model_video : R.string.calling_chat_model_audio;
                        String hint = UiUtils.formatString(R.string.chating_women_continue_call, UiUtils.getString(callType), duration);
                        showMisuiTip(UiUtils.getString(R.string.chating_women_me_no_real), UiUtils.getString(R.string.get_certified_right_away), hint);
                        break;
                    }
                }
                // Reached on break-less fall-out from the check above, giving the same title and
                // button without the second line.
                showMisuiTip(UiUtils.getString(R.string.chating_women_me_no_real), UiUtils.getString(R.string.get_certified_right_away), null);
                break;
            case 15:
                // Same duration and extra rules as type 14, with the no-avatar title and its own
                // button text.
                if (null != data && data instanceof Integer && null != extra && extra instanceof Integer) {
                    int duration = (Integer) data;
                    if (duration > 0) {
                        int callType = ((Integer) extra) == 1 ? R.string.calling_chat_model_video : R.string.calling_chat_model_audio;
                        String hint = UiUtils.formatString(R.string.chating_women_continue_call, UiUtils.getString(callType), duration);
                        showMisuiTip(UiUtils.getString(R.string.chating_women_me_no_head), UiUtils.getString(R.string.get_certified_right_away2), hint);
                        break;
                    }
                }
                showMisuiTip(UiUtils.getString(R.string.chating_women_me_no_head), UiUtils.getString(R.string.get_certified_right_away2), null);
                break;
            case 16:
                // Same duration and extra rules as type 14, with the system-authentication title
                // and button.
                if (null != data && data instanceof Integer && null != extra && extra instanceof Integer) {
                    int duration = (Integer) data;
                    if (duration > 0) {
                        int callType = ((Integer) extra) == 1 ? R.string.calling_chat_model_video : R.string.calling_chat_model_audio;
                        String hint = UiUtils.formatString(R.string.chating_women_continue_call, UiUtils.getString(callType), duration);
                        showMisuiTip(UiUtils.getString(R.string.chating_women_me_sysauth), UiUtils.getString(R.string.get_certified_right_away4), hint);
                        break;
                    }
                }
                showMisuiTip(UiUtils.getString(R.string.chating_women_me_sysauth), UiUtils.getString(R.string.get_certified_right_away4), null);
                break;
            case 17:
                // Same duration and extra rules as type 14; the title is formatted with an empty
                // argument array rather than read as a plain string.
                if (null != data && data instanceof Integer && null != extra && extra instanceof Integer) {
                    int duration = (Integer) data;
                    if (duration > 0) {
                        int callType = ((Integer) extra) == 1 ? R.string.calling_chat_model_video : R.string.calling_chat_model_audio;
                        String hint = UiUtils.formatString(R.string.chating_women_continue_call, UiUtils.getString(callType), duration);
                        showMisuiTip(UiUtils.formatString(R.string.chating_women_me_album_num, new Object[0]), UiUtils.getString(R.string.get_certified_right_away5), hint);
                        break;
                    }
                }
                showMisuiTip(UiUtils.formatString(R.string.chating_women_me_album_num, new Object[0]), UiUtils.getString(R.string.get_certified_right_away5), null);
                break;
            case 18:
                // Type 18 builds a social call tip with callType 2 and type 19 with callType 1,
                // again requiring a UserDetail.
                if (data instanceof UserDetail) {
                    showSocialCallTip((UserDetail) data, 2);
                    break;
                } else {
                    return false;
                }
            case 19:
                if (data instanceof UserDetail) {
                    showSocialCallTip((UserDetail) data, 1);
                    break;
                } else {
                    return false;
                }
            case 20:
                // Any data that is not a Boolean, including null, is treated as true and selects
                // the first-time text.
                showRealNameTip(data instanceof Boolean ? (boolean) data : true);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Called from show, so the handlers are attached whatever the tip type. The help button is
     * visible only for type 6, but it is always bound.
     */
    private void bindButtons() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btn_help:
                        // Opens the read-data screen without closing the dialog, unlike the close
                        // button.
                        ViewNavigator.getInstance().startView(ViewType.VReadData, context, IntentFactory.nofinceIntent(24));
                        break;
                    case R.id.btn_close:
                        cancel();
                        break;
                }
            }
        };
        closeButton.setOnClickListener(clickListener);
        helpButton.setOnClickListener(clickListener);
    }

    /**
     * Layout for the checkbox tips: text, checkbox and one button stacked in the content area,
     * with the title placed in the outer layout above it.
     */
    private void showIKnowTip(String contentText) {
        dialogHelper = new TipDialogView(context);
        contentLayout.addView(dialogHelper.inflateTextContentView(80, 0));
        contentLayout.addView(dialogHelper.inflateCheckboxView());
        contentLayout.addView(dialogHelper.inflateBtnView());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutView.addView(dialogHelper.inflateTitleView(), layoutParams);

        dialogHelper.setContent(contentText, false);
        // The content height depends on the wrapped line count, which is known only after layout.
        // The listener removes itself on first use because setLayoutParams triggers another layout
        // pass that would otherwise run it again. For example, four lines give a height of 260 +
        // 60 = 320 dp.
        dialogHelper.getContentText().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                dialogHelper.getContentText().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenAdapter.dpToPxInt(300), ScreenAdapter.dpToPxInt(260 + 15 * dialogHelper.getContentText().getLineCount()));
                params.setMargins(0, ScreenAdapter.dpToPxInt(20), 0, 0);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                contentLayout.setLayoutParams(params);
            }
        });
        dialogHelper.setBtnText(UiUtils.getString(R.string.iknow));
        dialogHelper.setListener(actionListener);
    }

    /**
     * Uses a background title inside the content area instead of the outer title view, and a fixed
     * 280 dp height since the text size is known.
     */
    private void showAccostedTip() {
        dialogHelper = new TipDialogView(context);
        contentLayout.addView(dialogHelper.inflateBgTitleView());
        contentLayout.addView(dialogHelper.inflateTextContentView(30, 0));
        contentLayout.addView(dialogHelper.inflateBtnView());

        dialogHelper.updateSayHiImage();
        dialogHelper.setContent(UiUtils.getString(R.string.accosted_dialog_hint), false);
        dialogHelper.setBtnText(UiUtils.getString(R.string.accosted_open_accosted));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenAdapter.dpToPxInt(300), ScreenAdapter.dpToPxInt(280));
        params.setMargins(0, ScreenAdapter.dpToPxInt(20), 0, 0);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        contentLayout.setLayoutParams(params);
        dialogHelper.setListener(actionListener);
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Builds only the views; their text is filled later by showGuardGiftTip, so the dialog shows
     * unfilled views until that is called.
     */
    private void showTwoButtonTip() {
        dialogHelper = new TipDialogView(context);
        contentLayout.addView(dialogHelper.inflateGuardContentView());
        contentLayout.addView(dialogHelper.inflateTwoBtnView());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutView.addView(dialogHelper.inflateTitleView(), layoutParams);
        dialogHelper.setListener(actionListener);
        closeButton.setVisibility(View.VISIBLE);
    }

    //守护打赏
    public void showGuardGiftTip(String content, String title, String btnRight, int giftType, String rat, String price, int btnCounts) {
        // Must be called after constructing with type 6, because only that type creates
        // dialogHelper with the guard content and two-button views. A btnCounts of 1 passes null
        // for the second button's labels; any other count fills all four.
        if (btnCounts == 1) {
            dialogHelper.setTwoBtnText(UiUtils.getString(R.string.guard_send_gift), null, UiUtils.getString(R.string.guard_i_am_vulgar_tycoon), null);
        } else {
            dialogHelper.setTwoBtnText(UiUtils.getString(R.string.guard_send_gift), UiUtils.getString(R.string.guard_chat_and_ta), UiUtils.getString(R.string.guard_i_am_vulgar_tycoon), UiUtils.getString(R.string.guard_i_am_sissy));
        }
        dialogHelper.setTitleInfo(title, null, btnRight);
        // The gift type is converted to text here, so the view receives only strings.
        dialogHelper.setGuardContent(content, String.valueOf(giftType), rat, price);
    }

    /**
     * Fixed 250 dp content height, applied after the first layout pass like the other builders.
     */
    private void showGoddessTip() {
        dialogHelper = new TipDialogView(context);
        contentLayout.addView(dialogHelper.inflateTextContentView(80, 0));
        contentLayout.addView(dialogHelper.inflateBtnView());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutView.addView(dialogHelper.inflateTitleView(), layoutParams);

        dialogHelper.setTitleInfo(null, UiUtils.getString(R.string.accout_goddess), null);
        // Unlike the plain tips, this passes true as the second setContent argument.
        dialogHelper.setContent(UiUtils.getString(R.string.sign_in_women_special_tips), true);
        dialogHelper.getContentText().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                dialogHelper.getContentText().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenAdapter.dpToPxInt(300), ScreenAdapter.dpToPxInt(250));
                params.setMargins(0, ScreenAdapter.dpToPxInt(20), 0, 0);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                contentLayout.setLayoutParams(params);
            }
        });
        closeButton.setVisibility(View.VISIBLE);
        dialogHelper.setBtnText(UiUtils.getString(R.string.app_goto));
        dialogHelper.setListener(actionListener);
    }

    /**
     * Reads the current user's member type from ChatCache and compares it with the callee's member
     * type. When the window config is 1, the current user is type 2 and the callee is type 1, a
     * fixed rate of 5 is shown. Otherwise the callee's voice or video price is used, falling back
     * to 5 for voice and 10 for video when chatPrice is null.
     */
    private void showCallTip(final UserDetail user, final int callType) {
        int memberType = ChatCache.getInstance().loadUser(UserSession.userId, true).memberType;
        dialogHelper = new TipDialogView(context);
        contentLayout.addView(dialogHelper.inflateTextContentView(80, 0));
        contentLayout.addView(dialogHelper.inflateBtnView());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutView.addView(dialogHelper.inflateTitleView(), layoutParams);

        // The title shows both the nickname and the name of the callee.
        dialogHelper.setTitleInfo(user.nickname, user.name, null);

        if (ConfigStore.getWindow() == 1 && memberType == 2 && user.memberType == 1) {
            if(callType == 1){
                dialogHelper.setContent(UiUtils.formatString(R.string.calling_social_tips_hint5, UiUtils.getString(R.string.talk_sound), 5),false);
            }else {
                dialogHelper.setContent(UiUtils.formatString(R.string.calling_social_tips_hint5, UiUtils.getString(R.string.talk_video), 5),false);
            }
        } else {
            if(callType == 1) {
                if (user.chatPrice == null) {
                    dialogHelper.setContent(UiUtils.formatString(R.string.calling_social_tips_hint, UiUtils.getString(R.string.talk_sound), 5),false);
                }else {
                    dialogHelper.setContent(UiUtils.formatString(R.string.calling_social_tips_hint, UiUtils.getString(R.string.talk_sound), user.chatPrice.voiceMoney),false);
                }
            }else {
                if (user.chatPrice == null) {
                    dialogHelper.setContent(UiUtils.formatString(R.string.calling_social_tips_hint, UiUtils.getString(R.string.talk_video), 10),false);
                }else {
                    dialogHelper.setContent(UiUtils.formatString(R.string.calling_social_tips_hint, UiUtils.getString(R.string.talk_video), user.chatPrice.videoMoney),false);
                }
            }
            // The extra line is added only outside the window-config branch above, so the
            // fixed-rate case never shows it.
            if (memberType == 2 && user.memberType == 1) {
                dialogHelper.setContentSecond(UiUtils.getString(R.string.calling_social_tips_hint2));
            }
        }

        dialogHelper.getContentText().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                dialogHelper.getContentText().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Callees with member type 2 get a shorter 240 dp box; all others get 260 dp.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenAdapter.dpToPxInt(300), ScreenAdapter.dpToPxInt(user.memberType == 2 ? 240 : 260));
                params.setMargins(0, ScreenAdapter.dpToPxInt(20), 0, 0);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                contentLayout.setLayoutParams(params);
            }
        });
        closeButton.setVisibility(View.VISIBLE);
        dialogHelper.setBtnText(UiUtils.getString(R.string.call_now));
        dialogHelper.setListener(actionListener);
    }

    private void showPrivilegeTip() {
        // The timeout from ConfigStore is read when the dialog is built and formatted into the
        // text as a number of minutes.
        int minutes = ConfigStore.getTimeout();
        dialogHelper = new TipDialogView(context);
        contentLayout.addView(dialogHelper.inflateTextContentView(80, 0));
        contentLayout.addView(dialogHelper.inflateBtnView());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutView.addView(dialogHelper.inflateTitleView(), layoutParams);

        dialogHelper.setContent(UiUtils.formatString(R.string.dialog_ask_for_privilege, minutes), true);
        dialogHelper.getContentText().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                dialogHelper.getContentText().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Same line-count sizing as showIKnowTip with a 250 dp base, so three lines give
                // 295 dp.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenAdapter.dpToPxInt(300), ScreenAdapter.dpToPxInt(250 + 15 * dialogHelper.getContentText().getLineCount()));
                params.setMargins(0, ScreenAdapter.dpToPxInt(20), 0, 0);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                contentLayout.setLayoutParams(params);
            }
        });
        dialogHelper.setBtnText(UiUtils.getString(R.string.dialog_ask_for_privilege_btn));
        dialogHelper.setListener(actionListener);
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shared two-button layout for types 14 to 17: the title slot always shows the same system
     * label, titleName becomes the main text and btnLeft the first button. A null or empty
     * secondContent hides the second line and keeps the box at 280 dp instead of 320 dp.
     */
    private void showMisuiTip(String titleName, String btnLeft, final String secondContent) {
        dialogHelper = new TipDialogView(context);
        contentLayout.addView(dialogHelper.inflateTextContentView(80, 0));
        contentLayout.addView(dialogHelper.inflateTwoBtnView());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutView.addView(dialogHelper.inflateTitleView(), layoutParams);


        dialogHelper.setTitleInfo(null, UiUtils.getString(R.string.system_user_misui), null);
        dialogHelper.setContent(titleName, false);
        if(!StringUtils.isEmptySafe(secondContent)){
            dialogHelper.setContentSecond(secondContent);
        }
        dialogHelper.getContentText().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                dialogHelper.getContentText().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenAdapter.dpToPxInt(300), ScreenAdapter.dpToPxInt(StringUtils.isEmptySafe(secondContent) ?  280 : 320));
                params.setMargins(0, ScreenAdapter.dpToPxInt(20), 0, 0);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                contentLayout.setLayoutParams(params);
            }
        });
        closeButton.setVisibility(View.VISIBLE);
        // Passing null for the last two labels leaves those button slots unset.
        dialogHelper.setTwoBtnText(btnLeft, UiUtils.getString(R.string.chating_dialog_continue_talk), null, null);
        dialogHelper.setListener(actionListener);
    }

    /**
     * Either call type shows the same hint3 text with no format arguments; only a current user
     * with member type 2 sees the extra second line.
     */
    private void showSocialCallTip(final UserDetail user, final int callType) {
        int memberType = ChatCache.getInstance().loadUser(UserSession.userId, true).memberType;
        dialogHelper = new TipDialogView(context);
        contentLayout.addView(dialogHelper.inflateTextContentView(80, 0));
        contentLayout.addView(dialogHelper.inflateBtnView());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutView.addView(dialogHelper.inflateTitleView(), layoutParams);

        dialogHelper.setTitleInfo(user.nickname, user.name, null);

        if (callType == 1) {
            dialogHelper.setContent(UiUtils.formatString(R.string.calling_social_tips_hint3, new Object[0]), false);
        } else {
            dialogHelper.setContent(UiUtils.formatString(R.string.calling_social_tips_hint3, new Object[0]), false);
        }

        if (memberType == 2) {
            dialogHelper.setContentSecond(UiUtils.getString(R.string.calling_social_tips_hint4));
        }

        dialogHelper.getContentText().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                dialogHelper.getContentText().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Fixed 250 dp height whether or not the second line was added.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenAdapter.dpToPxInt(300), ScreenAdapter.dpToPxInt(250));
                params.setMargins(0, ScreenAdapter.dpToPxInt(20), 0, 0);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                contentLayout.setLayoutParams(params);
            }
        });
        closeButton.setVisibility(View.VISIBLE);
        dialogHelper.setBtnText(UiUtils.getString(R.string.call_now));
        dialogHelper.setListener(actionListener);
    }

    /**
     * isFirst picks between the two real-name texts; the button text comes from the core library's
     * resources rather than this module's.
     */
    private void showRealNameTip(boolean isFirst) {
        dialogHelper = new TipDialogView(context);
        contentLayout.addView(dialogHelper.inflateTextContentView(80, 0));
        contentLayout.addView(dialogHelper.inflateBtnView());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutView.addView(dialogHelper.inflateTitleView(), layoutParams);

        int resId = isFirst ? R.string.chat_women_chat_need_real0 : R.string.chat_women_chat_need_real1;
        dialogHelper.setContent(UiUtils.getString(resId), false);
        dialogHelper.setBtnText(UiUtils.getString(com.torleto.jtycore.R.string.dialog_goto));
        dialogHelper.getContentText().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                dialogHelper.getContentText().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenAdapter.dpToPxInt(300), ScreenAdapter.dpToPxInt(260));
                params.setMargins(0, ScreenAdapter.dpToPxInt(20), 0, 0);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                contentLayout.setLayoutParams(params);
            }
        });
        closeButton.setVisibility(View.VISIBLE);
        dialogHelper.setListener(actionListener);
    }


    /**
     * Replaces the payload read by setupContent and actionListener. If the constructor's build
     * failed, calling this before show lets show's retry succeed, for example by supplying the
     * UserDetail a call tip needs.
     */
    public void setData(Object data) {
        this.data = data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Attaches the tree built in the constructor, with full width and content height.
        super.setContentView(rootView, layoutParams);
    }

    @Override
    public void show() {
        // A failed build is retried once per show call; if it fails again the dialog is never
        // shown.
        if (!contentValid && !setupContent()) {
            return;
        }
        bindButtons();
        // Outside touches do not dismiss the dialog, so the close button or a button event must
        // end it, which routes through cancel.
        setCanceledOnTouchOutside(false);
        // Opaque and centered; these attributes are applied through the base class before the
        // window is shown.
        WindowManager.LayoutParams windowParams = super.window.getAttributes();
        windowParams.alpha = 1f;
        windowParams.gravity = Gravity.CENTER;
        super.setWindowParams(windowParams);
        super.show();
        // The width is set after super.show(), overriding the dialog's default window width with
        // the screen width from ScreenAdapter.
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.width = ScreenAdapter.screenWidth;
        getWindow().setAttributes(attributes);
    }

    @Override
    public void cancel() {
        // Resumes the task dispatcher before dismissing, so every close path, whether the close
        // button or any actionListener event, restarts it.
        TaskDispatcher.getInstance().resume();
        super.cancel();
    }

}
