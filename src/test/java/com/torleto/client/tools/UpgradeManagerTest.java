package com.torleto.client.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.constant.AppController;
import com.torleto.client.platform.SystemSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import backend.SystemEndpoints;

/** The update: the settings name a newer release; the app asks, downloads it and asks the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {

    private AppDriver startWithRelease(String version, boolean installsAllowed) {
        JSONObject release = new JSONObject();
        release.put("version", version);
        release.put("msg", "Faster chat");
        release.put("force", false);
        release.put("apk", "PK-new-package".getBytes(StandardCharsets.UTF_8));
        SystemEndpoints.release = release;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(installsAllowed);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return AppDriver.launch();
    }

    @After
    public void noRelease() {
        SystemEndpoints.release = null;
    }

    @Test
    public void newerReleaseIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        AppDriver phone = startWithRelease("9.0", true);
        assertTrue(phone.waitUntil(() -> SystemSteps.showing("Faster chat") != null, 15000));
        SystemSteps.showing("Faster chat").findViewById(R.id.dialogs_btn_ok_layout).performClick();

        Intent[] install = new Intent[1];
        assertTrue(phone.waitUntil(() -> (install[0] = shadowOf(AppController.mainTab).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(install[0].getAction()), 10000));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("com.raldedor.packet.fileprovider", install[0].getData().getAuthority());
        File apk = new File(Environment.getExternalStorageDirectory(), install[0].getData().getLastPathSegment());
        assertEquals("PK-new-package", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void withoutLeaveToInstallTheAppAsksForItFirst() {
        AppDriver phone = startWithRelease("9.0", false);
        String ask = RuntimeEnvironment.getApplication().getString(com.torleto.jtycore.R.string.show_request_install_permiss);
        assertTrue(phone.waitUntil(() -> SystemSteps.showing(ask) != null, 15000));
        assertTrue(SystemSteps.showing("Faster chat") == null);
    }
}
