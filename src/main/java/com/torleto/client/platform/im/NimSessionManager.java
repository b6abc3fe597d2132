/*
 * Wraps the NetEase NIM client: it configures the SDK, logs the user in with retries, and
 * registers observers that forward SDK events to the rest of the app. init must run first with the
 * application context; initialize then starts the SDK once and registers the custom attachment
 * parser. login2 starts a login. On success its callback turns the observers on and starts
 * MessageManager; on failure it schedules a background retry through doAutoLogin and
 * waitRetryDelay. The loggingIn and autoLoginBusy flags are shared between these paths and the
 * status observer, which triggers auto-login when the connection drops; logout2 clears the flags
 * and tears everything down.
 */
package com.torleto.client.platform.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;

import com.torleto.client.vip.CallLauncher;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.comment.CallSession;
import com.torleto.client.platform.bridge.BridgeClient;
import com.torleto.client.platform.bridge.BridgeDataType;
import com.torleto.client.platform.p2pCall.CallHelper;
import com.torleto.client.platform.p2pCall.CallManager;
import com.torleto.client.platform.push.PushManager;
import com.torleto.client.platform.push.PushMixHandler;
import com.torleto.client.api.ClientSession;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.tools.AppLogs;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.ClientType;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.netease.nimlib.sdk.mixpush.NIMPushClient;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;
import com.netease.nimlib.sdk.msg.model.BroadcastMessage;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RevokeMsgNotification;

import java.io.IOException;
import java.util.List;

public class NimSessionManager extends NIMClient {
    /**
     * The holder class delays creating the instance until getInstance first runs, and class
     * initialization makes that creation happen once.
     */
    private static class SingletonHolder {
        static NimSessionManager instance = new NimSessionManager();
    }

    /**
     * Static, so one observer serves all instances. setObservers registers and removes it together
     * with the others.
     */
    private static Observer<AVChatData> incomingCallObserver = new Observer<AVChatData>() {
        @Override
        public void onEvent(AVChatData data) {
            // A null parse result means the event is dropped.
            CallSession callInfo = CallHelper.parseCallInfo(data);
            if (callInfo == null) {
                return;
            }
            // An enabled call gets the local user id and starts muted before it is dispatched.
            // Otherwise, control command 9 is sent for it.
            if (callInfo.enabled) {
                callInfo.localUid = UserSession.userId;
                callInfo.muted = true;

                AppLogs.logWithTag("CallManager", "inComingCallObserver");
                CallLauncher.dispatchCall(callInfo);
            } else {
                CallManager.sendControlCommand2(callInfo, (byte) 9);
            }
        }
    };

    public static void init(Context context) {
        // The options are built before config is called, since config takes them; the push handler
        // is registered afterwards.
        SDKOptions options = buildSdkOptions(context);
        config(context, null, options);
        NIMPushClient.registerMixPushMessageHandler(new PushMixHandler());
    }

    public static NimSessionManager getInstance() {
        return SingletonHolder.instance;
    }

    private NimSessionManager() {

    }

    boolean initialized = false;

    public boolean isInitialized() {
        return initialized;
    }

    public void initialize() {
        // The flag makes repeated calls skip the SDK init and the receiver registration.
        if (!initialized) {
            initialized = true;
            initSDK();
            getInstance().updateSession(true);
        }
    }

    StatusCode currentStatus = StatusCode.INVALID;

    public boolean isOnline() {
        // The status cached by the observer answers first. Only when it is not SYNCING or LOGINED
        // is the SDK asked, and an online answer is then cached.
        switch (currentStatus) {
            case SYNCING:
            case LOGINED:
                return true;
        }

        switch (getStatus()) {
            case SYNCING:
            case LOGINED:
                currentStatus = getStatus();
                return true;
        }

        return false;
    }

    private void updateSession(boolean b) {
        // Only a true argument registers the attachment parser. The locale receiver is registered
        // on true and unregistered on false.
        if (b) {
            onSessionStart();
            registerAttachmentParser();
        }
        registerLocaleReceiver(b);
    }

    /**
     * loggedIn turns true only in the login success callback and false only in logout2.
     */
    private boolean loggedIn = false;
    private int retryCount = 0;
    /**
     * Boolean values held as Object, because they serve as the monitor objects of the synchronized
     * blocks in login2, doAutoLogin and isLoggingIn.
     */
    protected Object loggingIn = false;
    private Object autoLoginBusy = false;
    /**
     * Set by doAutoLogin and cleared by logout2. autoLoginIfNeeded does nothing until it is set,
     * so retries triggered by a dropped connection begin only after one retry attempt has run.
     */
    private boolean autoLoginEnabled = false;
    private Object observing = false;

