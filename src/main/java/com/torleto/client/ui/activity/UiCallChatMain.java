/*
 * Runs the screen for one audio or video call held by the shared CallManager. onCreate fetches
 * that manager, points its handler at viewMessageHandler so call messages reach the active call
 * view, subscribes to push events, and then builds an AudioCallChat or CallChatVideoView according
 * to the call's chat type. What happens next depends on the manager's call state. An outgoing call
 * starts once the microphone permission, plus the camera for video, is granted. An incoming call
 * gets its answer controls after the same check, and a call already in progress is only refreshed.
 * Every finish() hangs up the current view first, and the base class handles the wake lock,
 * keyguard and proximity behavior.
 */
package com.torleto.client.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.raldedor.packet.R;
import com.torleto.client.storage.MessageDao;
import com.torleto.client.model.asset.ItemDetail;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.platform.device.OverlayPermissionUtil;
import com.torleto.client.platform.device.PermissionManager;
import com.torleto.client.platform.im.ImMessageHelper;
import com.torleto.client.platform.p2pCall.CallManager;
import com.torleto.client.platform.p2pCall.bridge.CallBridgeMarker;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.NotificationHelper;
import com.torleto.client.ui.activity.callchat.AudioCallChat;
import com.torleto.client.ui.activity.callchat.CallChatBase;
import com.torleto.client.ui.activity.callchat.CallChatVideoView;
import com.torleto.platform.enums.CallChatTypeEnum;
import com.torleto.platform.events.piping.IdEventCallback;
import com.torleto.platform.events.piping.SubscriptionRegistry;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.CallAudioManager;
import com.torleto.platform.tools.UiUtils;

public class UiCallChatMain extends UiCallMainBase {

    /**
     * initCallView sets at most one of audioCallView and videoCallView, and the back-key and event
     * code test them in that order.
     */
    AudioCallChat audioCallView = null;

    CallChatVideoView videoCallView = null;

    private boolean started = false;

    CallBridgeMarker callBridge = null;

    /**
     * This view receives manager messages, lifecycle calls and hangUp. It stays null until
     * initCallView picks a type, so each handler checks it first.
     */
    CallChatBase.CallChatCallback currentCallView = null;

