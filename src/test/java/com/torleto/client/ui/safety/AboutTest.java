/*
 * Opens About from a signed-in user's settings and runs the update check twice against the
 * backend's release slot. With no release, the app should show the already-newest tip. With a
 * version 9.0 release that carries a message and package bytes, a screen showing that message
 * should appear. The slot is static, so it is cleared before the test and again after it.
 */
package com.torleto.client.ui.safety;

import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.platform.SystemSteps;
import com.torleto.client.ui.ProfileSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import backend.SystemEndpoints;

/** About, from the settings, with the update check. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @After
    public void noRelease() {
        SystemEndpoints.release = null;
    }

    @Test
    public void theUpdateCheckSaysTheAppIsNewestThenOffersTheServersNewerRelease() {
        SystemEndpoints.release = null;
        AppDriver app = ProfileSteps.launchSignedIn();
        ProfileSteps.openFromMe(app, R.string.main_me_setting_item_setting);
        ProfileSteps.tapText(app, app.top().getString(R.string.setting_about));
        assertTrue(app.waitUntil(() -> app.top().findViewById(R.id.ui_setting_aboutus_list) != null, 5000));
        // Clears earlier toasts so the tip read next comes from this check.
        ShadowToast.reset();
        ProfileSteps.tapText(app, app.top().getString(R.string.about_update));
        String newest = app.top().getString(R.string.checkupload_success);
        assertTrue(app.screen(), app.waitUntil(() -> ProfileSteps.lastTip().contains(newest), 5000));

        JSONObject release = new JSONObject();
        release.put("version", "9.0");
        release.put("msg", "Faster chat");
        release.put("apk", "PK-new-package".getBytes(StandardCharsets.UTF_8));
        SystemEndpoints.release = release;
        // Lets the app request package installs before the second check, which offers the
        // downloaded release.
        org.robolectric.Shadows.shadowOf(app.top().getPackageManager()).setCanRequestPackageInstalls(true);
        ProfileSteps.tapText(app, app.top().getString(R.string.about_update));
        assertTrue(app.waitUntil(() -> SystemSteps.showing("Faster chat") != null, 5000));
    }
}
