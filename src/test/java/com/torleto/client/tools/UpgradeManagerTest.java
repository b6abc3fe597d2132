/*
 * Puts a release on the SystemEndpoints test settings, launches the app, and follows the update
 * flow. That flow is the dialog with the release message, a tap on its OK button, then the
 * ACTION_VIEW intent the main tab starts for the installer. The tests check that intent's type and
 * file-provider authority and read the downloaded bytes back through the content resolver. They
 * also check that the file sits in the cache folder, not on external storage, and that without
 * install permission the prompt replaces the release dialog.
 */
package com.torleto.client.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import androidx.core.content.FileProvider;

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
import java.io.InputStream;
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
        // These bytes are what the download must deliver; the first test reads them back unchanged
        // through the install URI.
        release.put("apk", "PK-new-package".getBytes(StandardCharsets.UTF_8));
        SystemEndpoints.release = release;
        // This flag decides which path the tests expect: the release dialog, or the
        // install-permission prompt.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(installsAllowed);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        forgetFileProviderRoots();
        return AppDriver.launch();
    }

    /**
     * A new process's file provider has read no folders yet: it keeps them for the process, and each
     * test here has its own app folders.
     */
    private static void forgetFileProviderRoots() {
        try {
            // Reflection reaches FileProvider's private static sCache map and clears it under its
            // own lock. The next lookup then reads roots from this test's folders. A missing field
            // or denied access is rethrown unchecked and fails the test.
            java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            synchronized (cache.get(null)) {
                ((java.util.Map<?, ?>) cache.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void noRelease() {
        SystemEndpoints.release = null;
    }

    /** The user takes the offered update; the installer the app then asks for. */
    private static Intent updateTaken(AppDriver phone) {
        assertTrue(phone.waitUntil(() -> SystemSteps.showing("Faster chat") != null, 15000));
        SystemSteps.showing("Faster chat").findViewById(R.id.dialogs_btn_ok_layout).performClick();

        // A one-element array lets the lambda hand the matching intent back out. Each poll
        // consumes one queued start, and only an ACTION_VIEW intent ends the wait.
        Intent[] install = new Intent[1];
        assertTrue(phone.waitUntil(() -> (install[0] = shadowOf(AppController.mainTab).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(install[0].getAction()), 10000));
        return install[0];
    }

    @Test
    public void newerReleaseIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        Intent install = updateTaken(startWithRelease("9.0", true));
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.raldedor.packet.fileprovider", install.getData().getAuthority());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install.getData())) {
            assertEquals("PK-new-package", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void theDownloadedPackageIsKeptInTheAppsOwnFolderNotOnSharedStorage() {
        Intent install = updateTaken(startWithRelease("9.0", true));
        // The file name is the URI's last path segment; it must exist directly in the cache dir
        // and not in the external storage root.
        String name = install.getData().getLastPathSegment();
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), name).isFile());
        assertFalse(new File(Environment.getExternalStorageDirectory(), name).exists());
    }

    @Test
    public void withoutLeaveToInstallTheAppAsksForItFirst() {
        AppDriver phone = startWithRelease("9.0", false);
        String ask = RuntimeEnvironment.getApplication().getString(com.torleto.jtycore.R.string.show_request_install_permiss);
        assertTrue(phone.waitUntil(() -> SystemSteps.showing(ask) != null, 15000));
        // The release dialog must not be up while the permission prompt shows.
        assertTrue(SystemSteps.showing("Faster chat") == null);
    }
}
