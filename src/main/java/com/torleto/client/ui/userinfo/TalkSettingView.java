/*
 * Lets the signed-in user edit call settings: voice and video call modes, their prices, a
 * text-chat price and a tag text, plus links to skill tags and beauty settings. bindData inflates
 * the layout, binds views, fills them from stored profile and settings, wires clicks and
 * subscribes to tag updates, in that order, since each step uses views or fields set by the one
 * before. Menus and pickers only change working fields such as soundMode or videoPrice, and
 * nothing is sent until the confirm button runs submitSettings. submitSettings validates, then
 * through saveListener sends only the values that differ from the snapshots taken in
 * refreshSettings. The price pickers depend on label lists that loadListener builds once the
 * voice-chat config request completes.
 */
package com.torleto.client.ui.userinfo;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.constant.ChannelVersionGate;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.AccountManager;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.model.DialogButton;
import com.torleto.client.model.Version;
import com.torleto.client.model.user.CallSettings;
import com.torleto.client.model.user.ChatPrice;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.service.ConfigService;
import com.torleto.client.service.UserApi;
import com.torleto.client.platform.p2pCall.CallManager;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.SensitiveWordChecker;
import com.torleto.client.tools.ShareRouter;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.VipHelper;
import com.torleto.client.widget.dialog.DriftDialog;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.ToastBuilder;
import com.torleto.client.widget.personalityTag.PersonalityTagLayout;
import com.torleto.client.widget.wheelpick.OptionPicker;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 通话设置：通话方式、收费和标签
 */
public class TalkSettingView extends BaseDialogPresenter {
    private RelativeLayout tagTitleLayout;
    private RelativeLayout chatLayout;
    private RelativeLayout soundLayout;
    private RelativeLayout videoLayout;
    private RelativeLayout soundPriceLayout;
    private RelativeLayout videoPriceLayout;
    private TextView soundModeText;
    private TextView videoModeText;
    private EditText tagInput;
    private TextView chatPriceText;
    private TextView soundPriceText;
    private TextView videoPriceText;
    private TextView tagHintText;
    /**
     * Settings record loaded in refreshSettings; on save it is copied, and each field of the copy
     * is overwritten with a new value or the -5 marker.
     */
    ChatPrice talkSettings = null;
    /**
     * Limits read by the price pickers (flag and mode) and passed to GuardPermission in
     * showCostTip.
     */
    CallSettings callLimit = null;
    private RelativeLayout skillLayout;
    /**
     * Profile of the current user; memberType 2 unlocks the tag, chat and price rows, and distance
     * feeds the VIP level check in the pickers.
     */
    UserDetail userProfile = null;
    private RelativeLayout beautyLayout;
    private TextView hintText;

    /**
     * Tag text as loaded, compared with the input by getChangedTag; refreshSettings maps a null
     * talkName to "", so this field is never null.
     */
    private String originalTag="";
    /**
     * Price tiers per channel; index i of a tier list matches index i of the label list built from
     * it, so a picker index maps straight back to its tier.
     */
    private List<Version> chatPriceTiers = null;
    private List<Version> soundPriceTiers = null;
    private List<Version> videoPriceTiers = null;
    /**
     * Picker labels stay null until buildPriceLabels runs after the config load; the pickers
     * refuse to open while their list is null or empty.
     */
    private List<String> chatPriceLabels = null;
    private List<String> soundPriceLabels = null;
    private List<String> videoPriceLabels = null;
    /**
     * Working values edited by the pickers and the mode menu; each has an original* twin set once
     * in refreshSettings, so saveListener can tell which ones changed.
     */
    private int chatPrice=0;
    private int originalChatPrice = 0;
    private int soundPrice=0;
    private int originalSoundPrice = 0;
    /**
     * Mode codes: 1, 2 and 4 are open modes that show a price row, 3 is the offline choice, and
     * any other value shows the not-open text.
     */
    private int soundMode=0;
    private int originalSoundMode = 0;
    private int videoPrice=0;
    private int originalVideoPrice = 0;
    private int videoMode=0;
    private int originalVideoMode = 0;


    /**
     * Created on the first submit and reused after that; dismissed by saveListener and by destroy.
     */
    ToastBuilder loadingDialog;
    private OptionPicker chatPicker;
    private OptionPicker soundPicker;
    private OptionPicker videoPicker;
    HorizontalScrollView tagScroll;
    PersonalityTagLayout tagLayout;

