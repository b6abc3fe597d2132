/*
 * Drives the app-wide receiver with real broadcasts on a launched app and checks what each event
 * leaves behind: scheduled alarms and their command extra, the foreground flag, JobService starts,
 * log uploads and the storage state. Each test sends an intent, runs the main looper so the
 * receiver acts, then reads the result from Robolectric's shadows or the backend's recorded
 * endpoints. Commands travel as the int extra "nofince"; a command sent with a plain sendBroadcast
 * is expected to be ignored, while BRExt.sendAuthBroadcast carries the flush command.
 */
package com.torleto.client.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;

import com.raldedor.packet.AppDriver;
import com.raldedor.packet.JobService;
import com.torleto.client.constant.AppController;
import com.torleto.platform.tools.MediaManager;

import com.torleto.platform.tools.AppLogs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.SystemEndpoints;

/** The app-wide receiver that the start registers: screen, alarm, network and storage events. */
@RunWith(RobolectricTestRunner.class)
public class GloadReceiverTest {
    Application app = RuntimeEnvironment.getApplication();
    AppDriver phone;

    @Before
    public void start() {
        phone = AppDriver.launch();
        phone.run(500);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private int nextAlarmCommand() {
        ShadowAlarmManager.ScheduledAlarm a = alarms().peekNextScheduledAlarm();
        // Reads the command extra of the earliest scheduled alarm; -1 means no alarm is scheduled
        // or its intent has no such extra.
        return a == null ? -1 : shadowOf(a.operation).getSavedIntent().getIntExtra("nofince", -1);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Sending only queues the broadcast; running the phone for 100 ms delivers it and lets the
        // receiver's posted work finish before the assertions.
        phone.run(100);
    }

    @Test
    public void screenOffSchedulesTheOnlineAlarmWhichCyclesAndScreenOnCancelsIt() {
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(168, nextAlarmCommand());
        long due = alarms().peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        // The alarm is about two hours away; the lower bound leaves 100 s of slack for time
        // passing between scheduling and this read, so a due of 7,195,000 ms passes.
        assertTrue(due > 7_100_000 && due <= 7_200_000);

        // the alarm fires: online for 30 s, then offline for 2 h
        app.sendBroadcast(shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent());
        phone.run(100);
        // Rebroadcasting the 168 alarm's saved intent replaces it with a 170 alarm, and firing
        // that brings 168 back, so the two alternate while the screen is off.
        assertEquals(170, nextAlarmCommand());
        app.sendBroadcast(shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent());
        phone.run(100);
        assertEquals(168, nextAlarmCommand());

        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void screenOffLeavesTheForegroundAndScreenOnComesBack() {
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(AppController.foreground);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(AppController.foreground);
    }

    @Test
    public void networkChangeStartsTheJobServiceButAnUnsignedCheckDoesNot() {
        // Drains the started-service queue so only starts caused by the broadcasts below are
        // found.
        while (shadowOf(app).getNextStartedService() != null) { }
        // Sent with plain sendBroadcast rather than BRExt.sendAuthBroadcast, so the receiver must
        // not start the JobService for it.
        Intent forged = new Intent(BRExt.GLOAD_ACTION).putExtra("nofince", 171).setPackage(app.getPackageName());
        broadcast(forged);
        assertNull(nextJobServiceStart());

        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNotNull(nextJobServiceStart());
    }

    /** The next start of the app's JobService, past the push channel's own, which its threads make at any time. */
    private Intent nextJobServiceStart() {
        // Consumes the queue entry by entry, skipping intents without a component and other
        // services' starts; null once the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && JobService.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void flushLogsCommandUploadsTheLogFileToTheBackupHostOnlyWhenThereIsOne() throws Exception {
        // Clears earlier uploads so index 0 is this test's.
        SystemEndpoints.logs.clear();
        File log = new File(AppLogs.getLogFilePath());
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "socket closed at 12:00".getBytes(StandardCharsets.UTF_8));
        BRExt.sendAuthBroadcast(app, new Intent(BRExt.GLOAD_ACTION).putExtra("nofince", 172));
        // The upload deletes the log file, so its disappearance marks the upload's end.
        assertTrue(phone.waitUntil(() -> !log.exists(), 5000));
        assertEquals("socket closed at 12:00", SystemEndpoints.logs.get(0).getString("log"));

        // With the file gone, a second flush has nothing to send and the count stays at one.
        BRExt.sendAuthBroadcast(app, new Intent(BRExt.GLOAD_ACTION).putExtra("nofince", 172));
        phone.run(1000);
        assertEquals(1, SystemEndpoints.logs.size());
    }

    @Test
    public void removedStorageSwitchesToTheAppFilesAndMountedBack() {
        // The shadow's storage state is changed before each event so it already matches when the
        // receiver handles the broadcast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        broadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///sdcard")));
        assertFalse(MediaManager.isSdCardMounted());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        assertTrue(MediaManager.isSdCardMounted());
    }

    @Test
    public void aMountedCardKeepsTheAppsFilesInTheAppsFolderOnIt() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        broadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///sdcard")));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        File logsFolder = new File(AppLogs.getLogFilePath()).getParentFile();
        // The log folder lies directly under a folder named after the package, and the remount has
        // created it.
        assertEquals(app.getPackageName(), logsFolder.getParentFile().getName());
        assertTrue(logsFolder.isDirectory());
    }
}
