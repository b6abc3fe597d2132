// Stand-in for the NetEase NIM SDK (not served by any registry): an in-process replacement with only
// the members this app calls, written from the app's callers.
//
// One object serves AuthService, AuthServiceObserver, MsgService and MsgServiceObserve (NIMClient.getService
// hands it out). Login accepts any non-empty account and token and reports LOGINED; a sent message is kept,
// its file "uploaded" (its url becomes the local file:// url, with one progress report) and reported back as
// success through the status observers. Nothing leaves the process: a test or the backend stand-in plays the
// other side with receive/receiveCustom/revoke/setStatus and reads what was sent with sentMessages.
// Every callback runs on the main looper, as the SDK's do.
package com.netease.nimlib.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;
import com.netease.nimlib.sdk.msg.model.BroadcastMessage;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RevokeMsgNotification;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class NimStandIn implements AuthService, AuthServiceObserver, MsgService, MsgServiceObserve {
    private static NimStandIn instance = new NimStandIn();

    public static NimStandIn get() {
        return instance;
    }

    /** Drops all state: a fresh, logged-out SDK. */
    public static synchronized void reset() {
        instance = new NimStandIn();
    }

    Context context;
    SDKOptions options;
    boolean initialized;
    volatile StatusCode status = StatusCode.UNLOGIN;
    volatile boolean reachable = true;
    volatile int loginAttempts;
    MsgAttachmentParser attachmentParser;
    private final Map<String, Message> messages = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<IMMessage> sent = new CopyOnWriteArrayList<>();
    private final List<Observer<StatusCode>> statusObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<List<OnlineClient>>> clientObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<List<IMMessage>>> receiveObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<IMMessage>> msgStatusObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<AttachmentProgress>> progressObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<RevokeMsgNotification>> revokeObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<BroadcastMessage>> broadcastObservers = new CopyOnWriteArrayList<>();

    void config(Context context, SDKOptions options) {
        this.context = context;
        this.options = options;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static <T> void notify(List<Observer<T>> observers, T event) {
        for (Observer<T> observer : observers) {
            observer.onEvent(event);
        }
    }

    private static <T> void observe(List<Observer<T>> observers, Observer<T> observer, boolean register) {
        observers.remove(observer);
        if (register) {
            observers.add(observer);
        }
    }

    // ---- the other side: for tests and the backend stand-in ----

    /**
     * The IM server's account names, which the app's server keeps there: an account's nickname, or null.
     * The backend stand-in answers from its users; received messages carry it as their sender's nickname.
     */
    public static volatile java.util.function.Function<String, String> nicknames = account -> null;

    /** Changes the link state, as the server would (e.g. KICKOUT), and tells the status observers. */
    public static void setStatus(StatusCode code) {
        post(() -> get().changeStatus(code));
    }

    /**
     * Delivers a message from fromAccount to the logged-in user: build it with MessageBuilder, with any
     * session id. Returns the incoming message as the receivers see it.
     */
    public static IMMessage receive(String fromAccount, IMMessage built) {
        Message message = (Message) built;
        if (message.sessionType == SessionTypeEnum.P2P) {
            message.sessionId = fromAccount;
        }
        message.direct = MsgDirectionEnum.In;
        message.fromNick = nicknames.apply(fromAccount);
        message.status = MsgStatusEnum.unread;
        message.time = System.currentTimeMillis();
        get().messages.put(message.uuid, message);
        ArrayList<IMMessage> list = new ArrayList<>(1);
        list.add(message);
        post(() -> notify(get().receiveObservers, list));
        return message;
    }

    /** Delivers a custom message whose body is json, read through the app's registered attachment parser. */
    public static IMMessage receiveCustom(String fromAccount, String json) {
        MsgAttachmentParser parser = get().attachmentParser;
        MsgAttachment attachment = parser != null ? parser.parse(json) : null;
        Message message = new Message(fromAccount, SessionTypeEnum.P2P, MsgTypeEnum.custom, attachment);
        return receive(fromAccount, message);
    }

    /** The sender takes back a message (one received or sent earlier, by uuid). */
    public static boolean revoke(String uuid) {
        Message message = get().messages.remove(uuid);
        if (message == null) {
            return false;
        }
        post(() -> notify(get().revokeObservers, new RevokeMsgNotification(message)));
        return true;
    }

    /** Whether the IM server can be reached; while it can't, logins fail with code 408 (timeout). */
    public static void setReachable(boolean reachable) {
        get().reachable = reachable;
    }

    /** How many logins the app has tried since the start or the last reset. */
    public static int loginAttempts() {
        return get().loginAttempts;
    }

    /** Every message sent since the start or the last reset, oldest first. */
    public static List<IMMessage> sentMessages() {
        return new ArrayList<>(get().sent);
    }

    void changeStatus(StatusCode code) {
        status = code;
        notify(statusObservers, code);
    }

    // ---- AuthService ----

    @Override
    public AbortableFuture<LoginInfo> login(final LoginInfo info) {
        return new AbortableFuture<LoginInfo>() {
            boolean aborted;

            @Override
            public void setCallback(final RequestCallback<LoginInfo> callback) {
                loginAttempts++;
                post(() -> {
                    if (aborted) {
                        return;
                    }
                    if (!reachable) {
                        if (callback != null) callback.onFailed(408);
                        return;
                    }
                    if (info == null || isEmpty(info.getAccount()) || isEmpty(info.getToken())) {
                        changeStatus(StatusCode.PWD_ERROR);
                        if (callback != null) callback.onFailed(302);
                        return;
                    }
                    changeStatus(StatusCode.LOGINING);
                    if (callback != null) callback.onSuccess(info);
                    changeStatus(StatusCode.LOGINED);
                });
            }

            @Override
            public boolean abort() {
                aborted = true;
                return true;
            }
        };
    }

    @Override
    public void logout() {
        changeStatus(StatusCode.UNLOGIN);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    // ---- AuthServiceObserver ----

    @Override
    public void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
        observe(statusObservers, observer, register);
    }

    @Override
    public void observeOtherClients(Observer<List<OnlineClient>> observer, boolean register) {
        observe(clientObservers, observer, register);
    }

    // ---- MsgService ----

    @Override
    public void sendMessage(IMMessage imMessage, boolean resend) {
        final Message message = (Message) imMessage;
        message.direct = MsgDirectionEnum.Out;
        message.time = System.currentTimeMillis();
        messages.put(message.uuid, message);
        if (status != StatusCode.LOGINED) {
            message.status = MsgStatusEnum.fail;
            post(() -> notify(msgStatusObservers, message));
            return;
        }
        message.status = MsgStatusEnum.sending;
        sent.add(message);
        post(() -> {
            if (message.attachment instanceof FileAttachment) {
                FileAttachment file = (FileAttachment) message.attachment;
                if (file.getPath() != null) {
                    file.setUrl(Uri.fromFile(new File(file.getPath())).toString());
                }
                notify(progressObservers, new AttachmentProgress(message.uuid, file.getSize(), file.getSize()));
            }
            message.status = MsgStatusEnum.success;
            notify(msgStatusObservers, message);
        });
    }

    @Override
    public void registerCustomAttachmentParser(MsgAttachmentParser parser) {
        attachmentParser = parser;
    }

    /** Marks every received message of the session as read. */
    @Override
    public void clearUnreadCount(String account, SessionTypeEnum sessionType) {
        synchronized (messages) {
            for (Message message : messages.values()) {
                if (message.status == MsgStatusEnum.unread && message.sessionType == sessionType && message.sessionId.equals(account)) {
                    message.status = MsgStatusEnum.read;
                }
            }
        }
    }

    @Override
    public void deleteChattingHistory(IMMessage message) {
        messages.remove(message.getUuid());
    }

    @Override
    public List<IMMessage> queryMessageListByUuidBlock(List<String> uuids) {
        List<IMMessage> found = new ArrayList<>();
        for (String uuid : uuids) {
            Message message = messages.get(uuid);
            if (message != null) {
                found.add(message);
            }
        }
        return found;
    }

    /** Keeps a message locally without sending it; with notify, the receivers are told of it. */
    @Override
    public void saveMessageToLocalEx(IMMessage imMessage, boolean notify, long time) {
        Message message = (Message) imMessage;
        message.time = time;
        message.status = MsgStatusEnum.success;
        messages.put(message.uuid, message);
        if (notify) {
            ArrayList<IMMessage> list = new ArrayList<>(1);
            list.add(message);
            post(() -> notify(receiveObservers, list));
        }
    }

    // ---- MsgServiceObserve ----

    @Override
    public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        observe(receiveObservers, observer, register);
    }

    @Override
    public void observeMsgStatus(Observer<IMMessage> observer, boolean register) {
        observe(msgStatusObservers, observer, register);
    }

    @Override
    public void observeAttachmentProgress(Observer<AttachmentProgress> observer, boolean register) {
        observe(progressObservers, observer, register);
    }

    @Override
    public void observeRevokeMessage(Observer<RevokeMsgNotification> observer, boolean register) {
        observe(revokeObservers, observer, register);
    }

    @Override
    public void observeBroadcastMessage(Observer<BroadcastMessage> observer, boolean register) {
        observe(broadcastObservers, observer, register);
    }

    /** The one message class: built by MessageBuilder, kept by the stand-in. */
    public static class Message implements IMMessage {
        final String uuid = UUID.randomUUID().toString();
        String sessionId;
        final SessionTypeEnum sessionType;
        final MsgTypeEnum msgType;
        final MsgAttachment attachment;
        MsgStatusEnum status = MsgStatusEnum.draft;
        MsgDirectionEnum direct = MsgDirectionEnum.Out;
        String fromNick;
        long time = System.currentTimeMillis();
        String content;
        String pushContent;
        Map<String, Object> remoteExtension;
        Map<String, Object> localExtension;
        Map<String, Object> pushPayload;

        public Message(String sessionId, SessionTypeEnum sessionType, MsgTypeEnum msgType, MsgAttachment attachment) {
            this.sessionId = sessionId;
            this.sessionType = sessionType;
            this.msgType = msgType;
            this.attachment = attachment;
        }

        @Override
        public String getUuid() {
            return uuid;
        }

        @Override
        public String getSessionId() {
            return sessionId;
        }

        @Override
        public SessionTypeEnum getSessionType() {
            return sessionType;
        }

        @Override
        public MsgTypeEnum getMsgType() {
            return msgType;
        }

        @Override
        public MsgStatusEnum getStatus() {
            return status;
        }

        @Override
        public MsgDirectionEnum getDirect() {
            return direct;
        }

        @Override
        public long getTime() {
            return time;
        }

        @Override
        public String getContent() {
            return content;
        }

        @Override
        public void setContent(String content) {
            this.content = content;
        }

        @Override
        public String getFromNick() {
            return fromNick;
        }

        @Override
        public MsgAttachment getAttachment() {
            return attachment;
        }

        @Override
        public Map<String, Object> getRemoteExtension() {
            return remoteExtension;
        }

        @Override
        public void setRemoteExtension(Map<String, Object> remoteExtension) {
            this.remoteExtension = remoteExtension;
        }

        @Override
        public Map<String, Object> getLocalExtension() {
            return localExtension;
        }

        @Override
        public void setLocalExtension(Map<String, Object> localExtension) {
            this.localExtension = localExtension;
        }

        @Override
        public void setPushContent(String pushContent) {
            this.pushContent = pushContent;
        }

        @Override
        public Map<String, Object> getPushPayload() {
            return pushPayload;
        }

        @Override
        public void setPushPayload(Map<String, Object> pushPayload) {
            this.pushPayload = pushPayload;
        }
    }
}
