/*
 * Calls the app's push receivers directly under Robolectric, against the test Backend, and checks
 * two things. First, each token a maker's push SDK reports must land on the signed-in user's
 * server record and be uploaded once per new value. Second, tapping a push whose extras carry
 * dt_uid must end on the chat screen for that uid. Uploads are counted by scanning the backend's
 * request log for the push-info path. A tap is followed by faking a running task, then taking the
 * activity the receiver started and starting it through the AppDriver.
 */
package com.torleto.client.platform.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.mixpush.NIMPushClient;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.torleto.client.ui.MainTabUI;
import com.torleto.client.ui.activity.UiChating;
import com.torleto.client.ui.chat.ChatFixture;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import backend.Backend;

/** The push token reaches the server once, and a tapped push opens its chat. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The stream runs inside a block synchronized on the request list, so it reads the list under
     * the same lock as any code that locks on it to add entries.
     */
    static int uploads(Backend b) {
        synchronized (b.requests) {
            return (int) b.requests.stream().filter(r -> r.contains("/apps/core/updatePushInfo.php")).count();
        }
    }

    @Test
    public void eachMakersTokenIsUploadedOnceAndAgainWhenItChanges() {
        ChatFixture f = ChatFixture.signedIn();
        Application app = RuntimeEnvironment.getApplication();
        JSONObject me = f.app.backend.users.get(f.uid());
        // a token this phone bound before goes up for the new user first
        String bound = PushManager.getPushToken(false);
        // An empty bound token means there is nothing earlier to upload, and the wait ends at
        // once. Otherwise it waits for that token on the record, so the baseline taken next
        // already includes its upload.
        f.app.waitUntil(() -> bound.isEmpty() || bound.equals(me.getString("pushToken")), 3000);
        int before = uploads(f.app.backend);

        // A register result with code 0 and one token argument is the success case. The receiver
        // must store the token on the record, along with the channel type read from PushManager.
        new XiaoMiPushMessageReceiver().onReceiveRegisterResult(app,
                new MiPushCommandMessage("register", Collections.singletonList("mi-token"), 0, ""));
        f.app.waitUntil(() -> "mi-token".equals(me.getString("pushToken")), 3000);
        assertEquals("mi-token", me.getString("pushToken"));
        assertEquals(PushManager.getPushChannelType(), me.getIntValue("pushType"));
        // Reporting the same token again must not send it again: after a fixed second of run time
        // the count is only one above the baseline.
        new XiaoMiPushMessageReceiver().onReceiveRegisterResult(app,
                new MiPushCommandMessage("register", Collections.singletonList("mi-token"), 0, ""));
        f.app.run(1000);
        assertEquals(before + 1, uploads(f.app.backend));

        // The other receivers report three distinct tokens, and each is awaited on the record
        // before the next. The count works out as mi-token once (its repeat skipped) plus hw, mz
        // and vivo once each, which gives before + 4.
        Bundle huawei = new Bundle();
        huawei.putString("belongId", "1");
        new HuaWeiPushMessageReceiver().onToken(app, "hw-token", huawei);
        f.app.waitUntil(() -> "hw-token".equals(me.getString("pushToken")), 3000);
        new MeiZuMiPushMessageReceiver().onRegister(app, "mz-token");
        f.app.waitUntil(() -> "mz-token".equals(me.getString("pushToken")), 3000);
        new VivoPhonePushMessageReceiver().onReceiveRegId(app, "vivo-token");
        f.app.waitUntil(() -> "vivo-token".equals(me.getString("pushToken")), 3000);
        assertEquals("vivo-token", me.getString("pushToken"));
        assertEquals(before + 4, uploads(f.app.backend));

        // a registration the maker refused binds nothing
        new XiaoMiPushMessageReceiver().onReceiveRegisterResult(app,
                new MiPushCommandMessage("register", Collections.singletonList("bad"), 70000001, "refused"));
        // A fixed run is used instead of a wait, because the expected outcome is that nothing
        // happens; the nonzero result code leaves the count at before + 4.
        f.app.run(1000);
        assertEquals(before + 4, uploads(f.app.backend));
    }

    /** The phone's task list has the app's main screen, as when it runs. */
    static void appIsRunning() {
        // A single task whose top activity is MainTabUI is set on the shadow ActivityManager, so
        // code that asks for running tasks finds the main screen on top.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), MainTabUI.class);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** What the app started from outside an activity (a receiver), started as the phone would. */
    static void startWhatTheAppAskedFor(AppDriver driver) {
        // getNextStartedActivity removes the intent it returns. Under Robolectric, a startActivity
        // from a receiver only queues the intent, so the test hands it to the driver itself. With
        // nothing queued this does nothing.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            driver.start(next, -1);
        }
    }

    @Test
    public void tappingAChatPushOpensTheChatWithItsSender() {
        ChatFixture f = ChatFixture.signedIn();
        long lily = Accounts.registered(2, "Lily").getLongValue("uid");
        appIsRunning();
        Map<String, String> extra = new HashMap<>();
        extra.put("dt_uid", String.valueOf(lily));
        // The tap arrives as a MiPushMessage with the second user's uid under dt_uid; the chat
        // that opens must carry the same value as its uid extra.
        new XiaoMiPushMessageReceiver().onNotificationMessageClicked(RuntimeEnvironment.getApplication(),
                new MiPushMessage("Lily", "hello", "", 7, extra));
        startWhatTheAppAskedFor(f.app);
        UiChating chat = f.app.waitFor(UiChating.class, 3000);
        assertNotNull(f.app.screen(), chat);
        assertEquals(lily, chat.getIntent().getLongExtra("uid", 0));
    }

    @Test
    public void tappingAMixedPushOpensTheChatWithItsSender() {
        ChatFixture f = ChatFixture.signedIn();
        long lily = Accounts.registered(2, "Lily").getLongValue("uid");
        appIsRunning();
        NIMPushClient.clickNotification(RuntimeEnvironment.getApplication(), Collections.singletonMap("dt_uid", String.valueOf(lily)));
        // Half a second of run time lets the NIM client's handling of the one-entry payload finish
        // before the started activity is collected.
        f.app.run(500);
        startWhatTheAppAskedFor(f.app);
        UiChating chat = f.app.waitFor(UiChating.class, 3000);
        assertNotNull(f.app.screen(), chat);
        assertEquals(lily, chat.getIntent().getLongExtra("uid", 0));
    }

    @Test
    public void aPushWithoutASenderOpensNoChat() {
        ChatFixture f = ChatFixture.signedIn();
        appIsRunning();
        Map<String, String> extra = new HashMap<>();
        extra.put("dt_cmd", "200000");
        new XiaoMiPushMessageReceiver().onNotificationMessageClicked(RuntimeEnvironment.getApplication(),
                new MiPushMessage("News", "something new", "", 8, extra));
        // With only dt_cmd and no dt_uid in the extras, nothing is started at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void anUmengMessageIsNotifiedAndItsTapOpensTheChat() {
        ChatFixture f = ChatFixture.signedIn();
        long lily = Accounts.registered(2, "Lily").getLongValue("uid");
        // The body extra is the JSON the message service parses: a notification display type,
        // title, text and ticker, and the sender's uid under extra.dt_uid.
        Intent message = new Intent().putExtra("body", "{\"msg_id\":\"m1\",\"display_type\":\"notification\","
                + "\"body\":{\"title\":\"Lily\",\"text\":\"are you free tonight\",\"ticker\":\"Lily\"},"
                + "\"extra\":{\"dt_uid\":\"" + lily + "\"}}");
        UmengPushIntentService service = Robolectric.buildService(UmengPushIntentService.class).create().get();
        service.onMessage(service, message);

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification must show the message text. Its content intent, unwrapped
        // from the PendingIntent, is then started as the tap and must open the sender's chat.
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("are you free tonight", shadowOf(shown).getContentText().toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        f.app.start(tap, -1);
        UiChating chat = f.app.waitFor(UiChating.class, 5000);
        assertNotNull(f.app.screen(), chat);
        assertEquals(lily, chat.getIntent().getLongExtra("uid", 0));
    }
}
