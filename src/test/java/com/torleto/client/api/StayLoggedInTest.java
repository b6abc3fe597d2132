/*
 * Tests how the app keeps its session. A launch with a stored user reaches the main tabs, holding
 * a key the backend knows. When the backend's token map is cleared, the sign-in-record request
 * logs in again and is sent once more. A re-login keeps the wallet screen, the back stack and the
 * IM. A login refused because the password changed does not repeat the request. pathsSince reads
 * the backend's request log from a mark and keeps only the ticket and login paths; settle waits
 * until background requests stop arriving, so that a login the sign-in started is not counted
 * after the mark.
 */
package com.torleto.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.NimStandIn;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.param.OpenAppParamInfo;
import com.torleto.client.service.UserApi;
import com.torleto.client.storage.MessageDao;
import com.torleto.client.ui.MainTabUI;
import com.torleto.client.ui.payment.Wallets;
import com.torleto.platform.events.EventMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.Backend;

/** The next start finds the stored user; a request answered with HTTP 888 logs in again and repeats once. */
@RunWith(RobolectricTestRunner.class)
public class StayLoggedInTest {

    @Test
    public void nextStartFindsTheStoredUserAndOpensTheMainTabs() {
        JSONObject user = Accounts.signedIn();

        AppDriver app = AppDriver.launch();
        long uid = user.getLongValue("uid");
        // The session holding the stored uid shows that the launch read the stored user; the extra
        // second lets the first screen give way to the main tabs.
        assertTrue(app.screen(), app.waitUntil(() -> UserSession.userId == uid, 15000));
        app.run(1000);
        assertTrue(app.screen(), app.top() instanceof MainTabUI);
        assertEquals(View.VISIBLE, app.top().findViewById(R.id.ui_main_buttombar).getVisibility());
        // The key the app holds must be one the backend handed out and still accepts.
        assertNotNull(app.backend.tokens.get(UserSession.sessionKey));
    }

    /** The ticket and login requests the app sent since the mark, by path (background tasks send others, logins too). */
    private static List<String> pathsSince(Backend b, int mark) {
        List<String> paths = new ArrayList<>();
        synchronized (b.requests) {
            // The mark is a list size read earlier, and the copy runs under the list's lock so
            // other threads cannot change the list during it.
            for (String r : b.requests.subList(mark, b.requests.size())) {
                // Keeps what lies between the method and any query, e.g. "POST
                // /apps/user/login.php?uid=5" gives "/apps/user/login.php"; a line that does not
                // match stays whole and is not kept.
                String path = r.replaceAll("^\\w+ ([^?]*).*$", "$1");
                if (path.equals("/apps/user/setFashRegInfo.php") || path.equals("/apps/user/login.php")) {
                    paths.add(path);
                }
            }
        }
        return paths;
    }

