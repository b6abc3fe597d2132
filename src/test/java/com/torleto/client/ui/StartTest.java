package com.torleto.client.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.raldedor.packet.AppDriver;
import com.torleto.client.ui.activity.UiNewRegisiterGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** The start: splash, settings from the backend, then the login gate. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void noStoredUserLoadsSettingsThenOpensRegisterLogin() {
        AppDriver app = AppDriver.launch();
        assertNotNull(app.screen(), app.waitFor(UiNewRegisiterGroup.class, 15000));
        assertTrue(app.backend.requests.toString(), app.backend.requests.stream().anyMatch(r -> r.contains("/apps/core/main.php")));
    }

    @Test
    public void backendDownShowsTheSplashRetryDialog() {
        Backend.get();
        Backend.stop();
        try {
            AppDriver app = AppDriver.launch(null);
            assertTrue(app.screen(), app.waitUntil(() -> AppDriver.dialog() != null, 15000));
            assertTrue(app.top() instanceof MainTabUI);
        } finally {
            Backend.get();
        }
    }
}
