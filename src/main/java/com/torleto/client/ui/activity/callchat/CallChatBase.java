/*
 * Controls one in-call screen inside a UiCallChatMain activity and drives it from the call session
 * obtained in the constructor. Subclasses supply the layout through the abstract hooks, and the
 * base binds the shared widgets when getView first runs. Call events arrive as Message codes in
 * handleMessage, which shows a status string and usually closes the activity at once or after one
 * second. A background thread in startAsyncCheck loads the peer profile through checkCallUser. The
 * report shortcut and the balance-based time limit in calcChargeMinutes then read that profile
 * from userDetail.
 */
package com.torleto.client.ui.activity.callchat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.asset.AmountInfo;
import com.torleto.client.model.asset.GiftItem;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.platform.im.ChatSystemMessages;
import com.torleto.client.platform.p2pCall.CallManager;
import com.torleto.client.platform.p2pCall.CallStateEnum;
import com.torleto.client.platform.p2pCall.bridge.CallBridgeMarker;
import com.torleto.client.task.TaskFactory;
import com.torleto.client.task.TaskManager;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ShareRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.gift.GiftBarrageItem;
import com.torleto.client.tools.gift.GiftBarrageManager;
import com.torleto.client.tools.face.FaceImageGetter;
import com.torleto.client.ui.activity.UiCallChatMain;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.CallControlBtn;
import com.torleto.client.widget.ChatGiftAnimation;
import com.torleto.client.widget.CircleImageView;
import com.torleto.client.widget.TalkPepoleAlbum;
import com.torleto.client.widget.dialog.GiftDialog;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.mygallery.TextGalleryView;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.enums.CallChatTypeEnum;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.ServerTagCallback;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

/**
 * Implements View.OnClickListener with an empty onClick, so button handling is left to subclasses
 * that override it.
 */
public abstract class CallChatBase implements View.OnClickListener {

    /**
     * Parallel tables indexed by network grade 0 to 3; showNetworkGrade bounds-checks only against
     * the icon table, so both arrays must keep the same length.
     */
    protected static final int[] networkGradeIcons = {R.drawable.network_grade_0, R.drawable.network_grade_1, R.drawable.network_grade_2, R.drawable.network_grade_3};
    protected static final int[] networkGradeTexts = {R.string.avchat_network_grade_0, R.string.avchat_network_grade_1, R.string.avchat_network_grade_2, R.string.avchat_network_grade_3};

    protected static final String LOG_TAG = AudioCallChat.class.getSimpleName();

    protected boolean isRunning = false;

    protected boolean isConnected = false;

    protected boolean isSwitching = false;

    //region view
    protected UiCallChatMain activity;

    /**
     * Null means the views have not been built yet; getView uses this to decide whether to run
     * initViews.
     */
    protected View rootView;

    protected TalkPepoleAlbum albumView;

    protected CircleImageView avatarView;

    protected TextView nicknameView;

    protected TextView levelView;

    protected ImageView vipIconView;

    protected TextView timeView;

    protected TextView wifiUnavailableView;

    protected TextView netUnstableView;

    protected TextView stateView;

    /**
     * Shown only for incoming calls whose call mode is 1 (see refreshState) and hidden again by
     * hideStatus.
     */
    protected TextView hintView;
    //底部提醒
    protected TextGalleryView hintGallery;


    //依赖View
    protected CallControlBtn switchCameraBtn;

    protected CallControlBtn speakerBtn;

    protected CallControlBtn cameraBtn;

    protected CallControlBtn giftBtn;

    protected CallControlBtn hangupBtn;

    protected CallControlBtn refuseBtn;

    protected CallControlBtn acceptBtn;

    /**
     * May be absent from a layout, which is why setSwitchVisible checks it for null before use.
     */
    protected ImageView switchUiView;

    //礼物格
    GiftDialog giftDialog;
    //礼物框
    protected ChatGiftAnimation giftAnimation;
    //endregion

    //region data
    protected CallManager callSession = null;

    protected CallBridgeMarker callBridge;

    /**
     * Stays null until checkCallUser finds a cached profile with a non-empty nickname;
     * startAsyncCheck loads only while it is null.
     */
    UserDetail userDetail = null;

    protected FaceImageGetter faceManager = null;

    /**
     * getView resets this to false before it builds the views.
     */
    protected boolean isLayoutReady = false;

    private long lastActionTime = 0L;

    private long actionInterval = 1000L;

    private int actionCount = 0;

