/*
 * Runs a matching screen where the user picks audio or video, starts a match, watches a ring
 * animation while waiting, and can stop matching or leave it running in the background. bindData
 * builds the screen: it inflates and binds the views, fills prices and hints from AppSettings and
 * the cached user, wires the click handlers, shows the top tips and subscribes to event 195. A
 * start goes through permission, network, balance and busy-call checks, then startMatching builds
 * a PlayStateInfo and hands it to an EventDispatcher whose matchCallback submits it and handles
 * the reply. The isMatching field is shared by the callback, the click handlers, the dialogs and
 * the back key, while the CallManager2 singleton's waiting and callState fields mirror it. Event
 * 195 carries a "nofince" extra that switches the display (170 and 171) or opens the start-error
 * dialog (188 and 189).
 */
package com.torleto.client.ui.audio.userlist;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.constant.ChannelVersionGate;
import com.torleto.client.constant.UserSession;
import com.torleto.client.config.AppSettings;
import com.torleto.client.model.BaseParam;
import com.torleto.client.model.asset.AmountInfo;
import com.torleto.client.model.param.PlayStateInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.platform.device.PermissionManager;
import com.torleto.client.platform.p2pCall.CallManager;
import com.torleto.client.platform.p2pCall.CallManager2;
import com.torleto.client.service.FeedApi;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.tools.ShareRouter;
import com.torleto.client.ui.base.BaseDialogPresenter;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.vip.ChatCache;
import com.torleto.client.widget.CircleImageView;
import com.torleto.client.widget.SoulAnimLayout;
import com.torleto.client.widget.TipsGalleryLayout;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.mygallery.TextGalleryView;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class SoulMatchPage extends BaseDialogPresenter {

    /**
     * Holds only 1 or 2, set by selectMatchType; it decides whether the camera permission is
     * requested, which price is compared with the balance, and the chat type sent with the
     * request.
     */
    private int matchType = 1;// 1音频  2视频
    /**
     * Read by the back button and onKey to choose between a confirm dialog and finishing at once;
     * set true before a start request and false on stop, on cancel or on a failed reply.
     */
    private boolean isMatching = false; // 是否匹配中 false 未匹配
    /**
     * Loaded in refreshView; memberType, verifyStatus and medal are read by the click handlers, so
     * refreshView must run before bindClickListeners.
     */
    private UserDetail userDetail; // 用户个人详细信息

    /**
     * Replaced by a new PlayStateInfo on each startMatching call; matchCallback reads it both to
     * submit the request and to copy its chat type into CallManager2.
     */
    private PlayStateInfo matchParam = null; // 匹配提交信息
    /**
     * Both defaults are overwritten in refreshView before any price is shown or compared.
     */
    private int audioMatchPrice = 15; //配置文件里的数量
    private int videoMatchPrice = 20; //配置文件里的数量
    private TipsGalleryLayout tipsGalleryLayout; //顶部的滚动提示

    private LinearLayout layoutSoulSelect;
    private LinearLayout layoutSoulMatch;
    private LinearLayout btnSoulAudio;
    private LinearLayout btnSoulVideo;
    private LinearLayout layoutMatchAudioMoney;
    private LinearLayout layoutMatchVideoMoney;
    private CircleImageView ivUserHeader;


    private TextView tvMatchAudioMoney;
    private TextView tvMatchVideoMoney;
    private TextView tvWomenMakeMoneyHint;
    private TextView startSoul;
    private TextView stopSoul;
    private TextView backstageSoul;
    private TextView tvMatchTypeHint;

    private ImageView ivAudioIco;
    private ImageView ivVideoIco;

    private SoulAnimLayout soulAnimLayout;
    private TextGalleryView textGalleryView;


    /**
     * startMatching installs this single instance for both dispatcher callbacks, so it tells
     * request from reply through msg.sticky.
     */
    private EventCallback matchCallback = new EventCallback() {
        @Override
        public void onEvent(EventMessage msg) {
            // Non-sticky message: build the submission from the current matchParam, queue it on
            // the same dispatcher, then send it.
            if (!msg.sticky) {
                // 发起匹配
                EventMessage m = FeedApi.submitForm(matchParam);
                msg.getDispatcher().enqueue(m);

                msg.getDispatcher().sendToHandler();
            } else if (isMatching) {
                // 匹配已返回
                if (msg != null) {
                    if (msg.getFirst() != null) {
                        // getFirst() returns an Object, so equals(true) compares it with a boxed
                        // Boolean.TRUE.
                        if (msg.getFirst().equals(true)) {
                            // 开启匹配 界面动画开启
                            CallManager2.getInstance().waiting = true;
                            CallManager2.getInstance().callState = matchParam.getChatType();
                            Intent intent = new Intent();
                            intent.putExtra("nofince", 170);
                            //本地消息
                            EventBus.getDefault().postTo(195, intent);
                            // Returning here keeps isMatching true. A failed reply shows its
                            // second value as a tip, and a null first value shows nothing; both
                            // fall through to reset isMatching.
                            return;
                        } else {
                            DialogHelper.showTip(getContext(), msg.getSecond().toString());
                        }
                    }
                    isMatching = false;
                } else {
                    // Only reached for a null message, which shows the generic network response
                    // tip.
                    DialogHelper.showTipById(getContext(), R.string.http_network_response);
                }
            }
        }
    };

    public SoulMatchPage(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void bindData(Object extra) {

        // When checkPermission(1) fails, the hosting activity is asked to finish.
        if (!checkPermission(1)) {
            getBaseActivity().finish();
        }

        // The layout has to be inflated before bindViews, because findView looks the ids up in it.
        inflateLayout(R.layout.view_soul_match);

        bindViews();

        // refreshView loads userDetail, which the click handlers and updateTips depend on; the
        // event subscription comes last.
        refreshView();
        bindClickListeners();
        updateTips();

        registerPipingListener();
    }

    private void bindViews() {

        // Each cast assumes that the view with that id in view_soul_match has the matching type.
        this.tipsGalleryLayout = (TipsGalleryLayout) findView(R.id.layout_tips_gallery);
        this.layoutSoulSelect = (LinearLayout) findView(R.id.layout_soul_select);
        this.btnSoulAudio = (LinearLayout) findView(R.id.btn_soul_audio);
        this.btnSoulVideo = (LinearLayout) findView(R.id.btn_soul_video);
        this.layoutMatchAudioMoney = (LinearLayout) findView(R.id.layout_match_audio_money);
        this.layoutMatchVideoMoney = (LinearLayout) findView(R.id.layout_match_video_money);
        this.tvMatchAudioMoney = (TextView) findView(R.id.tv_match_audio_money);
        this.tvMatchVideoMoney = (TextView) findView(R.id.tv_match_video_money);
        this.ivAudioIco = (ImageView) findView(R.id.iv_audio_ico);
        this.ivVideoIco = (ImageView) findView(R.id.iv_video_ico);
        this.startSoul = (TextView) findView(R.id.start_soul);
        this.tvWomenMakeMoneyHint = (TextView) findView(R.id.tv_women_make_money_hint);
        this.layoutSoulMatch = (LinearLayout) findView(R.id.layout_soul_match);
        this.ivUserHeader = (CircleImageView) findView(R.id.iv_user_header);
        this.stopSoul = (TextView) findView(R.id.stop_soul);
        this.backstageSoul = (TextView) findView(R.id.backstage_soul);


        this.soulAnimLayout = (SoulAnimLayout) findView(R.id.anim_soul_match);
        this.tvMatchTypeHint = (TextView) findView(R.id.tv_match_type_hint);
        this.textGalleryView = (TextGalleryView) findView(R.id.tgv_bottom_hint_list);

    }

    private void refreshView() {

        // The video button is shown only when ChannelVersionGate.isNotShieldedA() is true, so in
        // other builds only audio can be picked.
        if(ChannelVersionGate.isNotShieldedA()){
            btnSoulVideo.setVisibility(View.VISIBLE);
        }else{
            btnSoulVideo.setVisibility(View.GONE);
        }

        // 刷新底部提示列表
        List<BaseParam> list = new ArrayList<>();
        // Each string in the bottom hint array is wrapped in a BaseParam whose name is the text
        // shown by the gallery.
        for (String item : UiUtils.getStringArray(com.torleto.jtycore.R.array.soul_match_bottom_hint_list)) {
            BaseParam baseParam = new BaseParam();
            baseParam.name = item;
            list.add(baseParam);
        }
        this.textGalleryView.setItems(list);
        this.textGalleryView.setTextColor(UiUtils.getColor(R.color.white));
        this.textGalleryView.releaseImages();

        //音频视频配置费用
        this.audioMatchPrice = AppSettings.getUserConfigMutvo();
        this.videoMatchPrice = AppSettings.getUserConfigMutvi();
        this.userDetail = ChatCache.getInstance().loadUser(UserSession.userId, true);
        // memberType 1 sees both prices, and memberType 2 sees the earnings hint instead; any
        // other value leaves both hidden.
        if (this.userDetail.memberType == 1) {
            //男选择音频、视频的类型
            this.tvMatchAudioMoney.setText(UiUtils.formatString(R.string.soul_match_money, audioMatchPrice));
            this.tvMatchVideoMoney.setText(UiUtils.formatString(R.string.soul_match_money, videoMatchPrice));
            this.layoutMatchAudioMoney.setVisibility(View.VISIBLE);
            this.layoutMatchVideoMoney.setVisibility(View.VISIBLE);
        } else if (this.userDetail.memberType == 2) {
            // Starts with the audio wording and price because matchType starts at 1;
            // selectMatchType rewrites it on each switch.
            this.tvWomenMakeMoneyHint.setText(UiUtils.formatString(R.string.soul_match_women_make_money, UiUtils.getString(R.string.soul_match_audio), audioMatchPrice));
            this.tvWomenMakeMoneyHint.setVisibility(View.VISIBLE);
        }

        ImageLoaderUtil.loadWithType(getContext(), 0, (ImageView) this.ivUserHeader, (Object) this.userDetail.nickname);

        //设置匹配中状态
        if (CallManager2.isInCall()) {
            isMatching = true;
            CallManager2.getInstance().waiting = true;
            showMatchingState(true);
        }

    }

    private void bindClickListeners() {
        // One listener serves all six views and branches on the clicked id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    // 返回按钮
                    case R.id.bar_title_action_back:
                        // Back while matching asks for confirmation with isExit true, so that
                        // confirming both stops the match and closes the page.
                        if (isMatching) {
                            showExitDialog(true);
                        } else {
                            getBaseActivity().finish();
                        }
                        break;
                    // 选择音频
                    case R.id.btn_soul_audio:
                        selectMatchType(1);
                        break;

                    // 选择视频
                    case R.id.btn_soul_video:
                        selectMatchType(2);
                        break;

                    // 开始匹配
                    case R.id.start_soul:
                        // The microphone is always required, and the camera only for a video
                        // match.
                        PermissionManager permissionManager = PermissionManager.from(getContext());
                        permissionManager.withMicrophone();
                        if (matchType == 2) {
                            permissionManager.withCamera();
                        }
                        if (permissionManager.hasAllPermissions()) {
                            onStartMatchClicked();
                        } else {
                            // Only callback id 1 goes on to start the match; any other id does
                            // nothing.
                            permissionManager.setListener(new TripleArgEventCallback() {
                                @Override
                                public void onTripleEvent(int id, Object first, Object second, Object third) {
                                    if (id == 1) {
                                        onStartMatchClicked();
                                    }
                                }
                            }).request();
                        }
                        break;

                    // 停止匹配
                    case R.id.stop_soul:
                        showExitDialog(false);
                        break;

                    // 返回后台
                    case R.id.backstage_soul:
                        getBaseActivity().finish();
                        break;
                }
            }
        };
        findView(R.id.bar_title_action_back).setOnClickListener(listener);
        this.btnSoulAudio.setOnClickListener(listener);
        this.btnSoulVideo.setOnClickListener(listener);
        this.startSoul.setOnClickListener(listener);
        this.stopSoul.setOnClickListener(listener);
        this.backstageSoul.setOnClickListener(listener);
    }

    private void onStartMatchClicked() {
        if (NetworkState.isNetworkReady()) {
            AmountInfo amountInfo = null;
            if (this.userDetail.memberType == 1) {
                // 余额小于配置值 显示充值界面
                amountInfo = UserSession.getUserProfile(true);
                if (amountInfo != null) {
                    if (this.matchType == 1) {
                        // Example: memberType 1, matchType 2, goldBean 18 and videoMatchPrice 20
                        // give 18 < 20, so the recharge screen opens with sourceType 1 and no
                        // request is sent.
                        if (amountInfo.goldBean < this.audioMatchPrice) {
                            ShareRouter.ShareState state = ShareRouter.getState(true);
                            state.context = getContext();
                            state.sourceType = 1;
                            ShareRouter.openRecharge(null, state);
                            return;
                        }
                    } else if (this.matchType == 2) {
                        if (amountInfo.goldBean < this.videoMatchPrice) {
                            ShareRouter.ShareState state = ShareRouter.getState(true);
                            state.context = getContext();
                            state.sourceType = 1;
                            ShareRouter.openRecharge(null, state);
                            return;
                        }
                    }
                }
            }

            // A CallManager that exists and is not idle blocks matching with a tip; a null manager
            // does not block it.
            CallManager callManager = CallManager.getOrCreate(false);
            if (callManager != null && !callManager.idle) {
                DialogHelper.showTipById(getContext(), R.string.soul_matching_calling_no_soul);
                return;
            }

            // 开启匹配成功
            isMatching = true;
            startMatching(true, false);
        } else {
            com.torleto.client.tools.UiUtils.showNetworkPromptDefault(getBaseActivity());
        }
    }

    /**
     * 开始/停止匹配
     * @param start    true:开始，false:停止
     * @param allow   是否允许给我发消息的好友自动协议通话
     */
    private void startMatching(boolean start, boolean allow) {
        // A fresh parameter object on each call means that a stop request never carries the chat
        // type or auto-match flag of an earlier start.
        this.matchParam = new PlayStateInfo();
        if (start) { // 开始匹配
            // 女性视频匹配时，真人认证和形象认证都未通过则提示认证
            if (this.matchType == 2 && this.userDetail.memberType == 2
                    && this.userDetail.verifyStatus != 1 && (this.userDetail.medal == null || this.userDetail.medal.value11 != 1)) {
                showCertifyDialog();
                return;
            } else {
                //客户端匹配标
                this.matchParam.markStart();
                //是否自动被连
                if(allow) {
                    // allow is true only when showStartErrorDialog(true) is confirmed, which
                    // follows event 195 with "nofince" 189.
                    this.matchParam.setAutoMatch(1);
                }
                //主拨类型
                this.matchParam.setChatType(matchType);
            }
        } else { //停止匹配
            //客户端匹配标
            CallManager2.endCall();
            showMatchingState(start);
            this.matchParam.markStop();
        }

        // Each call uses a new dispatcher with matchCallback in both callback slots.
        EventDispatcher dispatcher = new EventDispatcher();
        EventCallback callback = this.matchCallback;
        dispatcher.setCallbacks(callback, callback);
        dispatcher.dispatchDeferred();
    }

    /**
     *
     * @param type 1:选择音频，  2：选择视频
     */
    private void selectMatchType(int type) {
        // Any type other than 1 or 2 leaves the state and visuals unchanged.
        switch (type) {
            case 1:
                matchType = 1;
                this.btnSoulAudio.setBackground(UiUtils.getDrawable(R.drawable.btn_soul_match_select));
                this.btnSoulVideo.setBackground(UiUtils.getDrawable(R.drawable.btn_soul_match_no_select));
                this.ivAudioIco.setImageDrawable(UiUtils.getDrawable(R.drawable.btn_cp_call_ico));
                this.ivVideoIco.setImageDrawable(UiUtils.getDrawable(R.drawable.btn_cp_video_ico_dis));
                // For memberType 1 the selected price turns pink and the other white; for
                // memberType 2 the hint is rewritten with the selected type's wording and price.
                if (this.userDetail.memberType == 1) {
                    this.tvMatchAudioMoney.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
                    this.tvMatchVideoMoney.setTextColor(UiUtils.getColor(R.color.white));
                } else if (this.userDetail.memberType == 2) {
                    this.tvWomenMakeMoneyHint.setText(UiUtils.formatString(R.string.soul_match_women_make_money, UiUtils.getString(R.string.soul_match_audio), audioMatchPrice));
                }
                break;
            case 2:
                matchType = 2;
                this.btnSoulVideo.setBackground(UiUtils.getDrawable(R.drawable.btn_soul_match_select));
                this.btnSoulAudio.setBackground(UiUtils.getDrawable(R.drawable.btn_soul_match_no_select));
                this.ivAudioIco.setImageDrawable(UiUtils.getDrawable(R.drawable.btn_cp_call_ico_dis));
                this.ivVideoIco.setImageDrawable(UiUtils.getDrawable(R.drawable.btn_cp_video_ico));
                if (this.userDetail.memberType == 1) {
                    this.tvMatchVideoMoney.setTextColor(UiUtils.getColor(R.color.DCPinkColor));
                    this.tvMatchAudioMoney.setTextColor(UiUtils.getColor(R.color.white));
                } else if (this.userDetail.memberType == 2) {
                    this.tvWomenMakeMoneyHint.setText(UiUtils.formatString(R.string.soul_match_women_make_money, UiUtils.getString(R.string.soul_match_vedio), videoMatchPrice));
                }
                break;
        }
    }

    /**
     * 匹配相关状态显示设置
     * @param isMatching
     */
    private void showMatchingState(boolean isMatching) {
        // The true branch hides the selection area and the top tips and shows the matching area
        // and stop button; the false branch does the reverse and stops the animation.
        if (isMatching) {
            updateMatchTypeHint();
            this.layoutSoulSelect.setVisibility(View.GONE);
            this.layoutSoulMatch.setVisibility(View.VISIBLE);
            this.stopSoul.setVisibility(View.VISIBLE);
            this.tipsGalleryLayout.setVisibility(View.GONE);
            // The animation is started from a layout callback, not directly, because the rings
            // need the view to be laid out first.
            registerLayoutListener();
        } else {
            this.layoutSoulSelect.setVisibility(View.VISIBLE);
            this.layoutSoulMatch.setVisibility(View.GONE);
            this.stopSoul.setVisibility(View.GONE);
            this.soulAnimLayout.stop();
            this.tipsGalleryLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示顶部的滚动提示
     */
    private void updateTips() {
        // With no logged-in user id, the tips view keeps whatever visibility the layout gave it.
        if (UserSession.userId > 0) {
            if (this.tipsGalleryLayout.showUserCardTips()) {
                this.tipsGalleryLayout.setIsMarquee(true);
                this.tipsGalleryLayout.setHornVisible(true);
                this.tipsGalleryLayout.setTextColor(UiUtils.getColor(R.color.top_tips_text_color));
                this.tipsGalleryLayout.setVisibility(View.VISIBLE);
            } else {
                this.tipsGalleryLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 设置动画显示区域
     */
    private void registerLayoutListener() {
        // The listener removes itself before doing anything, so that later layout passes do not
        // add more rings; each call to this method (from showMatchingState or restart) adds one
        // ring and starts the animation.
        this.soulAnimLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                soulAnimLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                soulAnimLayout.addRing();
                soulAnimLayout.start();
            }
        });
    }

    /**
     * 显示匹配文字提示
     */
    private void updateMatchTypeHint() {
        // The hint follows CallManager2's call state rather than matchType, so a screen restored
        // during a call shows that call's type; states other than 1 and 2 make the hint invisible
        // but keep its space.
        int callState = CallManager2.getCallState();
        switch (callState) {
            case 1:
                this.tvMatchTypeHint.setText(UiUtils.getString(R.string.soul_match_audio));
                this.tvMatchTypeHint.setVisibility(View.VISIBLE);
                break;
            case 2:
                this.tvMatchTypeHint.setText(UiUtils.getString(R.string.soul_match_vedio));
                this.tvMatchTypeHint.setVisibility(View.VISIBLE);
                break;
            default:
                this.tvMatchTypeHint.setVisibility(View.INVISIBLE);
                break;
        }
    }


    //订阅events
    private void registerPipingListener() {
        // Only event 195 is subscribed, and only an Intent payload is acted on; the registry is
        // handed to the base class in the last step.
        SubscriptionRegistry subscribe = new SubscriptionRegistry();
        subscribe.subscribe(195, new IdEventCallback() {
            @Override
            public void onEvent(Integer eventType, Object first, Object second) {
                if (first instanceof Intent) {
                    Intent intent = (Intent)first;
                    // A missing "nofince" extra gives -1 and is ignored, as is any value not
                    // listed.
                    switch (intent.getIntExtra("nofince", -1)) {
                        case 188:
                            // Values 188 and 189 open the same dialog and differ only in whether a
                            // confirmed restart asks for auto-match.
                            showStartErrorDialog(false);
                            break;
                        case 170:
                            isMatching = true;
                            showMatchingState(true);
                            break;
                        case 171:
                            isMatching = false;
                            showMatchingState(false);
                            break;
                        case 189:
                            showStartErrorDialog(true);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        super.registerListener(subscribe);
    }

    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        // Back is handled like the title bar's back button, and the key event is then still passed
        // to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isMatching) {
                showExitDialog(true);
            } else {
                getBaseActivity().finish();
            }
        }
        return super.onKey(keyCode, event);
    }

    /**
     * 显示停止匹配
     */
    private void showExitDialog(final boolean isExit) {
        // isExit picks the message, and on OK decides whether the page also finishes after
        // stopping; Cancel leaves matching running.
        String tips = isExit ? UiUtils.getString(R.string.soul_match_exit_hint) : UiUtils.getString(R.string.soul_match_exit_hint2);

        PickDialog dialog = getConfirmDialog();
        dialog.setTitle(R.string.diao_title_string);
        dialog.setMessage(tips);
        dialog.setCancelable(true);
        dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick pick, PickDialog pickDialog, Object first, Object second) {
                if (pick == DialogPick.ok) {
                    isMatching = false;
                    startMatching(false, false);
                    if (isExit) {
                        getBaseActivity().finish();
                    }
                }
            }
        });
        dialog.setButtonTextRes(com.torleto.jtycore.R.string.dialog_ok, R.string.dialog_cancel);
        dialog.show();

    }

    /**
     * 显示真人认证提示
     */
    void showCertifyDialog() {
        // Confirming opens the VUserPeopleAuthentication view; matching is not started from this
        // dialog.
        PickDialog dialog = getConfirmDialog();
        dialog.setTitle(R.string.diao_title_string);
        dialog.setMessageRes(R.string.soul_match_vedio_hint);
        dialog.setCancelable(true);
        dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick pick, PickDialog pickDialog, Object first, Object second) {
                if (pick == DialogPick.ok) {
                    //真人认证
                    ViewNavigator.getInstance().startView(ViewType.VUserPeopleAuthentication, getBaseActivity(), null);
                }
            }
        });
        dialog.setButtonTextRes(R.string.get_certified_right_away, R.string.dialog_cancel);
        dialog.show();
    }

    /**
     * 显示可能正在通话提示
     * @param hasSendWaitMsg 是否给我发过消息
     */
    void showStartErrorDialog(final boolean hasSendWaitMsg) {
        // The dialog can be dismissed with back but not by tapping outside; OK restarts matching
        // with hasSendWaitMsg as the auto-match flag, and Cancel clears isMatching.
        PickDialog dialog = getConfirmDialog();
        dialog.setTitle(R.string.diao_title_string);
        dialog.setMessageRes(R.string.soul_match_start_err);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick pick, PickDialog pickDialog, Object first, Object second) {
                if (pick == DialogPick.ok) {
                    isMatching = true;
                    startMatching(true, hasSendWaitMsg);
                }
                // A dismissal that is neither OK nor Cancel leaves isMatching as it was.
                if (pick == DialogPick.cancel) {
                    isMatching = false;
                }
            }
        });
        dialog.setButtonTextRes(R.string.title_sure, R.string.dialog_cancel);
        dialog.show();
    }


    @Override
    public void pause() {
        super.pause();
        // The animation is stopped on pause only while CallManager2 reports a call; restart below
        // adds a ring and starts it again under the same condition.
        if (CallManager2.isInCall()) {
            this.soulAnimLayout.stop();
        }
    }

    @Override
    public void restart() {
        super.restart();
        if (CallManager2.isInCall()) {
            this.registerLayoutListener();
        }
    }

    @Override
    public void markFinished() {
        super.markFinished();
        // Both finishing and destroying clear CallManager2's waiting flag when a call is in
        // progress, undoing what matchCallback and refreshView set.
        if (CallManager2.isInCall()) {
            CallManager2.getInstance().waiting = false;
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (CallManager2.isInCall()) {
            CallManager2.getInstance().waiting = false;
        }
    }
}
