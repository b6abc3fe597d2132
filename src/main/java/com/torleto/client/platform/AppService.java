/*
 * Runs a background service that keeps itself started, listens for authenticated broadcasts on its
 * own action, and drives a login on a worker thread. onCreate registers the receiver, sets
 * serviceState to 1 and posts checkRunnable. If onStartCommand has not moved the state to 2 within
 * 1.5 s, the runnable starts the service itself; after that it re-posts itself every 120 s.
 * Broadcast command 170 calls startLogin, which logs in the stored user through ClientSession with
 * pipeListener; success runs finishLogin, and failure events clear loginLock. Command 171 collects
 * task ids and triggers them either now or later through the handler.
 */
package com.torleto.client.platform;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.torleto.client.api.ClientSession;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.ClientUserManager;
import com.torleto.client.model.user.ExtendedUserDetail;
import com.torleto.client.platform.im.NimSessionManager;
import com.torleto.client.platform.push.PushManager;
import com.torleto.client.task.schedule.TaskTrigger;
import com.torleto.client.tools.AnalyticsHelper;
import com.torleto.client.tools.NotificationHelper;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.vip.CallStateManager;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.tools.AppLogs;

public class AppService extends Service {

    /**
     * Receiver for APP_SERVICE_ACTION, registered in onCreate and unregistered in
     * releaseResources.
     */
    SR receiver = null;
    /**
     * Set true by finishLogin, and set from the check extra of command 168.
     */
    boolean serverChecked = false;
    /**
     * Lifecycle marker read by checkRunnable: 0 before creation, 1 after onCreate, 2 once
     * onStartCommand runs, 3 after releaseResources.
     */
    public static int serviceState = 0;
    public static boolean appActive = false;
    ExtendedUserDetail loginInfo = null;
    /**
     * Watchdog that reschedules itself: at state 1 it starts the service again, at state 2 it
     * re-posts itself after 120 s, and at any other state it stops posting.
     */
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            if (serviceState == 1) {
                Intent intent = new Intent(PlatformContext.getApplication(), AppService.class);
                UiUtils.startServiceCompat(PlatformContext.getApplication(), intent);
            } else if (serviceState == 2) {
                handler.postDelayed(checkRunnable, 120000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        serverChecked = false;
        receiver = new SR();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BRExt.APP_SERVICE_ACTION);
        registerReceiver(receiver, filter);
        serviceState = 1;
        // Gives onStartCommand 1.5 s to set state 2 before checkRunnable starts the service again.
        handler.postDelayed(checkRunnable, 1500);
        // After 700 ms, initializes the IM session, then ends the previous analytics session
        // before starting a new one, in that order.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NimSessionManager.getInstance().initialize();
                AnalyticsHelper.onSessionEnd(AppService.this);
                AnalyticsHelper.onSessionStart(AppService.this);
            }
        }, 700);
        PushManager.startPushAgent(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        serviceState = 2;
        NotificationHelper.startForegroundNotification(100, this);
        int result = super.onStartCommand(intent, flags, startId);
        // Each start removes any pending checkRunnable and posts one fresh one through
        // scheduleCheck, so repeated starts do not stack watchdog posts.
        try {
            handler.removeCallbacks(checkRunnable);
        } catch (Exception ex) {
        }
        scheduleCheck(intent);
        return result;
    }

    private void scheduleCheck(Intent intent) {
        handler.postDelayed(checkRunnable, 120000);
        // Resets GloadReceiver.lastState to 3, which lets GloadReceiver.sendStatusIfNeeded
        // broadcast its command 171 again.
        GloadReceiver.lastState = 3;
    }

    @Override
    public void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    @Override
    public boolean stopService(Intent name) {
        releaseResources();
        return super.stopService(name);
    }

    /**
     * Sets state 3 so a queued checkRunnable stops, nulls the handler and unregisters the
     * receiver. Any exception, such as unregistering the same receiver twice, is swallowed.
     */
    private void releaseResources() {
        try {
            serviceState = 3;
            if (handler != null)
                handler.removeCallbacks(checkRunnable);
            handler = null;
            if (receiver != null)
                unregisterReceiver(receiver);
        } catch (Exception ex) {
        }
    }

    /**
     * Keeps a single login in flight: it returns if ClientSession is busy or loginLock is already
     * true, and otherwise sets the lock under synchronization. loginMode becomes 0 when start is
     * false, 2 when start and force are both true, and 1 when only start is true. The worker
     * thread releases the lock when no user is stored, when login returns false, or when an
     * exception occurs. After a login that returns true, the lock stays set until pipeListener
     * reports an outcome.
     */
    void startLogin(boolean start, boolean force) {
        if (ClientSession.sessionBusy) return;
        synchronized (loginLock) {
            if ((Boolean) loginLock) return;
            loginLock = true;
        }
        if (start) {
            if (force) loginMode = 2;
            else loginMode = 1;
        } else {
            loginMode = 0;
        }
        Thread thread = new Thread("BSL") {
            @Override
            public void run() {
                try {
                    loginInfo = ClientUserManager.loadUserInfo(null);
                    if (loginInfo != null) {
                        UserSession.saveUserInfo(loginInfo);
                        // The room name, cover, locked and muted values come from the stored user
                        // detail; the remaining flags are passed as true.
                        if (!ClientSession.connect(true, pipeListener).login(loginInfo.roomName, loginInfo.roomCover, true, true, loginInfo.locked, loginInfo.muted, true)) {
                            loginLock = false;
                        }
                    } else {
                        loginLock = false;
                    }
                } catch (Exception ex) {
                    loginLock = false;
                    AppLogs.logException(ex);
                }
            }
        };
        thread.start();
    }

    /**
     * Runs on pipeListener's success event. On a worker thread it marks the server as checked,
     * releases the user cache, and posts command 172 to EventBus target 169 when loginMode is
     * non-zero. The session clear and the lock release sit outside the try, so they run even if an
     * earlier step throws.
     */
    void finishLogin() {

        Thread thread = new Thread("BSLOK") {
            @Override
            public void run() {
                try {
                    serverChecked = true;

                    ClientUserManager.releaseCache();
                    ClientUserManager.releaseCacheLevel(0);
                    if (loginMode != 0) {
                        Intent intent = new Intent();
                        intent.putExtra("nofince", 172);
                        EventBus.getDefault().postTo(169, intent);
                    }
                    System.gc();
                } catch (Exception ex) {
                }
                ClientSession.clearSession();
                loginLock = false;
            }
        };
        thread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Holds a Boolean; startLogin synchronizes on it and casts it back to read it, and it stays
     * true while a login is in flight.
     */
    Object loginLock = false;
    int loginMode = 0;
    /**
     * Receives login outcomes from ClientSession. Event 1 syncs unsent call messages and runs
     * finishLogin. Events 2, 3 and 4 release loginLock and reset GloadReceiver.lastState to 3;
     * event 4 also posts command 170 to EventBus target 169.
     */
    IntEventCallback pipeListener = new IntEventCallback() {
        @Override
        public void onIntEvent(int eid, Object param) {
            switch (eid) {
                case 1:
                    CallStateManager.syncUnsentMessages();
                    finishLogin();
                    break;
                case 2:
                case 3:
                case 4:
                    loginLock = false;
                    GloadReceiver.lastState = 3;
                    if (eid == 4) {
                        Intent intent = new Intent();
                        intent.putExtra("nofince", 170);
                        EventBus.getDefault().postTo(169, intent);
                    }
                    break;
            }
        }
    };

    /**
     * Handles APP_SERVICE_ACTION broadcasts only when they carry this process's auth token; the
     * nofince extra selects the command.
     */
    protected class SR extends BRExt {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (APP_SERVICE_ACTION.equals(intent.getAction())) {

                if (!isAuthentic(intent)) return;
                int fnid = intent.getIntExtra("nofince", -1);

                switch (fnid) {
                    case 168:
                        serverChecked = intent.getBooleanExtra("check", false);
                        break;
                    case 170:
                        boolean boot = intent.getBooleanExtra("boot", false);
                        // Login is skipped without a ready network unless the sender marks the
                        // request as boot.
                        if (!boot && !NetworkState.isNetworkReady()) return;
                        boolean start = intent.getBooleanExtra("start", false);
                        boolean main = intent.getBooleanExtra("main", false);
                        // The main extra becomes startLogin's force argument, which gives
                        // loginMode 2.
                        startLogin(start, main);
                        break;
                    case 171:
                        int[] talks = null;
                        try {
                            talks = intent.getIntArrayExtra("talks");
                        } catch (Exception ex) {

                        }
                        // A talkId above zero is appended to any talks array: talks {4, 7} with
                        // talkId 9 becomes {4, 7, 9}, and a missing array becomes {9}.
                        int talkId = intent.getIntExtra("talkId", 0);
                        if (talkId > 0) {
                            if (talks == null) talks = new int[]{talkId};
                            else {
                                int[] lst = new int[talks.length + 1];
                                for (int i = 0; i < talks.length; i++) lst[i] = talks[i];
                                lst[talks.length] = talkId;
                                talks = lst;
                            }
                        }
                        if (talks != null && talks.length > 0) {
                            // By default the ids are delivered later as handler message 1, and
                            // wait=false triggers them at once. A missing timer, or one at or
                            // below zero, becomes 120000 ms.
                            boolean useTimer = intent.getBooleanExtra("wait", true);
                            if (useTimer) {
                                try {
                                    long timer = intent.getLongExtra("timer", 0);
                                    if (timer <= 0) timer = 120000;
                                    // The try also catches the case where releaseResources has
                                    // already cleared the handler.
                                    handler.sendMessageDelayed(handler.obtainMessage(1, talks), timer);
                                } catch (Exception ex) {
                                    AppLogs.logException(ex);
                                }
                            } else {
                                TaskTrigger.triggerTasks(talks);
                            }
                        }
                        break;
                    case 172:
                        ClientSession.disconnect();
                        break;
                }
            }
        }
    }

    /**
     * Bound to the looper of the thread that constructs the service. Message 1 carries an int
     * array of task ids to trigger, and other messages get the default handling.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (msg.obj != null && (msg.obj instanceof int[])) {
                    TaskTrigger.triggerTasks((int[]) msg.obj);
                }
            } else {
                super.handleMessage(msg);
            }
        }
    };
}
