/*
 * Receives the app's own broadcasts and system events and turns them into alarms, online-state
 * changes and background work. On GLOAD_ACTION it reads a nofince command: 168 and 170 switch the
 * online flag on and off through one shared alarm. Other commands need the auth token and run a
 * server check, log upload, missed-call message or online-duration report. System events for the
 * home key, connectivity, media and screen on/off update foreground, mount and location state, and
 * may re-broadcast command 171 to this receiver. Static flags keep one server check and one log
 * upload running at a time.
 */
package com.torleto.client.platform;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.raldedor.packet.JobService;
import com.torleto.client.ApplicationBase;
import com.torleto.client.constant.AppController;
import com.torleto.client.data.AppBootstrap;
import com.torleto.client.platform.im.ChatSystemMessages;
import com.torleto.client.platform.im.NimSessionManager;
import com.torleto.client.platform.location.LocationTracker;
import com.torleto.client.platform.p2pCall.CallManager;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.MediaManager;
import com.torleto.platform.tools.NotificationHelper;

public class GloadReceiver extends BRExt {
    public static Object pendingFlag = false;
    /**
     * Gate for sendStatusIfNeeded, which broadcasts only at 0 or 3; AppService sets it back to 3
     * after scheduling its check and after a failed login.
     */
    public static int lastState = 0;
    /**
     * True while a checkServer worker thread runs; held as Object and cast back to Boolean.
     */
    static Object checkLock = false;
    /**
     * True while flushLogs is uploading, so repeated calls return at once.
     */
    static Boolean slgRunning = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (GLOAD_ACTION.equals(intent.getAction())) {
            int cmdNo = intent.getIntExtra("nofince", -1);
            // Command 168 turns online on and arms command 170 in 30 s, and 170 turns it off and
            // arms 168 in two hours, so the two alternate through the shared alarm. If arming or
            // the status broadcast throws, 168 falls back to the off branch's schedule.
            if (cmdNo == 168) {
                setOnline(true);
                try {
                    scheduleAlarm(170, 1000L * 30);
                    sendStatusIfNeeded(context, true);
                } catch (Exception ex) {
                    scheduleAlarm(168, 1000L * 60 * 60 * 2);
                    setOnline(false);
                }
            } else if (cmdNo == 170) {
                scheduleAlarm(168, 1000L * 60 * 60 * 2);
                setOnline(false);
            } else if (isAuthentic(intent)) {
                switch (cmdNo) {
                    case 171:
                        checkServer(context, intent);
                        break;
                    case 172:
                        flushLogs();
                        break;
                    case 181:
                        AppLogs.logDefault("call miss");
                        long uid = intent.getLongExtra("uid", 0);
                        if (uid > 0)
                            ChatSystemMessages.sendCallNoAnswer(uid);
                        break;
                    case 182:
                        long ticket = intent.getLongExtra("id", 0);
                        fetchPromotions(ticket);
                        break;
                    case 185:
                        // The running duration task uploads its segments when they are due.
                        if (PlatformContext.onlineDuration != null)
                            PlatformContext.onlineDuration.checkReportDue(false);
                        // The extra is in seconds, so 600 arms an alarm 600000 ms ahead. Alarms
                        // set here carry no time extra, so later rounds use
                        // AppController.cacheTtlSeconds. Request code 1 and the alt fields keep
                        // this alarm from replacing the shared one used by 168 and 170.
                        long timer = intent.getLongExtra("time", AppController.cacheTtlSeconds);
                        scheduleAlarmWithId(185, timer * 1000L, 1);
                        break;
                }
            }
        } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            String reason = intent.getStringExtra("reason");
            // Only the home key and lock reasons act: the home key re-runs
            // AppBootstrap.initialize, lock stops any call ringing, and exceptions are dropped.
            if (reason != null && (reason.equals("homekey") || reason.equals("lock"))) {
                try {
                    if (reason.equals("homekey")) {
                        AppBootstrap.initialize();
                    } else {
                        endP2pCall(true);
                    }
                } catch (Exception ex) {
                }
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            sendStatusIfNeeded(context, true);
            // After a connectivity change, network types 1, 3, 4 and 5 retry IM auto-login and
            // request location again if the tracker reports an error.
            switch (NetworkState.networkType) {
                case 1:
                case 3:
                case 4:
                case 5:
                    NimSessionManager.getInstance().autoLoginIfNeeded();
                    if (LocationTracker.getInstance().hasError()) LocationTracker.getInstance().requestLocation();
                    break;
            }
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            MediaManager.setMounted(true);
        } else if (Intent.ACTION_MEDIA_EJECT.equals(action) || Intent.ACTION_MEDIA_UNMOUNTED.equals(action) || Intent.ACTION_MEDIA_REMOVED.equals(action) || Intent.ACTION_MEDIA_CHECKING.equals(action) || Intent.ACTION_MEDIA_UNMOUNTABLE.equals(action) || Intent.ACTION_MEDIA_SHARED.equals(action) || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action) || Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action) || Intent.ACTION_MEDIA_NOFS.equals(action) || Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
            // Every one of these media events marks storage as not mounted, including scanner
            // start and finish.
            MediaManager.setMounted(false);
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            AppController.foreground = false;
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int state = tm.getCallState();
            // Acts only when no phone call is in progress: it arms command 168 in two hours, and
            // the on/off pair around scheduleAlarm leaves the flag off.
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                setOnline(true);
                scheduleAlarm(168, 1000L * 60 * 60 * 2);
                setOnline(false);
                AppBootstrap.initialize();
                endP2pCall(true);
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            AppController.foreground = true;
            // Screen on cancels the pending online alarm, turns online off, and sends the status
            // broadcast if lastState allows it.
            cancelAlarm();
            setOnline(false);
            sendStatusIfNeeded(context, false);
            if (LocationTracker.getInstance().hasError()) LocationTracker.getInstance().requestLocation();
        }
    }

    /**
     * Refreshes network state first, then broadcasts authenticated command 171 to this receiver
     * only when lastState is 0 or 3.
     */
    protected void sendStatusIfNeeded(Context context, boolean ask) {
        NetworkState.refreshNetworkState();
        if (lastState == 3 || lastState == 0) {
            Intent intent = new Intent(GLOAD_ACTION);
            intent.putExtra("nofince", 171);
            sendAuthBroadcast(context, intent);
        }
    }

    private void setOnline(Boolean on) {
        AppController.application.setOnline(on);
    }

    /**
     * With closeSession true, stops the notification sound when a call manager exists and is not
     * in calling state 0.
     */
    private void endP2pCall(boolean closeSession) {
        if (closeSession) {
            CallManager app = CallManager.getOrCreate(false);
            if (app != null && !app.isCallingState(0))
                NotificationHelper.getInstance().stopSound();
        }
    }

    /**
     * Returns early if ApplicationBase's alarm manager or intent is null; otherwise cancels that
     * alarm, then cancels and clears the application's pendingIntent.
     */
    protected void cancelAlarm() {
        if (ApplicationBase.getAlarmManager() == null || ApplicationBase.getAlarmIntent() == null) return;
        ApplicationBase.getAlarmManager().cancel(ApplicationBase.getAlarmIntent());
        if (PlatformContext.getApplication() != null) {
            AppController.application.pendingIntent.cancel();
            AppController.application.pendingIntent = null;
        }
    }

    /**
     * Keeps a single pending alarm: it cancels the current one, and the new broadcast uses request
     * code 0 with FLAG_CANCEL_CURRENT, so the new command replaces the old. The trigger time is
     * wall-clock now plus ttl under RTC_WAKEUP, so ttl 30000 fires 30 s later and can wake the
     * device.
     */
    protected void scheduleAlarm(int cmdNo, long ttl) {
        cancelAlarm();
        Intent intent = new Intent(GLOAD_ACTION);
        intent.putExtra("nofince", cmdNo);
        addAuthExtra(intent);
        if (PlatformContext.getApplication() == null) return;
        AppController.application.pendingIntent = PendingIntent.getBroadcast(PlatformContext.getApplication(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        long alarmTime = System.currentTimeMillis() + ttl;
        if (AppController.application.alarmManager == null)
            AppController.application.alarmManager = (AlarmManager) PlatformContext.getApplication().getSystemService(Context.ALARM_SERVICE);
        AppController.application.alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, AppController.application.pendingIntent);
    }

    /**
     * Like scheduleAlarm but uses the caller's request code and the alt fields and does not cancel
     * first; FLAG_CANCEL_CURRENT still replaces an earlier intent with the same id.
     */
    protected void scheduleAlarmWithId(int cmdNo, long timer, int id) {
        Intent intent = new Intent(GLOAD_ACTION);
        intent.putExtra("nofince", cmdNo);
        addAuthExtra(intent);
        if (PlatformContext.getApplication() == null) return;
        AppController.application.altPendingIntent = PendingIntent.getBroadcast(PlatformContext.getApplication(), id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        long alarmTime = System.currentTimeMillis() + timer;
        if (AppController.application.altAlarmManager == null)
            AppController.application.altAlarmManager = (AlarmManager) PlatformContext.getApplication().getSystemService(Context.ALARM_SERVICE);
        AppController.application.altAlarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, AppController.application.altPendingIntent);
    }

    /**
     * Starts the job service on every call. When check_server is absent or true, a low-priority
     * thread waits on JobService.waitForService(0), unless a check is already running or
     * JobService.state is 1 or 2. checkLock is released on each of those paths, including when the
     * wait throws.
     */
    private void checkServer(Context context, Intent intent) {
        com.torleto.client.tools.UiUtils.getVersionCode();
        JobService.startJobService(context);
        boolean check_s = intent.getBooleanExtra("check_server", true);
        if (check_s) {
            synchronized (checkLock) {
                if ((Boolean) checkLock) return;
                checkLock = true;
            }
            if (JobService.state == 1 || JobService.state == 2) {
                checkLock = false;
                return;
            }
            Thread ct = new Thread("checkS") {
                @Override
                public void run() {
                    try {
                        JobService.waitForService(0);
                    } catch (Exception ex) {
                    }
                    checkLock = false;
                }
            };
            ct.setPriority(Thread.MIN_PRIORITY);
            ct.start();
        }
    }

    private void fetchPromotions(final long uid) {
        if (uid <= 0) return;
        Thread ct = new Thread() {
            @Override
            public void run() {
                if (PlatformContext.isLoggedIn()) {
                    setName("JTY-TGetPromotionsInfo");
                }
            }
        };
        ct.setPriority(Thread.MIN_PRIORITY);
        ct.start();
    }

    /**
     * Runs at most one log upload at a time; upload failures are ignored, and the flag is cleared
     * afterwards in either case.
     */
    public static void flushLogs() {
        synchronized (slgRunning) {
            if (slgRunning) return;
            slgRunning = true;
        }
        Thread ct = new Thread("slg") {
            @Override
            public void run() {
                try {
                    AppLogs.uploadLogFile();
                } catch (Exception ex) {
                }
                slgRunning = false;
            }
        };
        ct.setPriority(Thread.MIN_PRIORITY);
        ct.start();
    }
}
