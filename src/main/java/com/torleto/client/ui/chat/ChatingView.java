/*
 * Drives a one-to-one chat screen: it wires the message list, the text, emoji, plus-menu and
 * hold-to-talk input panels, the call buttons and the gift panel, and reacts to their events. The
 * owning ChatingActivity is handed in through setChatHelper and has to be set before
 * initListeners, which reads its record and sound listeners. uid has to be set before initViews,
 * initIcoMenu and loadChatConfig, since each branches on whether the peer is a system user.
 * Several EventCallback objects run in two passes: a non-sticky pass that enqueues requests or
 * edits data, and a sticky pass that applies the result to the UI. Send limits, call gating and
 * gift balances live in the public counters and flags declared near the bottom.
 */
package com.torleto.client.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.PoiItem;
import com.raldedor.packet.R;
import com.torleto.client.callback.ActionCallback;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.constant.AppController;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.AccountRepository;
import com.torleto.client.storage.CallQuotaStore;
import com.torleto.client.storage.ConfigStore;
import com.torleto.client.storage.FriendService;
import com.torleto.client.storage.MessageDao;
import com.torleto.client.storage.RecordDao;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.storage.UserSettingsDao;
import com.torleto.client.model.TreeNode;
import com.torleto.client.model.asset.AmountInfo;
import com.torleto.client.model.asset.GiftItem;
import com.torleto.client.model.asset.ItemDetail;
import com.torleto.client.model.comment.CallProgress;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.model.location.LocationInfo;
import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.model.overt.PaymentChatInfo;
import com.torleto.client.model.param.CountdownParam;
import com.torleto.client.model.param.OrderParamInfo;
import com.torleto.client.model.user.CallSettings;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.service.ConfigService;
import com.torleto.client.service.UserApi;
import com.torleto.client.platform.device.PermissionManager;
import com.torleto.client.platform.im.ChatSystemMessages;
import com.torleto.client.platform.p2pCall.CallManager2;
import com.torleto.client.task.schedule.TaskTrigger;
import com.torleto.client.tools.ChatActions;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.NotificationHelper;
import com.torleto.client.tools.ShareRouter;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.tools.gift.GiftBarrageItem;
import com.torleto.client.tools.gift.GiftBarrageManager;
import com.torleto.client.tools.judge.CallJudge;
import com.torleto.client.tools.player.AudioController;
import com.torleto.client.tools.player.SoundPlayer;
import com.torleto.client.ui.activity.ImageSelect.ImageSelectGridActivity;
import com.torleto.client.ui.adapter.message.ChatingAdapter;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.ui.comment.ReportMenus;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.CallLauncher;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.vip.GuardPermission;
import com.torleto.client.vip.SystemUserHelper;
import com.torleto.client.widget.ChatGiftAnimation;
import com.torleto.client.widget.ChatSwitchUserBar;
import com.torleto.client.widget.EmptyDataDuideUser;
import com.torleto.client.widget.GiftComboLayout;
import com.torleto.client.widget.ImageSelect.ImageSelectHelper;
import com.torleto.client.widget.ImageSelect.ImageSelectSession;
import com.torleto.client.widget.MLinearLayoutManager;
import com.torleto.client.widget.PrivateMsgShowLayout;
import com.torleto.client.widget.TipsGalleryLayout;
import com.torleto.client.widget.UserInfoViewBar;
import com.torleto.client.widget.ViewPagerSwipeRefreshLayout;
import com.torleto.client.widget.dialog.BottomSelectDialog;
import com.torleto.client.widget.dialog.GiftDialog;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.TipsDialog;
import com.torleto.client.widget.dialog.ToastBuilder;
import com.torleto.client.widget.face.EmojiEditText;
import com.torleto.client.widget.face.EmojiFaceLayout;
import com.torleto.client.widget.imagepick.MediaPickLayout;
import com.torleto.client.widget.layout.KeyboardSwitchLayout;
import com.torleto.client.widget.menu.IcoMenuLayout;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.enums.CallChatTypeEnum;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.libs.Media.ImageCompressor;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 消息聊天视图
 */
public class ChatingView extends BaseDialogPresenter {

    /**
     * 视图控件
     */
    protected ViewPagerSwipeRefreshLayout refreshLayout;

    /**
     * Shows the messages through chatAdapter; onTouch on this list also closes the keyboard and,
     * for a touched voice entry, stops playback.
     */
    protected RecyclerView recyclerView;
    /**
     * Created outside this code and set to null again in destroy, so every use here is guarded by
     * a null check or runs only while the view is alive.
     */
    protected ChatingAdapter chatAdapter;
    protected LinearLayout editInputLayout = null;
    protected LinearLayout soundRecordingLayout = null;

    protected LinearLayout recordLayout = null;

    protected RelativeLayout mediaPickMainLayout;
    protected MediaPickLayout mediaPickLayout;

    /**
     * Gets an IntEventCallback in initListeners that receives a CallProgress as its object
     * argument.
     */
    protected ChatSwitchUserBar missMessageBar; // 当前在聊的用户选择栏

    protected EmojiEditText editInput;
    protected ImageView faceButton, addButton, sendButton, soundButton;

    protected ImageView sendCallButton;

    // 语音录制
    protected TextView soundText, recordTimeText, recordCancelText;
    protected ImageView backButton, recordingView, recordCancelView;

    ProgressBar radioProgress;

    protected ImageView moreButton; // 右上角三个点

    protected KeyboardSwitchLayout keyboardSwitchLayout;
    protected EmojiFaceLayout emojiLayout;
    protected IcoMenuLayout icoMenuLayout;

    protected GiftComboLayout giftComboLayout;

    protected LinearLayout privateVoiceLayout;
    protected CheckBox privateVoiceCheck;
    protected RelativeLayout privateMsgLayout;
    protected PrivateMsgShowLayout privateMsgShowLayout;
    protected ImageView privatePhotoView;
    protected TextView privateTimeText;
    protected ChatGiftAnimation giftAnimation;

    ToastBuilder imageSelectDialog = null;

    private TipsGalleryLayout tipsGallery;


    /**
     * 数据列表部分
     */
    protected ArrayList<ChatMessageData> messageList;

    // 用户信息
    UserInfoViewBar userInfoBar;
    /**
     * Holds the peer's display name; vipCallback rewrites it and passes the current text as the
     * fallback when the peer has no better name.
     */
    protected TextView titleText;

    /**
     * The local user's profile; updateSendLimit reads its privacy settings and the gift code reads
     * its name and nickname for barrage entries.
     */
    UserDetail myDetail;
    /**
     * The peer's profile; loadChatConfig reads its unread count and special-user flag, call gating
     * passes it to CallJudge, and vipCallback replaces it with a freshly fetched copy.
     */
    UserDetail peerDetail;
    /**
     * Filled in loadChatConfig from FriendService; only its continuity-send flag is read here,
     * into continuitySend.
     */
    PaymentChatInfo paymentChatInfo;

    protected EmptyDataDuideUser emptyDuideView;

    private RelativeLayout perceptionLayout;
    private TextView perceptionText;

    protected LinearLayout giftBarrageLayout;

    /**
     * 聊天状态和控制
     */
    protected void setChatHelper(ChatingActivity ch) {
        // The activity owns sending, history loading and the UI handler; this view only forwards
        // user actions to it.
        this.chatHelper = ch;
    }

    // 聊天窗口操作
    private ChatingActivity chatHelper = null;

    /**
     * Wall-clock millisecond time of the current typing burst, or 0 when none is running;
     * onTextChanged resets it once more than 10 seconds have passed.
     */
    long typingStartTime;
    boolean thinkReplyFlag = true;
    boolean noReplyFlag = false;
    boolean neverReplyFlag = false;
    boolean silentFlag = false;

    /**
     * tipIndex, selectedCall and extraText keep their initial values everywhere in this class.
     */
    int tipIndex = -1;
    int selectedCall = 0;
    String extraText = "";

    /**
     * Filled once in loadChatConfig with the chat's gift list; addAll appends, so a second
     * loadChatConfig call would hold every entry twice.
     */
    List<OrderParamInfo> orderParams = new ArrayList<OrderParamInfo>();
    /**
     * Filled in loadChatConfig from the chat's profit list, appended in the same way as
     * orderParams.
     */
    List<OrderParamInfo> pendingOrderParams = new ArrayList<OrderParamInfo>();

    @Override
    public void bindData(Object bizData) {
        inflateLayout(R.layout.view_chating);
    }

    /**
     * The recorder is switched to AMR output before any recording starts, and one SoundPlayer is
     * created per view for playing voice messages.
     */
    public ChatingView(BaseActivity activity) {
        super(activity);
        audioController = new AudioController(getBaseActivity());
        audioController.setAmrFormat(true);
        soundPlayer = SoundPlayer.create(getBaseActivity());
    }