    CallChatTypeEnum callChatType = CallChatTypeEnum.UNKNOWN;
/**
 * The first back press sets this flag and exitHintHandler clears it two seconds later. A second
 * back press while it is set leaves the screen.
 */
private boolean hintPressd = false;
    /**
     * CallManager sends its messages here through setHandler in onCreate, and each one is passed
     * to the current call view. Messages that arrive before a view exists are dropped by the null
     * check, and the base finish() clears this handler from the manager.
     */
    Handler viewMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (currentCallView != null) {
                currentCallView.onMessage(message);
            }
            super.handleMessage(message);
        }
    };

    private RelativeLayout callChatLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the call screen appear over the lock screen. The base class's setFlags changes only
        // the keep-screen-on bit, so this bit is set here.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        setContentView(R.layout.activity_call_chat_main);
        initViews();

        // getOrCreate(false) may give null, or a manager without call data. Either way there is no
        // call to show, so the screen shows an error tip and closes. At this point finish() finds
        // no current view, so nothing is hung up.
        callManager = CallManager.getOrCreate(false);
        if (callManager == null || callManager.callData == null) {
            DialogHelper.showTipById(this, R.string.calling_dial_start_error);
            finish();
            return;
        }
        callManager.ready = false;
        callChatType = callManager.callData.chatType;
        callManager.setHandler(viewMessageHandler);
        // The listeners come first: initCallView starts the check of the peer's profile, whose
        // answer arrives as event 187. The incoming-call notification is set up only when
        // initCallView succeeded. On false the activity is already finishing.
        registerPushListeners();
        if (initCallView()) {
            if (!callManager.isOutgoing()) {
                NotificationHelper.showCallNotification(3);
            }
        }
    }

    /**
     * Builds the view for the call's chat type, fills the layout with it, starts its async check,
     * and then acts on the manager's current call state. It returns false after finish() for an
     * unknown chat type or for a state with no call to show, and onCreate then skips the
     * notification. Otherwise it returns true.
     */
    boolean initCallView() {
        if (callManager.callData.chatType.equals(CallChatTypeEnum.AUDIO)) {
            audioCallView = new AudioCallChat(this, this.callBridge);
            currentCallView = audioCallView;
            this.callChatLayout.addView(audioCallView.getView(), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (callManager.callData.chatType.equals(CallChatTypeEnum.VIDEO)) {
            videoCallView = new CallChatVideoView(this, this.callBridge);
            currentCallView = videoCallView;
            this.callChatLayout.addView(videoCallView.getView(), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // Only AUDIO and VIDEO have a view. For any other type currentCallView is still null,
            // so finish() hangs nothing up.
            this.finish();
            return false;
        }
        currentCallView.startAsyncCheck();
        switch (callManager.callState) {
            // Each closing path calls finish(), which hangs up the view just built before leaving.
            case INVALID:
                DialogHelper.showTipById(this, R.string.calling_dial_start_error);
                this.finish();
                return false;
            case HANGUPING:
            case HANGUPEND:
                this.finish();
                return false;
            case OUTGOING_AUDIO_CALLING:
            case OUTGOING_VIDEO_CALLING:
                currentCallView.onUpdate();
                break;
            case INCOMING_AUDIO_CALLING:
            case INCOMING_VIDEO_CALLING:
            case AUDIO_CONNECTING:
            case VIDEO_CONNECTING:
                // Connecting states can also belong to an outgoing call. Only an incoming call
                // lifts the keyguard and is checked for answer permissions.
                if (!callManager.isOutgoing()) {
                    disableKeyguard();
                    checkAnswerPermissions();
                }
                break;
            case CREATECALL:
            case CREATECALLING:
                //初始化对象成功,开始call
                currentCallView.onUpdate();
                // The microphone is always needed and the camera only for video. If all are
                // already granted the call starts now. Otherwise the request uses code 1, and
                // onRequestPermissionsResult starts the call once every permission is granted.
                PermissionManager permissionManager = PermissionManager.from(this);
                permissionManager.withMicrophone();
                if (callManager.isVideoCall()) {
                    permissionManager.withCamera();
                }
                if (permissionManager.hasAllPermissions()) {
                    callManager.startCall();
                } else {
                    ActivityCompat.requestPermissions(this,
                            (callManager.isVideoCall() ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}
                                    : new String[]{Manifest.permission.RECORD_AUDIO}), 1);
                }
                break;
            case AUDIO:
            case INCOMING_AUDIO_TO_VIDEO:
            case OUTGOING_AUDIO_TO_VIDEO:
            case VIDEO_OFF:
            case VIDEO:
                //已处于通话中
                currentCallView.onCallEnd();
                currentCallView.onRefresh();
                break;
            // Any state not listed closes the screen.
            default:
                this.finish();
                return false;
        }
        return true;
    }

    /**
     * Makes the same microphone-and-camera check as the outgoing path, but under request code 2.
     * Once granted, that code leads to onAnswerReady instead of startCall.
     */
    private void checkAnswerPermissions() {
        PermissionManager permissionManager = PermissionManager.from(this);
        permissionManager.withMicrophone();
        if (callManager.isVideoCall()) {
            permissionManager.withCamera();
        }
        if (permissionManager.hasAllPermissions()) {
            onAnswerReady();
        } else {
            ActivityCompat.requestPermissions(this,
                    (callManager.isVideoCall() ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}
                            : new String[]{Manifest.permission.RECORD_AUDIO}), 2);
        }
    }

    /**
     * Both branches show the answer controls. Incoming calls get the ring audio profile and other
     * calls the in-call profile.
     */
    private void onAnswerReady() {
        if (!callManager.isOutgoing()) {
            currentCallView.showIncomingControls();
            CallAudioManager.getInstance().applyRingAudio();
        } else {

            currentCallView.showIncomingControls();
            CallAudioManager.getInstance().applyCallAudio();
        }
    }

    @Override
    public void initViews() {
        super.initViews();

        callChatLayout = findViewById(R.id.ui_call_chat_layout);
    }

    /**
     * Hangs up through the view before the base finish() detaches the handler. So any path that
     * closes this screen, including the failure exits in initCallView, ends the call whenever a
     * view exists.
     */
    @Override
    public void finish() {
        if (this.currentCallView != null) {
            this.currentCallView.hangUp();
        }
        super.finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground switches the call notification to mode 0. onDestroy cancels
        // notification 10 only when CallManager reports the call ended, so that cancel is skipped
        // while the call is running.
        NotificationHelper.showCallNotification(0);
    }

    @Override
    protected void onDestroy() {
        if (CallManager.isCallEnded()) {
            NotificationHelper.cancelNotification(10);
        }
        super.onDestroy();
    }

    //返回键处理逻辑
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press only shows the exit hint and is consumed, and exitHintHandler
        // message 1 clears the flag after 2000 ms. A second press inside that window binds the
        // floating call ball when overlays may be drawn, then falls through to the default back
        // handling. For video the ball is bound only once the call is connected.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (!this.hintPressd) {
                hintPressd = true;
                this.exitHintHandler.sendEmptyMessageDelayed(1, 2000);
                DialogHelper.showTip(getApplicationContext(), UiUtils.getString(R.string.chat_call_exit_hint));
                return true;
            } else {
                if (audioCallView != null) {
                    // From API 23 the overlay grant is read from Settings, and older releases use
                    // OverlayPermissionUtil. Without the grant no ball is bound, but the key still
                    // goes to super.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.canDrawOverlays(getApplicationContext())) {
                            audioCallView.bindSuspensionBall();
                        }
                    } else {
                        if (OverlayPermissionUtil.canDrawOverlays(getApplicationContext())) {
                            audioCallView.bindSuspensionBall();
                        }
                    }
                } else if (videoCallView != null) {
                    if (callManager.isConnected()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.canDrawOverlays(getApplicationContext())) {
                                videoCallView.bindSuspensionBall();
                            }
                        } else {
                            if (OverlayPermissionUtil.canDrawOverlays(getApplicationContext())) {
                                videoCallView.bindSuspensionBall();
                            }
                        }
                    }
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private Handler exitHintHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    hintPressd = false;
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Subscribes to events 187 and 179 in one registry, which is handed to the base activity's
     * registerListener. Each callback ignores data that is not an Intent and switches on its
     * "nofince" extra. When that extra is absent the default -1 matches no case.
     */
    private void registerPushListeners() {

        SubscriptionRegistry registry = new SubscriptionRegistry();
        // 其他事件监听
        registry.subscribe(187, new IdEventCallback() {

            @Override
            public void onEvent(Integer eventId, Object eventData, Object additionalInfo) {
                if (!(eventData instanceof Intent)) {
                    return;
                }
                Intent intent = (Intent) eventData;
                int no = intent.getIntExtra("nofince", -1);
                switch (no) {
                    case 168:
                        // A uid of 0 or less, including the missing-extra default, is ignored. A
                        // positive uid goes to checkCallUser with false.
                        long checkIfUid = intent.getLongExtra("uid", 0);
                        if (checkIfUid > 0) {
                            if (currentCallView != null) {
                                currentCallView.getOwner().checkCallUser(false, checkIfUid);
                            }
                        }
                        break;
                    case 169:
                        String callId = intent.getStringExtra("callId");
                        // An error counts only when its callId equals this call's sessionId, so
                        // messages for other sessions are dropped. A non-empty message is shown
                        // both in the active view's status and as a tip.
                        if (!StringUtils.isEmptySafe(callId) && callManager != null && callManager.callData != null) {
                            if (callId.equals(callManager.callData.sessionId)) {
                                String errorMessage = intent.getStringExtra("msg");
                                if (!StringUtils.isEmptySafe(errorMessage)) {

                                    if (audioCallView != null) {
                                        audioCallView.showStatus(errorMessage);
                                    } else if (videoCallView != null) {
                                        videoCallView.showStatus(errorMessage);
                                    }

                                    DialogHelper.showTip(getApplication(), errorMessage);
                                }
                            }
                        }

                        break;
                }
            }
        });
        registry.subscribe(179, new IdEventCallback() {
            @Override
            public void onEvent(Integer eventId, Object eventData, Object additionalInfo) {
                if (!(eventData instanceof Intent)) {
                    return;
                }
                Intent intent = (Intent) eventData;
                int no = intent.getIntExtra("nofince", -1);
                switch (no) {
                    case 168:
                        if (callManager != null) {
                            // The message is loaded by its local ID, and a missing extra gives 0.
                            long localID = intent.getLongExtra("localID", 0);
                            ChatMessageData chatMsgData = MessageDao.findMessageWithBlob(localID, true);
                            if (chatMsgData != null) {
                                // Only a record with callState 7, unreadCount 1 and a toUid equal
                                // to this call's local or remote uid passes. All other records are
                                // ignored.
                                if (chatMsgData.callState == 7 && chatMsgData.unreadCount == 1) {
                                    if (chatMsgData.toUid == callManager.callData.localUid || chatMsgData.toUid == callManager.callData.remoteUid) {

                                        ItemDetail itemDetail = null;
                                        // extraObject is filled by parseMessageContent when
                                        // missing. The gift info reaches only the video view.
                                        if (chatMsgData.extraObject == null) {
                                            ImMessageHelper.parseMessageContent(chatMsgData);
                                        }
                                        if (chatMsgData.extraObject != null && chatMsgData.extraObject instanceof ItemDetail) {
                                            itemDetail = (ItemDetail) chatMsgData.extraObject;
                                        }
                                        if (itemDetail != null) {

                                            if (videoCallView != null)
                                                videoCallView.onGiftInfo(itemDetail);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        });
        super.registerListener(registry);
    }

    @Override
    protected void onRestart() {
        // Resumes the current view before the base restart. This runs only on a return from the
        // stopped state, not on the first start.
        if (currentCallView != null) {
            currentCallView.onResume();
        }

        super.onRestart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // An empty result, as Android gives when the request is interrupted, does nothing. Any
        // single denial calls hangUp(24) and skips the rest. With all granted, code 1 starts the
        // outgoing call and code 2 shows the answer controls. For example, results {GRANTED,
        // DENIED} for a video call hang up.
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    callManager.hangUp(24);
                    return;
                }
            }
            // 权限请求ID
            switch (requestCode) {
                case 1:
                    //初始化对象成功,开始call
                    callManager.startCall();
                    break;
                case 2:
                    onAnswerReady();
                    break;
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
