/*
 * Covers signing in through WeChat and QQ from the login screen, against the in-process backend.
 * WeChat's part is played by installing a package under WeChat's name and sending the app an SDK
 * answer message that carries an auth code and an open id. QQ's identity is chosen through the
 * qq.signin.openid system property, which the @After method clears so later tests do not inherit
 * it. The tests cover the phone-binding step for a new or phoneless WeChat identity, a known QQ
 * user's direct login, and a cancelled QQ sign-in that sends no third-party login request.
 */
package com.torleto.client.ui.register;

import static com.torleto.client.ui.login.AccountSteps.openLoginScreen;
import static com.torleto.client.ui.login.AccountSteps.tap;
import static com.torleto.client.ui.login.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.torleto.client.constant.UserSession;
import com.torleto.client.ui.MainTabUI;
import com.torleto.client.ui.activity.UiNewRegisiterGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.AccountEndpoints;
import backend.Backend;

/** Log in with WeChat (its answer goes to WXEntryActivity) or QQ (the sign-in stand-in), then bind a phone. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {

    @After
    public void signOutOfQq() {
        System.clearProperty("qq.signin.openid");
    }

    /** WeChat, installed on the phone, answers the sign-in request with this identity. */
    private static void weChatAnswers(AppDriver app, String openId) {
        // The app sees WeChat as installed only once a package under its name exists, and this
        // happens before the WeChat button is tapped.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        tap(app.top(), R.id.btn_wx_login);

        // Builds a success answer (errCode 0) with a fixed auth code and the given openId. It is
        // packed as an SDK message addressed to this app's package.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "wx-code-1";
        resp.openId = openId;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");   // what WeChat's answers carry
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        // Fails here if sending the SDK message started no screen.
        assertNotNull("WeChat's answer", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        app.run(0);   // the driver starts the answer's screen once, as every screen started on the phone
    }

    @Test
    public void aNewWeChatUserBindsAPhoneAndGoesOnToTheProfile() {
        AppDriver app = AppDriver.launch();
        UiNewRegisiterGroup group = openLoginScreen(app);
        // Notes the request count now, so only requests made after the WeChat answer are
        // inspected.
        int before = app.backend.requests.size();
        weChatAnswers(app, "wx-open-new");
        assertTrue(app.screen(), app.waitUntil(() -> group.findViewById(R.id.et_phone_num) != null && group.findViewById(R.id.et_phone_num).isShown(), 5000));
        // The extra second lets any repeated login request arrive before counting, so the check of
        // exactly one thirdPartyLogin is meaningful.
        app.run(1000);
        // The list is locked while a sublist of it is streamed, because requests may be appended
        // from another thread during the count.
        synchronized (app.backend.requests) {
            assertEquals(1, app.backend.requests.subList(before, app.backend.requests.size()).stream().filter(r -> r.contains("thirdPartyLogin")).count());
        }

        String phone = "13700002222";
        type(group, R.id.et_phone_num, phone);
        tap(group, R.id.tv_send_code);
        assertTrue(app.waitUntil(() -> AccountEndpoints.smsCode(phone) != null, 5000));
        type(group, R.id.et_phone, AccountEndpoints.smsCode(phone));
        type(group, R.id.et_phone_pwd, "abc12345");
        // Submits the phone, code and password that bind the WeChat identity.
        tap(group, R.id.tv_next);

        assertTrue(app.screen(), app.waitUntil(() -> group.findViewById(R.id.et_nickname) != null && group.findViewById(R.id.et_nickname).isShown(), 5000));
        JSONObject user = Backend.get().userByField("phone", phone);
        // The new record carries the WeChat open id in third_oawx, which links it to this
        // identity.
        assertEquals("wx-open-new", user.getString("third_oawx"));
        assertEquals(user.getLongValue("uid"), (long) UserSession.userId);
    }

    @Test
    public void aWeChatAccountWithoutPhoneBindsOneAndLogsIn() {
        JSONObject user = Accounts.registered(1, "Hank");
        // This object is the backend's own record, so removing the phone and setting the open id
        // makes the account reachable only through WeChat.
        user.remove("phone");
        user.put("third_oawx", "wx-open-old");
        AppDriver app = AppDriver.launch();
        UiNewRegisiterGroup group = openLoginScreen(app);
        weChatAnswers(app, "wx-open-old");
        assertTrue(app.screen(), app.waitUntil(() -> group.findViewById(R.id.et_phone_num) != null && group.findViewById(R.id.et_phone_num).isShown(), 5000));

        String phone = "13700003333";
        type(group, R.id.et_phone_num, phone);
        tap(group, R.id.tv_send_code);
        assertTrue(app.waitUntil(() -> AccountEndpoints.smsCode(phone) != null, 5000));
        type(group, R.id.et_phone, AccountEndpoints.smsCode(phone));
        type(group, R.id.et_phone_pwd, "abc12345");
        tap(group, R.id.tv_next);

        assertNotNull(app.screen(), app.waitFor(MainTabUI.class, 10000));
        // The same record now holds the bound phone, which shows the binding updated the existing
        // account rather than creating a new one.
        assertEquals(phone, user.getString("phone"));
        assertEquals(user.getLongValue("uid"), (long) UserSession.userId);
    }

    @Test
    public void aKnownQqUserLogsInToTheMainTabs() {
        JSONObject user = Accounts.registered(2, "Gina");
        user.put("third_oaqq", "qq-open-7");
        // Chooses the QQ identity that sign-in returns; it matches the registered user's
        // third_oaqq.
        System.setProperty("qq.signin.openid", "qq-open-7");
        AppDriver app = AppDriver.launch();
        UiNewRegisiterGroup group = openLoginScreen(app);
        tap(group, R.id.btn_qq_login);

        assertNotNull(app.screen(), app.waitFor(MainTabUI.class, 10000));
        assertEquals(user.getLongValue("uid"), (long) UserSession.userId);
    }

    @Test
    public void aCancelledQqSignInStaysOnTheLoginScreen() {
        AppDriver app = AppDriver.launch();
        UiNewRegisiterGroup group = openLoginScreen(app);
        int before = app.backend.requests.size();
        tap(group, R.id.btn_qq_login);
        // No QQ identity is set here, so the sign-in ends without one. The wait gives any request
        // time to go out before the check.
        app.run(1500);

        // The button is expected to be enabled again, so the user can retry.
        assertTrue(app.screen(), app.top() == group && group.findViewById(R.id.btn_qq_login).isEnabled());
        synchronized (app.backend.requests) {
            assertTrue(app.backend.requests.subList(before, app.backend.requests.size()).stream().noneMatch(r -> r.contains("thirdPartyLogin")));
        }
    }
}