    /**
     * Every findView lookup has to run before initListeners, which attaches listeners to these
     * widgets and would fail on a null field.
     */
    void initViews() {
        backButton = findView(R.id.bar_title_action_back);
        userInfoBar = findView(R.id.widget_userinfo_view);
        userInfoBar.setPinkStyle();
        titleText = findView(R.id.bar_title_text);
        moreButton = findView(R.id.bar_title_action_more);
        refreshLayout = findView(R.id.view_chating_datalist_refresh);
        recyclerView = findView(R.id.view_chating_datalist);


        recordLayout = findView(R.id.layout_record);
        recordingView = findView(R.id.recording_view);
        recordCancelView = findView(R.id.record_view_cancel);
        recordTimeText = findView(R.id.record_time_text);
        recordCancelText = findView(R.id.record_cancel_text);
        radioProgress = findView(R.id.redio_starting_img);

        missMessageBar = findView(R.id.view_chating_missmessage_list);


        soundButton = findView(R.id.view_chating_button_sound);
        soundRecordingLayout = findView(R.id.layout_sound_recording);
        soundText = findView(R.id.chating_texeview_sound);

        editInputLayout = findView(R.id.layout_edit_input);
        mediaPickMainLayout = findView(R.id.imagePick_main_layout);
        mediaPickLayout = findView(R.id.imagePick_layout);
        editInput = findView(R.id.view_chating_edit_input);
        faceButton = findView(R.id.view_chating_button_face);
        addButton = findView(R.id.view_chating_button_add);
        sendButton = findView(R.id.view_chating_button_send);
        keyboardSwitchLayout = findView(R.id.keyboard_switch_layout);

        emojiLayout = findView(R.id.keyboard_layout_emoji);
        icoMenuLayout = findView(R.id.keyboard_layout_icomenu);

        // The list uses the project's MLinearLayoutManager, so items are laid out vertically in
        // message order.
        recyclerView.setLayoutManager(new MLinearLayoutManager(getBaseActivity()));


        keyboardSwitchLayout.bindEditText(editInput);
        keyboardSwitchLayout.bindActivity(getBaseActivity());
        emojiLayout.setAttachEditText(editInput);
        emojiLayout.setItemBg(R.drawable.listview_item_white_bg);

        // Puts the media picker in mode 1; the value is passed straight through to the widget.
        mediaPickLayout.setModel(1);

        // The plus-menu items are built one second after the views, on a posted runnable;
        // icoMenuLayout has no items until then.
        postDelayed2(new Runnable() {
            @Override
            public void run() {
                initIcoMenu();
            }
        }, 1000L);

        tipsGallery = findView(R.id.layout_chating_tips_gallery);

        sendCallButton = findView(R.id.iv_send_call);
        giftComboLayout = findView(R.id.layout_gift_combo);
        // Combo taps reach giftListener: action 1 opens the full gift panel and action 2 sends the
        // gift passed with it.
        giftComboLayout.setListener(giftListener);
        privateVoiceLayout = findView(R.id.layout_private_voice);
        privateVoiceCheck = findView(R.id.cb_private_voice);
        privateMsgLayout = findView(R.id.layout_private_msg);
        privateMsgShowLayout = findView(R.id.layout_private_msg2);
        privatePhotoView = findView(R.id.iv_private_photo);
        privateTimeText = findView(R.id.tv_private_time);
        giftAnimation = findView(R.id.chat_gift_animation);
        // The call button starts hidden in the layout and is shown only for peers that are not
        // system users, which makes uid a precondition of initViews.
        if (!SystemUserHelper.isSystemUser(uid))
            sendCallButton.setVisibility(View.VISIBLE);

        emptyDuideView = findView(R.id.rv_list_empty_duide);
        // The empty-list guide is cleared at start.
        emptyDuideView.clear();

        perceptionLayout = findView(R.id.rll_user_perception);
        perceptionText = findView(R.id.tv_user_perception);
        giftBarrageLayout = findView(R.id.layout_gift_barrage);

    }

    /**
     * 加载聊天配置
     */
    void loadChatConfig() {
        // System-user chats skip all quota and payment setup; the else branch only sets dailyFlag
        // to true.
        if (!SystemUserHelper.isSystemUser(uid)) {
            String config = ConfigStore.getSecondaryText();
            if (!StringUtils.isEmptySafe(config)) {
                // 配置以 "|" 分隔，至少 7 项
                String[] parts = config.split("\\|");
                // With six or fewer parts, for example "1|2|3|4|5|6", nothing is parsed and every
                // field keeps its declared value, so minSendCount stays 0 and updateSendLimit
                // treats any count as reaching the limit.
                if (parts != null && parts.length > 6) {
                    configType = StringUtils.parseIntegerOr(parts[0], 1);
                    configLimit = StringUtils.parseIntegerOr(parts[1], 10);
                    minSendCount = StringUtils.parseIntegerOr(parts[2], 3);
                    if (minSendCount < 1) {
                        minSendCount = 1;
                    }
                    configOffset = StringUtils.parseIntegerOr(parts[3], 0);
                    configExpire = StringUtils.parseIntegerOr(parts[4], -1);
                    if (FriendService.getRelation(uid) == 1) {
                        configPrivilege = 0;
                    } else {
                        configPrivilege = StringUtils.parseIntegerOr(parts[5], -1);
                    }
                    configInterval = StringUtils.parseIntegerOr(parts[6], -1);
                }
            }
            friendLevel = FriendService.getFriendLevel(uid);
            // currentCount is counted in one of two ways: a type-2 config uses the global call
            // quota, any other type uses the harass counter recorded for this peer.
            if (configType == 2) {
                currentCount = CallQuotaStore.getQuota();
            } else {
                currentCount = RecordDao.getHarassCount(uid);
            }
            orderParams.addAll(MessageDao.loadGiftList(uid));
            pendingOrderParams.addAll(MessageDao.loadProfitList(uid));
            privateMsgShowLayout.setUid(uid);
            payCount = FriendService.getPayCount(uid, 0);
            // The prompt with type 9 is sent only when the local user has no payments with this
            // peer, at least one message in the chat has flag 1, and none has flag 0.
            if (payCount == 0 && MessageDao.countByChatAndFlag(uid, 1) > 0 && MessageDao.countByChatAndFlag(uid, 0) < 1) {
                ChatSystemMessages.sendTypedPrompt(uid, 9);
            }
            // dailySendCount has to be loaded before the updateSendLimit call below, because that
            // call compares it against minSendCount.
            dailySendCount = FriendService.getSendCount(uid, 0);
            if (peerDetail != null) {
                unreadFromServer = peerDetail.unreadCount;
                // A positive unread count from the server makes the limit be re-checked without
                // adding to the count (plusCount false).
                if (unreadFromServer > 0) {
                    updateSendLimit(false);
                }
                paymentChatInfo = FriendService.getPaymentInfo(uid);
                continuitySend = paymentChatInfo.isContinuitySend();
                dailyFlag = FriendService.isDailyFlagSet(uid);
                // A special user's daily flag is set once and stored through FriendService, so
                // later loads read it back as already set.
                if (!dailyFlag && peerDetail.isSpecialUser()) {
                    dailyFlag = true;
                    FriendService.setDailyFlag(uid, 1);
                }
            }
        } else {
            dailyFlag = true;
        }
    }

    /**
     * Peer user id for this chat; it has to be assigned before initViews, loadChatConfig and
     * initIcoMenu run, because each checks it against SystemUserHelper.
     */
    long uid;
    /**
     * When this is zero or less, onTextChanged tracks typing bursts through typingStartTime and
     * typingActive.
     */
    long typingWindow;
    Long chatId = 0L;
    boolean hasTextInput = false;
    boolean typingActive = false;

    /**
     * lastMessageId and lastReadSeq keep their initial value of -1 everywhere in this class.
     */
    long lastMessageId = -1;
    long lastReadSeq = -1;

    private GiftDialog giftPanel = null;

    LinkedHashMap<Long, ChatMessageData> cachedPayments = new LinkedHashMap<Long, ChatMessageData>(1);
    LinkedHashMap<Long, ChatMessageData> paidMessages = new LinkedHashMap<Long, ChatMessageData>(1);
    boolean hasPendingPrivate = false;

    protected ChatingActivity getChatHelper() {
        return chatHelper;
    }