    public TalkSettingView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object savedInstance) {

        if(!checkPermission(1))
            getBaseActivity().finish();

        // The layout must be inflated before bindViews can find views, and views must be bound
        // before refreshSettings writes to them.
        inflateLayout(R.layout.view_user_update_talk);
        bindViews();
        refreshSettings();
        bindClickListeners();
        registerPipingListener();

    }

    private void bindViews() {
        tagTitleLayout = (RelativeLayout)findView(R.id.layout_talk_tag_title);
        chatLayout = (RelativeLayout) findView(R.id.talk_chat_layout);
        soundLayout = (RelativeLayout) findView(R.id.talk_sound_layout);
        videoLayout = (RelativeLayout) findView(R.id.talk_video_layout);
        soundPriceLayout = (RelativeLayout) findView(R.id.gold_bean_layout1);
        videoPriceLayout = (RelativeLayout) findView(R.id.gold_bean_layout2);
        soundModeText = (TextView) findView(R.id.widget_setting_listview_item_title1);
        videoModeText = (TextView) findView(R.id.widget_setting_listview_item_title2);
        tagInput = (EditText) findView(R.id.view_talk_tag);
        chatPriceText = (TextView) findView(R.id.view_gold_bean0);
        soundPriceText = (TextView) findView(R.id.view_gold_bean1);
        videoPriceText = (TextView) findView(R.id.view_gold_bean2);
        tagHintText = (TextView) findView(R.id.tv_user_tag_hint);
        skillLayout = (RelativeLayout)findView(R.id.layout_talk_skill);
        tagScroll = (HorizontalScrollView) findView(R.id.sv_user_tag);
        tagLayout = (PersonalityTagLayout) findView(R.id.ptl_user_tag);
        // The tag layout here only displays tags; all three of its click behaviours are turned
        // off.
        tagLayout.setIsOnClick(false);
        tagLayout.setIsPublicTagFindUserOnClick(false);
        tagLayout.setIsFindUserOnClick(false);
        tagLayout.setHorizontalDiver(40);
        tagLayout.setVerticalDiver(25);
        hintText = (TextView)findView(R.id.tv_hint);
        beautyLayout = (RelativeLayout)findView(R.id.layout_beauty);
        // The beauty row is hidden below API 19 (KitKat) or when the channel gate check returns
        // false.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !ChannelVersionGate.isNotShieldedA())
            beautyLayout.setVisibility(View.GONE);
    }

    private void refreshSettings() {
        userProfile = UserProfileDao.loadProfileOptional(UserSession.userId.longValue(), false);
        // Member type 2 sees the hint, chat row, skill row and tag title; any other type gets
        // those rows and both price rows hidden.
        if(userProfile.memberType == 2) {
            hintText.setText(ChannelVersionGate.isNotShieldedA() ? UiUtils.getString(R.string.talk_woman_hint):UiUtils.getString(R.string.talk_woman_hint2));
            hintText.setVisibility(View.VISIBLE);
            chatLayout.setVisibility(View.VISIBLE);
            skillLayout.setVisibility(View.VISIBLE);
            tagTitleLayout.setVisibility(View.VISIBLE);
        }else{
            chatLayout.setVisibility(View.GONE);
            soundPriceLayout.setVisibility(View.GONE);
            videoPriceLayout.setVisibility(View.GONE);
            skillLayout.setVisibility(View.GONE);
            tagTitleLayout.setVisibility(View.GONE);
        }
        talkSettings = UserProfileDao.loadRangeOrDefault(UserSession.userId.longValue(), true);
        callLimit = UserSession.getUserSettings(true);

        // Each mode is held twice: the working copy is changed by the mode menu, and the original
        // is the baseline for the save diff.
        soundMode= talkSettings.voiceStatus;
        originalSoundMode = soundMode;
        videoMode=talkSettings.videoStatus;
        originalVideoMode = videoMode;

        // Codes 1, 2 and 4 show the price row through setVisibleByGender, so it still stays hidden
        // for members other than type 2; code 3 and unknown codes hide it.
        switch (talkSettings.voiceStatus) {
        case 1:
             soundModeText.setText(getResources2().getString(R.string.talk_all_call));
                setVisibleByGender(soundPriceLayout, true);
             break;
        case 2:
            soundModeText.setText(getResources2().getString(R.string.talk_follow_call));
            setVisibleByGender(soundPriceLayout, true);
            break;
        case 3:
            soundModeText.setText(getResources2().getString(R.string.talk_downline));
            soundPriceLayout.setVisibility(View.GONE);
            break;
        case 4:
            soundModeText.setText(getResources2().getString(R.string.talk_real_call));
            setVisibleByGender(soundPriceLayout, true);
            break;
        default:
             soundModeText.setText(getResources2().getString(R.string.talk_open_not));
             soundPriceLayout.setVisibility(View.GONE);
             break;
        }

        // When the gate is false the video rows stay hidden whatever videoStatus holds; videoMode
        // keeps the stored value, so it counts as unchanged on save.
        if(!ChannelVersionGate.isNotShieldedA()) {
            videoLayout.setVisibility(View.GONE);
            videoPriceLayout.setVisibility(View.GONE);
        }else{
            videoLayout.setVisibility(View.VISIBLE);
            switch (talkSettings.videoStatus) {
                case 1:
                    videoModeText.setText(getResources2().getString(R.string.talk_all_call));
                    setVisibleByGender(videoPriceLayout, true);
                    break;
                case 2:
                    videoModeText.setText(getResources2().getString(R.string.talk_follow_call));
                    setVisibleByGender(videoPriceLayout, true);
                    break;
                case 3:
                    videoModeText.setText(getResources2().getString(R.string.talk_downline));
                    videoPriceLayout.setVisibility(View.GONE);
                    break;
                case 4:
                    videoModeText.setText(getResources2().getString(R.string.talk_real_call));
                    setVisibleByGender(videoPriceLayout, true);
                    break;
                default:
                    videoModeText.setText(getResources2().getString(R.string.talk_open_not));
                    videoPriceLayout.setVisibility(View.GONE);
                    break;
            }
        }

        if(talkSettings.talkName==null)
            originalTag="";
        else
            originalTag=talkSettings.talkName;

        tagInput.setText(originalTag);
        // The text-chat price comes from the profile's unreadCount field, not from talkSettings; 0
        // shows the free label instead of a number.
        chatPrice=userProfile.unreadCount;
        originalChatPrice = chatPrice;
        if(chatPrice==0)
            chatPriceText.setText(R.string.talk_set_money0);
        else
            chatPriceText.setText(chatPrice+"");
        soundPrice=talkSettings.voiceMoney;
        originalSoundPrice = soundPrice;
        videoPrice=talkSettings.videoMoney;
        originalVideoPrice = videoPrice;
        soundPriceText.setText(UiUtils.formatString(R.string.title_label_talk_info_money_str, soundPrice));
        videoPriceText.setText(UiUtils.formatString(R.string.title_label_talk_info_money_str, videoPrice));

        // Tiers are first read from AccountManager so they exist at once, then requestPriceTiers
        // reloads them after a config request; labels are built only after that reload.
        soundPriceTiers = AccountManager.getPriceTiers(1);
        videoPriceTiers = AccountManager.getPriceTiers(2);
        chatPriceTiers = AccountManager.getPriceTiers(3);
        requestPriceTiers();
        refreshTags();

    }

    private void bindClickListeners() {

        // One listener serves every clickable row and branches on the view id.
        View.OnClickListener buttonHandler = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bar_title_action_back:

                        getBaseActivity().finish();

                        break;
                    case R.id.bar_title_action_ok: // 完成
                        // Without a network the settings dialog opens instead, and nothing is
                        // saved.
                        if(NetworkState.isNetworkReady())
                            submitSettings();
                        else
                            com.torleto.client.tools.UiUtils.showNetworkSettingsDialog(getBaseActivity());
                        break;
                    case R.id.talk_sound_layout: // 语音通话
                        // The second argument selects the field in showModePicker: 0 edits voice,
                        // 1 edits video.
                        showModePicker(soundModeText,0);
                        break;
                    case R.id.talk_video_layout: // 视频通话
                        showModePicker(videoModeText,1);
                        break;
                    case R.id.talk_chat_layout: // 文字咨询
                        showChatPicker();
                        break;
                    case R.id.tv_user_tag_hint: // 标签提示
                    // Both the hint text and the skill row open the same tag view.
                    case R.id.layout_talk_skill: // 技能选择
                        ViewNavigator.getInstance().startView(ViewType.VUserPersonalityTag, getContext(), IntentFactory.modelMaxTagIntent(2, 15));
                        break;
                    case R.id.gold_bean_layout1: // 语音收费
                        showSoundPicker();
                        break;
                    case R.id.gold_bean_layout2: // 视频收费
                        showVideoPicker();
                        break;
                    case R.id.layout_beauty: // 美颜
                        // Beauty settings are blocked with a tip while
                        // CallManager.getOrCreate(false) returns an object.
                        if(CallManager.getOrCreate(false)!=null) {
                            DialogHelper.showTipById(getContext(), com.torleto.jtycore.R.string.calling_no_set_beauty);
                            return;
                        }
                        ViewNavigator.getInstance().startView(ViewType.VUserBeauty, getContext(), null);
                        break;
                    default:
                        break;
                }
            }
        };

        findView(R.id.bar_title_action_back).setOnClickListener(buttonHandler); // 返回
        findView(R.id.bar_title_action_ok).setOnClickListener(buttonHandler); // 完成
        soundLayout.setOnClickListener(buttonHandler); // 语音通话
        videoLayout.setOnClickListener(buttonHandler); // 视频通话
        tagHintText.setOnClickListener(buttonHandler); // 点击标签提示
        soundPriceLayout.setOnClickListener(buttonHandler); // 语音收费
        videoPriceLayout.setOnClickListener(buttonHandler);
        skillLayout.setOnClickListener(buttonHandler);//技能选择事件
        chatLayout.setOnClickListener(buttonHandler);//文字聊天事件
        beautyLayout.setOnClickListener(buttonHandler); // 美颜
    }

    private void submitSettings()  {
        String tagStr=tagInput.getText().toString();
        // Tag checks apply only to member type 2: an empty tag, or one that contains sensitive
        // words, stops the save with a tip.
        if(userProfile.memberType == 2) {
            if (StringUtils.isEmptySafe(tagStr)) {
                DialogHelper.showTip(getBaseActivity(), UiUtils.getString(R.string.talk_set_tag_hint));
                return;
            } else if (SensitiveWordChecker.containsSensitive(tagStr)) {
                DialogHelper.showTip(getBaseActivity(), UiUtils.getString(R.string.userinfo_content_sensitive_tips));
                return;
            }
        }
        // 视频通话开放时需先完成实名认证
        if( (videoMode==1||videoMode==2||videoMode==4) && (userProfile.memberType == 2 && !userProfile.isStatusNormal())){
            showRealNameDialog();
            return ;
        }
        if(loadingDialog==null) {
            loadingDialog = new ToastBuilder(getBaseActivity(), false);
            loadingDialog.setIconType(DialogsIco.LoadIng);
            loadingDialog.setText3(getResources2().getString(R.string.talk_loading));
        }
        // The loading dialog is shown before dispatch; saveListener dismisses it when the result
        // branch runs or when nothing changed.
        loadingDialog.show();
        // saveListener is both the deferred message's callback and the dispatcher's callbacks: its
        // branch without sticky builds the request, and its branch with sticky reports the
        // outcome.
        EventDispatcher dispatcher=new EventDispatcher();
        dispatcher.enqueueDeferred(new EventMessage(saveListener));
        dispatcher.setCallbacks(saveListener, saveListener);
        dispatcher.dispatchDeferred();


    }

    private EventCallback saveListener=new EventCallback() {

        @Override
        public void onEvent(EventMessage e) {
            // Result branch: on success a tip shows and the activity finishes after 500 ms;
            // otherwise the text of getSecond() is shown as the error.
            if(e.sticky) {
                loadingDialog.dismiss();
                if(e.isSuccess()) {
                    DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.update_ok));
                    getBaseActivity().finishDelayed(500);
                }else
                    DialogHelper.showTip(getBaseActivity(), e.getSecond().toString());
            }else{
                // Work on a copy so talkSettings keeps the loaded values.
                ChatPrice local = talkSettings.copy();
                boolean isChange = false;
                // A null tag means unchanged and does not set isChange.
                local.talkName = getChangedTag();
                if(local.talkName!=null)
                    isChange=true;
                // -5 表示该项未修改
                if(soundPrice==originalSoundPrice) {
                    local.voiceMoney = -5;
                    if(soundMode==originalSoundMode)
                        local.voiceStatus = -5;
                    else {
                        isChange = true;
                        local.voiceStatus = soundMode;
                    }
                }else {
                    local.voiceMoney = soundPrice;
                    local.voiceStatus = soundMode;
                    isChange=true;
                }
                // Same rule as voice, applied to the video price and mode.
                if(videoPrice==originalVideoPrice) {
                    local.videoMoney = -5;
                    if (originalVideoMode == videoMode)
                        local.videoStatus = -5;
                    else {
                        isChange=true;
                        local.videoStatus = videoMode;
                    }
                }else {
                    local.videoMoney = videoPrice;
                    local.videoStatus = videoMode;
                    isChange=true;
                }
                // The chat price is sent as chatCharge.
                if(originalChatPrice==chatPrice)
                    local.chatCharge = -5;
                else {
                    local.chatCharge = chatPrice;
                    isChange=true;
                }
                // When nothing changed, no request is made and the flow ends as a successful save.
                if(isChange) {
                    EventMessage deferred = UserApi.saveUserSetting(local);
                    e.getDispatcher().enqueue(deferred);
                    e.getDispatcher().sendToHandler();
                }else{
                    loadingDialog.dismiss();
                    DialogHelper.showTip(getBaseActivity(), getResources2().getString(R.string.update_ok));
                    getBaseActivity().finishDelayed(500);
                }
            }

        }
    };

    /**
     * Returns null when the input equals originalTag, otherwise the current input text; clearing a
     * non-empty tag returns "", not null.
     */
    private String getChangedTag() {
        if(originalTag.equals(tagInput.getText().toString()))
            return null;
        else
            return tagInput.getText().toString();

    }

    /**
     * Shows the four mode choices anchored to parent; type 0 edits voice, any other value except
     * -1 edits video, and -1 returns at once.
     */
    private void showModePicker(View parent,final int type) {

        if (type==-1)
            return;
        // Menu ids are not mode codes: id 1 (offline) stores mode 3, id 2 stores 1, id 3 stores 2
        // and id 4 stores 4. For example, picking id 2 with type 0 sets soundMode 1 and shows the
        // voice price row for type 2 members.
        final ArrayList<DialogButton> items = new ArrayList<>(3);
        items.add(new DialogButton(1, getResources2().getString(R.string.talk_downline)));
        items.add(new DialogButton(2, getResources2().getString(R.string.talk_all_call)));
        items.add(new DialogButton(3, getResources2().getString(R.string.talk_follow_call)));
        items.add(new DialogButton(4, getResources2().getString(R.string.talk_real_call)));
        DriftDialog menu = new DriftDialog(getContext());
        menu.setTextWidth(9);
        menu.setItemsWithTip(items,false);
        menu.setCallback(new DriftDialog.Callback() {

            @Override
            public void onPick(DialogPick pick, int source, DriftDialog dialog, Object extra) {
                switch (source){
                    case 1:
                        if(type==0) {
                            soundMode = 3;
                            soundPriceLayout.setVisibility(View.GONE);
                            soundModeText.setText(getResources2().getString(R.string.talk_downline));
                            // Offline hides the matching price row and moves focus to the tag
                            // input.
                            tagInput.requestFocus();
                        }else {
                            videoMode = 3;
                            videoPriceLayout.setVisibility(View.GONE);
                            videoModeText.setText(getResources2().getString(R.string.talk_downline));
                            tagInput.requestFocus();
                        }
                        break;
                    case 2:
                        if(type==0) {
                            soundMode = 1;
                            setVisibleByGender(soundPriceLayout, true);
                            soundModeText.setText(getResources2().getString(R.string.talk_all_call));
                        }else {
                            videoMode = 1;
                            setVisibleByGender(videoPriceLayout, true);
                            videoModeText.setText(getResources2().getString(R.string.talk_all_call));
                        }
                        break;
                    case 3:
                        if(type==0) {
                            soundMode = 2;
                            setVisibleByGender(soundPriceLayout,true);
                            soundModeText.setText(getResources2().getString(R.string.talk_follow_call));
                        }else {
                            videoMode = 2;
                            setVisibleByGender(videoPriceLayout, true);
                            videoModeText.setText(getResources2().getString(R.string.talk_follow_call));
                        }
                        break;
                    case 4:
                        if(type==0) {
                            soundMode = 4;
                            setVisibleByGender(soundPriceLayout,true);
                            soundModeText.setText(getResources2().getString(R.string.talk_real_call));
                        }else {
                            videoMode = 4;
                            setVisibleByGender(videoPriceLayout, true);
                            videoModeText.setText(getResources2().getString(R.string.talk_real_call));
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // Both callers pass the mode text view, so the menu opens anchored to that row's text.
        if(parent!=null) {
            menu.showAnchored(parent);
            return ;
        }
    }

    @Override
    public void destroy() {
        // The loading dialog is null if no submit happened; otherwise it is dismissed here so it
        // does not outlive the view.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.destroy();
    }



    /**
     * Opens the chat price wheel; it needs the labels built by buildPriceLabels, and without them
     * only a network-response tip shows.
     */
    private void showChatPicker() {
        if(chatPriceLabels==null||chatPriceLabels.size()<=0) {
            DialogHelper.showTipById(getContext(),R.string.http_network_response);
            return;
        }

        chatPicker = new OptionPicker.Builder(getBaseActivity(), new OptionPicker.OptionPickListener() {
            @Override
            public void onPick(int options1, int options2, int options3, View v) {
                // A tier is accepted when its patch is nonzero, callLimit.flag >= patch and
                // callLimit.mode == 1, or when the VIP level from userProfile.distance reaches its
                // minor. Example: patch 3, minor 5, flag 4, mode 1 is accepted; with flag 2 and
                // level 3, patch > 0 leads to showCostTip(5, 3); with patch 0 and level below
                // minor, the plain hint shows.
                if((chatPriceTiers.get(options1).getPatch()!=0 && callLimit.flag >= chatPriceTiers.get(options1).getPatch() && callLimit.mode ==1) ||
                        VipHelper.getLevelByExp(userProfile.distance) >= chatPriceTiers.get(options1).getMinor()) {
                    // The accepted tier's major value becomes the new chat price; 0 shows the free
                    // label.
                    chatPrice =  chatPriceTiers.get(options1).getMajor();
                    if(chatPrice==0)
                        chatPriceText.setText(R.string.talk_set_money0);
                    else
                        chatPriceText.setText(chatPrice+"");
                }else if(chatPriceTiers.get(options1).getPatch()>0) {
                    showCostTip(chatPriceTiers.get(options1).getMinor(), chatPriceTiers.get(options1).getPatch());
                }else{
                    DialogHelper.showTipById(getContext(),R.string.talk_set_money_hint);
                }
            }
        }).setCancelable(true)//点击背后的物体是否能够取消弹出的选择器
                .setTextSize(18)
                .setLineColor(R.color.userinfo_item_line)
                .setTextColor(0x40000000)
                .setTitle(null)
                .build();
        // options1 is an index into these labels, which line up with chatPriceTiers.
        chatPicker.setItems(chatPriceLabels);
        chatPicker.show();



    }

    /**
     * Same gating as showChatPicker, applied to soundPriceTiers; an accepted price is shown
     * through the money format string.
     */
    private void showSoundPicker() {
        if(soundPriceLabels==null||soundPriceLabels.size()<=0) {
            DialogHelper.showTipById(getContext(),R.string.http_network_response);
            return;
        }
        soundPicker = new OptionPicker.Builder(getBaseActivity(), new OptionPicker.OptionPickListener() {
            @Override
            public void onPick(int options1, int options2, int options3, View v) {
                if((soundPriceTiers.get(options1).getPatch()!=0 && callLimit.flag >= soundPriceTiers.get(options1).getPatch() && callLimit.mode ==1) ||
                        VipHelper.getLevelByExp(userProfile.distance) >= soundPriceTiers.get(options1).getMinor() ){
                    soundPrice=soundPriceTiers.get(options1).getMajor();
                    soundPriceText.setText(UiUtils.formatString(R.string.title_label_talk_info_money_str, soundPrice));
                }else if(soundPriceTiers.get(options1).getPatch()>0) {
                    showCostTip(soundPriceTiers.get(options1).getMinor(), soundPriceTiers.get(options1).getPatch());
                }else{
                    DialogHelper.showTipById(getContext(),R.string.talk_set_money_hint);
                }
            }
        }).setCancelable(true)//点击背后的物体是否能够取消弹出的选择器
                .setLineColor(R.color.userinfo_item_line)
                .setTextSize(18)
                .setTextColor(0x40000000)
                .setTitle(null)
                .build();

        soundPicker.setItems(soundPriceLabels);
        soundPicker.show();

    }


    /**
     * Same gating as showChatPicker, applied to videoPriceTiers.
     */
    private void showVideoPicker() {
        if(videoPriceLabels==null||videoPriceLabels.size()<=0) {
            DialogHelper.showTipById(getContext(),R.string.http_network_response);
            return;
        }
        videoPicker = new OptionPicker.Builder(getBaseActivity(), new OptionPicker.OptionPickListener() {
            @Override
            public void onPick(int options1, int options2, int options3, View v) {
                if((videoPriceTiers.get(options1).getPatch()!=0 && callLimit.flag >= videoPriceTiers.get(options1).getPatch() && callLimit.mode ==1) ||
                        VipHelper.getLevelByExp(userProfile.distance) >= videoPriceTiers.get(options1).getMinor() ) {
                    videoPrice = videoPriceTiers.get(options1).getMajor();
                    videoPriceText.setText(UiUtils.formatString(R.string.title_label_talk_info_money_str, videoPrice));
                }else if(videoPriceTiers.get(options1).getPatch()>0) {
                    showCostTip(videoPriceTiers.get(options1).getMinor(), videoPriceTiers.get(options1).getPatch());
                }else{
                    DialogHelper.showTipById(getContext(),R.string.talk_set_money_hint);
                }
            }
        }).setCancelable(true)//点击背后的物体是否能够取消弹出的选择器
                .setLineColor(R.color.userinfo_item_line)
                .setTextSize(18)
                .setTextColor(0x40000000)
                .setTitle(null)
                .build();

        videoPicker.setItems(videoPriceLabels);
        videoPicker.show();

    }

    /**
     * Offered when a type 2 member opens video without normal status; ok opens the authentication
     * view, cancel does nothing, and the save is not retried.
     */
    void showRealNameDialog() {
        PickDialog dialog = getConfirmDialog();
        dialog.setTitle(R.string.diao_title_string);
        dialog.setMessageRes(R.string.talk_no_real2);
        dialog.setCancelable(true);
        dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick pick, PickDialog commonPickDialog, Object arg1, Object arg2) {
                if (pick == DialogPick.ok) {
                    ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                }
            }
        });

        dialog.setButtonTextRes(R.string.get_certified_right_away, R.string.dialog_cancel);
        dialog.show();
    }

    /**
     * Shows the hobby tags in the scroll row when there are any; otherwise shows the hint that
     * leads to the tag view.
     */
    private void refreshTags() {
        if(userProfile.hobbyTags != null && userProfile.hobbyTags.size() > 0) {
            tagHintText.setVisibility(View.GONE);
            tagScroll.setVisibility(View.VISIBLE);
            tagLayout.setPublicTags(userProfile.hobbyTags, false);
        }else {
            tagScroll.setVisibility(View.GONE);
            tagHintText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * No message is queued here; loadListener fills both callbacks, and its branches first request
     * the config, then rebuild tiers and labels.
     */
    private void requestPriceTiers() {
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallbacks(loadListener, loadListener);
        dispatcher.dispatchDeferred();
    }

    private EventCallback loadListener = new EventCallback() {

        @Override
        public void onEvent(EventMessage e) {
            // Without sticky, the voice-chat config request is queued; with sticky, all three tier
            // lists are re-read from AccountManager (1 voice, 2 video, 3 chat) and the labels are
            // rebuilt.
            if(!e.sticky){
                EventMessage subEvent = ConfigService.loadVoiceChatConfig();
                e.getDispatcher().enqueue(subEvent);
                e.getDispatcher().sendToHandler();
            }else{
                soundPriceTiers = AccountManager.getPriceTiers(1);
                videoPriceTiers = AccountManager.getPriceTiers(2);
                chatPriceTiers = AccountManager.getPriceTiers(3);
                buildPriceLabels();
            }
        }
    };

    /**
     * Builds one label per tier, in tier order, and picks the format by which values are set.
     * minor > 0 with patch > 0 gives money3 with major, minor and the grade name of patch; minor >
     * 0 alone gives money2; minor 0 with major > 0 gives money1; anything else gives the free
     * label. Example: major 30, minor 0, patch 0 gives money1 with 30. A null or empty tier list
     * leaves its labels as they were.
     */
    private void buildPriceLabels() {


        if(chatPriceTiers!=null&&chatPriceTiers.size()>0) {
            chatPriceLabels=new ArrayList<>();
            for (int i = 0; i < chatPriceTiers.size(); i++) {
                if (chatPriceTiers.get(i).getMinor() > 0) {
                    if (chatPriceTiers.get(i).getPatch() > 0) {
                        chatPriceLabels.add(UiUtils.formatString(R.string.talk_set_money3, chatPriceTiers.get(i).getMajor(), chatPriceTiers.get(i).getMinor(), VipHelper.getGradeName(chatPriceTiers.get(i).getPatch(),true)));
                    } else
                        chatPriceLabels.add(UiUtils.formatString(R.string.talk_set_money2, chatPriceTiers.get(i).getMajor(), chatPriceTiers.get(i).getMinor()));
                }else if(chatPriceTiers.get(i).getMajor()>0) {
                    chatPriceLabels.add(UiUtils.formatString(R.string.talk_set_money1, chatPriceTiers.get(i).getMajor()));
                } else
                    chatPriceLabels.add(UiUtils.getString(R.string.talk_set_money0));

            }
        }

        if(soundPriceTiers!=null&&soundPriceTiers.size()>0) {
            soundPriceLabels=new ArrayList<>();
            for (int i = 0; i < soundPriceTiers.size(); i++) {
                if (soundPriceTiers.get(i).getMinor() > 0) {
                    if (soundPriceTiers.get(i).getPatch() > 0) {
                        soundPriceLabels.add(UiUtils.formatString(R.string.talk_set_money3, soundPriceTiers.get(i).getMajor(), soundPriceTiers.get(i).getMinor(), VipHelper.getGradeName(soundPriceTiers.get(i).getPatch(),true)));
                    } else
                        soundPriceLabels.add(UiUtils.formatString(R.string.talk_set_money2, soundPriceTiers.get(i).getMajor(), soundPriceTiers.get(i).getMinor()));
                } else if(soundPriceTiers.get(i).getMajor()>0) {
                    soundPriceLabels.add(UiUtils.formatString(R.string.talk_set_money1, soundPriceTiers.get(i).getMajor()));
                } else
                    soundPriceLabels.add(UiUtils.getString(R.string.talk_set_money0));


            }
        }

        if(videoPriceTiers!=null&&videoPriceTiers.size()>0) {
            videoPriceLabels=new ArrayList<>();
            for (int i = 0; i < videoPriceTiers.size(); i++) {
                if (videoPriceTiers.get(i).getMinor() > 0) {
                    if (videoPriceTiers.get(i).getPatch() > 0) {
                        videoPriceLabels.add(UiUtils.formatString(R.string.talk_set_money3, videoPriceTiers.get(i).getMajor(), videoPriceTiers.get(i).getMinor(), VipHelper.getGradeName(videoPriceTiers.get(i).getPatch(),true)));
                    } else
                        videoPriceLabels.add(UiUtils.formatString(R.string.talk_set_money2, videoPriceTiers.get(i).getMajor(), videoPriceTiers.get(i).getMinor()));
                } else if(videoPriceTiers.get(i).getMajor()>0) {
                    videoPriceLabels.add(UiUtils.formatString(R.string.talk_set_money1, videoPriceTiers.get(i).getMajor()));
                } else
                    videoPriceLabels.add(UiUtils.getString(R.string.talk_set_money0));

            }
        }


    }
    /**
     * GuardPermission.getLevelGate decides the outcome: 0 does nothing, and any other value opens
     * the VIP page with a hint naming the level and the grade.
     */
    private void showCostTip(int level,int isPrivilege){
        int type= GuardPermission.getLevelGate(callLimit,isPrivilege);
        if(type!=0){
            ShareRouter.ShareState state= ShareRouter.getState(true);
            state.context=getBaseActivity();
            state.type=type;
            state.hasVip=true;
            state.target=UiUtils.formatString(R.string.talk_set_money_hint2,level,VipHelper.getGradeName(isPrivilege, true));
            ShareRouter.openVip(null, state);
        }
    }
    /**
     * Subscribes to event 184; only an Intent whose "nofince" extra equals 185 reloads the profile
     * and redraws the tags. The subscription is handed to the base class through registerListener.
     */
    private void registerPipingListener() {
        SubscriptionRegistry subscp = new SubscriptionRegistry();

        subscp.subscribe(184, new IdEventCallback() {

            @Override
            public void onEvent(Integer eventId, Object intent, Object extra) {
                if (intent instanceof Intent && ((Intent) intent).getIntExtra("nofince", -1) == 185) {
                    userProfile= UserProfileDao.loadProfileOptional(UserSession.userId.longValue(), false);
                    refreshTags();
                }
            }
        });

        super.registerListener(subscp);
    }

    /**
     * visible is honoured only for type 2 members; for any other member type the view is always
     * hidden.
     */
    private void setVisibleByGender(View v, boolean visible) {
        if (userProfile.memberType == 2) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            v.setVisibility(View.GONE);
        }
    }

}
