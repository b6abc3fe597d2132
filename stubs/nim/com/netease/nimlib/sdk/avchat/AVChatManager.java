/*
 * Stand-in for NetEase AVChat's call engine (com.netease.nimlib.sdk.avchat.AVChatManager; the
 * served 3.2.0 is far too old). An in-process switchboard: it keeps the calls this device takes
 * part in and calls the observers back, on the main looper as the SDK does, as the app and the
 * peer act. The app dials, accepts, hangs up and sends control commands; the peer's side (a test
 * or the backend stand-in, in this process) places incoming calls and answers or ends the app's
 * calls through the members at the bottom; the peer's app (PeerApp, which the backend stand-in
 * plays) learns when this device accepts its call and when the peer hangs up. Camera, audio and
 * rendering are device work: those members only keep what they are given.
 */
package com.netease.nimlib.sdk.avchat;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatSurfaceViewRenderer;
import com.netease.nimlib.sdk.avchat.video.AVChatCameraCapturer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class AVChatManager {
    /** Control command that answers an incoming call with "busy". */
    private static final byte COMMAND_BUSY = 9;

    private static final AVChatManager instance = new AVChatManager();

    private final List<Observer<AVChatData>> incomingCallObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<AVChatCalleeAckEvent>> calleeAckObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<AVChatCommonEvent>> hangUpObservers = new CopyOnWriteArrayList<>();
    private final List<AVChatStateObserver> stateObservers = new CopyOnWriteArrayList<>();

    private final AtomicLong nextChatId = new AtomicLong(1000);
    /** Open calls (ringing or talking) by chat id. */
    private final Map<Long, Chat> chats = new ConcurrentHashMap<>();

    private static class Chat {
        final AVChatData data;
        final boolean outgoing;
        volatile boolean talking;

        Chat(AVChatData data, boolean outgoing) {
            this.data = data;
            this.outgoing = outgoing;
        }
    }

    /** The peer's app: what its side of the calls learns and tells its server. */
    public interface PeerApp {
        /** This device accepted the call that the peer placed: both sides are in it. */
        void onAccepted(AVChatData data);

        /** The peer hung up the call (ringing or talking). */
        void onHungUp(AVChatData data);
    }

    private volatile PeerApp peerApp;

    private final Map<String, Object> parameters = new ConcurrentHashMap<>();
    private final Map<String, AVChatSurfaceViewRenderer> remoteRenders = new ConcurrentHashMap<>();
    private AVChatSurfaceViewRenderer localRender;
    private AVChatCameraCapturer capturer;
    private boolean rtcEnabled, videoEnabled, previewing, audioMuted, videoMuted, speakerOn;

    public static AVChatManager getInstance() {
        return instance;
    }

    // ---- observers ----

    public void observeIncomingCall(Observer<AVChatData> observer, boolean register) {
        update(incomingCallObservers, observer, register);
    }

    public void observeCalleeAckNotification(Observer<AVChatCalleeAckEvent> observer, boolean register) {
        update(calleeAckObservers, observer, register);
    }

    public void observeHangUpNotification(Observer<AVChatCommonEvent> observer, boolean register) {
        update(hangUpObservers, observer, register);
    }

    public void observeAVChatState(AVChatStateObserver observer, boolean register) {
        update(stateObservers, observer, register);
    }

    private static <T> void update(List<T> list, T observer, boolean register) {
        list.remove(observer);
        if (register) {
            list.add(observer);
        }
    }

    // ---- engine and devices ----

    public void enableRtc() {
        rtcEnabled = true;
    }

    public void disableRtc() {
        rtcEnabled = false;
        videoEnabled = false;
        previewing = false;
    }

    public void enableVideo() {
        videoEnabled = true;
    }

    public void disableVideo() {
        videoEnabled = false;
    }

    public void startVideoPreview() {
        previewing = true;
    }

    public void stopVideoPreview() {
        previewing = false;
    }

    public void setupVideoCapturer(AVChatCameraCapturer capturer) {
        this.capturer = capturer;
    }

    public void setupLocalVideoRender(AVChatSurfaceViewRenderer render, boolean mirror, int scalingType) {
        localRender = render;
    }

    /** A null render unbinds the account's render. */
    public void setupRemoteVideoRender(String account, AVChatSurfaceViewRenderer render, boolean mirror, int scalingType) {
        if (account == null) {
            return;
        }
        if (render == null) {
            remoteRenders.remove(account);
        } else {
            remoteRenders.put(account, render);
        }
    }

    public void setParameter(String key, Object value) {
        parameters.put(key, value);
    }

    public void setParameters(AVChatParameters avChatParameters) {
        for (Map.Entry<String, Object> e : avChatParameters.values.entrySet()) {
            parameters.put(e.getKey(), e.getValue());
        }
    }

    public void muteLocalAudio(boolean mute) {
        audioMuted = mute;
    }

    public void muteLocalVideo(boolean mute) {
        videoMuted = mute;
    }

    public void setSpeaker(boolean on) {
        speakerOn = on;
    }

    // ---- calls made by the app ----

    /** Dials account; the call rings until the peer answers it (answerCall) or either side hangs up. */
    public void call2(String account, AVChatType type, AVChatNotifyOption option, final AVChatCallback<AVChatData> callback) {
        if (account == null || account.isEmpty() || type == null || type == AVChatType.UNKNOWN) {
            post(() -> { if (callback != null) callback.onFailed(414); });
            return;
        }
        final AVChatData data = new AVChatData(account, nextChatId.getAndIncrement(), type,
                option != null ? option.extendMessage : null);
        chats.put(data.getChatId(), new Chat(data, true));
        post(() -> { if (callback != null) callback.onSuccess(data); });
    }

    /** Answers a ringing incoming call; both sides then join the channel. */
    public void accept2(long chatId, final AVChatCallback<Void> callback) {
        final Chat chat = chats.get(chatId);
        if (chat == null || chat.outgoing || chat.talking) {
            post(() -> { if (callback != null) callback.onFailed(404); });
            return;
        }
        chat.talking = true;
        if (peerApp != null) peerApp.onAccepted(chat.data);
        post(() -> {
            if (callback != null) callback.onSuccess(null);
            joined(chat.data.getAccount());
        });
    }

    /** Ends the call on this side; a call that is already over succeeds as well. */
    public void hangUp2(long chatId, final AVChatCallback<Void> callback) {
        chats.remove(chatId);
        post(() -> { if (callback != null) callback.onSuccess(null); });
    }

    /** Sends a control command to the peer; "busy" on a ringing incoming call turns it down. */
    public void sendControlCommand(long chatId, byte command, final AVChatCallback<Void> callback) {
        Chat chat = chats.get(chatId);
        if (chat != null && command == COMMAND_BUSY && !chat.outgoing && !chat.talking) {
            chats.remove(chatId);
        }
        post(() -> { if (callback != null) callback.onSuccess(null); });
    }

    // ---- the peer's side (stand-in only: called by tests or the backend stand-in) ----

    /** The peer's app that is told of its calls (the backend stand-in sets itself). */
    public void setPeerApp(PeerApp app) {
        peerApp = app;
    }

    /** The peer account dials this device; the incoming call observers are told. */
    public AVChatData placeIncomingCall(String fromAccount, AVChatType type, String extra) {
        final AVChatData data = new AVChatData(fromAccount, nextChatId.getAndIncrement(), type, extra);
        chats.put(data.getChatId(), new Chat(data, false));
        post(() -> {
            for (Observer<AVChatData> o : incomingCallObservers) o.onEvent(data);
        });
        return data;
    }

    /** The peer answers this device's ringing outgoing call: agree, reject or busy. */
    public boolean answerCall(long chatId, final AVChatEventType answer) {
        final Chat chat = chats.get(chatId);
        if (chat == null || !chat.outgoing || chat.talking) {
            return false;
        }
        if (answer == AVChatEventType.CALLEE_ACK_AGREE) {
            chat.talking = true;
        } else {
            chats.remove(chatId);
        }
        post(() -> {
            AVChatCalleeAckEvent event = new AVChatCalleeAckEvent(chat.data, answer);
            for (Observer<AVChatCalleeAckEvent> o : calleeAckObservers) o.onEvent(event);
            if (answer == AVChatEventType.CALLEE_ACK_AGREE) joined(chat.data.getAccount());
        });
        return true;
    }

    /** The peer ends a call (ringing or talking). */
    public boolean hangUpByPeer(long chatId) {
        final Chat chat = chats.remove(chatId);
        if (chat == null) {
            return false;
        }
        if (peerApp != null) peerApp.onHungUp(chat.data);
        post(() -> {
            AVChatCommonEvent event = new AVChatCommonEvent(chat.data, AVChatEventType.PEER_HANG_UP);
            for (Observer<AVChatCommonEvent> o : hangUpObservers) o.onEvent(event);
            if (chat.talking) {
                for (AVChatStateObserver o : stateObservers) o.onUserLeave(chat.data.getAccount(), 0);
            }
        });
        return true;
    }

    /** The open call (ringing or talking) with the peer account, or null. */
    public AVChatData findCall(String account) {
        for (Chat chat : chats.values()) {
            if (chat.data.getAccount().equals(account)) return chat.data;
        }
        return null;
    }

    /** What the peer gets of this device: its microphone or camera muted, its camera the front one. */
    public boolean isLocalAudioMuted() {
        return audioMuted;
    }

    public boolean isLocalVideoMuted() {
        return videoMuted;
    }

    public boolean isFrontCamera() {
        return capturer != null && capturer.isFront();
    }

    /** Whether the call is open and both sides are in it. */
    public boolean isTalking(long chatId) {
        Chat chat = chats.get(chatId);
        return chat != null && chat.talking;
    }

    private void joined(String account) {
        for (AVChatStateObserver o : stateObservers) {
            o.onUserJoined(account);
            o.onCallEstablished();
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
