package com.torleto.client.task.usage;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.platform.SystemSteps;
import com.torleto.client.ui.MainTabUI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.SystemEndpoints;

/** The time a signed-in user spends in the app, reported when the server's period is due. */
@RunWith(RobolectricTestRunner.class)
public class OnlineDurationManagerTest {

    @After
    public void settingsOff() {
        SystemEndpoints.onlineTime = "";
    }

    /**
     * A minute in the app, then Home, then the report alarm: what the backend got for the user.
     * (The app times its ticks with the phone's clock, which the test runs fast, and the report's
     * period with the wall clock, which it doesn't: the period here is seconds.)
     */
    private List<String> minuteInTheAppThenTheReport(String settings) {
        SystemEndpoints.onlineTime = settings;
        JSONObject user = Accounts.signedIn();
        SystemSteps.settle();
        SystemSteps.newProcess();
        AppDriver phone = AppDriver.launch();
        assertTrue(phone.waitUntil(() -> phone.top() instanceof MainTabUI
                && phone.top().findViewById(R.id.ui_main_buttombar).getVisibility() == View.VISIBLE, 15000));
        phone.run(1000);
        for (int s = 0; s < 6; s++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {   // not one that an uncaught exception ended
                    shadowOf(looper).idle();   // the IM thread counts the 10-second ticks
                }
            }
        }
        phone.home();
        SystemSteps.sleep(3000);   // the server's period of 2 s passes
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent due = shadowOf(a.operation).getSavedIntent();
            if (due.getIntExtra("nofince", 0) == 185) {
                RuntimeEnvironment.getApplication().sendBroadcast(due);
            }
        }
        long uid = user.getLongValue("uid");
        phone.waitUntil(() -> SystemEndpoints.online.containsKey(uid) && longest(SystemEndpoints.online.get(uid)) >= 50, 5000);
        return SystemEndpoints.online.get(uid);
    }

    /** The longest stretch in the reports ("start:length|gap:length..." in seconds). */
    private static long longest(List<String> reports) {
        long max = 0;
        for (String r : reports) {
            for (String part : r.split("\\|")) {
                String[] f = part.split(":");
                max = f.length > 1 ? Math.max(max, Long.parseLong(f[1])) : max;
            }
        }
        return max;
    }

    @Test
    public void aMinuteInTheAppIsReportedOnceTheServersPeriodIsDue() {
        List<String> report = minuteInTheAppThenTheReport("1|0|0|2|300");
        assertTrue(String.valueOf(report), report != null && longest(report) >= 50 && longest(report) <= 70);   // counted in 10-second ticks
    }

    @Test
    public void nothingIsReportedWhileTheServerKeepsItOff() {
        assertNull(minuteInTheAppThenTheReport("0|0|0|2|300"));
    }
}
