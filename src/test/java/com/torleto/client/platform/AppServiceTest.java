package com.torleto.client.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.torleto.client.api.ClientSession;
import com.torleto.client.constant.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import backend.Backend;

/**
 * The background service and the platform manager both take the app-service commands; a signed-in
 * start makes one background login through them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {
    Application app = RuntimeEnvironment.getApplication();
    ServiceController<AppService> service;

    @Before
    public void backgroundServiceRuns() {
        PlatformManager.release();   // a new process: no platform manager yet
        com.raldedor.packet.AppDriver.idle();   // what the application posted at its creation runs first
        // the service the application started at its creation comes up
        Intent start = shadowOf(app).getNextStartedService();
        while (start != null && !AppService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app).getNextStartedService();
        }
        service = Robolectric.buildService(AppService.class, start).create().startCommand(0, 1);
    }

    private static long logins() {
        Backend b = Backend.get();
        synchronized (b.requests) {
            return b.requests.stream().filter(r -> r.contains("/apps/user/login.php")).count();
        }
    }

    @Test
    public void signedInStartMakesOneBackgroundLogin() {
        assertEquals(100, shadowOf(service.get()).getLastForegroundNotificationId());
        JSONObject user = Accounts.signedIn();
        SystemSteps.settle();
        long before = logins();

        AppDriver phone = AppDriver.launch();
        assertTrue(phone.waitUntil(() -> ClientSession.checked, 15000));
        phone.waitUntil(() -> logins() > before, 5000);   // a slow machine may send it later
        phone.run(1000);
        assertEquals(before + 1, logins());
        assertEquals(user.getLongValue("uid"), (long) UserSession.userId);
    }

    @Test
    public void aLoginCommandFromOutsideTheAppIsIgnored() {
        Accounts.signedIn();
        SystemSteps.settle();
        AppDriver phone = AppDriver.launch();
        assertTrue(phone.waitUntil(() -> ClientSession.checked, 15000));
        ClientSession.refreshSession();   // both receivers would log in again
        long before = logins();
        app.sendBroadcast(new Intent(BRExt.APP_SERVICE_ACTION).putExtra("nofince", 170).putExtra("boot", true)
                .setPackage(app.getPackageName()));
        phone.run(1000);
        assertEquals(before, logins());
        assertFalse(ClientSession.sessionBusy);
    }
}
