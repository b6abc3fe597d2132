/*
 * Boots the process in onCreate and tears it down in exitApp. onCreate runs a fixed order:
 * AppController is attached and initialized before media, IM, push and analytics setup, then
 * receivers are registered, the UI is reset, activity tracking is installed and the background
 * service is started. The receiver and alarm fields are public for other code to fill, and exitApp
 * reads them back to unregister and cancel. setOnline manages one wake lock that is created on
 * first use.
 */
package com.torleto.client;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.torleto.client.constant.ActivityStackBase;
import com.torleto.client.constant.AppController;
import com.torleto.client.platform.ActivityTracker;
import com.torleto.client.platform.AppService;
import com.torleto.client.platform.PlatformManager;
import com.torleto.client.platform.im.NimSessionManager;
import com.torleto.client.platform.push.PushManager;
import com.torleto.client.tools.AnalyticsHelper;
import com.torleto.client.tools.UiUtils;
import com.torleto.platform.tools.MediaManager;

/**
 * 应用程序类: 启动时初始化运行环境, 持有全局接收器与闹钟.
 */
public class ApplicationBase extends Application {
    /**
     * 外部媒体与网络事件接收器 (AppController.registerReceivers).
     */
    public BroadcastReceiver mediaReceiver;
    public BroadcastReceiver networkReceiver;

    /**
     * 168/170 在线周期闹钟与 185 闹钟 (GloadReceiver).
     */
    public PendingIntent pendingIntent;
    /**
     * The alternate alarm pair is cancelled separately in exitApp, and only when both of its
     * fields are set.
     */
    public PendingIntent altPendingIntent;
    public AlarmManager alarmManager;
    public AlarmManager altAlarmManager;

    /**
     * It is not reference counted, so a single release frees it no matter how many acquires came
     * before.
     */
    private PowerManager.WakeLock onlineLock;
    private boolean voicePlaying = false;

    @Override
    public void onCreate() {
        super.onCreate();
        AppController.attach(this);
        AppController.initialize(this);
        MediaManager.init();
        NimSessionManager.init(this);
        PushManager.initPush(this);
        AnalyticsHelper.initAnalytics(this);
        AppController.registerReceivers();
        AppController.resetUi();
        registerActivityLifecycleCallbacks(new ActivityTracker());
        UiUtils.startServiceCompat(this, new Intent(this, AppService.class));
    }

    public static AlarmManager getAlarmManager() {
        // Returns null while AppController.application is unset, so callers must handle null
        // before the application is attached.
        return AppController.application == null ? null : AppController.application.alarmManager;
    }

    public static PendingIntent getAlarmIntent() {
        return AppController.application == null ? null : AppController.application.pendingIntent;
    }

    /**
     * 在线: 持有CPU唤醒锁, 使后台心跳得以运行; 离线: 释放.
     */
    public synchronized void setOnline(Boolean on) {
        if (onlineLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            onlineLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":online");
            onlineLock.setReferenceCounted(false);
        }
        if (on) {
            // The acquire carries a timeout of 60 * 1000 ms, so the lock lapses by itself after
            // one minute unless another setOnline(true) renews it.
            onlineLock.acquire(60 * 1000L);
        } else if (onlineLock.isHeld()) {
            onlineLock.release();
        }
    }

    /**
     * 存储权限获得后重建应用目录.
     */
    public void onStoragePermissionGranted() {
        // This is the same MediaManager.init that onCreate calls, so init can run more than once
        // in one process.
        MediaManager.init();
    }

    public void setVoicePlaying(boolean playing) {
        voicePlaying = playing;
    }

    /**
     * 确认退出.
     */
    public void exit() {
        // exit and the no-argument exitApp both take the full teardown path.
        exitApp(true);
    }

    public void exitApp() {
        exitApp(true);
    }

    /**
     * 退出进程. release: 先关闭界面, 停止服务并注销接收器 (崩溃时不做).
     */
    public void exitApp(boolean release) {
        // With release false, only the process kill below runs.
        if (release) {
            try {
                if (ActivityStackBase.getInstance() != null) {
                    ActivityStackBase.getInstance().finishAll(true);
                }
                // If an unregister throws, the catch skips the remaining steps (alarm cancels,
                // PlatformManager.release, stopping the service), but the kill still runs.
                if (mediaReceiver != null) unregisterReceiver(mediaReceiver);
                if (networkReceiver != null) unregisterReceiver(networkReceiver);
                mediaReceiver = null;
                networkReceiver = null;
                if (alarmManager != null && pendingIntent != null) alarmManager.cancel(pendingIntent);
                if (altAlarmManager != null && altPendingIntent != null) altAlarmManager.cancel(altPendingIntent);
                PlatformManager.release();
                stopService(new Intent(this, AppService.class));
            } catch (Exception ignored) {
            }
        }
        // killProcess ends this process, and System.exit(0) follows as a second way of ending it.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
