/*
 * Starts with a saved login, opens settings and taps log-out twice. Cancelling the confirmation
 * keeps the settings screen and the session. Confirming with the switch-login choice opens the
 * login screen and clears the user id. A second launch then also lands on the login screen with no
 * user, so the log-out cleared the saved login too.
 */
package com.torleto.client.ui.safety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.ui.MainTabUI;
import com.torleto.client.ui.activity.UiNewRegisiterGroup;
import com.torleto.client.ui.login.AccountSteps;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log out from the settings back to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logOutFromTheSettingsOpensTheLoginScreenAlsoAtTheNextStart() {
        Accounts.signedIn();
        AppDriver app = AppDriver.launch();
        MainTabUI main = app.waitFor(MainTabUI.class, 15000);
        // The main tabs can show before the automatic login ends, so the test also waits for a
        // user id.
        assertTrue(app.screen(), app.waitUntil(() -> UserSession.userId > 0, 15000));
        ViewNavigator.getInstance().startView(ViewType.VSettingList, main, null);   // as the Me tab's settings entry does
        app.run(500);
        Activity settings = app.top();
        AccountSteps.tapText(settings.getWindow().getDecorView(), main.getString(R.string.setting_exit_login));
        app.run(300);
        AccountSteps.tapInDialog(main.getString(android.R.string.cancel));   // changed one's mind
        app.run(300);
        assertTrue(app.screen(), app.top() == settings && UserSession.userId > 0);

        AccountSteps.tapText(settings.getWindow().getDecorView(), main.getString(R.string.setting_exit_login));
        app.run(300);
        AccountSteps.tapInDialog(main.getString(R.string.login_switch));

        assertNotNull(app.screen(), app.waitFor(UiNewRegisiterGroup.class, 5000));
        assertEquals(0L, (long) UserSession.userId);

        // A fresh launch in the same test starts from whatever login state the log-out left
        // behind.
        AppDriver next = AppDriver.launch();
        assertNotNull(next.screen(), AccountSteps.openLoginScreen(next));
        assertEquals(0L, (long) UserSession.userId);
    }
}
