package com.raldedor.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The sticky foreground service that a network change starts. */
@RunWith(RobolectricTestRunner.class)
public class JobServiceTest {
    Application app = RuntimeEnvironment.getApplication();

    private Intent nextStarted(Class<?> cls) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        return null;
    }

    /** Delivers the broadcasts due on the main looper (for a bounded time; this test shows no screen that could relayout). */
    private static void settle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void networkChangeStartsItInTheForegroundOnceAndItRestartsWhenKilled() {
        // the receivers are the app's own from its start; no screen is needed
        AppDriver.preparePhone();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        Intent start = nextStarted(JobService.class);
        assertNotNull(start);

        ServiceController<JobService> job = Robolectric.buildService(JobService.class, start).create().startCommand(0, 1);
        assertEquals(10810111, shadowOf(job.get()).getLastForegroundNotificationId());
        assertNotNull(nextStarted(JobIngService.class));

        // running: another network change starts no second one
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertNull(nextStarted(JobService.class));

        job.destroy();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(nm.getNotificationChannel("10810111"));
        assertTrue(nextStarted(JobService.class) != null);
    }
}