    /**
     * Registers every input, list, menu and refresh listener, then connects the recorder and
     * player to the activity's listeners. getChatHelper() has to be non-null by now.
     */
    void initListeners() {
        // Action 0 closes the picker; onKey also sends action 0 through this listener, so Back and
        // the picker's own close path hide and reset the picker in the same way.
        mediaPickLayout.setListener(new IntEventCallback() {

            @Override
            public void onIntEvent(int action, Object param1) {
                if (action == 0) {
                    mediaPickMainLayout.setVisibility(View.GONE);
                    mediaPickLayout.reset();
                }
            }

        });

        mediaPickLayout.setDataSource(new MediaPickLayout.MediaDataSource() {

            // Pages toward older media: it asks MessageDao with the flag false, returns each
            // message's mediaInfo in the order the DAO returned them, and moves the picker's
            // anchor to the first message so the next page continues from there. It returns null
            // when the anchor is not a ChatMessageData or nothing is found.
            @Override
            public List<MediaInfo> loadPrevious(Object reqObj, int limit) {
                if (reqObj instanceof ChatMessageData) {
                    ChatMessageData msg = (ChatMessageData) reqObj;
                    List<ChatMessageData> msgList = MessageDao.loadMessagesAfter(msg.timestamp, msg.toUid, false, limit);
                    if (msgList != null && msgList.size() > 0) {
                        List<MediaInfo> retList = new ArrayList<MediaInfo>(msgList.size());
                        for (int i = 0; i < msgList.size(); i++) {
                            ChatMessageData item = msgList.get(i);
                            retList.add(item.mediaInfo);
                        }
                        mediaPickLayout.setRequestObj(msgList.get(0), false);
                        return retList;
                    }

                }
                return null;
            }

            @Override
            public List<MediaInfo> loadNext(Object reqObj, int limit) {
                if (reqObj instanceof ChatMessageData) {
                    ChatMessageData msg = (ChatMessageData) reqObj;
                    List<ChatMessageData> msgList = MessageDao.loadMessagesAfter(msg.timestamp, msg.toUid, true, limit);
                    if (msgList != null && msgList.size() > 0) {
                        List<MediaInfo> retList = new ArrayList<MediaInfo>(msgList.size());
                        for (ChatMessageData item : msgList) {
                            retList.add(item.mediaInfo);
                        }
                        mediaPickLayout.setRequestObj(msgList.get(msgList.size() - 1), true);
                        return retList;
                    }
                }
                return null;
            }

        });

        missMessageBar.listener = new IntEventCallback() {

            @Override
            public void onIntEvent(int index, Object param1) {
                CallProgress cp = (CallProgress) param1;
            }

        };

        // Runs when the keyboard switch layout starts a switch: it closes every panel, leaves
        // voice mode and scrolls to the newest item, but only when messageList has entries, so an
        // empty list is not scrolled to position -1.
        switchCallback = new ActionCallback() {

            @Override
            public void onStart() {
                showKeyboardLayout(false);
                showIcoMenu(false);
                showEmojiLayout(false);
                setSoundMode(false);
                if (recyclerView != null) {
                    if (messageList != null && messageList.size() > 0) {
                        recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
                    }
                }
            }

            @Override
            public void onStop() {
            }
        };

        keyboardSwitchLayout.setKeyboardListener(new KeyboardSwitchLayout.KeyboardStateListener() {
            @Override
            public void onKeyboardStateChanged(boolean showKeyboard, boolean isCoverWindow, int windowHeight) {
            }
        });

        keyboardSwitchLayout.setSwitchCallback(switchCallback);

        editInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text counts as empty: "   " trims to "", so the add button stays
                // and the text keeps the 14 size.
                if (s.length() > 0 && !"".equals(s.toString().trim())) {
                    hasTextInput = true;
                    setSendMode(true); // 文本框有内容
                    // Typing bursts are tracked only while typingWindow is zero or less. Example:
                    // the previous keystroke started a burst at time T and the next one arrives at
                    // T+12000 ms; 12000 exceeds 10000, so the burst is reset and restarted at the
                    // current time.
                    if (typingWindow <= 0) {
                        if (System.currentTimeMillis() - typingStartTime > 10000) {
                            typingActive = false;
                            typingStartTime = 0;
                        }
                        if (!typingActive) {
                            typingStartTime = System.currentTimeMillis();
                        }
                    }
                    // The input text is drawn at size 17 while there is content and at size 14
                    // when the box is empty.
                    editInput.setTextSize(17);
                } else {
                    hasTextInput = false;
                    setSendMode(false);
                    if (typingWindow <= 0) {
                        boolean active = typingActive;
                    }
                    // Emptying the box always ends the burst, so the next typed character starts a
                    // new one.
                    typingStartTime = 0;
                    editInput.setTextSize(14);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // One listener serves all seven buttons registered below and is dispatched by view
                // id.
                switch (v.getId()) {
                    case R.id.view_chating_button_sound: {
                        // Toggles between voice and text input: if the hold-to-talk bar is
                        // showing, it goes back to text and reopens the keyboard; otherwise it
                        // clears the private-voice checkbox, hides the keyboard and panels, and
                        // enters voice mode.
                        if (soundRecordingLayout.getVisibility() == View.VISIBLE) {
                            keyboardSwitchLayout.hideChildren(true);
                            setSoundMode(false);
                            keyboardSwitchLayout.showKeyboard();
                            editInput.requestFocus();
                        } else {
                            privateVoiceCheck.setChecked(false);
                            hideKeyboard(true);
                            keyboardSwitchLayout.hideChildren(true);
                            setSoundMode(true);
                        }

                    }
                    break;
                    case R.id.iv_send_call: {
                        showCallMenu();
                    }
                    break;
                    case com.raldedor.packet.R.id.view_chating_button_face: {
                        // The keyboard is hidden without clearing focus, so the emoji panel still
                        // inserts into editInput, and the plus menu is closed before the emoji
                        // panel opens so only one panel is visible.
                        hideKeyboard(false);
                        editInput.requestFocus();
                        setSoundMode(false);
                        hideMenus();
                        showKeyboardLayout(true);
                        showEmojiLayout(true);
                    }
                    break;
                    case R.id.bar_title_action_more: {
                        ReportMenus.showReportMenuForId(getBaseActivity(), moreButton, uid);
                    }
                    break;
                    case R.id.bar_title_action_back: {
                        getBaseActivity().finish();
                    }
                    break;
                    case com.raldedor.packet.R.id.view_chating_button_add: {
                        // Mirrors the face button but clears focus and opens the plus menu instead
                        // of the emoji panel.
                        hideKeyboard(true);
                        setSoundMode(false);
                        hideMenus();
                        showKeyboardLayout(true);
                        showIcoMenu(true);
                    }
                    break;
                    case com.raldedor.packet.R.id.view_chating_button_send: {
                        // The send button is only visible while there is text, and this check on
                        // the same flag makes a stray tap on empty input do nothing.
                        if (hasTextInput)
                            getChatHelper().sendInputText();
                    }
                    break;
                }
            }

        };

        addButton.setOnClickListener(listener);
        soundButton.setOnClickListener(listener);
        faceButton.setOnClickListener(listener);
        sendButton.setOnClickListener(listener);
        moreButton.setOnClickListener(listener);
        backButton.setOnClickListener(listener);
        sendCallButton.setOnClickListener(listener);

        soundRecordingLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // touchMode records the permission result: 1 opens the record panel at once, and 0
                // or 2 re-check storage and microphone permission on each press. When a request is
                // needed, the panel is not opened for that press; the user has to press again once
                // touchMode is 1.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downY = event.getY();