    private RequestCallback<LoginInfo> loginCallback = new RequestCallback<LoginInfo>() {
        @Override
        public void onSuccess(LoginInfo param) {
            handleLogin(param);
        }

        public void handleLogin(LoginInfo loginInfo) {
            // Success clears both in-progress flags and retryCount through resetLoginState(true),
            // then starts the send queue.
            loggedIn = true;
            setObservers(true);
            resetLoginState(true);
            MessageManager.getInstance().start();
            ImMessageHelper.registerEventListener();
        }

        @Override
        public void onFailed(int errorCode) {
            setObservers(false);
            resetLoginState(false);
            // Error 302 ends the attempt: the stored login is cleared and the login screen is
            // opened instead of retrying. Any other code retries.
            if (errorCode == 302) {
                ClientSession.clearLogin();
                DeepLinkRouter.navigate((Context) PlatformContext.getInstance().tag, ServerTag.open_login, null);
                DialogHelper.showTip(PlatformContext.getApplication(), "登录错误");
            } else {
                scheduleRetry();
            }
        }

        @Override
        public void onException(Throwable exception) {
            // Exceptions always retry, without the 302 check.
            setObservers(false);
            resetLoginState(false);
            scheduleRetry();
        }
    };

    public boolean login2() {
        // Returns false if a login is already pending. Otherwise it marks one as pending and
        // restarts the retry count from zero.
        synchronized (loggingIn) {
            if ((Boolean) loggingIn) {
                return false;
            }
            loggingIn = true;
            retryCount = 0;
        }
        // With no user name, no request is made and the pending flag is cleared, yet true is still
        // returned.
        if (TextUtils.isEmpty(UserSession.userName)) {
            resetLoginState(false);
        } else {
            LoginInfo loginInfo = new LoginInfo(UserSession.getUserIdText(), UserSession.userName);
            // The callback is attached to the returned future, and the result arrives later in
            // loginCallback.
            AbortableFuture<LoginInfo> loginRequest = NIMClient.getService(AuthService.class).login(loginInfo);
            loginRequest.setCallback(loginCallback);
        }
        return true;
    }

    /**
     * Retries only while the network is available. Each call increments retryCount, which chooses
     * the wait in waitRetryDelay, which runs on a thread of its own and not on the caller's (the
     * SDK's callback or a receiver, both on the main thread).
     */
    private void scheduleRetry() {
        if (NetworkState.isNetworkAvailable(false)) {
            retryCount++;
            new Thread() {
                @Override
                public void run() {
                    doAutoLogin();
                }
            }.start();
        }
    }

    public void autoLoginIfNeeded() {
        // Any one of these checks stops it: already logged in, auto-login not yet enabled, online
        // according to the SDK, or a login pending.
        if (loggedIn) {
            return;
        }
        if (!autoLoginEnabled) {
            return;
        }
        if (isOnline()) {
            return;
        }
        if (isLoggingIn()) {
            return;
        }

        scheduleRetry();
    }

    private boolean doAutoLogin() {
        // Enabling happens before the busy check, so even a refused attempt lets later status
        // drops call scheduleRetry.
        autoLoginEnabled = true;
        synchronized (autoLoginBusy) {
            if ((Boolean) autoLoginBusy) {
                return false;
            }
            autoLoginBusy = true;
        }

        // Each early exit clears autoLoginBusy itself, because no login callback will run to do
        // it.
        if (!NetworkState.isNetworkReady()) {
            autoLoginBusy = false;
            return false;
        }

        // A false wait means the count went past six retries or the wait was cancelled. retryCount
        // goes back to zero, so a later failure starts the schedule over.
        if (!waitRetryDelay()) {
            autoLoginBusy = false;
            retryCount = 0;
            return false;
        }

        // After a request is sent, autoLoginBusy stays true until loginCallback clears it through
        // resetLoginState.
        if (TextUtils.isEmpty(UserSession.userName)) {
            autoLoginBusy = false;
        } else {
            LoginInfo loginInfo = new LoginInfo(UserSession.getUserIdText(), UserSession.userName);
            AbortableFuture<LoginInfo> loginRequest = NIMClient.getService(AuthService.class).login(loginInfo);
            loginRequest.setCallback(loginCallback);
        }

        return true;
    }