    /** Lets the work that the login started in the background (other parts' requests) finish first. */
    private static void settle(Backend b) {
        int seen = -1;
        // A round ends the loop only once the size is unchanged since the round before: sizes 10,
        // 12, 12 run two rounds and stop. There are never more than 50 rounds.
        for (int i = 0; i < 50 && seen != b.requests.size(); i++) {
            seen = b.requests.size();
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            try {
                // A real pause, besides the moved main-looper clock, gives the app's background
                // threads time to send before the next count.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // The interrupt flag is set again, so a caller further up still sees the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Calls the request directly on the test thread as step 1; the tests expect it to send
     * setFashRegInfo, and its result's first value is TRUE on success.
     */
    private static EventMessage uploadTicket() {
        OpenAppParamInfo param = new OpenAppParamInfo();
        param.step = 1;
        return UserApi.fetchSignInRecord(param);
    }

    @Test
    public void anExpiredSessionLogsInAgainAndRepeatsTheRequest() {
        Accounts.signedIn();
        Backend b = Backend.get();
        // Settling before the mark keeps logins from the sign-in out of what pathsSince returns.
        settle(b);
        String oldToken = UserSession.sessionKey;
        b.tokens.clear();   // the server ended the session
        int mark = b.requests.size();

        EventMessage result = uploadTicket();

        assertEquals(Boolean.TRUE, result.getFirst());
        List<String> sent = pathsSince(b, mark);
        // There must be exactly two ticket requests: the first is refused, the second is the
        // repeat.
        assertEquals(sent.toString(), 2, sent.stream().filter(p -> p.contains("setFashRegInfo")).count());
        // The slice from the first ticket request up to the last must hold the login. For example,
        // [setFashRegInfo, login, setFashRegInfo] gives [setFashRegInfo, login].
        assertTrue(sent.toString(), sent.subList(sent.indexOf("/apps/user/setFashRegInfo.php"), sent.lastIndexOf("/apps/user/setFashRegInfo.php")).contains("/apps/user/login.php"));
        // The repeat ran with a new key, which the backend also knows.
        assertNotEquals(oldToken, UserSession.sessionKey);
        assertNotNull(b.tokens.get(UserSession.sessionKey));
    }

    @Test
    public void aReLoginKeepsTheScreenWhoseRequestItRepeatsAndLogsTheImInAgain() {
        JSONObject user = Wallets.signedIn("goldBean", 80);
        AppDriver app = Wallets.openMe();
        Wallets.clickText(app, "Wallet");
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("My wallet") && app.texts().contains("80"), 10000));
        // The activity is kept so the test can later check that the same instance is still on top.
        Activity wallet = app.top();
        settle(app.backend);
        app.backend.tokens.clear();   // the server ended the session
        // A new balance on the backend means 95 can only appear if the repeated request's answer
        // reached the screen.
        Wallets.stored(user).put("goldBean", 95);
        int mark = app.backend.requests.size();

        // the wallet reloads its account, as after a cash-out: one request, so one re-login
        android.content.Intent reload = new android.content.Intent();
        reload.putExtra("nofince", 171);
        com.torleto.platform.events.piping.EventBus.getDefault().postTo(183, reload);
        // The test waits for the re-login itself, then settles so that the repeat and the other
        // background requests finish.
        assertTrue(app.screen(), app.waitUntil(() -> pathsSince(app.backend, mark).contains("/apps/user/login.php"), 10000));
        settle(app.backend);
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("95"), 10000));
        // The same instance, not finishing, shows that the re-login did not restart or close the
        // screen.
        assertTrue(app.screen(), app.top() == wallet && !wallet.isFinishing());
        assertNotNull(app.backend.tokens.get(UserSession.sessionKey));
        // a message sent to me now is received
        long lily = Accounts.registered(2, "Lily").getLongValue("uid");
        // The IM must be logged in again before a message is delivered to it.
        assertTrue(app.waitUntil(() -> NIMClient.getStatus() == StatusCode.LOGINED, 5000));
        NimStandIn.receive(String.valueOf(lily), MessageBuilder.createTextMessage("", SessionTypeEnum.P2P, "still there?"));
        // The received text must reach the stored messages of the chat with Lily.
        assertTrue(app.waitUntil(() -> MessageDao.loadMessagesByChat(lily, 15).stream().anyMatch(m -> "still there?".equals(m.mediaUrl)), 3000));

        // Going back from the wallet must land on main tabs that are still alive, so the back
        // stack stayed intact.
        wallet.onBackPressed();
        assertTrue(app.screen(), app.waitUntil(() -> app.top() instanceof MainTabUI, 5000));
        assertFalse(app.top().isFinishing());
    }

    @Test
    public void aRefusedLoginDoesNotRepeatTheRequest() {
        JSONObject user = Accounts.signedIn();
        Backend b = Backend.get();
        settle(b);
        b.tokens.clear();
        // With the password changed, the re-login is expected to be refused.
        user.put("pwd", "changed99");   // the password was changed elsewhere
        int mark = b.requests.size();

        EventMessage result = uploadTicket();

        // The result passes when it is anything but TRUE, a null included.
        assertFalse(Boolean.TRUE.equals(result.getFirst()));
        List<String> sent = pathsSince(b, mark);
        // There is exactly one ticket request, so no repeat was sent, yet the login was still
        // tried.
        assertEquals(sent.toString(), 1, sent.stream().filter(p -> p.contains("setFashRegInfo")).count());
        assertTrue(sent.toString(), sent.contains("/apps/user/login.php"));
    }
}
