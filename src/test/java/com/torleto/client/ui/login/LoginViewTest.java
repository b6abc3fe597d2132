/*
 * Robolectric tests for older login screens, which are reached by starting a view through
 * ViewNavigator on top of the register/login screen instead of by tapping through the app. Each
 * test registers an account with Accounts, launches the app and drives the screen with the
 * AccountSteps helpers. It then checks the outcome in the backend's records, the latest toast or
 * UserSession. The QQ test sets a system property for the sign-in openid and clears it in finally,
 * so the value does not carry into later tests.
 */
package com.torleto.client.ui.login;

import static com.torleto.client.ui.login.AccountSteps.openLoginScreen;
import static com.torleto.client.ui.login.AccountSteps.tap;
import static com.torleto.client.ui.login.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.ui.MainTabUI;
import com.torleto.client.ui.activity.UiLogin;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.EntityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.AccountEndpoints;

/**
 * Password and SMS-code login on the older login screens, which the login tag opens in the doutui channel:
 * LoginView (phone and password), PhoneLoginPage with VerifyCodeView (phone and SMS code).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginViewTest {

    /**
     * The register/login screen is opened first and passed to startView. host is the activity
     * class expected to carry the requested view, and the 500 ms run gives it time to settle
     * before typing.
     */
    private static <T extends Activity> T open(AppDriver app, ViewType type, Class<T> host) {
        ViewNavigator.getInstance().startView(type, openLoginScreen(app), null);
        T screen = app.waitFor(host, 5000);
        assertNotNull(app.screen(), screen);
        app.run(500);
        return screen;
    }

    @Test
    public void phoneAndPasswordOpenTheMainTabs() {
        JSONObject user = Accounts.registered(1, "Ivan");
        AppDriver app = AppDriver.launch();
        UiLogin login = open(app, ViewType.VLogin, UiLogin.class);
        type(login, R.id.sys_login_username_input, user.getString("phone"));
        type(login, R.id.sys_login_pwd_input, Accounts.PASSWORD);
        tap(login, R.id.commit);

        assertNotNull(app.screen(), app.waitFor(MainTabUI.class, 10000));
        // The signed-in session must hold the uid the backend gave this account.
        assertEquals(user.getLongValue("uid"), (long) UserSession.userId);
    }

    @Test
    public void aQqAccountWithoutPhoneBindsOneOnThirdPhoneRegisterPage() {
        JSONObject user = Accounts.registered(2, "Lena");
        // The account loses its phone and gains a third_oaqq value, so the QQ sign-in meets an
        // account that has no phone number.
        user.remove("phone");
        user.put("third_oaqq", "qq-open-9");
        // Set to the same value stored on the account under third_oaqq, and cleared in finally.
        System.setProperty("qq.signin.openid", "qq-open-9");
        try {
            AppDriver app = AppDriver.launch();
            UiLogin login = open(app, ViewType.VLogin, UiLogin.class);
            tap(login, R.id.btn_qq_login);
            // The bind page is recognised by its send_verification_code button, whatever its
            // activity class.
            assertTrue(app.screen(), app.waitUntil(() -> app.top().findViewById(R.id.send_verification_code) != null, 5000));
            Activity bind = app.top();
            // The number to bind; once the flow ends it must be the account's phone.
            String phone = "13700004444";
            type(bind, R.id.et_phone, phone);
            type(bind, R.id.et_phone_pwd, "abc12345");
            tap(bind, R.id.send_verification_code);
            assertTrue(app.waitUntil(() -> AccountEndpoints.smsCode(phone) != null, 5000));
            type(bind, R.id.safety_phone_code, AccountEndpoints.smsCode(phone));
            tap(bind, R.id.tv_commit);

            assertNotNull(app.screen(), app.waitFor(MainTabUI.class, 10000));
            // Gives the bind response time to be applied before the account record is read.
            app.run(500);
            assertEquals(phone, user.getString("phone"));
            assertEquals(user.getLongValue("uid"), (long) UserSession.userId);
        } finally {
            System.clearProperty("qq.signin.openid");
        }
    }

    @Test
    public void aTooShortPasswordIsNotSent() {
        JSONObject user = Accounts.registered(1, "Jack");
        AppDriver app = AppDriver.launch();
        UiLogin login = open(app, ViewType.VLogin, UiLogin.class);
        type(login, R.id.sys_login_username_input, user.getString("phone"));
        type(login, R.id.sys_login_pwd_input, "abc");
        // Request count before the tap, so only requests made after it are checked below.
        int before = app.backend.requests.size();
        tap(login, R.id.commit);
        // A fixed wait instead of a condition, because the expected outcome is that no request is
        // made.
        app.run(500);

        // The tip must equal the app's own password-error string exactly.
        assertEquals(login.getString(R.string.user_login_pwd_error), AccountSteps.lastTip());
        // The list is read under its own lock, so appends made elsewhere under that lock cannot
        // interleave with the stream.
        synchronized (app.backend.requests) {
            // A request containing login.php after the tap would mean the short password was sent.
            assertTrue(app.backend.requests.subList(before, app.backend.requests.size()).stream().noneMatch(r -> r.contains("login.php")));
        }
    }

    @Test
    public void phoneAndSmsCodeOpenTheMainTabs() {
        JSONObject user = Accounts.registered(2, "Kate");
        String phone = user.getString("phone");
        AppDriver app = AppDriver.launch();
        EntityActivity page = open(app, ViewType.VPhoneMsgLogin, EntityActivity.class);
        type(page, R.id.sys_login_username_input, phone);
        tap(page, R.id.commit);
        // The code page is a new activity, so the wait needs both a different top activity and an
        // SMS code for the phone in the backend.
        assertTrue(app.screen(), app.waitUntil(() -> app.top() != page && AccountEndpoints.smsCode(phone) != null, 5000));
        Activity codePage = app.top();
        type(codePage, R.id.pet_phone_number_code, AccountEndpoints.smsCode(phone));
        tap(codePage, R.id.commit);

        assertNotNull(app.screen(), app.waitFor(MainTabUI.class, 10000));
        assertEquals(user.getLongValue("uid"), (long) UserSession.userId);
    }
}