    /**
     * Routes two server tags: the report tag opens the report view with a key built from
     * userDetail.timestamp, so it needs the peer profile to be loaded first; the gift tag opens
     * the shared gift dialog; other tags are ignored.
     */
    ServerTagCallback serverTagCallback = new ServerTagCallback() {
        @Override
        public void onServerTagResult(ServerTag tag, boolean handled, Object data) {
            switch (tag) {
                case appInside_openUserReportTalkVoide:
                    ViewNavigator.getInstance().startView(ViewType.AReport, getContext(), IntentFactory.sourceKeyIntent(76, userDetail.timestamp));
                    break;
                case appInside_openGift:
                    showGiftDialog();
                    break;
                default:
                    break;
            }
        }
    };
    //endregion


    //region 回调
    public interface CallChatCallback {
        /**
         * The callback contract mirrors the controller's public hooks (resume, hang up, incoming
         * controls, async check), and getOwner hands back the controller behind it.
         */
        CallChatBase getOwner();

        void onResume();

        void onCallEnd();

        void onUpdate();

        void onRefresh();

        void showIncomingControls();

        void hangUp();

        void onMessage(Message message);

        void startAsyncCheck();
    }


    /**
     * Hook where a subclass builds its layout; the base initViews dereferences rootView, so
     * rootView must already be set when that method runs.
     */
    protected abstract void setupLayout();


    /**
     * getView calls this before initViews on the first build.
     */
    protected abstract boolean isVideoLayout();
    //endregion


    //region initialization
    public CallChatBase(UiCallChatMain activity) {
        // The session is fetched once here, and every later method reads it through callSession.
        this.activity = activity;

        //通话/通话协调者
        callSession = CallManager.getOrCreate(false);
    }

    /**
     * The activity doubles as the Context for resources, dialogs and view navigation.
     */
    public Context getContext() {
        return this.activity;
    }

    public UiCallChatMain getActivity() {
        return this.activity;
    }

    /**
     * Builds the views lazily on the first call and returns the cached rootView after that; if
     * rootView is still null after initViews, the next call builds them again.
     */
    public View getView() {
        if (rootView == null) {
            isLayoutReady = false;
            isVideoLayout();
            initViews();
        }

        return this.rootView;
    }