                    cancelRecord = false;
                    if (touchMode == 1) {
                        getChatHelper().showRecordPanel(true);
                    } else {
                        PermissionManager sh = PermissionManager.from(getBaseActivity()).withStorage().withMicrophone();
                        if (sh.hasAllPermissions()) {
                            touchMode = 1;
                            getChatHelper().showRecordPanel(true);
                        } else {
                            sh.setListener(new TripleArgEventCallback() {

                                @Override
                                public void onTripleEvent(int result, Object len, Object param2, Object param3) {
                                    if (result == 1) {
                                        touchMode = 1;
                                    } else {
                                        touchMode = 2;
                                    }
                                }
                            }).request();
                        }

                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // 上滑超过 250 像素取消录音
                    if (Math.abs(event.getY() - downY) > 250) {
                        // The cancel state is stored in cancelRecord and shown by swapping the
                        // recording image for the cancel image and its highlighted label.
                        cancelRecord = true;
                        recordingView.setVisibility(View.GONE);
                        recordCancelView.setVisibility(View.VISIBLE);
                        recordCancelText.setText(R.string.chating_recording_cancel_up);
                        recordCancelText.setBackgroundResource(R.drawable.shape_chating_record_cancel);
                    } else {
                        // Moving back within 250 pixels undoes the cancel state, so the user can
                        // change their mind before lifting the finger.
                        cancelRecord = false;
                        recordingView.setVisibility(View.VISIBLE);
                        recordCancelView.setVisibility(View.GONE);
                        recordCancelText.setText(R.string.chating_recording_cancel);
                        recordCancelText.setBackground(null);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The panel is closed on release only when recording was permitted, matching
                    // the only cases where ACTION_DOWN opened it.
                    if (touchMode == 1) {
                        recordCancelText.setText(R.string.chating_recording_cancel);
                        recordCancelText.setBackground(null);
                        getChatHelper().showRecordPanel(false);
                    }
                }
                // Returning true claims the whole gesture; without it this layout would not
                // receive the MOVE and UP events that drive cancel and release.
                return true;
            }

        });

        icoMenuLayout.setSelectedListener(new IcoMenuLayout.OnSelectListener() {

            @Override
            public void onSelect(int nameId, IcoMenuLayout icoMenuLayout, Object extra) {
                // The ids here match the TreeNode ids built in initIcoMenu: 1 and 2 open the
                // picker for up to 9 images, 7 for a single private photo, 3 gifts, 4 calls, 5
                // location, and 6 a photo request.
                switch (nameId) {
                    case 1: {
                        privatePhotoMode = false;
                        pickImages(false, 9);
                    }
                    break;
                    case 2: {
                        privatePhotoMode = false;
                        pickImages(true, 9);
                    }
                    break;
                    case 3: {
                        showGiftPanel();
                    }
                    break;
                    case 4: {
                        showCallMenu();
                    }
                    break;
                    case 5: {
                        openLocationSelect();
                    }
                    break;
                    case 6: {
                        // The photo request is sent directly once the user has accepted the tips;
                        // otherwise a TipsDialog is shown, whose action 3 reaches eventListener
                        // and sends the same request.
                        if (UserTipsPrefs.isUserTipsAskForPhoto()) {
                            ChatActions.requestPhoto(uid, getBaseActivity());
                        } else {
                            TipsDialog tipsDialog = new TipsDialog(getBaseActivity(), 8);
                            tipsDialog.setListener(eventListener);
                            tipsDialog.show();
                        }
                    }
                    break;
                    case 7: {
                        privatePhotoMode = true;
                        pickImages(false, 1);
                    }
                    break;
                }
            }

        });

        // 下拉刷新，加载更多聊天记录
        refreshLayout.setOnRefreshListener(new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {

            @Override
            public void onRefresh(com.scwang.smartrefresh.layout.api.RefreshLayout layout) {
                // The first call only checks whether stored history exists; the second, with sync
                // true, marks loading and asks the activity to fetch it. When nothing is stored,
                // the spinner is closed at once.
                if (loadHistory(false)) {
                    loadHistory(true);
                } else {
                    refreshLayout.finishRefresh();
                }
            }

        });

        recyclerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list hides the soft keyboard and any open input panel.
                UiUtils.hideKeyboardFor((Activity) getBaseActivity(), (View) editInput);
                if (keyboardSwitchLayout.getVisibility() == View.VISIBLE)
                    keyboardSwitchLayout.hideChildren(true);
                int action = event.getAction();
                // The follow-up runs only on finger-up or cancel, and only when touchIndex is
                // above 0 and the private message overlay is showing. In that case, a voice entry
                // (callState 3) that is playing is stopped, and pull-to-refresh and load-more are
                // enabled again.
                if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && touchIndex > 0) {
                    if (privateMsgShowLayout.isShown()) {
                        final ChatMessageData contact = chatAdapter.getMessage(touchIndex);
                        if (contact != null && contact.mediaInfo != null) {
                            if (contact.callState == 3) {
                                if (audioController != null) {
                                    if (voiceInProgress) {
                                        soundPlayer.stop();
                                        voiceInProgress = false;
                                        AppController.application.setVoicePlaying(false);
                                    }
                                }
                            }
                        }
                        refreshLayout.setEnableRefresh(true);
                        refreshLayout.setEnableLoadMore(true);
                    }
                }
                // Returning false lets the list itself still handle the touch, so scrolling keeps
                // working.
                return false;
            }

        });

        // Recording and playback events go straight to the activity, which therefore has to be
        // attached before this line runs.
        audioController.recordListener = getChatHelper().recordListener;
        soundPlayer.addListener(getChatHelper().soundStateListener);

        // The stored flag 7 sets the player's near-ear mode at start; sensorListener later
        // switches it again on proximity changes.
        nearEar = UserSettingsDao.isFlag7();
        soundPlayer.setNearEar(nearEar);
    }

    /**
     * The user's stored near-ear setting; after a proximity change, sensorListener restores it
     * when the sensor no longer reports a close object.
     */
    boolean nearEar = true;
    public SensorManager sensorManager;
    public Sensor proximitySensor;
    boolean sensorDisabled = false;

    ActionCallback switchCallback = null;

    /**
     * voiceInProgress is cleared by the list touch handler when it stops playback; pendingVoice
     * keeps its initial value everywhere in this class.
     */
    boolean pendingVoice = false, voiceInProgress = false;
    /**
     * The Y position at ACTION_DOWN on the record bar; a move more than 250 pixels away from it,
     * up or down, because Math.abs is used, sets the cancel state.
     */
    float downY = 0;
    boolean cancelRecord = false;

    boolean nearEarActive = false;
    int touchMode = 0; // 0 未确定 1 允许 2 拒绝
    AnimationDrawable recordAnimation = null;
    AudioController audioController = null;

    SoundPlayer soundPlayer = null;

    // 点击通话按钮（语音、视频）
    IntEventCallback callSelectListener = new IntEventCallback() {

        @Override
        public void onIntEvent(int action, Object param1) {
            int requestCode = (Integer) param1;
            switch (requestCode) {
                case 0: {
                    // When CallJudge finds no call info for the pair, the call is placed directly
                    // with request code 0. Otherwise the judged status picks a call, a dialog or a
                    // tip.
                    if (CallJudge.hasCallInfo(peerDetail, myDetail)) {
                        switch (CallJudge.judgeCallStatus(peerDetail, myDetail)) {
                            case CALL:
                                startAudioCall(0);
                                break;
                            case NEED_REAL:
                                showCertifyDialog(R.string.talk_no_real3);
                                break;
                            case NEED_FRIEND:
                                DialogHelper.showTipById(getBaseActivity(), R.string.talk_sound_need_friend);
                                break;
                            case NEED_REAL_FRIEND:
                                showNeedRealDialog(requestCode);
                                break;
                            // The TA_PAY_CALL status still places the call, but with request code
                            // 1 instead of 0.
                            case TA_PAY_CALL:
                                startAudioCall(1);
                                break;
                            default:
                                DialogHelper.showTipById(getBaseActivity(), R.string.talk_sound_no_line);
                                break;
                        }
                    } else {
                        startAudioCall(0);
                    }
                }
                break;
                case 1: {
                    if (CallJudge.hasCallInfo(peerDetail, myDetail)) {
                        switch (CallJudge.judgeVideoCallStatus(peerDetail, myDetail)) {
                            case CALL:
                                startVideoCall(0);
                                break;
                            case NEED_REAL:
                                showCertifyDialog(R.string.talk_no_real3);
                                break;
                            case NEED_FRIEND:
                                DialogHelper.showTipById(getBaseActivity(), R.string.talk_video_need_friend);
                                break;
                            case NEED_REAL_FRIEND:
                                showNeedRealDialog(requestCode);
                                break;
                            case TA_PAY_CALL:
                                startVideoCall(1);
                                break;
                            default:
                                DialogHelper.showTipById(getBaseActivity(), R.string.talk_video_no_line);
                                break;
                        }
                    } else {
                        startVideoCall(0);
                    }
                }
                break;
            }
        }

    };

    // 拨通话音频
    public void startAudioCall(int requestCode) {
        // When no call is active, the audio call starts at once; otherwise the user must confirm
        // in confirmCall first.
        if (!CallManager2.isInCall()) {
            CallLauncher.startCall(getBaseActivity(), uid, CallChatTypeEnum.AUDIO, requestCode);
        } else {
            confirmCall(CallChatTypeEnum.AUDIO, requestCode);
        }

    }

    // 拨通话视频
    public void startVideoCall(int requestCode) {
        // Same rule as startAudioCall, for video calls.
        if (!CallManager2.isInCall()) {
            CallLauncher.startCall(getBaseActivity(), uid, CallChatTypeEnum.VIDEO, requestCode);
        } else {
            confirmCall(CallChatTypeEnum.VIDEO, requestCode);
        }

    }

    /**
     * Asks before starting a new call while another is active; only the OK button starts it, and
     * cancelling or dismissing the dialog does nothing.
     */
    void confirmCall(final CallChatTypeEnum chatType, final int requestCode) {
        PickDialog pickDialog = new PickDialog(getBaseActivity());
        pickDialog.setAutoLayoutButtons(false);
        pickDialog.setTitle(R.string.diao_title_string);
        pickDialog.setMessageRes(R.string.soul_matching_me_talk_hint);
        pickDialog.setCancelable(true);
        pickDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick dialogPick, PickDialog dialog, Object arg, Object data) {
                if (dialogPick == DialogPick.ok) {
                    CallLauncher.startCall(getBaseActivity(), uid, chatType, requestCode);
                }
            }
        });
        pickDialog.setButtonTextRes(com.torleto.jtycore.R.string.dialog_ok, R.string.dialog_cancel);
        pickDialog.show();
    }

    /**
     * Offers real-name certification before a call. OK opens the certification screen, and any
     * other choice still places the call with request code 0, audio for 0 and video for 1.
     */
    void showNeedRealDialog(final int requestCode) {
        PickDialog tipsDialog = getConfirmDialog();
        tipsDialog.setTitle(R.string.diao_title_string);
        tipsDialog.setMessageRes(R.string.talk_no_real);
        tipsDialog.setCancelable(true);
        tipsDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {

            @Override
            public void onPick(DialogPick dialogPick, PickDialog dialog, Object arg, Object data) {
                if (dialogPick == DialogPick.ok) {
                    ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                } else {
                    switch (requestCode) {
                        case 0:
                            startAudioCall(0);
                            break;
                        case 1:
                            startVideoCall(0);
                            break;
                    }
                }
            }

        });
        // The second button is labelled talk_ok, and it leads to the branch above that continues
        // with the call.
        tipsDialog.setButtonTextRes(R.string.get_certified_right_away, R.string.talk_ok);
        tipsDialog.show();
    }

    /**
     * Unlike showNeedRealDialog, the only action here is the certification screen; cancelling
     * places no call.
     */
    public void showCertifyDialog(final int msgResId) {
        PickDialog tipsDialog = getConfirmDialog();
        tipsDialog.setTitle(R.string.diao_title_string);
        tipsDialog.setMessageRes(msgResId);
        tipsDialog.setCancelable(true);
        tipsDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {

            @Override
            public void onPick(DialogPick dialogPick, PickDialog dialog, Object arg, Object data) {
                if (dialogPick == DialogPick.ok) {
                    ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                }
            }

        });
        tipsDialog.setButtonTextRes(R.string.get_certified_right_away, R.string.dialog_cancel);
        tipsDialog.show();
    }

    /**
     * 键盘切换部分
     */

    void hideKeyboard(boolean hideCursor) {
        // Clearing focus is optional because the emoji button hides the keyboard but keeps the
        // cursor in editInput for emoji insertion.
        if (hideCursor) {
            editInput.clearFocus();
        }
        keyboardSwitchLayout.hideKeyboard();
    }

    // 隐藏表情和添加按钮的菜单
    void hideMenus() {
        // Closes the plus menu and the emoji panel together, so that the panel opened next is the
        // only one visible.
        showIcoMenu(false);
        showEmojiLayout(false);
    }

    /**
     * Hides or shows the container that holds the emoji and plus-menu panels; a null container is
     * ignored.
     */
    void showKeyboardLayout(boolean show) {
        if (keyboardSwitchLayout != null) {
            if (show) {
                keyboardSwitchLayout.setVisibility(View.VISIBLE);
            } else {
                keyboardSwitchLayout.setVisibility(View.GONE);
            }
        }
    }

    void showEmojiLayout(boolean show) {
        if (emojiLayout != null) {
            // Calling with true acts as a toggle: when the panel is already visible, the else
            // branch hides it. Example: tapping the face button twice opens and then closes emoji.
            // The layout height is reset only when the panel is opened.
            if (show && emojiLayout.getVisibility() != View.VISIBLE) {
                emojiLayout.setVisibility(View.VISIBLE);
                keyboardSwitchLayout.resetLayoutHeight();
            } else {
                emojiLayout.setVisibility(View.GONE);
            }
        }
    }

    void showIcoMenu(boolean show) {
        if (icoMenuLayout != null) {
            // Same toggle rule as showEmojiLayout, applied to the plus menu.
            if (show && icoMenuLayout.getVisibility() != View.VISIBLE) {
                icoMenuLayout.setVisibility(View.VISIBLE);
                keyboardSwitchLayout.resetLayoutHeight();
            } else {
                icoMenuLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 语音输入模式
     */
    void setSoundMode(boolean sound) {
        // Voice mode swaps the text row for the hold-to-talk bar, shows the private-voice option,
        // and forces the add button back in place of send.
        if (sound) {
            if (soundRecordingLayout != null) {
                soundRecordingLayout.setVisibility(View.VISIBLE);
            }
            if (editInputLayout != null) {
                editInputLayout.setVisibility(View.GONE);
            }
            if (privateVoiceLayout != null) {
                privateVoiceLayout.setVisibility(View.VISIBLE);
            }
            soundButton.setImageResource(R.drawable.btn_plus_keyboard);
            setSendMode(false);
        } else {
            if (soundRecordingLayout != null) {
                soundRecordingLayout.setVisibility(View.GONE);
            }
            if (editInputLayout != null) {
                editInputLayout.setVisibility(View.VISIBLE);
            }
            if (privateVoiceLayout != null) {
                privateVoiceLayout.setVisibility(View.GONE);
            }
            soundButton.setImageResource(R.drawable.ico_plus_mic);
            // Leaving voice mode shows the send button again if the box still holds text, so a
            // draft typed before switching can still be sent.
            if (editInput.getText().length() > 0) {
                setSendMode(true);
            } else {
                setSendMode(false);
            }
        }
    }

    /**
     * 文本输入框控制
     */
    void setSendMode(boolean inputMode) {
        // The add and send buttons take turns in the same spot, and each is shown exactly when the
        // other is hidden. The visibility checks skip calls that would change nothing.
        if (inputMode) {
            // 显示发送按钮
            if (addButton != null && addButton.getVisibility() != View.GONE) {
                addButton.setVisibility(View.GONE);
            }
            if (sendButton != null && sendButton.getVisibility() != View.VISIBLE) {
                sendButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (addButton != null && addButton.getVisibility() != View.VISIBLE) {
                addButton.setVisibility(View.VISIBLE);
            }
            if (sendButton != null && sendButton.getVisibility() != View.GONE) {
                sendButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pausing only stops the emoji animations in the list; the sensor listener stays registered.
     */
    @Override
    public void pause() {
        if (chatAdapter != null) {
            chatAdapter.getFaceLoader().pauseAnimation();
        }
    }

    @Override
    public void resume() {
        // On resume, notification 5 is cancelled and the shared SoundPlayer is stopped before the
        // sensor is registered and the animations restart; super.resume runs last.
        NotificationHelper.cancelNotification(5);
        SoundPlayer.getInstance().stop();
        registerSensor();
        if (chatAdapter != null) {
            chatAdapter.getFaceLoader().resumeAnimation();
        }
        super.resume();
    }

    void registerSensor() {
        try {
            // The sensor manager and proximity sensor are looked up once and cached; any
            // exception, for example on a device without a proximity sensor, is swallowed, so
            // resume carries on without it.
            if (sensorManager == null) {
                sensorManager = (SensorManager) getBaseActivity().getSystemService(Context.SENSOR_SERVICE);
            }
            if (proximitySensor == null) {
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }
            sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);
        } catch (Exception e) {
        }
    }

    SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accu) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                    if (!sensorDisabled) {
                        // Values 0 and 3 set nearEarActive and turn the player's near-ear mode
                        // off. Any other value clears nearEarActive and restores the stored
                        // nearEar preference. Nothing changes while sensorDisabled is set.
                        if (event != null && event.values != null && event.values.length > 0 && (event.values[0] == 0.0F || event.values[0] == 3.0F)) {
                            nearEarActive = true;
                            soundPlayer.setNearEar(false);
                        } else {
                            nearEarActive = false;
                            if (!nearEar) {
                                soundPlayer.setNearEar(false);
                            } else {
                                soundPlayer.setNearEar(true);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

    };

    /**
     * Updates the media state of the newest message with the given sessionKey and redraws that
     * single row. seqId and chatId are not read.
     */
    void updateMessageDetail(String sessionKey, long seqId, long chatId, int messageStatus, String mediaUrl, String thumbUrl) {
        int felen = chatAdapter == null ? 0 : chatAdapter.getItemCount();

        int mfpos = -1;
        boolean matched = false;

        if (felen >= 0) {
            // Walks from the end of the list, and the break below stops at the first sessionKey
            // match, so only the latest message of that session is considered, even when it has no
            // media.
            for (int i = felen - 1; i >= 0; i--) {
                ChatMessageData msg = chatAdapter.getMessage(i);
                if (!sessionKey.equals(msg.sessionKey)) {
                    continue;
                }
                if (msg.mediaInfo != null) {
                    matched = true;
                    mfpos = i;
                    msg.mediaInfo.mediaStatus = messageStatus;
                    // Status 100 also fills in the remote URLs, but only where the local copy has
                    // none, so a URL that is already set is never replaced. An empty or null
                    // argument is ignored.
                    if (messageStatus == 100) {
                        if (mediaUrl != null && !"".equals(mediaUrl) && TextUtils.isEmpty(msg.mediaInfo.url)) {
                            msg.mediaInfo.url = mediaUrl;
                        }
                        if (thumbUrl != null && !"".equals(thumbUrl) && TextUtils.isEmpty(msg.mediaInfo.thumbUrl)) {
                            msg.mediaInfo.thumbUrl = thumbUrl;
                        }
                    }
                }
                break;
            }

            if (matched && mfpos > -1) {
                chatAdapter.notifyItemChanged(mfpos);
            }
        }
    }

    /**
     * Applies a delivery status to the newest message with the given sessionKey. Status 4 is
     * applied only to a message still at 0, and any other status is applied unless the message is
     * already at 3.
     */
    void updateMessageStatus(String sessionKey, long seqId, long sendTime, int sendStatus, String mediaUrl) {
        int listSize = chatAdapter == null ? 0 : chatAdapter.getItemCount();

        int mfpos = -1;
        boolean matched = false;

        if (listSize > 0) {
            for (int i = listSize - 1; i >= 0; i--) {
                ChatMessageData msg = messageList.get(i);
                if (!sessionKey.equals(msg.sessionKey)) {
                    continue;
                }
                // Example: a message at status 3 receiving 2 stays at 3 and is not redrawn; a
                // message at 0 receiving 4 becomes 4 and its row is refreshed.
                if (seqId > 0 && seqId == msg.seqId) {
                    if (sendStatus == 4) {
                        if (msg.sendStatus == 0) {
                            matched = true;
                            mfpos = i;
                            msg.sendStatus = sendStatus;
                        }
                    } else if (msg.sendStatus != 3) {
                        // 不覆盖已读状态
                        matched = true;
                        mfpos = i;
                        msg.sendStatus = sendStatus;
                    }
                } else if (msg.toUid == sendTime) {
                    if (sendStatus == 4) {
                        if (msg.sendStatus == 0) {
                            matched = true;
                            mfpos = i;
                            msg.sendStatus = sendStatus;
                        }
                    } else if (msg.sendStatus != 3) {
                        // 不覆盖已读状态
                        matched = true;
                        mfpos = i;
                        msg.sendStatus = sendStatus;
                    }
                }
                // As in updateMessageDetail, only the newest message of the session is examined;
                // older messages of the same session are never updated.
                break;
            }

            if (matched && mfpos > -1) {
                chatAdapter.notifyItemChanged(mfpos);
            }
        }
    }

    /**
     * Handles receipts in two passes: the non-sticky pass marks messages in memory and the sticky
     * pass redraws the whole list.
     */
    EventCallback messageCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            if (!msg.sticky) {
                // 消息回执
                boolean changed = false;
                try {
                    if (messageList.size() < 1) {
                        return;
                    }
                    if (msg.getFirst() == null) {
                        return;
                    }
                    // The first argument holds a comma-separated list of message timestamps.
                    // Example: "1700,1800" marks the messages with those timestamps, and each key
                    // is removed once matched, so the loop stops early when all are found.
                    List<String> kl = StringUtils.splitToList(msg.getFirst().toString(), ",");
                    ChatMessageData cur = null;
                    for (int i = messageList.size() - 1; i >= 0; i--) {
                        if (kl.size() < 1) {
                            break;
                        }
                        cur = messageList.get(i);
                        if (kl.contains(String.valueOf(cur.timestamp))) {
                            // Only messages still at status 0 move to 4; a message already read or
                            // failed keeps its status, but its key is still consumed.
                            if (cur.sendStatus == 0) {
                                cur.sendStatus = 4;
                            }
                            kl.remove(String.valueOf(cur.timestamp));
                            changed = true;
                        }
                    }
                } catch (Exception e) {
                }
                // The dispatcher is asked to deliver to the handler only when at least one message
                // matched, so unmatched receipts cost no redraw.
                if (changed) {
                    msg.getDispatcher().sendToHandler();
                }
            } else {
                refreshList();
            }
        }
    };

    /**
     * Redraws the whole list; any exception from the adapter is swallowed.
     */
    void refreshList() {
        try {
            if (chatAdapter != null) {
                chatAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Refreshes the peer profile: the non-sticky pass enqueues a UserApi fetch for uid, and the
     * sticky pass either reports a failure state or installs the new UserDetail.
     */
    private EventCallback vipCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            if (!msg.sticky) {
                EventMessage fetcher = UserApi.fetchUserInfo(uid, true);
                msg.getDispatcher().enqueue(fetcher);
                msg.getDispatcher().sendToHandler();
            } else {
                if (msg.getFirst() != null) {
                    // A failed fetch carries an Integer state in the third slot, which
                    // onUserStateError maps to a tip and possibly closing the screen; a
                    // non-Integer value is ignored.
                    if (msg.getFirst().equals(false)) {
                        if (msg.getThird() != null && msg.getThird() instanceof Integer) {
                            int state = (Integer) msg.getThird();
                            onUserStateError(state);
                        }
                    } else if (msg.getFirst().equals(true)) {
                        // A successful fetch replaces peerDetail, so later call gating and
                        // send-limit checks use the fresh profile, and lastScore then goes through
                        // the same state check as handleUserState.
                        peerDetail = (UserDetail) msg.getSecond();
                        FaceHelper.setDefaultText(titleText, peerDetail.resolveDisplayName(false, titleText.getText().toString()));
                        handleUserState(peerDetail.lastScore);
                    }
                }
            }
        }
    };

    /**
     * Checks the local user's side before offering calls. Each blocking status shows a TipsDialog
     * of its own type, where action 1 opens the matching fix-up screen and action 2 goes on to the
     * call choice anyway.
     */
    public void showCallMenu() {
        // The local profile is reloaded from UserProfileDao here instead of using myDetail, so
        // this check sees the stored copy.
        UserDetail myUser = UserProfileDao.loadProfileOptional(UserSession.userId.longValue(), true);
        switch (CallJudge.judgeMeSideStatus(peerDetail, myUser)) {
            case ME_NEED_REAL: {
                TipsDialog tipsDialog = new TipsDialog(getBaseActivity(), 14);
                tipsDialog.setListener(new TripleArgEventCallback() {

                    @Override
                    public void onTripleEvent(int reqCode, Object arg, Object data, Object attach) {
                        switch (reqCode) {
                            case 1:
                                ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                                break;
                            case 2:
                                showNeedMoreDialog();
                                break;
                        }
                    }

                });
                tipsDialog.show();
            }
            break;
            case NEED_HEADURL_NORMAL: {
                TipsDialog tipsDialog = new TipsDialog(getBaseActivity(), 15);
                tipsDialog.setListener(new TripleArgEventCallback() {

                    @Override
                    public void onTripleEvent(int reqCode, Object arg, Object data, Object attach) {
                        switch (reqCode) {
                            case 1:
                                ViewNavigator.getInstance().startView(ViewType.VUserUpdateHeader, getBaseActivity(), null);
                                break;
                            case 2:
                                showNeedMoreDialog();
                                break;
                        }
                    }

                });
                tipsDialog.show();
            }
            break;
            case ME_NEED_SYSAUTH_LEVEL: {
                TipsDialog tipsDialog = new TipsDialog(getBaseActivity(), 16);
                tipsDialog.setListener(new TripleArgEventCallback() {

                    @Override
                    public void onTripleEvent(int reqCode, Object arg, Object data, Object attach) {
                        switch (reqCode) {
                            case 1:
                                DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_applyAnchor, null);
                                break;
                            case 2:
                                showNeedMoreDialog();
                                break;
                        }
                    }

                });
                tipsDialog.show();
            }
            break;
            case ME_NEED_CREATE_ALBUM: {
                TipsDialog tipsDialog = new TipsDialog(getBaseActivity(), 17);
                tipsDialog.setListener(new TripleArgEventCallback() {

                    @Override
                    public void onTripleEvent(int reqCode, Object arg, Object data, Object attach) {
                        switch (reqCode) {
                            case 1:
                                ViewNavigator.getInstance().startView(ViewType.APublishUserAlbumPhoto, getBaseActivity(), null);
                                break;
                            case 2:
                                showNeedMoreDialog();
                                break;
                        }
                    }

                });
                tipsDialog.show();
            }
            break;
            // With no blocking status, the audio/video choice opens directly.
            default:
                showNeedMoreDialog();
                break;
        }
    }

    /**
     * The bottom dialog shows the peer in its title and sends the picked call type to
     * callSelectListener.
     */
    private void showNeedMoreDialog() {
        BottomSelectDialog selectDialog = new BottomSelectDialog(getBaseActivity());
        selectDialog.refreshTitle(peerDetail);
        selectDialog.setListener(callSelectListener);
        selectDialog.show();
    }

    /**
     * Explains that calls are disabled and offers to open a chat instead; OK navigates to the chat
     * screen with the fixed uid 70 and an empty name.
     */
    public void showSecretaryDialog() {
        PickDialog tipsDialog = getConfirmDialog();
        tipsDialog.setTitle(R.string.diao_title_string);
        tipsDialog.setMessageRes(R.string.calling_error_user_disable_call_mishu);
        tipsDialog.setCancelable(true);
        tipsDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {

            @Override
            public void onPick(DialogPick dialogPick, PickDialog dialog, Object arg, Object data) {
                if (dialogPick == DialogPick.ok) {
                    DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_chat, IntentFactory.uidWithEmptyNameIntent(70L));
                }
            }

        });
        tipsDialog.setButtonTextRes(R.string.title_sure, R.string.dialog_cancel);
        tipsDialog.show();
    }

    /**
     * Registers vipCallback for both passes and starts it deferred, so the profile result comes
     * back through vipCallback's sticky branch.
     */
    public void refreshPeerInfo() {
        EventDispatcher entry = new EventDispatcher();
        entry.setCallbacks(vipCallback, vipCallback);
        entry.dispatchDeferred();
    }

    public void handleUserState(int pflag) {
        String hint = "";
        // State 0 shows a tip, deletes this chat's local messages and closes the screen after one
        // second; state 2 shows a different tip and closes without deleting. Other values do
        // nothing.
        if (pflag == 0) {
            hint = com.torleto.platform.tools.UiUtils.getString(R.string.user_state_hint1);
            DialogHelper.showTip(getBaseActivity(), hint);
            MessageDao.deleteMessagesOfChatLocal(uid, false);
            getBaseActivity().finishDelayed(1000L);
        } else if (pflag == 2) {
            hint = UiUtils.getString(R.string.user_state_hint2);
            DialogHelper.showTip(getBaseActivity(), hint);
            getBaseActivity().finishDelayed(1000L);
        }

    }

    /**
     * Uses the same mapping as handleUserState for 0 and 2, and adds state 3, which shows its own
     * tip and closes. Any other state is ignored.
     */
    private void onUserStateError(int state) {
        String hint = "";
        switch (state) {
            case 0:
                hint = UiUtils.getString(R.string.user_state_hint1);
                DialogHelper.showTip(getBaseActivity(), hint);
                MessageDao.deleteMessagesOfChatLocal(uid, false);
                getBaseActivity().finishDelayed(1000L);
                break;
            case 2:
                hint = UiUtils.getString(R.string.user_state_hint2);
                DialogHelper.showTip(getBaseActivity(), hint);
                getBaseActivity().finishDelayed(1000L);
                break;
            case 3:
                hint = UiUtils.getString(R.string.user_state_hint4);
                DialogHelper.showTip(getBaseActivity(), hint);
                getBaseActivity().finishDelayed(1000L);
                break;
            default:
                break;
        }

    }

    /**
     * Guards history loading: while either flag is set, loadHistory returns false, so a refresh
     * that starts during a load just ends the spinner.
     */
    boolean loadingAll = false, loadingHistory = false;

    private boolean loadHistory(boolean sync) {
        // The lock covers only the flag check; the count query and the load request below run
        // outside it.
        synchronized (recyclerView) {
            if (loadingAll || loadingHistory) {
                return false;
            }
        }

        boolean hasData = false;
        // History exists when MessageDao counts any stored message for uid and chatId; only then
        // does the sync call mark loading and hand the work to the activity.
        int count = MessageDao.countChatMessages(uid, chatId.longValue());
        if (count > 0) {
            hasData = true;
            if (sync) {
                loadingHistory = true;
                getChatHelper().loadHistoryMessages();
            }
        } else {
            loadingHistory = false;
        }
        return hasData;
    }

    /**
     * Recomputes sendLimitReached, and with plusCount true it first counts one more sent message,
     * both in memory and in FriendService.
     */
    public void updateSendLimit(boolean plusCount) {
        // A relation flag1 on the peer, or a privacy level above 2 in mode 1 on the local user,
        // removes the limit without touching the count.
        if ((peerDetail.relation != null && peerDetail.relation.flag1) || (myDetail.privacy != null && myDetail.privacy.level > 2 && myDetail.privacy.mode == 1)) {
            sendLimitReached = false;
        } else {
            if (plusCount) {
                dailySendCount++;
                FriendService.incrementCount(uid);
            }

            // Example with minSendCount 3: sends two and three raise dailySendCount to 2 and then
            // 3. The third send equals the limit, so continuitySend is cleared, prompt 12 is
            // posted once, and the limit is reached. A fourth send reaches 4 and stays limited
            // without a second prompt.
            if (dailySendCount >= minSendCount) {

                if (dailySendCount == minSendCount && plusCount) {
                    continuitySend = false; // 到达发言上限丢失连续发送标记
                    ChatSystemMessages.sendTypedPrompt(uid, 12);
                }
                sendLimitReached = true;
            } else {
                sendLimitReached = false;
            }
        }
    }

    /**
     * 聊天画廊
     */
    public void showChatTips(boolean isCreate) {

        // The gallery shows only when it reports tips for this uid; otherwise it is hidden.
        if (tipsGallery.showChatTips(uid, isCreate)) {
            tipsGallery.setTextColor(UiUtils.getColor(R.color.top_tips_text_color));
            tipsGallery.setIsMarquee(true);
            tipsGallery.setVisibility(View.VISIBLE);
        } else {
            tipsGallery.setVisibility(View.GONE);
        }
    }

    /**
     * 聊天配置
     */
    public int configType = 0;
    /**
     * configType, configLimit, configOffset, configExpire, configPrivilege and configInterval are
     * read from the "|" config in loadChatConfig; when the config is missing or short, they keep
     * these declared values.
     */
    public int configLimit = 10;
    /**
     * Either the global call quota or the per-peer harass count, chosen by configType in
     * loadChatConfig.
     */
    public int currentCount = 0;
    /**
     * Index of the touched list item; the list touch handler acts on it only while it is above 0.
     */
    public int touchIndex = 0;

    public int payCount = 0, unreadFromServer = 0;
    public boolean sendLimitReached = false, continuitySend = false;

    /**
     * Daily send threshold used by updateSendLimit; loadChatConfig raises a parsed value below 1
     * to 1.
     */
    private int minSendCount = 0;
    public int dailySendCount = 0;
    public boolean dailyFlag = false;

    public int configOffset = 0;
    public int configExpire = 0, friendLevel = 0, configPrivilege = 0, configInterval = 1;
    public boolean extraEnabled = false;

    /**
     * Creates the ToastBuilder on first use and returns the same instance afterwards.
     */
    protected ToastBuilder getProgressDialog2() {
        if (imageSelectDialog == null) {
            imageSelectDialog = new ToastBuilder(getBaseActivity(), false);
        }
        return imageSelectDialog;
    }

    /**
     * Set by the plus menu: false for ordinary pictures (ids 1 and 2), true for the single private
     * photo (id 7).
     */
    public boolean privatePhotoMode = false;

    /**
     * The gift dialog is created once per view and reused; only the target uid is set again on
     * each show. Nothing opens when isLoginRequired returns false.
     */
    public void showGiftPanel() {
        if (!isLoginRequired())
            return;
        if (giftPanel == null) {
            giftPanel = new GiftDialog(getBaseActivity());
            giftPanel.setGift(38, uid);
            giftPanel.setSendListener(new GiftDialog.OnGiftSentListener() {
                @Override
                public void onGiftSent(GiftDialog dialog, GiftItem gift, int count) {
                    giftComboLayout.setGift(gift);
                    giftSentCount++;
                    GiftBarrageManager.addGift(new GiftBarrageItem(myDetail.name, myDetail.nickname,
                        gift.count, gift.name, gift.animUrl));
                    if (!StringUtils.isEmptySafe(gift.animUrl) && giftAnimation != null) {
                        giftAnimation.showGift(gift.animUrl, true, false);
                    }
                }
            });
        }
        giftPanel.setTargetUserId(uid);
        giftPanel.show();
    }

    /**
     * giftSentCount counts gifts sent from the panel; lastGiftTime keeps its initial value
     * everywhere in this class.
     */
    int giftSentCount = 0;
    long lastGiftTime = 0;

    /**
     * Opens the image grid for up to selectType images through a session from ImageSelectHelper;
     * the result comes back in onActivityResult under request code 170.
     */
    public void pickImages(boolean isPrivate, int selectType) {
        imagePicker = ImageSelectHelper.getSession(selectType);
        imagePicker.setMultiSelect(isPrivate);
        imagePicker.setShowCamera(true);
        Intent intent = new Intent(getBaseActivity(), ImageSelectGridActivity.class);
        intent.putExtra("pick_instance_id", imagePicker.getInstanceId());
        getBaseActivity().startActivityForResult(intent, 170);
    }

    ImageSelectSession imagePicker;

    /**
     * Compresses the chosen images off the UI thread and hands each one to the activity's UI
     * handler as message 28, in selection order.
     */
    private void sendPickedImages(final ArrayList<MediaInfo> images) {
        if (images == null || images.size() < 1)
            return;

        new Thread() {

            @Override
            public void run() {
                // The thread is named only when a user is logged in; the work below runs either
                // way.
                if (PlatformContext.isLoggedIn()) {
                    setName("JTY-MAlbumResult");
                }

                ImageCompressor compressor = new ImageCompressor();
                for (MediaInfo photo : images) {
                    if (compressor.setSource(photo.localPath)) {
                        // Images with the uploaded flag are limited to 4800 pixels on each side,
                        // all others to 1600. Example: a 4000 by 3000 photo is left at full size
                        // when uploaded is true, and scaled to fit 1600 otherwise.
                        if (photo.uploaded) {
                            compressor.setMaxSize(4800, 4800);
                        } else {
                            compressor.setMaxSize(1600, 1600);
                        }
                        // Only a result of 1 switches the photo to the compressed output. The
                        // photo is still passed on when compression fails or the source cannot be
                        // opened, and then keeps its original path.
                        int result = compressor.compress();
                        if (result == 1) {
                            photo.setCustomPath(compressor.getOutputPath());
                        }
                    }
                    getChatHelper().uiHandler.sendMessage(getChatHelper().uiHandler.obtainMessage(28, photo));
                }
            }

        }.start();
    }

    /**
     * A null location is dropped; otherwise the activity sends it, with false passed as its second
     * argument.
     */
    private void sendLocation(LocationInfo location) {
        if (location != null) {
            getChatHelper().sendLocation(location, false);
        }
    }

    /**
     * Requires login and then checks the GuardPermission state: a non-zero state opens the VIP
     * screen with that state as its type and a location-specific message, and only a zero state
     * opens the location picker.
     */
    void openLocationSelect() {
        if (!isLoginRequired())
            return;
        int state = GuardPermission.getMicState(UserSession.getUserSettings(true));
        if (state != 0) {
            ShareRouter.ShareState shareState = ShareRouter.getState(true);
            shareState.context = getBaseActivity();
            shareState.type = state;
            shareState.hasVip = true;
            shareState.extra = UiUtils
                .getString(com.raldedor.packet.R.string.neet_user_vip_send_location);
            ShareRouter.openVip(null, shareState);
            return;
        }
        Intent intent = IntentFactory.locationIntent(null, true, true);
        DeepLinkRouter.navigate(getBaseActivity(), ServerTag.open_location_select, intent);
    }

    /**
     * Builds the plus-menu items whose ids onSelect dispatches on; system-user chats get only
     * photo, camera, gift and location, while other chats also get call, photo request and private
     * photo.
     */
    void initIcoMenu() {
        ArrayList<TreeNode> list = new ArrayList<TreeNode>(6);
        list.add(new TreeNode(1, R.string.chating_ico_menu_photo, R.drawable.ico_plus_pic));
        list.add(new TreeNode(2, R.string.chating_ico_menu_photo_carmer, R.drawable.ico_plus_photograph));
        list.add(new TreeNode(3, R.string.chating_ico_menu_gift, R.drawable.ico_plus_gift));
        if (SystemUserHelper.isSystemUser(uid)) {
            list.add(new TreeNode(5, R.string.chating_ico_menu_location, R.drawable.ico_plus_location));
        } else {
            list.add(new TreeNode(4, R.string.chating_ico_menu_talk, R.drawable.ico_plus_talk));
            list.add(new TreeNode(5, R.string.chating_ico_menu_location, R.drawable.ico_plus_location));
            list.add(new TreeNode(6, R.string.ask_for_photo, R.drawable.ico_plus_get_pic));
            list.add(new TreeNode(7, R.string.chat_private_photo_btn, R.drawable.ico_plus_private_pic));
        }
        icoMenuLayout.setItems(list);
    }

    /**
     * Gives a gift in two passes: the non-sticky pass sends the request with the gift attached in
     * the third slot, and the sticky pass applies the result to the local balance and the screen.
     */
    EventCallback giveGiftCallback = new EventCallback() {

        @Override
        public void onEvent(EventMessage e) {
            if (!e.sticky) {

                // Anything other than a GiftItem in the second slot stops the send, so nothing is
                // requested.
                if (e.getSecond() instanceof GiftItem == false) {
                    return;
                }
                // 赠送礼物
                CountdownParam params = new CountdownParam();
                params.source = 38;
                params.toUid = uid;
                params.key = uid;

                GiftItem item = (GiftItem) e.getSecond();
                params.id = item.giftId;
                params.count = item.count;
                // Request fields: source 38, and both the target and the key are the peer uid,
                // with the gift id and count from the item.
                EventMessage msg = ConfigService.addContact(params);
                msg.setThird(item);
                e.getDispatcher().enqueue(msg);
                e.getDispatcher().sendToHandler();
            } else {
                if (e.isSuccess()) {
                    GiftItem gift = (GiftItem) e.getThird();
                    AmountInfo amountInfo = UserSession.getUserProfile(false);
                    if (amountInfo != null) {
                        // On success the matching balance is lowered locally and saved. Example:
                        // goldBean 100, price 10 and count 3 leave 70 stored through saveAmount;
                        // moneyType 2 lowers goldValue instead.
                        if (gift.moneyType == 2) {
                            amountInfo.goldValue -= gift.price * gift.count;
                            AccountRepository.saveBeanCount(amountInfo.goldValue);
                        } else {
                            amountInfo.goldBean -= gift.price * gift.count;
                            AccountRepository.saveAmount(amountInfo.goldBean);
                        }
                    }

                    // A local gift message is created so the gift appears in the chat at once,
                    // stamped with the current time in seconds.
                    ItemDetail itemDetail = ItemDetail.fromGiftItem(gift);
                    itemDetail.piece = gift.count;
                    itemDetail.uid = uid;
                    itemDetail.createdAt = DateUtils.currentTimeSeconds();
                    ChatSystemMessages.createGiftMessage(itemDetail);

                    giftComboLayout.setComboCount(gift.count);
                    GiftBarrageManager.addGift(new GiftBarrageItem(myDetail.name, myDetail.nickname, gift.count
                        , gift.name, gift.animUrl));
                    if (!StringUtils.isEmptySafe(gift.animUrl) && giftAnimation != null) {
                        giftAnimation.showGift(gift.animUrl, true, false);
                    }
                    TaskTrigger.triggerTaskNow(2, true, false);
                } else {
                    // Failures are reported on AppController.mainTab rather than on this chat's
                    // activity.
                    DialogHelper.showTipById(AppController.mainTab,
                        com.raldedor.packet.R.string.give_data_err);
                }
            }
        }
    };

    /**
     * Checks balance and guard level before giving: a shortfall opens recharge, a low guard level
     * opens VIP, and only when both pass is giveGiftCallback dispatched.
     */
    public void sendGift(GiftItem gift) {
        if (gift == null) {
            DialogHelper.showTipById(getBaseActivity(), com.raldedor.packet.R.string.give_data_err);
            return;
        }
        AmountInfo info = UserSession.getUserProfile(false);
        CallSettings settings = UserSession.getUserSettings(false);
        ShareRouter.ShareState shareState = ShareRouter.getState(true);
        shareState.context = getBaseActivity();
        shareState.sourceType = 1;
        // The balance check is skipped when no profile is cached. Example: price 20 and count 5
        // need 100; a goldBean of 80 opens recharge with sourceType set to the gift's money type.
        if (info != null) {
            shareState.sourceType = gift.moneyType;
            if (gift.moneyType == 2) {
                if (info.goldValue < gift.price * gift.count) {
                    ShareRouter.openRecharge(null, shareState);
                    return;
                }
            } else {
                if (info.goldBean < gift.price * gift.count) {
                    ShareRouter.openRecharge(null, shareState);
                    return;
                }
            }
        }

        // Guard-gated gifts need the local settings to be at least the gift's guard level; without
        // cached settings this check is skipped.
        if (gift.guardLevel > 0 && settings != null) {
            shareState.hasVip = true;
            shareState.type = gift.guardLevel;
            if (!GuardPermission.isGuardAtLeast(settings, gift.guardLevel)) {
                ShareRouter.openVip(null, shareState);
                return;
            }
        }
        // The gift travels in the second slot of the message, where giveGiftCallback's non-sticky
        // pass reads it.
        EventMessage msg = new EventMessage();
        msg.setSecond(gift);
        EventDispatcher entry = new EventDispatcher();
        entry.enqueueDeferred(msg);
        entry.setCallbacks(giveGiftCallback, giveGiftCallback);
        entry.dispatchDeferred();
    }

    void showPrivilegeDialog() {
        // The threshold is read when the dialog opens; if the user's gold beans fall below it, the
        // request is blocked.
        final int threshold = ConfigStore.getTimeout();
        TipsDialog tipsDialog = new TipsDialog(getBaseActivity(), 13);
        tipsDialog.setListener(new TripleArgEventCallback() {

            @Override
            public void onTripleEvent(int reqCode, Object arg, Object data, Object attach) {
                // Action 8 reloads the profile; below the threshold, recharge opens with a message
                // formatted from it. Otherwise flag 12 is stored for this peer and the privilege
                // request is sent. A missing profile skips the check.
                if (reqCode == 8) {
                    AmountInfo amountInfo = UserSession.getUserProfile(true);
                    if (amountInfo != null && amountInfo.goldBean < threshold) {
                        String tips = UiUtils.formatString(R.string.ask_for_privilege_payment, threshold);
                        openRecharge(tips, null);
                        return;
                    }
                    RecordDao.setFlag12(uid, true);
                    ChatActions.requestPrivilege(uid);
                }
            }

        });
        tipsDialog.show();
    }

    /**
     * Listens to the gift combo widget; an action 2 whose argument is not a GiftItem is ignored.
     */
    TripleArgEventCallback giftListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int action, Object arg1, Object arg2, Object arg3) {
            switch (action) {
                case 1: // 更多礼物
                    showGiftPanel();
                    break;
                case 2: // 发送礼物
                    if (arg1 != null && arg1 instanceof GiftItem)
                        sendGift((GiftItem) arg1);
                    break;
            }
        }
    };

    /**
     * State 1 shows the disconnected banner, 2 the connecting banner and 3 hides it; any other
     * value leaves the banner as it is.
     */
    public void setNetState(int netState) {
        switch (netState) {
            case 1:
                perceptionLayout.setVisibility(View.VISIBLE);
                perceptionText.setText(com.torleto.jtycore.R.string.im_disconnect);
                break;
            case 2:
                perceptionLayout.setVisibility(View.VISIBLE);
                perceptionText.setText(com.torleto.jtycore.R.string.im_connection);
                break;
            case 3:
                perceptionLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Back closes open input panels first, then the media picker, and only falls through to the
     * default handling when neither is showing.
     */
    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyboardSwitchLayout.getVisibility() == View.VISIBLE) {
                keyboardSwitchLayout.hideChildren(true);
                return true;
            } else if (mediaPickMainLayout.getVisibility() == View.VISIBLE) {
                // Closes the picker through its own listener with action 0, the same path
                // initListeners registers, so it is both hidden and reset.
                IntEventCallback listener = mediaPickLayout.getListener();
                listener.onIntEvent(0, mediaPickLayout);
                return true;
            }
        }
        return super.onKey(keyCode, event);
    }

    /**
     * Handles two results: the image grid under request code 170, which reports through resultCode
     * 1004, and the location picker under 182 with RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1004) {
            if (data != null && requestCode == 170) {
                // The selection is copied into a new list before it goes to the background thread
                // in sendPickedImages; an empty selection sends nothing.
                if (imagePicker.getSelectedCount() > 0) {
                    sendPickedImages(new ArrayList<MediaInfo>(imagePicker.getSelectedImages()));
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 182:
                    // A location result is built from the "poiItem" extra, titled by the point's
                    // title, with the "screen" extra stored as leadingPoi; a missing or different
                    // parcelable sends nothing.
                    Parcelable po = data.getParcelableExtra("poiItem");
                    if (po != null && po instanceof PoiItem) {
                        String screenShotFile = data.getStringExtra("screen");
                        LocationInfo locationData = new LocationInfo();

                        PoiItem item = (PoiItem) po;
                        String title = item.getTitle();
                        locationData.title = title;
                        locationData.fromPoi(item);
                        locationData.leadingPoi = screenShotFile;
                        sendLocation(locationData);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Releases the recorder, stops and recycles the adapter's animations and bitmaps, calls
     * startScroll on the tips gallery, then drops the adapter and releases the shared gift
     * barrage.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (audioController != null) {
            audioController.release();
        }
        if (chatAdapter != null) {
            chatAdapter.getFaceLoader().stopAnimation();
        }
        if (chatAdapter != null) {
            chatAdapter.recycleBitmaps();
        }
        if (tipsGallery != null) {
            tipsGallery.startScroll();
        }
        // After this the null checks in pause, resume and refreshList turn those calls into
        // no-ops.
        chatAdapter = null;
        GiftBarrageManager.release();
    }

    /**
     * Opens recharge with one extra field: text, when given, becomes the target and typeText is
     * ignored; typeText is used as extra only when text is null.
     */
    public void openRecharge(String text, String typeText) {
        ShareRouter.ShareState shareState = ShareRouter.getState(true);
        shareState.context = getBaseActivity();
        shareState.sourceType = 1;
        if (text != null) {
            shareState.target = text;
        } else if (typeText != null) {
            shareState.extra = typeText;
        }
        ShareRouter.openRecharge(null, shareState);
    }

    /**
     * Shows a TipsDialog about the peer; action 5 asks for an audio call and action 6 for video,
     * with the user id as a Long in arg1.
     */
    protected void showCallDialog(int type) {
        TipsDialog chatTipsDialog = new TipsDialog(getBaseActivity(), type, peerDetail, null);
        chatTipsDialog.setListener(new TripleArgEventCallback() {
            @Override
            public void onTripleEvent(int action, Object arg1, Object arg2, Object arg3) {
                switch (action) {
                    case 5: { // 语音
                        // A user id of 0 or less does nothing. The status check uses the id in
                        // arg1 with the cached local user, and the call goes through
                        // startAudioCall, which dials uid.
                        long ta = (Long) arg1;
                        if (ta > 0) {
                            UserDetail myUser = ChatCache.getInstance().loadUser(UserSession.userId.longValue(), true);
                            UserDetail userDetail = ChatCache.getInstance().loadUser(ta, true);
                            // Same mapping as callSelectListener, except that NEED_REAL_FRIEND
                            // passes the fixed code 0 for audio here and 1 in the video branch.
                            if (CallJudge.hasCallInfo(userDetail, myUser)) {
                                switch (CallJudge.judgeCallStatus(userDetail, myUser)) {
                                    case CALL:
                                        startAudioCall(0);
                                        break;
                                    case NEED_REAL:
                                        showCertifyDialog(R.string.talk_no_real3);
                                        break;
                                    case NEED_FRIEND:
                                        DialogHelper.showTipById(getBaseActivity(), R.string.talk_sound_need_friend);
                                        break;
                                    case NEED_REAL_FRIEND:
                                        showNeedRealDialog(0);
                                        break;
                                    case TA_PAY_CALL:
                                        startAudioCall(1);
                                        break;
                                    default:
                                        DialogHelper.showTipById(getBaseActivity(), R.string.talk_sound_no_line);
                                        break;
                                }
                            } else {
                                startAudioCall(0);
                            }
                        }
                    }
                    break;
                    case 6: { // 视频
                        long ta = (Long) arg1;
                        if (ta > 0) {
                            UserDetail myUser = ChatCache.getInstance().loadUser(UserSession.userId.longValue(), true);
                            UserDetail userDetail = ChatCache.getInstance().loadUser(ta, true);
                            if (CallJudge.hasCallInfo(userDetail, myUser)) {
                                switch (CallJudge.judgeVideoCallStatus(userDetail, myUser)) {
                                    case CALL:
                                        startVideoCall(0);
                                        break;
                                    case NEED_REAL:
                                        showCertifyDialog(R.string.talk_no_real3);
                                        break;
                                    case NEED_FRIEND:
                                        DialogHelper.showTipById(getBaseActivity(), R.string.talk_video_need_friend);
                                        break;
                                    case NEED_REAL_FRIEND:
                                        showNeedRealDialog(1);
                                        break;
                                    case TA_PAY_CALL:
                                        startVideoCall(1);
                                        break;
                                    default:
                                        DialogHelper.showTipById(getBaseActivity(), R.string.talk_video_no_line);
                                        break;
                                }
                            } else {
                                startVideoCall(0);
                            }
                        }
                    }
                    break;
                }
            }
        });
        chatTipsDialog.show();
    }

    /**
     * Shared by the photo-request TipsDialog and other callers: action 3 sends a photo request,
     * and action 4 with a message remembers it and opens the picker.
     */
    TripleArgEventCallback eventListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int action, Object first, Object obj, Object third) {
            if (action == 3) {
                ChatActions.requestPhoto(uid, getBaseActivity());
            } else if (action == 4 && first instanceof ChatMessageData) {
                ChatMessageData chatMessageData = (ChatMessageData) first;
                // The message timestamp and its reply profit are stored before the picker opens,
                // so they are available when the picked images come back.
                selectedMessageId = chatMessageData.timestamp;
                selectedProfit = chatMessageData.replayProfit;
                pickImages(false, 9);
            }
        }
    };

    /**
     * Set only from eventListener's action 4; they keep -1 and 0 until then.
     */
    public long selectedMessageId = -1;
    public float selectedProfit = 0;
}
