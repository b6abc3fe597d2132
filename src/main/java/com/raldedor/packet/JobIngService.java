package com.raldedor.packet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torleto.client.tools.NotificationHelper;

/**
 * Started by JobService: it takes JobService's foreground notification id and stops at once, so
 * JobService stays in the foreground.
 */
public class JobIngService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationHelper.startForegroundNotification(10810111, this);
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
