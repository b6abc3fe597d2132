/*
 * Feeds messages into the app through NimStandIn and checks what the app does with them. The cases
 * are: storing under the sender's chat, vibrating, keeping a video's thumbnail, replacing a
 * withdrawn message, adding a prompt the settings ask for, notifying in the background, ending the
 * session, dropping incomplete custom messages and opening a pushed notice page. Custom messages
 * are JSON with a type number and a result object, sent from a peer's uid or from account 70.
 * Stored rows are read back with MessageDao.loadMessagesByChat(uid, 15); for a text message the
 * text is in mediaUrl.
 */
package com.torleto.client.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;

import com.netease.nimlib.sdk.NimStandIn;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.raldedor.packet.R;
import com.raldedor.packet.Accounts;
import com.torleto.client.config.AppSettings;
import com.torleto.client.platform.im.ChatSystemMessages;
import com.torleto.client.storage.ConfigStore;
import com.torleto.client.storage.MessageDao;
import com.torleto.client.ui.activity.UiNewRegisiterGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.ConfigEndpoints;

/** Messages arriving through the IM, and the server's events carried in custom messages. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {

    @Test
    public void aMessageIsStoredUnderItsChatAndRingsOnArrival() {
        ChatFixture f = ChatFixture.signedIn();
        long lily = Accounts.registered(2, "Lily").getLongValue("uid");
        f.openMessagesTab(0);
        ChatFixture.receive(lily, "first");
        ChatFixture.receive(lily, "second");
        f.app.run(1500);

        // Both texts must be stored in arrival order, each with an unreadCount of 1; rows that do
        // not match are filtered out before the comparison.
        assertEquals("[first, second]", MessageDao.loadMessagesByChat(lily, 15).stream()
                .filter(m -> m.unreadCount == 1).map(m -> m.mediaUrl).collect(java.util.stream.Collectors.toList()).toString());
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // Checks the pattern the vibrator was last given.
        assertArrayEquals(new long[]{700, 100}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void aVideoIsStoredWithTheThumbnailTheImGivesIt() throws Exception {
        ChatFixture f = ChatFixture.signedIn();
        long lily = Accounts.registered(2, "Lily").getLongValue("uid");
        java.io.File clip = new java.io.File(com.torleto.platform.tools.MediaManager.getTempPath("clip.mp4"));
        // Gives VideoAttachment a real, tiny file to point at; it is never played.
        java.nio.file.Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        VideoAttachment video = new VideoAttachment(clip, 640, 360, 3000);
        // The URL is on the test backend's host, and the attachment derives its thumbnail URL from
        // it.
        video.setUrl("https://" + backend.Backend.get().host() + "/files/clip.mp4");
        NimStandIn.receive(String.valueOf(lily), new NimStandIn.Message("", SessionTypeEnum.P2P, MsgTypeEnum.video, video));

        // The stored row's mediaInfo.thumbUrl must equal the thumbnail URL the attachment itself
        // gives.
        assertTrue(f.app.waitUntil(() -> MessageDao.loadMessagesByChat(lily, 15).stream()
                .anyMatch(m -> m.mediaInfo != null && video.getThumbUrl().equals(m.mediaInfo.thumbUrl)), 3000));
    }

    @Test
    public void aMessageTheSenderWithdrawsIsReplacedInTheChatAndTheStore() {
        ChatFixture f = ChatFixture.signedIn();
        long lily = Accounts.registered(2, "Lily").getLongValue("uid");
        f.openChat(lily);
        // receive returns the delivered message, and its uuid is what the withdraw notice names.
        String uuid = NimStandIn.receive(String.valueOf(lily), MessageBuilder.createTextMessage("", SessionTypeEnum.P2P, "sent by mistake")).getUuid();
        assertTrue(f.app.texts(), f.app.waitUntil(() -> f.row("sent by mistake") != null, 3000));

        // what her app sends when she withdraws it
        NimStandIn.receiveCustom(String.valueOf(lily), "{\"type\":100052,\"result\":{\"id\":\"" + uuid + "\",\"uid\":" + lily + "}}");
        String withdrawn = RuntimeEnvironment.getApplication().getString(R.string.chat_withdraw_msg);
        // Both must hold together: the withdrawn text appears and the original row is gone.
        assertTrue(f.app.texts(), f.app.waitUntil(() -> f.row(withdrawn) != null && f.row("sent by mistake") == null, 3000));
        // The store no longer holds the original text either.
        assertEquals(0, MessageDao.loadMessagesByChat(lily, 15).stream().filter(m -> "sent by mistake".equals(m.mediaUrl)).count());
    }

    @Test
    public void aNewChatPartnerGetsThePromptTheServerAsksFor() {
        ConfigEndpoints.settings.put("remindSettings", "0|0|0|0|0|3|1");   // prompt a woman new to the chat
        // This class has no @After, so the finally block clears the settings even when an
        // assertion fails.
        try {
            ChatFixture f = ChatFixture.signedIn();
            long lily = Accounts.registered(2, "Lily").getLongValue("uid");
            ChatFixture.receive(lily, "hi there");
            f.app.run(1500);
            f.openChat(lily);
            // Built by the same method the app uses, so the row is matched on its exact text.
            String prompt = ChatSystemMessages.createPromptMessage(lily, 19).mediaUrl;   // she hasn't her real name verified
            assertTrue(f.app.texts(), f.app.waitUntil(() -> f.row(prompt) != null, 5000));

            // the server stops asking for it: at a start when the settings are due again (half an hour
            // after their last load), a woman's first message gets none
            ConfigEndpoints.settings.clear();
            // 31 minutes back is one minute past the half hour, so the next sign-in loads the
            // settings again.
            AppSettings.putLong("coreDataTime", System.currentTimeMillis() - 31 * 60 * 1000);
            ChatFixture g = ChatFixture.signedIn();
            // The sixth value was 3 from "0|0|0|0|0|3|1"; once it changes, the empty settings have
            // loaded. The return value is ignored.
            g.app.waitUntil(() -> ConfigStore.getSettingsSixthValue() != 3, 3000);   // the settings are loaded
            long ann = Accounts.registered(2, "Ann").getLongValue("uid");
            ChatFixture.receive(ann, "hello");
            String none = ChatSystemMessages.createPromptMessage(ann, 19).mediaUrl;
            // assertFalse on waitUntil waits the full 3 s and expects no prompt row for Ann in
            // that time.
            assertFalse(g.app.waitUntil(() -> MessageDao.loadMessagesByChat(ann, 15).stream().anyMatch(m -> none.equals(m.mediaUrl)), 3000));
        } finally {
            ConfigEndpoints.settings.clear();
        }
    }

    @Test
    public void aMessageWhileTheAppIsInTheBackgroundShowsANotificationNamingItsSender() {
        ChatFixture f = ChatFixture.signedIn();
        long bob = Accounts.registered(1, "Bob").getLongValue("uid");
        long lily = Accounts.registered(2, "Lily").getLongValue("uid");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        ChatFixture.receive(bob, "in front");
        f.app.run(1500);
        // In the foreground, no notification with id 5 is posted.
        assertNull(shadowOf(nm).getNotification(5));

        // Sends the app to the background, so the next message must notify.
        f.app.home();
        ChatFixture.receive(lily, "are you there?");   // her first message: the phone has no profile of her
        f.app.run(1500);
        Notification n = shadowOf(nm).getNotification(5);
        assertNotNull(n);
        // The title must name Lily even though the phone has no profile of her yet.
        assertEquals("New message from Lily", shadowOf(n).getContentTitle().toString());
        assertEquals("Tap to read it", shadowOf(n).getContentText().toString());
    }

    @Test
    public void theServerEndsTheSessionThroughACustomMessage() {
        ChatFixture f = ChatFixture.signedIn();
        // Account 70's message carries only a msg text; the app then ends the session and opens
        // UiNewRegisiterGroup.
        NimStandIn.receiveCustom("70", "{\"type\":100057,\"result\":{\"msg\":\"Signed in elsewhere\"}}");
        assertNotNull(f.app.screen(), f.app.waitFor(UiNewRegisiterGroup.class, 8000));
    }

    @Test
    public void aCustomMessageWithoutItsContentIsDropped() {
        ChatFixture f = ChatFixture.signedIn();
        long lily = Accounts.registered(2, "Lily").getLongValue("uid");
        // Type only, no result object.
        NimStandIn.receiveCustom(String.valueOf(lily), "{\"type\":100000}");
        f.app.run(1000);
        // Neither the notice history nor Lily's chat stores anything.
        assertEquals(0, MessageDao.loadHistoryType110(0, 20).size());
        assertEquals(0, MessageDao.loadMessagesByChat(lily, 15).size());
    }

    @Test
    public void aNoticeTheServerPushesLoadsItsPageWithTheQueryItNames() {
        ChatFixture f = ChatFixture.signedIn();
        String page = "https://" + backend.Backend.get().host() + "/notice/7?id=7&from=push";
        // The page URL goes under the goulk key, and height is given as a string.
        NimStandIn.receiveCustom("70", "{\"type\":100056,\"result\":{\"goulk\":\"" + page + "\",\"height\":\"300\"}}");
        assertTrue(f.app.screen(), f.app.waitUntil(() -> com.torleto.client.ui.MainTabs.shown(com.torleto.client.widget.dialog.WebViewDialog.class) != null, 5000));
        android.webkit.WebView web = com.torleto.client.ui.community.Community.firstOf(
                com.torleto.client.ui.MainTabs.shown(com.torleto.client.widget.dialog.WebViewDialog.class).getWindow().getDecorView(), android.webkit.WebView.class);
        String loaded = shadowOf(web).getLastLoadedUrl();
        // The loaded URL must keep both query parameters of the pushed page.
        assertTrue(loaded, loaded.contains("id=7") && loaded.contains("from=push"));
    }
}