    public void logout2() {
        if (PlatformContext.isLoggedIn()) {
            DialogHelper.showTip(PlatformContext.getApplication(), "debug:用户退出登录了!");
        }

        // Clearing the flags makes any waitRetryDelay still sleeping see isLoggingIn as false
        // within a second and give up.
        retryCount = 0;
        resetLoginState(false);

        loggedIn = false;
        autoLoginEnabled = false;

        NIMClient.getService(AuthService.class).logout();

        setObservers(false);

        // stop flushes the queue's pending tasks before release stops and discards both the queue
        // and the singleton.
        MessageManager.getInstance().stop();
        MessageManager.getInstance().release();

        // Resetting the cache makes isOnline ask the SDK again instead of relying on the last
        // observed status.
        currentStatus = StatusCode.INVALID;
    }

    void resetLoginState(boolean reset) {
        // Only a true argument resets retryCount; after a failure it is kept, so each retry waits
        // longer.
        if (reset) {
            retryCount = 0;
        }

        loggingIn = false;
        autoLoginBusy = false;
    }

    public boolean isLoggingIn() {
        // True while either a manual login or an auto-login attempt is pending.
        synchronized (loggingIn) {
            if ((Boolean) loggingIn) {
                return true;
            }

            synchronized (autoLoginBusy) {
                return (Boolean) autoLoginBusy;
            }
        }
    }

    // Waits a back-off that grows with the retry count; gives up when the login attempt is cancelled.
    boolean waitRetryDelay() {
        // A retryCount of 1 waits 1 second, 2 waits 5, 3 waits 15, then 20, 25 and 30 seconds. Six
        // retries wait 96 seconds in all, and a count of seven or more returns false at once. A
        // count of zero skips the wait.
        int retryDelay = 0;
        switch (retryCount) {
            case 0:
                return true;
            case 1:
                retryDelay = 1;
                break;
            case 2:
                retryDelay = 5;
                break;
            case 3:
                retryDelay = 15;
                break;
            case 4:
                retryDelay = 20;
                break;
            case 5:
                retryDelay = 25;
                break;
            case 6:
                retryDelay = 30;
                break;
            default:
                return false;
        }

        // Sleeping one second at a time lets resetLoginState or logout2 end the wait within a
        // second.
        while (retryDelay > 0) {
            retryDelay--;

            SystemClock.sleep(1000);
            if (!isLoggingIn()) {
                return false;
            }
        }

        return true;
    }

    public synchronized void setObservers(boolean on) {
        // Turning on is skipped if the observers are already on, so they aren't registered twice;
        // turning off always unregisters. The same flag goes to all eight observe calls, which
        // registers or removes them together.
        if (on) {
            if ((Boolean) observing) {
                return;
            }
            observing = true;
        } else {
            observing = false;
        }

        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(statusObserver, on);
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(otherClientsObserver, on);
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(messageObserver, on);
        NIMClient.getService(MsgServiceObserve.class).observeMsgStatus(msgStatusObserver, on);
        NIMClient.getService(MsgServiceObserve.class).observeAttachmentProgress(attachmentProgressObserver, on);
        NIMClient.getService(MsgServiceObserve.class).observeRevokeMessage(revokeObserver, on);
        NIMClient.getService(MsgServiceObserve.class).observeBroadcastMessage(broadcastObserver, on);
        AVChatManager.getInstance().observeIncomingCall(incomingCallObserver, on);
    }

    private void registerLocaleReceiver(boolean register) {
        if (register) {
            onLocaleChanged();
            IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
            PlatformContext.getApplication().registerReceiver(localeReceiver, filter);
        } else {
            PlatformContext.getApplication().unregisterReceiver(localeReceiver);
        }
    }

