/*
 * Runs a foreground service that tracks its lifecycle in the static state field and listens for an
 * authenticated broadcast that opens the call screen. onCreate posts the notification, starts
 * JobIngService on JELLY_BEAN_MR2 and later, and registers the receiver; onDestroy unregisters it,
 * removes the notification and starts this service again. startJobService and waitForService are
 * static helpers that start the service or block until state shows it created or started.
 */
package com.raldedor.packet;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.torleto.client.platform.BRExt;
import com.torleto.client.tools.NotificationHelper;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.vip.CallLauncher;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.tools.AppLogs;

public class JobService extends Service {

    // 1 = created, 2 = started, 3 = stopped
    public static int state = 0;
    JobReceiver receiver = null;
    /**
     * Only message 1 is handled, by opening the call screen. The handler is built without a
     * Looper, so it uses the creating thread's looper, which for a Service is the main thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if(msg.what == 1) {
                CallLauncher.openCallScreen(com.raldedor.packet.JobService.this);
            } else
                super.handleMessage(msg);
        }
    };

    public void onCreate() {
        super.onCreate();
        state = 1;
        // From JELLY_BEAN_MR2 on, the helper posts the foreground notification with id 10810111
        // and JobIngService is started too; older versions use a blank Notification with the same
        // id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            NotificationHelper.startForegroundNotification(10810111, this);
            Intent intent = new Intent(this, JobIngService.class);
            UiUtils.startServiceCompat(this, intent);
        } else {
            Notification notification = new Notification();
            startForeground(10810111, notification);
        }

        receiver = new JobReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BRExt.JOB_ACTION);
        // The receiver listens for JOB_ACTION only and stays registered until stopService or
        // onDestroy removes it.
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after it is killed; state 2 records
        // that onStartCommand ran.
        state = 2;
        return Service.START_STICKY;
    }

    @Override
    public boolean stopService(Intent name) {
        // This runs only when stopService is called on this service's own context; the receiver is
        // removed before the request is passed on.
        unregisterAppReceiver();
        return super.stopService(name);
    }

    private void unregisterAppReceiver() {
        // Unregistering a receiver twice throws, so clearing receiver and catching exceptions make
        // a second call from stopService or onDestroy do nothing.
        try {
            state = 3;
            if(receiver != null) {
                unregisterReceiver(receiver);
                receiver = null;
            }
        } catch (Exception ignored) {
        }
    }

    public void onDestroy() {
        state = 3;
        unregisterAppReceiver();
        super.onDestroy();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Both the notification id and the channel id come from 10810111; the channel is
            // deleted only above N_MR1, the first level with notification channels.
            manager.cancel(10810111) ;
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1){
                manager.deleteNotificationChannel(String.valueOf(10810111)) ;
            }
        }
        // The service starts itself again right after it is destroyed, so the next onCreate sets
        // state back to 1.
        Intent localIntent = new Intent(getApplicationContext(),
                com.raldedor.packet.JobService.class);
        UiUtils.startServiceCompat(getApplicationContext(), localIntent);
    }

    public static synchronized void startJobService(Context context) {
        // Starts the service only if state is neither 1 nor 2 and the system does not list it as
        // running; synchronized keeps callers from running this check at the same time.
        if(state != 1 && state != 2 && !UiUtils.isServiceRunning(com.raldedor.packet.JobService.class.getName())) {
            AppLogs.logDefault("start server startJobService");
            Intent bindintent = new Intent(context, com.raldedor.packet.JobService.class);
            UiUtils.startServiceCompat(context, bindintent);
        }
    }

    public static boolean waitForService(int second) {
        // If the service is not running, a GLOAD_ACTION broadcast with nofince 171 goes out and
        // the thread sleeps 500 ms before polling.
        if(!UiUtils.isServiceRunning(com.raldedor.packet.JobService.class.getName())) {
            Intent intent = new Intent(BRExt.GLOAD_ACTION);
            intent.putExtra("nofince", 171);
            BRExt.sendAuthBroadcast(PlatformContext.getApplication(), intent);
            SystemClock.sleep(500);
        }

        // Zero or less means 60. The loop checks state and sleeps one second second - 1 times,
        // resending the broadcast every tenth pass: with 60 it checks 59 times, resends after
        // passes 10, 20, 30, 40 and 50, and returns false after about 59.5 s, blocking the calling
        // thread throughout.
        if(second <= 0) second = 60;
        for(int i = 1; i < second; i ++) {
            if(state == 1 || state == 2) {
                return true;
            }
            SystemClock.sleep(1000);
            if(i % 10  == 0) {
                Intent intent = new Intent(BRExt.GLOAD_ACTION);
                intent.putExtra("nofince", 171);
                BRExt.sendAuthBroadcast(PlatformContext.getApplication(), intent);
            }
        }
        return false;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent arg0) {
        // There is no binder, so the service is used only through start requests.
        return null;
    }

    private class JobReceiver extends BRExt {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(JOB_ACTION.equals(action)) {
                // Intents that fail BRExt's isAuthentic check are dropped; only nofince 168 posts
                // message 1, which opens the call screen on the handler's thread.
                if(!isAuthentic(intent)) {
                    return;
                }
                int value = intent.getIntExtra("nofince", -1);
                if(value == 168) {
                    JobService.this.handler.sendEmptyMessage(1);
                }
            }
        }
    }
}
