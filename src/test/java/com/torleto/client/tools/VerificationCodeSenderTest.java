/*
 * Walks from the login screen to the register page by typing a phone number and tapping commit,
 * then exercises the send-code button. Online, the account endpoints record an SMS code for that
 * number, and after a countdown on the Robolectric clock the button text returns to the retry
 * string. Offline, with no active network and a connectivity broadcast sent, the tap shows the
 * no-network settings prompt and records no code. Each test uses its own number, so one test's
 * code can't satisfy the other.
 */
package com.torleto.client.tools;

import static com.torleto.client.ui.login.AccountSteps.openLoginScreen;
import static com.torleto.client.ui.login.AccountSteps.tap;
import static com.torleto.client.ui.login.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.platform.SystemSteps;
import com.torleto.client.ui.activity.UiNewRegisiterGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.AccountEndpoints;

/** The register page's "send code" button: it asks the backend for an SMS code and counts down. */
@RunWith(RobolectricTestRunner.class)
public class VerificationCodeSenderTest {

    private static UiNewRegisiterGroup registerPage(AppDriver app, String phone) {
        UiNewRegisiterGroup group = openLoginScreen(app);
        type(group, R.id.et_username, phone);
        tap(group, R.id.commit);
        // The register step is ready once the phone field exists and is shown; app.screen() serves
        // as the failure message.
        assertTrue(app.screen(), app.waitUntil(() -> group.findViewById(R.id.et_phone) != null && group.findViewById(R.id.et_phone).isShown(), 5000));
        return group;
    }

    @Test
    public void theCodeIsSentAndTheButtonOffersItAgainAfterTheCountdown() {
        AppDriver app = AppDriver.launch();
        UiNewRegisiterGroup group = registerPage(app, "13800000001");
        tap(group, R.id.tv_send_code);
        // The request gets five seconds of phone time to reach the backend.
        assertTrue(app.waitUntil(() -> AccountEndpoints.smsCode("13800000001") != null, 5000));
        TextView button = group.findViewById(R.id.tv_send_code);
        String again = RuntimeEnvironment.getApplication().getString(R.string.verification_code_send_try);
        // the countdown's minute passes on the phone's clock
        assertTrue(app.waitUntil(() -> again.contentEquals(button.getText()), 65000));
    }

    @Test
    public void offlineTheAppPointsToTheNetworkSettingsAndSendsNothing() {
        AppDriver app = AppDriver.launch();
        UiNewRegisiterGroup group = registerPage(app, "13800000002");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network plus the CONNECTIVITY_ACTION broadcast present the phone as
        // offline to code that queries the manager or listens for the change. The 300 ms run lets
        // receivers handle it before the tap.
        shadowOf(cm).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.run(300);
        tap(group, R.id.tv_send_code);
        app.run(1000);
        assertNotNull(SystemSteps.showing(RuntimeEnvironment.getApplication().getString(com.torleto.jtycore.R.string.http_setting_no_open)));
        assertNull(AccountEndpoints.smsCode("13800000002"));
    }
}