    private void onLocaleChanged() {
    }

    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                NimSessionManager.this.onLocaleChanged();
            }
        }
    };

    private void onSessionStart() {
    }

    private void registerAttachmentParser() {
        // A blank CustomAttachment serves as the SDK's parser, and its parse returns a new
        // instance for each received body.
        NIMClient.getService(MsgService.class).registerCustomAttachmentParser(new CustomAttachment());
    }

    Observer<BroadcastMessage> broadcastObserver = new Observer<BroadcastMessage>() {
        @Override
        public void onEvent(BroadcastMessage message) {
        }
    };

    Observer<List<IMMessage>> messageObserver = new Observer<List<IMMessage>>() {
        @Override
        public void onEvent(List<IMMessage> imMessages) {
            // Received message batches are forwarded whole to the bridge as SERVER_ORDER_LIST,
            // with no filtering here.
            BridgeClient.getInstance().sendMessage(BridgeDataType.SERVER_ORDER_LIST, imMessages);
        }
    };

    Observer<IMMessage> msgStatusObserver = new Observer<IMMessage>() {
        @Override
        public void onEvent(IMMessage imMessage) {
            BridgeClient.getInstance().sendMessage(BridgeDataType.SERVER_ORDER_STATE, imMessage);
        }
    };

    Observer<AttachmentProgress> attachmentProgressObserver = new Observer<AttachmentProgress>() {
        @Override
        public void onEvent(AttachmentProgress progress) {
            // Progress goes straight to the bridge's message processor rather than through
            // sendMessage.
            BridgeClient.getInstance().getMessageProcessor().dispatchAttachmentProgress(progress);
        }
    };

    Observer<RevokeMsgNotification> revokeObserver = new Observer<RevokeMsgNotification>() {
        @Override
        public void onEvent(RevokeMsgNotification param) {
            BridgeClient.getInstance().sendMessage(BridgeDataType.SERVER_ORDER_REVOKE, param);
        }
    };

    Observer<StatusCode> statusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode status) {
            // The status is cached first, so isOnline reflects it before the cases below run.
            currentStatus = status;

            switch (status) {
                case LOGINED:
                    // Event 178 is posted with code 3 on login, 1 on UNLOGIN or NET_BROKEN, and 2
                    // while connecting or logging in.
                    EventBus.getDefault().postTo(178, IntentFactory.typeNofince178Intent(3));
                    break;

                case KICK_BY_OTHER_CLIENT:
                case KICKOUT:
                    // Being kicked clears the stored login and posts a model intent with 1 for
                    // KICK_BY_OTHER_CLIENT or 2 for KICKOUT. FORBIDDEN posts 4 and PWD_ERROR posts
                    // 3.
                    ClientSession.clearLogin();
                    ClientSession.postIntent(IntentFactory.modelIntent((status == StatusCode.KICK_BY_OTHER_CLIENT) ? 1 : 2));
                    break;
                case FORBIDDEN:
                    ClientSession.clearLogin();
                    ClientSession.postIntent(IntentFactory.modelIntent(4));
                    break;
                case PWD_ERROR:
                    ClientSession.clearLogin();
                    ClientSession.postIntent(IntentFactory.modelIntent(3));
                    break;

                case UNLOGIN:
                case NET_BROKEN:
                    // A drop or logout tries to log in again through autoLoginIfNeeded, subject to
                    // its checks.
                    NimSessionManager.getInstance().autoLoginIfNeeded();
                    EventBus.getDefault().postTo(178, IntentFactory.typeNofince178Intent(1));
                    break;
                case CONNECTING:
                case LOGINING:
                    EventBus.getDefault().postTo(178, IntentFactory.typeNofince178Intent(2));
                    break;
            }
        }
    };

    Observer<List<OnlineClient>> otherClientsObserver = new Observer<List<OnlineClient>>() {
        @Override
        public void onEvent(List<OnlineClient> onlineClients) {
            // A null or empty list is ignored, and only the first listed client is inspected.
            if (onlineClients == null || onlineClients.size() == 0) {
                return;
            }
            OnlineClient client = onlineClients.get(0);
            switch (client.getClientType()) {
                case ClientType.Web:
                    break;
                case ClientType.Windows:
                    break;
                case ClientType.MAC:
                    break;
            }
        }
    };

    static SDKOptions buildSdkOptions(Context context) {
        SDKOptions options = new SDKOptions();
        // Base options are applied first, so every assignment below overrides them.
        applyBaseOptions(options);

        // SDK files go under a nim folder inside the root chosen by getStorageRoot.
        options.sdkStorageRootPath = getStorageRoot(context) + "/nim";

        options.databaseEncryptKey = "YOUR_DB_ENCRYPT_KEY";

        // preload attachment
        options.preloadAttach = true;

        options.sessionReadAck = true;

        options.animatedImageThumbnailEnabled = true;

        options.asyncInitSDK = true;

        options.reducedIM = false;

        options.checkManifestConfig = false;

        // support team msg ack
        options.enableTeamMsgAck = true;

        options.mixPushConfig = PushManager.getVendorConfig();

        // Runs last, so anything it sets overrides all the options above.
        customizeOptions(options);

        return options;
    }

    static String getStorageRoot(Context context) {
        String path = null;
        try {
            // The cache dir is checked for null before it is canonicalized. A null dir or an
            // IOException leaves path null.
            if (context.getExternalCacheDir() != null) {
                path = context.getExternalCacheDir().getCanonicalPath();
            }
        } catch (IOException e) {
            AppLogs.logException(e);
        }

        // If the cache dir can't be used and the package name is app.id, the root becomes the
        // external storage directory followed by /app.id.
        return TextUtils.isEmpty(path) ?
                Environment.getExternalStorageDirectory() + "/" + context.getPackageName() : path;
    }

    private static void applyBaseOptions(SDKOptions options) {

    }

    private static void customizeOptions(SDKOptions options) {

    }
}
