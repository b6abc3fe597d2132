/*
 * Launches the app under Robolectric against the test backend and checks the first path through
 * the start: with no stored user the splash loads the settings and ends at the register and login
 * screen, a splash turned mid-wait opens that screen once, a stopped backend brings up a retry
 * dialog, and a splash ad slot from the backend shows, or stays hidden, at the following start.
 * Tests that change shared backend state stop it or fill its ad slots and undo that in a finally
 * block, so the tests after them in the same sandbox find the usual backend.
 */
package com.torleto.client.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.activity.UiNewRegisiterGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import backend.ConfigEndpoints;

/** The start: splash, settings from the backend, then the login gate. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void noStoredUserLoadsSettingsThenOpensRegisterLogin() {
        AppDriver app = AppDriver.launch();
        assertNotNull(app.screen(), app.waitFor(UiNewRegisiterGroup.class, 15000));
        // The app's threads may still add to the request list, so it is read under the list's own
        // lock, as MainTabs.settle does.
        synchronized (app.backend.requests) {
            assertTrue(app.backend.requests.toString(), app.backend.requests.stream().anyMatch(r -> r.contains("/apps/core/main.php")));
        }
    }

    @Test
    public void aSplashTurnedWhileItWaitsOpensTheLoginGateOnlyOnce() {
        assertNotNull(AppDriver.launch().waitFor(UiNewRegisiterGroup.class, 15000));
        // the settings are fresh: the next start's splash only waits its seconds
        AppDriver next = AppDriver.launch();
        // The splash is recreated while it still waits its seconds; the old and the turned splash
        // must not both move on.
        next.run(1000);
        next.top().recreate();
        UiNewRegisiterGroup login = next.waitFor(UiNewRegisiterGroup.class, 15000);
        assertNotNull(next.screen(), login);
        // Three more seconds pass; had a second splash also opened the login screen, a new
        // instance would sit on top and assertSame would fail.
        next.run(3000);
        assertSame(login, next.top());
    }

    @Test
    public void backendDownShowsTheSplashRetryDialog() {
        // get() makes sure the shared backend exists before it is stopped; the get() in finally
        // runs even when an assert fails.
        Backend.get();
        Backend.stop();
        try {
            AppDriver app = AppDriver.launch(null);
            assertTrue(app.screen(), app.waitUntil(() -> AppDriver.dialog() != null, 15000));
            // The retry dialog shows while a MainTabUI is on top, not the login screen.
            assertTrue(app.top() instanceof MainTabUI);
        } finally {
            Backend.get();
        }
    }

    @Test
    public void aSplashAdTheServerSetShowsAtTheNextStartAndATapOpensItsLinkOverTheNextPage() throws Exception {
        // The picture is the app's own icon read from the source tree, so the test expects the
        // module folder as its working directory.
        byte[] picture = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/icon.png"));
        Backend.get().on("/files/ad.png", req -> picture);
        JSONObject splash = new JSONObject();
        // A slot with status 1 is shown; the test below sets status 0 and expects no ad.
        splash.put("version", 1);
        splash.put("status", 1);
        splash.put("url", "https://" + Backend.get().host() + "/files/ad.png");
        splash.put("link", "open_help");
        ConfigEndpoints.adSlots.put("splash", splash);
        try {
            // The first start only fetches and stores the slot; the ad shows at the start after
            // it.
            AppDriver app = AppDriver.launch();
            assertNotNull(app.screen(), app.waitFor(UiNewRegisiterGroup.class, 15000));
            // the ad slots, asked for after the settings, are stored
            assertTrue(app.waitUntil(() -> com.torleto.client.config.AppSettings.getAppAdSplash() != null, 10000));

            AppDriver next = AppDriver.launch();
            assertTrue(next.screen(), next.waitUntil(() -> next.top().findViewById(R.id.ad_layout) != null
                    && next.top().findViewById(R.id.ad_layout).isShown(), 10000));
            // the picture drawn at the view's size (the loader's placeholder sits on a coloured ground)
            ImageView ad = next.top().findViewById(R.id.iv_ad_img);
            assertTrue(next.screen(), next.waitUntil(() -> ad.getDrawable() != null && ad.getBackground() == null
                    && ad.getWidth() > 0 && ad.getHeight() > 0, 5000));
            // The ad carries a Skip text while its countdown runs.
            assertTrue(next.texts(), next.texts().contains("Skip"));
            ad.performClick();
            // The tap opens the link page, a screen whose ViewType extra is VReadData, over the
            // page the splash leads to.
            assertTrue(next.screen(), next.waitUntil(() -> "VReadData".equals(next.top().getIntent().getStringExtra("ViewType")), 5000));
            // the countdown's time passes: the link page stays on top, and back from it leads on
            next.run(4000);
            assertTrue(next.screen(), "VReadData".equals(next.top().getIntent().getStringExtra("ViewType")));
            // Back from the link page goes on to the login screen the splash would have opened.
            next.top().onBackPressed();
            assertNotNull(next.screen(), next.waitFor(UiNewRegisiterGroup.class, 5000));
        } finally {
            // The slot is cleared so later tests see no splash ad.
            ConfigEndpoints.adSlots.clear();
        }
    }

    @Test
    public void aSplashAdSlotTheServerSwitchedOffShowsNoAd() {
        JSONObject splash = new JSONObject();
        splash.put("version", 1);
        splash.put("status", 0);
        splash.put("url", "https://" + Backend.get().host() + "/files/ad.png");
        ConfigEndpoints.adSlots.put("splash", splash);
        try {
            assertNotNull(AppDriver.launch().waitFor(UiNewRegisiterGroup.class, 15000));
            AppDriver next = AppDriver.launch();
            // Either outcome ends the wait, the login screen or a shown ad, so a shown ad fails
            // the next assert at once instead of timing out.
            assertTrue(next.screen(), next.waitUntil(() -> next.top(UiNewRegisiterGroup.class) != null
                    || next.top().findViewById(R.id.ad_layout).isShown(), 15000));
            assertNotNull(next.screen(), next.top(UiNewRegisiterGroup.class));
        } finally {
            ConfigEndpoints.adSlots.clear();
        }
    }
}
