/*
 * Exercises phone-and-password login on the real screens against the in-process backend. A phone
 * is typed, commit leads to the password step, and a second commit logs in. The checks cover the
 * session user, the number saved on the device, and the server's error text for a wrong password.
 * A last test logs out, then types a different number over the prefilled one, and checks that the
 * earlier user's saved password does not come back.
 */
package com.torleto.client.ui.register;

import static com.torleto.client.ui.login.AccountSteps.openLoginScreen;
import static com.torleto.client.ui.login.AccountSteps.tap;
import static com.torleto.client.ui.login.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.ClientUserManager;
import com.torleto.client.ui.MainTabUI;
import com.torleto.client.ui.activity.UiNewRegisiterGroup;
import com.torleto.client.ui.login.AccountSteps;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in with phone and password (the register/login screen, then PasswordLoginView). */
@RunWith(RobolectricTestRunner.class)
public class PasswordLoginTest {

    @Test
    public void registeredPhoneAndPasswordOpenTheMainTabs() {
        JSONObject user = Accounts.registered(2, "Alice");
        AppDriver app = AppDriver.launch();
        UiNewRegisiterGroup group = openLoginScreen(app);
        type(group, R.id.et_username, user.getString("phone"));
        tap(group, R.id.commit);
        // The password field exists only after the phone step has answered, so the test waits for
        // it.
        assertTrue(app.screen(), app.waitUntil(() -> group.findViewById(R.id.et_phone_pwd) != null, 5000));
        type(group, R.id.et_phone_pwd, Accounts.PASSWORD);
        tap(group, R.id.commit);

        assertNotNull(app.screen(), app.waitFor(MainTabUI.class, 10000));
        assertEquals(user.getLongValue("uid"), (long) UserSession.userId);
        // The record that ClientUserManager loads keeps the phone just used in its roomName field.
        assertEquals(user.getString("phone"), ClientUserManager.load(null).roomName);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        JSONObject user = Accounts.registered(1, "Bob");
        AppDriver app = AppDriver.launch();
        UiNewRegisiterGroup group = openLoginScreen(app);
        type(group, R.id.et_username, user.getString("phone"));
        tap(group, R.id.commit);
        app.waitUntil(() -> group.findViewById(R.id.et_phone_pwd) != null, 5000);
        type(group, R.id.et_phone_pwd, "wrong1234");
        tap(group, R.id.commit);

        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("wrong account or password"), 5000));
        assertEquals(0L, (long) UserSession.userId);
    }

    /** After a log-out the screen offers the last user's number; another pasted over it at once gets no saved password. */
    @Test
    public void aNumberPastedOverTheLastUsersNumberIsNotGivenTheirSavedPassword() {
        JSONObject other = Accounts.registered(2, "Alice");
        // The signed-in account is created last, so its login is the one the app starts with and
        // later offers.
        JSONObject last = Accounts.signedIn();
        AppDriver app = AppDriver.launch();
        MainTabUI main = app.waitFor(MainTabUI.class, 15000);
        assertTrue(app.screen(), app.waitUntil(() -> UserSession.userId > 0, 15000));
        // Opens settings directly through the navigator, skipping the tabs.
        ViewNavigator.getInstance().startView(ViewType.VSettingList, main, null);
        app.run(500);
        AccountSteps.tapText(app.top().getWindow().getDecorView(), main.getString(R.string.setting_exit_login));
        app.run(300);
        // Confirms the log-out with the switch-login choice, which leads to the login screen.
        AccountSteps.tapInDialog(main.getString(R.string.login_switch));
        UiNewRegisiterGroup group = app.waitFor(UiNewRegisiterGroup.class, 5000);
        assertNotNull(app.screen(), group);
        // Gives the login screen time to fill in the last number before the field is read.
        app.run(1200);
        assertEquals(last.getString("phone"), ((EditText) group.findViewById(R.id.et_username)).getText().toString());

        // The other number replaces the prefilled one in a single step, as a paste would.
        type(group, R.id.et_username, other.getString("phone"));
        tap(group, R.id.commit);
        assertTrue(app.screen(), app.waitUntil(() -> group.findViewById(R.id.et_phone_pwd) != null
                && group.findViewById(R.id.et_phone_pwd).isShown(), 5000));
        // An empty field means the saved password stayed with the previous number.
        assertEquals("", ((EditText) group.findViewById(R.id.et_phone_pwd)).getText().toString());
    }
}
