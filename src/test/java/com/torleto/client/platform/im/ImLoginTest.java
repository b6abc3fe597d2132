package com.torleto.client.platform.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.NimStandIn;
import com.netease.nimlib.sdk.StatusCode;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.MainTabUI;
import com.torleto.client.ui.MainTabs;
import com.torleto.client.ui.chat.ChatFixture;
import com.torleto.client.ui.activity.UiChating;
import com.torleto.client.ui.activity.UiNewRegisiterGroup;
import com.torleto.client.uiBase.IntentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The IM login, its retries, and the IM server ending the session. */
@RunWith(RobolectricTestRunner.class)
public class ImLoginTest {

    /** The IM logins made by the sign-in, before the app starts anew (and logs in once more). */
    static int attemptsBeforeStart;

    static AppDriver start(JSONObject[] user) {
        MainTabs.forget();
        user[0] = Accounts.signedIn();
        // the IM answers the login the app just made (and its retries, which a background thread makes
        // after pauses of the phone's clock, moved on here), until no try is made or waited for
        long until = System.currentTimeMillis() + 8000;
        int quiet = 0;
        do {
            AppDriver.idle();
            ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            quiet = NimSessionManager.getInstance().isLoggingIn() ? 0 : quiet + 1;
        } while (quiet < 2 && System.currentTimeMillis() < until);
        attemptsBeforeStart = NimStandIn.loginAttempts();
        ChatFixture.settle();
        AppDriver app = AppDriver.launch();
        app.waitUntil(() -> app.top() instanceof MainTabUI && app.top().findViewById(R.id.widgettview_tabbuttombar_3) != null, 15000);
        return app;
    }

    @Test
    public void anUnreachableImIsTriedAgainWithGrowingPausesAndLogsInWhenTheNetworkIsBack() {
        NimSessionManager.getInstance().logout2();   // a phone with no IM session open yet
        NimStandIn.setReachable(false);
        try {
            int before = NimStandIn.loginAttempts();
            long startedAt = SystemClock.uptimeMillis();
            JSONObject[] me = new JSONObject[1];
            AppDriver app = start(me);
            app.run(1000);
            // the first try and six more after 1, 5, 15, 20, 25 and 30 seconds, then it waits for the network
            assertEquals(7, attemptsBeforeStart - before);
            assertTrue(SystemClock.uptimeMillis() - startedAt >= 96000);
            long peer = Accounts.registered(2, "Lily").getLongValue("uid");
            DeepLinkRouter.navigate(app.top(), ServerTag.open_chat, IntentFactory.uidWithEmptyNameIntent(peer));
            assertNotNull(app.waitFor(UiChating.class, 3000));
            app.run(1000);
            assertEquals(View.VISIBLE, app.top().findViewById(R.id.rll_user_perception).getVisibility());

            NimStandIn.setReachable(true);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            assertTrue(app.waitUntil(() -> NIMClient.getStatus() == StatusCode.LOGINED, 5000));
            app.run(500);
            assertEquals(View.GONE, app.top().findViewById(R.id.rll_user_perception).getVisibility());
        } finally {
            NimStandIn.setReachable(true);
        }
    }

    @Test
    public void whileAnUnreachableImIsTriedAgainTheScreenIsNotHeldUp() {
        NimSessionManager.getInstance().logout2();
        NimStandIn.setReachable(false);
        try {
            Accounts.signedIn();
            long at = SystemClock.uptimeMillis();
            AppDriver.idle();   // the UI thread takes the IM's answer, a failed login; the pause before the next try is not its
            assertEquals(at, SystemClock.uptimeMillis());
        } finally {
            NimStandIn.setReachable(true);
        }
    }

    @Test
    public void kickedOutByTheImServerTheUserIsSignedOutAndSentToLogIn() {
        AppDriver app = start(new JSONObject[1]);
        // the app's own login at the start has ended too: one still running would sign the user in again
        app.waitUntil(() -> NIMClient.getStatus() == StatusCode.LOGINED && AppDriver.loginSettled(), 5000);
        NimStandIn.setStatus(StatusCode.KICKOUT);
        assertNotNull(app.screen(), app.waitFor(UiNewRegisiterGroup.class, 8000));
        assertEquals(0L, (long) UserSession.userId);
    }

    @Test
    public void aRefusedImPasswordAlsoSignsTheUserOut() {
        AppDriver app = start(new JSONObject[1]);
        app.waitUntil(() -> NIMClient.getStatus() == StatusCode.LOGINED && AppDriver.loginSettled(), 5000);
        NimStandIn.setStatus(StatusCode.PWD_ERROR);
        assertNotNull(app.screen(), app.waitFor(UiNewRegisiterGroup.class, 8000));
        assertEquals(0L, (long) UserSession.userId);
    }
}
