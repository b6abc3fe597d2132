/*
 * Drives the SMS-code login on the real screens against the in-process backend. A registered phone
 * is typed on the login screen, the code page is reached from the password step, and a code is
 * requested. The test then reads that code back from the backend's endpoints. One test logs in
 * with the code and checks the session user and that the code is spent. The other types a
 * different code and checks the server's message and that no user is set.
 */
package com.torleto.client.ui.register;

import static com.torleto.client.ui.login.AccountSteps.openLoginScreen;
import static com.torleto.client.ui.login.AccountSteps.tap;
import static com.torleto.client.ui.login.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.ui.MainTabUI;
import com.torleto.client.ui.activity.UiNewRegisiterGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.AccountEndpoints;

/** Log in with phone and SMS code (PhoneCodeLoginView, reached from the password page). */
@RunWith(RobolectricTestRunner.class)
public class CodeLoginTest {

    /**
     * Both tests use this page. It returns only once the backend holds a code for the phone, so
     * callers can read the code at once.
     */
    private static UiNewRegisiterGroup openCodePage(AppDriver app, String phone) {
        UiNewRegisiterGroup group = openLoginScreen(app);
        type(group, R.id.et_username, phone);
        tap(group, R.id.commit);
        // The link to the code page exists only after the phone step has answered, so the test
        // waits for it before tapping.
        assertTrue(app.screen(), app.waitUntil(() -> group.findViewById(R.id.tv_go_code_login) != null, 5000));
        tap(group, R.id.tv_go_code_login);
        app.run(300);
        tap(group, R.id.tv_send_code);
        assertTrue(app.waitUntil(() -> AccountEndpoints.smsCode(phone) != null, 5000));
        return group;
    }

    @Test
    public void theSmsCodeLogsInAndOpensTheMainTabs() {
        JSONObject user = Accounts.registered(1, "Carl");
        String phone = user.getString("phone");
        AppDriver app = AppDriver.launch();
        UiNewRegisiterGroup group = openCodePage(app, phone);
        type(group, R.id.et_phone, AccountEndpoints.smsCode(phone));
        tap(group, R.id.commit);

        assertNotNull(app.screen(), app.waitFor(MainTabUI.class, 10000));
        assertEquals(user.getLongValue("uid"), (long) UserSession.userId);
        assertNull("the code is used up", AccountEndpoints.smsCode(phone));
    }

    @Test
    public void aWrongCodeShowsTheServersMessage() {
        JSONObject user = Accounts.registered(2, "Dora");
        String phone = user.getString("phone");
        AppDriver app = AppDriver.launch();
        UiNewRegisiterGroup group = openCodePage(app, phone);
        // Picks whichever of two six-digit strings differs from the real code. If the backend sent
        // 111111, then 222222 is typed; otherwise 111111 is typed. Either way the typed code is
        // wrong.
        String wrong = AccountEndpoints.smsCode(phone).equals("111111") ? "222222" : "111111";
        type(group, R.id.et_phone, wrong);
        tap(group, R.id.commit);

        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("wrong account or password"), 5000));
        assertEquals(0L, (long) UserSession.userId);
    }
}
