/*
 * Checks the identity fields of the password login request: imei comes from the telephony service
 * and udid is a generated id kept in AppSettings. Both are read from the backend's record of the
 * last login parameters across two simulated process starts.
 */
package com.torleto.client.platform.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.torleto.client.api.ClientSession;
import com.torleto.client.config.AppSettings;
import com.torleto.client.platform.SystemSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import backend.Backend;

/** The phone's identity in what the app sends: its IMEI, and a device id the app keeps. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    Application app = RuntimeEnvironment.getApplication();

    /** The app's own password login of a user. */
    private static Map<String, String> login(JSONObject user) {
        assertTrue(ClientSession.getInstance().login(user.getString("phone"), Accounts.PASSWORD, true, false, false, false, false));
        // Returns the form parameters the backend recorded for the latest request to the login
        // path.
        return Backend.get().lastParams.get("/apps/user/login.php");
    }

    @Test
    public void loginNamesThePhoneAndTheKeptDeviceIdEvenWithoutLeaveToReadThePhone() {
        // Clears cached device ids so the IMEI is read from the telephony shadow set just below.
        SystemSteps.newProcess();
        AppDriver.preparePhone();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        JSONObject user = Accounts.registered(1, "Tester");
        Map<String, String> first = login(user);
        assertEquals("860000000000001", first.get("imei"));
        String udid = first.get("udid");
        // The kept id is 32 lowercase hex characters; the value itself is the failure message.
        assertTrue(udid, udid.matches("[0-9a-f]{32}"));
        assertEquals(udid, AppSettings.getString("DeviceId", null));

        // a new start, and the user took back the leave to read the phone's state
        SystemSteps.newProcess();
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Map<String, String> next = login(user);
        // newProcess cleared the cached IMEI, so it is read again without the permission and comes
        // out empty, while udid is reused from settings.
        assertEquals("", next.get("imei"));
        assertEquals(udid, next.get("udid"));
    }
}
