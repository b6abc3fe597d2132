/*
 * Checks how the register page's request for READ_PHONE_STATE ends. Setup binds AndPermission's
 * bridge service in-process, launches the app and denies the permission; answerPrompt then finds
 * the BridgeActivity prompt and feeds it a result. On grant the keyboard opens with no dialog; on
 * denial a dialog leads to the app's details settings.
 */
package com.torleto.client.platform.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.yanzhenjie.permission.bridge.BridgeActivity;
import com.yanzhenjie.permission.bridge.BridgeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The register page asks for the phone's identity at the start, through AndPermission's system prompt. */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    Application app = RuntimeEnvironment.getApplication();
    AppDriver phone;

    @Before
    public void startWithPhoneStateNotGranted() {
        // AndPermission's bridge service (its own process on a phone) answers the app's bind
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app.getPackageName() + ".andpermission.bridge").setPackage(app.getPackageName()),
                new ComponentName(app, BridgeService.class), Robolectric.buildService(BridgeService.class).create().get().onBind(null));
        phone = AppDriver.launch();
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** The system prompt shows; the user answers it. */
    private void answerPrompt(boolean grant) {
        // Waits up to 8 s for the prompt screen; its requested list must start with
        // READ_PHONE_STATE.
        BridgeActivity prompt = phone.waitFor(BridgeActivity.class, 8000);
        assertNotNull(prompt);
        ShadowActivity.PermissionsRequest req = shadowOf(prompt).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, req.requestedPermissions[0]);
        // The results array starts zero-filled, which equals PERMISSION_GRANTED, so only the
        // denial case writes a value.
        int[] results = new int[req.requestedPermissions.length];
        if (grant) {
            // The grant is also set on the shadow so later permission checks agree with the
            // prompt's result.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        } else {
            results[0] = PackageManager.PERMISSION_DENIED;
        }
        prompt.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        // A second of run time lets the app react to the result.
        phone.run(1000);
    }

    @Test
    public void grantedInThePromptTheLoginFormOpensTheKeyboard() {
        answerPrompt(true);
        assertNull(AppDriver.dialog());
        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void deniedTheAppExplainsAndOffersTheAppSettings() {
        answerPrompt(false);
        assertTrue(phone.texts().contains(app.getString(com.torleto.jtycore.R.string.permission_request_error_kill)));
        AppDriver.dialog().findViewById(R.id.dialogs_btn_ok_layout).performClick();
        // The OK click starts the settings screen from the top activity, addressed to this app's
        // package.
        Intent settings = shadowOf(phone.top()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.raldedor.packet", settings.getDataString());
    }
}
