package com.torleto.client.ui.register;

import static com.torleto.client.ui.login.AccountSteps.openLoginScreen;
import static com.torleto.client.ui.login.AccountSteps.tap;
import static com.torleto.client.ui.login.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.ClientUserManager;
import com.torleto.client.ui.MainTabUI;
import com.torleto.client.ui.activity.UiNewRegisiterGroup;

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
        assertTrue(app.screen(), app.waitUntil(() -> group.findViewById(R.id.et_phone_pwd) != null, 5000));
        type(group, R.id.et_phone_pwd, Accounts.PASSWORD);
        tap(group, R.id.commit);

        assertNotNull(app.screen(), app.waitFor(MainTabUI.class, 10000));
        assertEquals(user.getLongValue("uid"), (long) UserSession.userId);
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
}