    protected void initViews() {
        // Every lookup below assumes the subclass has already inflated rootView; a missing id
        // yields null, and the button setup calls would then throw.
        switchUiView = rootView.findViewById(R.id.callchat_btn_switch_ui);

        refuseBtn = (CallControlBtn) rootView.findViewById(R.id.callchat_btn_refuse);
        refuseBtn.setIcoSizeModel(true);
        refuseBtn.setMenuItem(true, 4);

        acceptBtn = (CallControlBtn) rootView.findViewById(R.id.callchat_btn_accpet);
        acceptBtn.setIcoSizeModel(true);
        acceptBtn.setMenuItem(true, 5);


        //礼物按钮
        giftBtn = (CallControlBtn) rootView.findViewById(R.id.callchat_btn_gift);
        giftBtn.setMenuItem(true, 3);

        //用户头像
        avatarView = (CircleImageView) rootView.findViewById(R.id.callchat_user_header);

        nicknameView = (TextView) rootView.findViewById(R.id.callchat_user_nickname);

        timeView = (TextView) rootView.findViewById(R.id.callchat_time);

        wifiUnavailableView = (TextView) rootView.findViewById(R.id.callchat_network_wifi_unavailable);

        netUnstableView = (TextView) rootView.findViewById(R.id.callchat_network_netunstable);

        stateView = (TextView) rootView.findViewById(R.id.callchat_state);

        levelView = (TextView) rootView.findViewById(R.id.callchat_user_level);

        vipIconView = (ImageView) rootView.findViewById(R.id.callchat_user_vip_ico);

        //底部提示语
        hintView = (TextView) rootView.findViewById(R.id.tv_mc_hint);
        hintGallery = (TextGalleryView) rootView.findViewById(R.id.tgv_bottom_hint_list);

        //封面布局
        albumView = (TalkPepoleAlbum) rootView.findViewById(R.id.layout_talk_people_album);
        // Sizes the album to the full width with a height equal to the screen width, giving a
        // square cover; a 1080 px wide screen gives 1080 x 1080.
        albumView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenAdapter.screenWidth));
    }
    //endregion


    //region 视图控制
    public void refreshState() {
        // Auto-accepts a ringing call: for a p2p chat with calling enabled and the state at
        // incoming audio or video ringing, it shows the connecting status and accepts without a
        // tap.
        if (callSession != null) {
            if (callSession.isP2pChat() && CallManager.isCallEnabled(callSession.callData) && (callSession.callState == CallStateEnum.INCOMING_AUDIO_CALLING || callSession.callState == CallStateEnum.INCOMING_VIDEO_CALLING)) {
                //同意通话请求
                showStatusRes(R.string.calling_chat_connecting);
                callSession.acceptCall();
            }

            // The bottom hint appears only on the receiving side in mode 1; outgoing calls always
            // hide it.
            if (!callSession.isOutgoing()) {
                if (callSession.callData.mode == 1) {
                    hintView.setVisibility(View.VISIBLE);
                } else {
                    hintView.setVisibility(View.GONE);
                }
            } else {
                hintView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty default resume hook for subclasses.
     */
    public void onResume() {

    }

    /**
     * Only updates the video render through the session; it does not end the call or close the
     * screen by itself.
     */
    public void hangUp() {
        if (callSession != null) {
            //通知上层挂断
            callSession.updateVideoRender(true, true);
        }
    }

    /**
     * Resolves the string resource and delegates to showStatus; handleMessage reports every status
     * through this method.
     */
    public void showStatusRes(int stateId) {
        String status = UiUtils.getString(stateId);
        showStatus(status);
    }

    public void showStatus(String status) {
        stateView.setText(status);
        stateView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows both answer buttons and clears any network warning; the grade argument is ignored when
     * the warning flag is false.
     */
    public void showIncomingControls() {
        setRefuseVisible(true);
        setAcceptVisible(true);
        showNetworkWarning(false, 1);
    }

    protected void setRefuseVisible(boolean visible) {
        refuseBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setAcceptVisible(boolean visible) {
        acceptBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setSwitchVisible(boolean visible) {
        if (switchUiView != null) {
            switchUiView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }


    public void hideStatus() {
        stateView.setVisibility(View.GONE);
        hintView.setVisibility(View.GONE);
    }

    /**
     * Grades outside 0 to 3 (for example -1 or 4) are silently ignored, which leaves the view
     * unchanged.
     */
    public void showNetworkGrade(int grade) {
        if (grade >= 0 && grade < networkGradeIcons.length) {
            netUnstableView.setText(networkGradeTexts[grade]);
            Resources res = getContext().getResources();
            Drawable gradeIco = res.getDrawable(networkGradeIcons[grade]);
            if (gradeIco != null) {
                // setCompoundDrawables needs explicit bounds, so the intrinsic size is applied
                // before the icon is placed at the right end of the text.
                gradeIco.setBounds(0, 0, gradeIco.getIntrinsicWidth(), gradeIco.getIntrinsicHeight());
                netUnstableView.setCompoundDrawables(null, null, gradeIco, null);
            }
            netUnstableView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With the flag set, the grade is shown only when checkNetwork(false) reports false; otherwise
     * only the wifi view is hidden and netUnstableView keeps its state. Without the flag, both
     * views are hidden.
     */
    protected void showNetworkWarning(boolean showWarning, int grade) {
        if (showWarning) {
            boolean isWifi = NetworkState.checkNetwork(false);
            boolean hasWarning = showWarning && !isWifi;
            if (hasWarning) {
                showNetworkGrade(grade);
            } else {
                wifiUnavailableView.setVisibility(View.GONE);
            }
        } else {
            wifiUnavailableView.setVisibility(View.GONE);
            netUnstableView.setVisibility(View.GONE);
        }
    }
    //endregion


    //region 逻辑
    protected void finishDelayed() {
        // Fixed one-second delay, so the user can read the last status before the activity closes.
        finishAfter(1000);
    }

    /**
     * A positive delay uses the activity's delayed finish; zero or a negative value finishes at
     * once.
     */
    protected void finishAfter(long millisDelay) {
        if (millisDelay > 0) {
            this.activity.finishDelayed(millisDelay);
        } else {
            this.activity.finish();
        }
    }

    /**
     * Closes the activity immediately, with no time to read the status.
     */
    protected void finishCall() {
        finishAfter(0);
    }

    /**
     * Returns true when the event code is consumed and false for unknown codes, so the caller can
     * handle those. Most codes show a status and close after one second; 892, 889 and 893 close at
     * once, 909 only shows a tip and keeps the call, and 891 hands closing to the error dialog
     * when an EventMessage is attached.
     */
    protected boolean handleMessage(Message message) {
        switch (message.what) {
            case 895: {
                showStatusRes(R.string.calling_status_user_reject);
                finishDelayed();
                return true;
            }
            case 894: {
                if (callSession != null && callSession.callData != null) {
                    // Sends an error prompt to the local user, passing 1 for audio calls and 2 for
                    // any other chat type.
                    ChatSystemMessages.sendErrorPrompt(callSession.callData.localUid, 2, callSession.callData.chatType.equals(CallChatTypeEnum.AUDIO) ? 1 : 2);
                }

                showStatusRes(R.string.calling_status_user_busy);
                finishDelayed();
                return true;
            }
            case 899:
            case 901:
            case 902: {
                showStatusRes(R.string.calling_status_closeing);
                finishDelayed();
                return true;
            }
            case 892: {
                DialogHelper.showTip(getContext(), "呼叫发起异常");

                if (callSession != null && callSession.callData != null) {
                    ChatSystemMessages.sendErrorPrompt(callSession.callData.localUid, 2, callSession.callData.chatType.equals(CallChatTypeEnum.AUDIO) ? 1 : 2);
                }

                showStatusRes(R.string.calling_status_create_error);
                finishCall();
                return true;
            }
            case 900: {

                showStatusRes(R.string.calling_status_user_cancel);
                setRefuseVisible(false);
                setAcceptVisible(false);
                finishDelayed();
                return true;
            }
            case 891: {
                showStatusRes(R.string.calling_status_create_error);
                // With an EventMessage payload, showErrorDialog decides when to close through its
                // listeners; without one, the screen closes immediately.
                if (message.obj != null && (message.obj instanceof EventMessage)) {
                    EventMessage msg = (EventMessage) message.obj;
                    showErrorDialog(msg);
                } else {
                    finishCall();
                }
                return true;
            }
            case 897: {
                showStatusRes(R.string.calling_status_local_call);
                finishDelayed();
                return true;
            }
            case 898: {
                showStatusRes(R.string.calling_status_calling_error);
                finishDelayed();
                return true;
            }
            case 908: {
                // showTip opens the recharge flow, and the delayed finish below still closes the
                // screen even if that flow never reports back.
                showTip(UiUtils.getString(R.string.calling_status_money_max));
                showStatusRes(R.string.calling_status_closeing);
                finishDelayed();
                return true;
            }
            case 909: {
                DialogHelper.showTip(getContext(), UiUtils.formatString(R.string.calling_status_time_dis, new Object[]{}));
                return true;
            }
            case 918: {
                // Formats elapsed seconds as zero-padded H:M:S; 3725 gives hour 1, remainder 125,
                // minute 2 and second 5, shown as "01:02:05". Hours of 100 or more print with
                // three digits, and a payload that is not a Long is ignored.
                if (message.obj instanceof Long) {
                    long timeSecond = (Long) message.obj;

                    int hour = (int) (timeSecond / 3600);
                    long timeMinMod = timeSecond - 3600 * hour;

                    int minute = (int) timeMinMod / 60;
                    int second = (int) (timeMinMod - 60 * minute);

                    String hourString = hour < 10 ? ("0" + hour) : hour + "";
                    String mintueString = minute < 10 ? ("0" + minute) : minute + "";
                    String secondString = second < 10 ? ("0" + second) : second + "";

                    timeView.setText(hourString + ":" + mintueString + ":" + secondString);
                }
                return true;
            }
            case 889: {
                showStatusRes(R.string.calling_status_call_network_error);
                finishCall();
                return true;
            }
            case 905: {
                showStatusRes(R.string.calling_status_permission_error);
                finishDelayed();
                return true;
            }
            case 914:
            case 915:
            case 916: {
                showStatusRes(R.string.calling_status_other_calient_ack);
                finishDelayed();
                return true;
            }
            case 904: {
                showStatusRes(com.torleto.jtycore.R.string.calling_status_appcet_error);
                finishDelayed();
                return true;
            }
            case 893: {
                DialogHelper.showTip(getContext(), "");

                showStatusRes(R.string.calling_status_end);
                finishCall();
            }
            // Leaves the switch and reaches the common return true at the end.
            break;
            case 913:
            case 917: {
                showStatusRes(R.string.calling_status_user_timeout);
                finishDelayed();
                return true;
            }
            case 919: {
                finishDelayed();
                return true;
            }
            default:
                return false;
        }

        return true;
    }


    /**
     * Runs the profile lookup on a background thread at priority 4, just below normal, and only
     * while userDetail is still null. Arguments true and 0 accept any peer uid and allow a network
     * fetch on a cache miss.
     */
    public void startAsyncCheck() {
        //异步检测
        Thread t = new Thread() {
            @Override
            public void run() {
                if (userDetail == null) {
                    checkCallUser(true, 0);
                }
            }
        };
        t.setPriority(4);
        t.start();
    }


    /**
     * A connected call hangs up with code 2; an unconnected call uses 20 when outgoing and 2 when
     * incoming. The screen then closes at once in every case, even when the session is null.
     */
    protected void endCallFlow() {
        if (callSession != null) {
            //分三种情况
            if (callSession.connected.get()) {
                //双方通话成功
                callSession.hangUp(2);
            } else {
                if (callSession.isOutgoing()) {
                    //Client呼叫
                    callSession.hangUp(20);
                } else {
                    //接听方接听
                    callSession.hangUp(2);
                }
            }
        }

        finishCall();
    }


    /**
     * Intentionally empty base handler; subclasses attach their own button logic.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Tries ShareRouter first, with the message's second field as target when it is a String and
     * its client as share info. If that returns false, a plain message dialog shows the second
     * field instead. Each path closes the call when its listener fires.
     */
    private void showErrorDialog(final EventMessage msg) {
        ShareRouter.ShareState sendInfo = new ShareRouter.ShareState();
        if (msg.getSecond() instanceof String) {
            sendInfo.target = (String) msg.getSecond();
        }

        sendInfo.context = getContext();

        sendInfo.shareInfo = msg.getClient();

        sendInfo.sourceType = 1;
        sendInfo.listener = new IntEventCallback() {
            @Override
            public void onIntEvent(int eventId, Object content) {
                finishCall();
            }
        };

        if (!ShareRouter.shareContent(sendInfo)) {
            PickDialog.PickListener pickListener = new PickDialog.PickListener() {
                @Override
                public void onPick(DialogPick type, PickDialog pick, Object data, Object data2) {
                    finishCall();
                }
            };

            com.torleto.client.tools.UiUtils.showMessageDialogWithListener(getContext(), msg.getSecond().toString(), pickListener);
        }
    }


    /**
     * Opens the recharge flow with the message as target and closes the call when that flow
     * reports an event.
     */
    private void showTip(String message) {
        ShareRouter.ShareState sendInfo = new ShareRouter.ShareState();
        sendInfo.sourceType = 1;
        sendInfo.target = message;
        sendInfo.listener = new IntEventCallback() {
            @Override
            public void onIntEvent(int eventId, Object content) {
                finishCall();
            }
        };

        ShareRouter.openRecharge(null, sendInfo);
    }


    /**
     * The uid to check is localUid for outgoing calls and remoteUid for incoming ones. A targetUid
     * of zero or less matches any uid; otherwise it must equal that uid, so target 42 proceeds
     * only when the uid is 42.
     */
    public void checkCallUser(boolean ignoreCall, long targetUid) {
        long checkUid;
        if (callSession.isOutgoing()) {
            checkUid = callSession.callData.localUid;
        } else {
            checkUid = callSession.callData.remoteUid;
        }

        if (checkUid > 0) {
            if (targetUid <= 0 || targetUid == checkUid) {
                UserDetail target = ChatCache.getInstance().loadUser(checkUid, true);

                // A missing profile or empty nickname counts as not loaded: a fetch task is
                // submitted only when ignoreCall is true. A usable profile is stored and announced
                // by posting event 906.
                if (target == null || StringUtils.isEmptySafe(target.nickname)) {
                    if (ignoreCall) {
                        //load user info
                        TaskManager.getInstance().submitTask(TaskFactory.createLongTask(checkUid));
                    }
                } else {
                    userDetail = target;
                    callSession.postEvent(906);
                }
            }
        }
    }


    /**
     * The dialog is built once and reused. The session's ready flag is set true on the first build
     * and reset to false after each sent gift.
     */
    public void showGiftDialog() {
        if (giftDialog == null) {
            if (callSession != null) {
                callSession.ready = true;
            }

            giftDialog = new GiftDialog(getActivity());

            long dstUid;
            if (callSession.isOutgoing()) {
                dstUid = callSession.callData.localUid;
            } else {
                dstUid = callSession.callData.remoteUid;
            }

            // The gift scene passed to the dialog depends only on whether the session is a video
            // call.
            int giftScene = callSession.isVideoCall() ? 78 : 77;
            giftDialog.setGift(giftScene, dstUid);

            giftDialog.setSendListener(new GiftDialog.OnGiftSentListener() {
                @Override
                public void onGiftSent(GiftDialog dialog, GiftItem gift, int assetType) {
                    if (callSession != null) {
                        callSession.ready = false;
                    }

                    if (gift != null && callSession.callData.attempts > 0) {
                        int assetNum = gift.price / callSession.callData.attempts;
                    }

                    // Only video calls show a barrage entry with the local user's name and the
                    // gift; the animation runs only when the gift has an icon URL and an animation
                    // view exists.
                    if (callSession.callData.chatType.equals(CallChatTypeEnum.VIDEO)) {
                        //弹幕
                        UserDetail localUser = ChatCache.getInstance().getUser(UserSession.userId);
                        GiftBarrageItem gifItem = new GiftBarrageItem(localUser.name, localUser.nickname, gift.count, gift.name, gift.iconUrl);
                        GiftBarrageManager.addGift(gifItem);


                        if (!StringUtils.isEmptySafe(gift.iconUrl)) {
                            GiftItem giftItem = gift;
                            if (giftAnimation != null) {
                                giftAnimation.notifyOnEnd = false;
                                giftAnimation.showGift(giftItem.iconUrl, true);
                            }
                        }
                    }
                }
            });

            giftDialog.setTargetUserId(dstUid);
        }

        giftDialog.show();
    }

    //按余额限制通话时长，不足一分钟返回1
    protected int calcChargeMinutes() {
        // Adjusts timeoutSeconds to what the balance can pay and returns 1 when less than a minute
        // is payable. It acts only in mode 1 with a loaded peer price, a profile and a positive
        // price; otherwise it returns 0 and changes nothing.
        int ignoreTime = 0;
        if (callSession != null && callSession.callData.mode == 1 && userDetail != null && userDetail.chatPrice != null) {
            AmountInfo uInfo = UserSession.getUserProfile(true);

            if (uInfo != null) {
                if (callSession.callData.chatType.equals(CallChatTypeEnum.VIDEO)) {
                    if (userDetail.chatPrice.videoMoney > 0) {
                        if (callSession.callData.timeoutSeconds < 60) {
                            ignoreTime = 1;
                        } else {
                            // Payable seconds are goldBean / price * 60. With 300 beans at 50 per
                            // minute that is 360: a timeout of 600 is cut to 360, a timeout of 200
                            // is raised to 360, and 30 beans give 36 seconds, so 1 is returned
                            // with the timeout unchanged.
                            if (callSession.callData.timeoutSeconds > ((double) uInfo.goldBean / userDetail.chatPrice.videoMoney) * 60) {
                                if (((double) uInfo.goldBean / userDetail.chatPrice.videoMoney) * 60 >= 60) {
                                    callSession.callData.timeoutSeconds = (int) (((double) uInfo.goldBean / userDetail.chatPrice.videoMoney) * 60);
                                } else {
                                    ignoreTime = 1;
                                }
                            } else {
                                callSession.callData.timeoutSeconds = (int) (((double) uInfo.goldBean / userDetail.chatPrice.videoMoney) * 60);
                            }
                        }
                    }
                } else if (callSession.callData.chatType.equals(CallChatTypeEnum.AUDIO)) {
                    // The audio branch repeats the video rule using voiceMoney as the per-minute
                    // price, and any other chat type is left unchanged.
                    if (userDetail.chatPrice.voiceMoney > 0) {
                        if (callSession.callData.timeoutSeconds < 60) {
                            ignoreTime = 1;
                        } else {
                            if (callSession.callData.timeoutSeconds > ((double) uInfo.goldBean / userDetail.chatPrice.voiceMoney) * 60) {
                                if (((double) uInfo.goldBean / userDetail.chatPrice.voiceMoney) * 60 >= 60) {
                                    callSession.callData.timeoutSeconds = (int) (((double) uInfo.goldBean / userDetail.chatPrice.voiceMoney) * 60);
                                } else {
                                    ignoreTime = 1;
                                }
                            } else {
                                callSession.callData.timeoutSeconds = (int) (((double) uInfo.goldBean / userDetail.chatPrice.voiceMoney) * 60);
                            }
                        }
                    }
                }
            }
        }
        return ignoreTime;
    }
    //endregion

}
