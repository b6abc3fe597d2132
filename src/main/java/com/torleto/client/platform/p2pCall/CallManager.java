package com.torleto.client.platform.p2pCall;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.torleto.client.api.ApiResponse;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.comment.CallSession;
import com.torleto.client.platform.im.ChatSystemMessages;
import com.torleto.client.platform.im.ImMessageHelper;
import com.torleto.client.platform.p2pCall.bridge.CallChatSurfaceViewRenderer;
import com.torleto.client.platform.p2pCall.bridge.CallStateAdapter;
import com.torleto.client.service.ExtraService;
import com.torleto.client.task.TaskFactory;
import com.torleto.client.task.TaskManager;
import com.torleto.platform.enums.CallChatTypeEnum;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.tools.CallAudioManager;
import com.torleto.platform.tools.NotificationHelper;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;
import com.netease.nimlib.sdk.avchat.video.AVChatCameraCapturer;
import com.netease.nimlib.sdk.avchat.video.AVChatVideoCapturerFactory;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.VideoEffectFactory;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 一次通话: the data, the state and the media of the one call in progress. CallLauncher creates it
 * for a call the user places or an incoming call; the call screen (UiCallChatMain and its views)
 * drives it and gets its events through the handler it sets. The call itself goes over AVChat;
 * the server bills it (makeChatTalkCall when placed, makeUp when connected, hang up when over).
 * For an outgoing call callData.localUid is the callee (the server's toUid), for an incoming one
 * callData.remoteUid is the caller.
 * <p>
 * Events (Message.what, sent to the screen): 891 the server refused the call (obj EventMessage:
 * second its text, client its response), 892 dialing failed, 893 the peer hung up, 894 busy,
 * 895 rejected, 896 connected, 900 the caller cancelled, 904 accepting failed, 905 no permission,
 * 906 the peer's profile is loaded, 908 the paid time is used up, 909 one minute is left,
 * 910 remote video, 911 local video, 913 no answer, 917 not answered here, 918 seconds talked
 * (obj Long), 919 hung up here.
 */
public class CallManager {
    /** How long a call rings before it counts as unanswered. */
    static final long RING_TIMEOUT_MS = 60 * 1000L;

    private static CallManager instance;

    public CallSession callData;
    public volatile CallStateEnum callState = CallStateEnum.INVALID;
    /** The call screen is to come back when the app returns to the foreground. */
    public volatile boolean ready = false;
    /** Set once both sides are in the call; it stays set after the call ends. */
    public final AtomicBoolean connected = new AtomicBoolean(false);
    /** The call is over. */
    public volatile boolean idle = false;
    /** The peer's name, shown in the call notification. */
    public String extraData = "";

    private final boolean outgoing;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Handler viewHandler;
    private long startTime = 0;
    /** The same moment on the clock that counts the paid seconds. */
    private long talkStart = 0;
    private boolean lastMinuteTold = false;
    private boolean cameraMuted = false;
    private boolean previewing = false;
    private AVChatCameraCapturer capturer;
    private VideoEffect videoEffect;
    private VideoEffect.FilterType filterType = VideoEffect.FilterType.none;

    private CallManager(CallSession data, boolean outgoing) {
        this.callData = data;
        this.outgoing = outgoing;
    }

    /**
     * The manager of the call in progress, or null. With create set and no call in progress an
     * empty manager (no data, INVALID) is made.
     */
    public static synchronized CallManager getOrCreate(boolean create) {
        if (instance == null && create) {
            instance = new CallManager(null, true);
        }
        return instance;
    }

    /**
     * Starts managing a new call: an outgoing one waits in CREATECALL for startCall, an incoming
     * one rings until it is accepted, hung up or times out.
     */
    public static synchronized CallManager create(CallSession data, boolean outgoing) {
        CallManager manager = new CallManager(data, outgoing);
        instance = manager;
        if (outgoing) {
            manager.callState = CallStateEnum.CREATECALL;
        } else {
            manager.callState = manager.isVideoCall() ? CallStateEnum.INCOMING_VIDEO_CALLING : CallStateEnum.INCOMING_AUDIO_CALLING;
            manager.observe(true);
            manager.handler.postDelayed(manager.ringTimeout, RING_TIMEOUT_MS);
        }
        return manager;
    }

    /** True when no call is in progress. */
    public static boolean isCallEnded() {
        CallManager manager = instance;
        return manager == null || manager.idle;
    }

    /** Whether the call asks to be answered on its own (autoAccept). */
    public static boolean isCallEnabled(CallSession data) {
        return data != null && data.enabled && data.connected;
    }

    /** Sends an AVChat control command about a call, such as 9 (busy) for a call that is turned down. */
    public static void sendControlCommand2(CallSession info, byte command) {
        if (info != null && info.chatData != null) {
            AVChatManager.getInstance().sendControlCommand(info.chatData.getChatId(), command, null);
        }
    }

    //region screen
    public void setHandler(Handler handler) {
        this.viewHandler = handler;
    }

    public void clearHandler() {
        this.viewHandler = null;
    }

    public void postEvent(int what) {
        postEvent(what, null);
    }

    public void postEvent(int what, Object obj) {
        Handler h = viewHandler;
        if (h != null) {
            h.obtainMessage(what, obj).sendToTarget();
        }
    }
    //endregion

    //region state
    public boolean isOutgoing() {
        return outgoing;
    }

    public boolean isVideoCall() {
        return callData != null && callData.chatType == CallChatTypeEnum.VIDEO;
    }

    /** Both sides are in the call and it is not over. */
    public boolean isConnected() {
        return connected.get() && !idle;
    }

    /** The call came in over AVChat. */
    public boolean isP2pChat() {
        return callData != null && callData.chatData != null;
    }

    /** Still ringing: direction 0 either way, 1 outgoing, 2 incoming. */
    public boolean isCallingState(int direction) {
        boolean ringing = !idle && !connected.get();
        return direction == 0 ? ringing : ringing && outgoing == (direction == 1);
    }

    /** When the two sides were connected (ms), 0 before. */
    public long getStartTime() {
        return startTime;
    }

    long getPeerUid() {
        return outgoing ? callData.localUid : callData.remoteUid;
    }
    //endregion

    //region call
    /** Places the outgoing call: the server opens it (makeChatTalkCall), then AVChat dials. */
    public void startCall() {
        if (callState != CallStateEnum.CREATECALL) {
            return;
        }
        callState = CallStateEnum.CREATECALLING;
        NotificationHelper.getCallController().playCallState(1);
        new Thread() {
            @Override
            public void run() {
                final EventMessage result = ExtraService.requestMediaInfo(callData);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onCallCreated(result);
                    }
                });
            }
        }.start();
    }

    private void onCallCreated(EventMessage result) {
        if (idle) {
            return;
        }
        if (!result.isSuccess()) {
            if (result.getSecond() instanceof ApiResponse) {
                ApiResponse response = (ApiResponse) result.getSecond();
                result.setClient(response);
                result.setSecond(response.getErrorMessage());
            }
            postEvent(891, result);
            end();
            return;
        }
        observe(true);
        AVChatManager.getInstance().enableRtc();
        if (isVideoCall()) {
            startVideo();
        }
        AVChatNotifyOption option = new AVChatNotifyOption();
        option.extendMessage = CallHelper.toJson(callData);
        CallHelper.setPushNotifyContent(callData.chatType.getValue(), callData.chatType, option, UserSession.userId);
        AVChatManager.getInstance().call2(ImMessageHelper.longToString(getPeerUid()), CallHelper.toAvChatType(callData.chatType),
                option, new AVChatCallback<AVChatData>() {
                    @Override
                    public void onSuccess(AVChatData data) {
                        if (idle) {
                            AVChatManager.getInstance().hangUp2(data.getChatId(), null);
                            return;
                        }
                        callData.setChatData(data, true);
                        callState = isVideoCall() ? CallStateEnum.OUTGOING_VIDEO_CALLING : CallStateEnum.OUTGOING_AUDIO_CALLING;
                        handler.postDelayed(ringTimeout, RING_TIMEOUT_MS);
                    }

                    @Override
                    public void onFailed(int code) {
                        postEvent(892);
                        end();
                    }

                    @Override
                    public void onException(Throwable exception) {
                        onFailed(-1);
                    }
                });
    }

    /** Answers the ringing incoming call. */
    public void acceptCall() {
        if (callState != CallStateEnum.INCOMING_AUDIO_CALLING && callState != CallStateEnum.INCOMING_VIDEO_CALLING) {
            return;
        }
        handler.removeCallbacks(ringTimeout);
        callState = isVideoCall() ? CallStateEnum.VIDEO_CONNECTING : CallStateEnum.AUDIO_CONNECTING;
        NotificationHelper.getCallController().stop();
        AVChatManager.getInstance().enableRtc();
        if (isVideoCall()) {
            startVideo();
        }
        AVChatManager.getInstance().accept2(callData.chatId, new AVChatCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onFailed(int code) {
                postEvent(904);
                hangUp(2);
            }

            @Override
            public void onException(Throwable exception) {
                onFailed(-1);
            }
        });
    }

    /**
     * Ends the call from this side and tells the server why (hangUpType): 2 hung up, 20 the
     * caller cancelled, 24 no permission, 25 ended by the server.
     */
    public void hangUp(int reason) {
        if (idle) {
            return;
        }
        callState = CallStateEnum.HANGUPING;
        if (callData != null && callData.chatData != null) {
            AVChatManager.getInstance().hangUp2(callData.chatData.getChatId(), null);
        }
        report(2, reason);
        postEvent(reason == 24 ? 905 : 919);
        end();
    }

    private void onConnected() {
        if (idle || connected.getAndSet(true)) {
            return;
        }
        handler.removeCallbacks(ringTimeout);
        callState = isVideoCall() ? CallStateEnum.VIDEO : CallStateEnum.AUDIO;
        startTime = System.currentTimeMillis();
        talkStart = SystemClock.elapsedRealtime();
        lastMinuteTold = false;
        NotificationHelper.getCallController().stop();
        CallAudioManager.getInstance().applyCallAudio();
        if (isVideoCall()) {
            setSpeakerOn(true);
        }
        if (outgoing) {
            report(1, 0);
        }
        postEvent(896);
        if (isVideoCall()) {
            postEvent(911);
            postEvent(910);
        }
        handler.post(ticker);
    }

    private void onPeerHangUp() {
        if (idle) {
            return;
        }
        postEvent(connected.get() ? 893 : outgoing ? 895 : 900);
        end();
    }

    private void end() {
        idle = true;
        callState = CallStateEnum.HANGUPEND;
        handler.removeCallbacks(ringTimeout);
        handler.removeCallbacks(ticker);
        observe(false);
        AVChatManager avChat = AVChatManager.getInstance();
        if (previewing) {
            avChat.stopVideoPreview();
            avChat.disableVideo();
            previewing = false;
        }
        avChat.disableRtc();
        NotificationHelper.getCallController().stop();
        NotificationHelper.getInstance().endCall(false);
        CallAudioManager.getInstance().setAudioRoute(0);
        if (outgoing && startTime > 0) {
            ChatSystemMessages.sendCallRecord(callData, getPeerUid(), callData.sessionId, startTime, callData.chatType.getValue());
        }
        synchronized (CallManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /**
     * Tells the server about the call (TalkStateUpdateTask: key the call id, callId the AVChat
     * chat id): model 1 connected (makeUp), 2 hung up with hangUpType.
     */
    private void report(int model, int hangUpType) {
        if (callData == null || callData.sessionId == null || callData.sessionId.isEmpty()) {
            return;
        }
        TaskManager.getInstance().submitTask(TaskFactory.createModelRangeTask(callData, model, hangUpType));
    }

    private final Runnable ringTimeout = new Runnable() {
        @Override
        public void run() {
            if (!idle && !connected.get()) {
                postEvent(outgoing ? 913 : 917);
                hangUp(outgoing ? 20 : 2);
            }
        }
    };

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (idle) {
                return;
            }
            long seconds = (SystemClock.elapsedRealtime() - talkStart) / 1000;
            postEvent(918, seconds);
            int limit = callData.timeoutSeconds;
            if (limit > 0 && seconds >= limit) {
                postEvent(908);
                hangUp(2);
                return;
            }
            // a tick that came late may skip the very second, so the minute left is told once past it
            if (limit > 60 && seconds >= limit - 60 && !lastMinuteTold) {
                lastMinuteTold = true;
                postEvent(909);
            }
            handler.postDelayed(this, 1000);
        }
    };
    //endregion

    //region AVChat observers
    private void observe(boolean register) {
        AVChatManager avChat = AVChatManager.getInstance();
        avChat.observeAVChatState(stateObserver, register);
        avChat.observeCalleeAckNotification(ackObserver, register);
        avChat.observeHangUpNotification(hangUpObserver, register);
    }

    private boolean isThisCall(long chatId) {
        return callData != null && callData.chatData != null && callData.chatData.getChatId() == chatId;
    }

    private final Observer<AVChatCalleeAckEvent> ackObserver = new Observer<AVChatCalleeAckEvent>() {
        @Override
        public void onEvent(AVChatCalleeAckEvent event) {
            if (idle || !isThisCall(event.getChatId())) {
                return;
            }
            if (event.getEvent() == AVChatEventType.CALLEE_ACK_AGREE) {
                callState = isVideoCall() ? CallStateEnum.VIDEO_CONNECTING : CallStateEnum.AUDIO_CONNECTING;
            } else {
                postEvent(event.getEvent() == AVChatEventType.CALLEE_ACK_BUSY ? 894 : 895);
                end();
            }
        }
    };

    private final Observer<AVChatCommonEvent> hangUpObserver = new Observer<AVChatCommonEvent>() {
        @Override
        public void onEvent(AVChatCommonEvent event) {
            if (isThisCall(event.getChatId())) {
                onPeerHangUp();
            }
        }
    };

    private final CallStateAdapter stateObserver = new CallStateAdapter() {
        @Override
        public void onCallEstablished() {
            onConnected();
        }

        @Override
        public void onUserLeave(String account, int event) {
            onPeerHangUp();
        }

        @Override
        public void onNetworkQuality(String user, int quality, com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats stats) {
            postEvent(907, quality);
        }

        @Override
        public boolean onVideoFrameFilter(AVChatVideoFrame frame, boolean maybeDualInput) {
            applyVideoEffect(frame);
            return true;
        }
    };
    //endregion

    //region media
    public void setMicMuted(boolean muted) {
        AVChatManager.getInstance().muteLocalAudio(muted);
    }

    public void setSpeakerOn(boolean on) {
        AVChatManager.getInstance().setSpeaker(on);
        CallAudioManager.getInstance().setAudioRoute(on ? 1 : 2);
    }

    private void startVideo() {
        AVChatManager avChat = AVChatManager.getInstance();
        capturer = AVChatVideoCapturerFactory.createCameraCapturer(true);
        avChat.setupVideoCapturer(capturer);
        avChat.enableVideo();
        avChat.startVideoPreview();
        previewing = true;
    }

    public boolean isCameraMuted() {
        return cameraMuted;
    }

    public void setCameraMuted(boolean muted) {
        cameraMuted = muted;
    }

    public void openCamera() {
        AVChatManager.getInstance().muteLocalVideo(false);
        if (callState == CallStateEnum.VIDEO_OFF) {
            callState = CallStateEnum.VIDEO;
        }
    }

    public void closeCamera() {
        AVChatManager.getInstance().muteLocalVideo(true);
        if (callState == CallStateEnum.VIDEO) {
            callState = CallStateEnum.VIDEO_OFF;
        }
    }

    /** The local camera is off during a video call. */
    public boolean isLocalVideoHidden() {
        return callState == CallStateEnum.VIDEO_OFF;
    }

    public void switchCamera() {
        if (capturer != null) {
            capturer.switchCamera();
        }
    }

    public boolean hasLocalVideo() {
        return previewing;
    }

    public boolean hasRemoteVideo() {
        return isVideoCall() && isConnected();
    }

    public void setLocalRenderer(CallChatSurfaceViewRenderer renderer) {
        AVChatManager.getInstance().setupLocalVideoRender(renderer, false, 2);
    }

    public void setRemoteRenderer(CallChatSurfaceViewRenderer renderer) {
        AVChatManager.getInstance().setupRemoteVideoRender(ImMessageHelper.longToString(getPeerUid()), renderer, false, 2);
    }

    /** Unbinds the renders of a call screen that goes away; the call goes on. */
    public void updateVideoRender(boolean local, boolean remote) {
        if (local) {
            AVChatManager.getInstance().setupLocalVideoRender(null, false, 0);
        }
        if (remote && callData != null) {
            AVChatManager.getInstance().setupRemoteVideoRender(ImMessageHelper.longToString(getPeerUid()), null, false, 0);
        }
    }

    /** Applies the mic and camera choices again, e.g. when the call screen comes back. */
    public void refreshStatus() {
        if (previewing) {
            AVChatManager.getInstance().muteLocalVideo(cameraMuted);
        }
    }

    /** The video call screen closes: the call ends (if it still runs) and its video effect goes. */
    public void destroy() {
        if (!idle) {
            hangUp(connected.get() || !outgoing ? 2 : 20);
        }
        synchronized (this) {
            if (videoEffect != null) {
                videoEffect.unInit();
                videoEffect = null;
            }
        }
    }

    public synchronized void setFilterType(VideoEffect.FilterType type) {
        filterType = type;
        effect().setFilterType(type);
    }

    /** 磨皮 */
    public synchronized void setSmoothLevel(float level) {
        effect().setFilterLevel(level);
    }

    /** 瘦脸 */
    public synchronized void setFaceLevel(int level) {
        effect().setBeautyLevel(level);
    }

    /** 美白 */
    public synchronized void setBrightness(float level) {
        effect().setContrast(level);
    }

    private VideoEffect effect() {
        if (videoEffect == null) {
            videoEffect = VideoEffectFactory.getVCloudEffect();
            videoEffect.init(com.torleto.platform.PlatformContext.getApplication(), true, false);
        }
        return videoEffect;
    }

    /** Runs the beauty filter over a captured frame (NV21 or YUV420) in place. */
    private synchronized void applyVideoEffect(AVChatVideoFrame frame) {
        if (frame == null || videoEffect == null || filterType == VideoEffect.FilterType.none) {
            return;
        }
        VideoEffect.DataFormat format = frame.format == 13 ? VideoEffect.DataFormat.NV21
                : frame.format == 1 ? VideoEffect.DataFormat.YUV420 : null;
        if (format == null) {
            return;
        }
        byte[] rgba = videoEffect.filterBufferToRGBA(format, frame.data, frame.width, frame.height);
        if (rgba == null) {
            return;
        }
        VideoEffect.YUVData[] yuv = videoEffect.TOYUV420(rgba, VideoEffect.DataFormat.RGBA, frame.width, frame.height,
                frame.rotation, 90, frame.width, frame.height, false, true);
        if (yuv != null && yuv.length > 0) {
            System.arraycopy(yuv[0].data, 0, frame.data, 0, yuv[0].data.length);
            frame.width = yuv[0].width;
            frame.height = yuv[0].height;
            frame.dataLen = yuv[0].data.length;
            frame.rotation = 0;
            frame.format = 1;
        }
    }
    //endregion
}
