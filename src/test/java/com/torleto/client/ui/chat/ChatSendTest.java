/*
 * Exercises a one-to-one chat through its UI. Each test signs in, registers a peer, opens the chat
 * and types, taps or long-presses there. It then checks the messages handed to the IM (lastSent),
 * the rows on screen and the messages MessageDao stored with their sendStatus. The resend tests
 * set the IM to a broken or syncing status and send, then restore the status or relaunch the app.
 * They expect status 4 on the stored message while it is held and 1 once it has gone out. pick
 * clicks an entry in a message's menu dialog and pickFirst chooses a gallery picture; ChatPayTest
 * uses pickFirst too.
 */
package com.torleto.client.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.NimStandIn;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.model.DialogButton;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.platform.im.ChatSystemMessages;
import com.torleto.client.storage.MessageDao;
import com.torleto.client.ui.activity.ImageSelect.ImageSelectGridActivity;
import com.torleto.client.ui.activity.UiChating;
import com.torleto.client.ui.activity.UiShowUserInfo;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.ui.community.Community;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.netease.nimlib.sdk.StatusCode;


import java.util.Arrays;
import java.util.List;

/** A one-to-one chat, its message kinds and the actions on a message. */
@RunWith(RobolectricTestRunner.class)
public class ChatSendTest {

    static IMMessage lastSent() {
        List<IMMessage> sent = NimStandIn.sentMessages();
        // Returns null when the IM has not been handed any message yet.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void textWithAnEmojiGoesToThePeerAndShowsInTheChat() {
        ChatFixture f = ChatFixture.signedIn();
        long peer = Accounts.registered(2, "Lily").getLongValue("uid");
        f.openChat(peer);

        f.app.top().findViewById(R.id.view_chating_button_face).performClick();
        f.app.run(300);
        // The emoji grid is the first GridView inside the emoji keyboard layout.
        GridView faces = (GridView) ChatFixture.findClass(f.app.top().findViewById(R.id.keyboard_layout_emoji), GridView.class);
        // Clicks the face at position 2, whose tag goes into the input ahead of the typed words.
        faces.performItemClick(faces.getChildAt(2), 2, 2);
        f.send(" hello Lily");

        IMMessage sent = lastSent();
        assertEquals(String.valueOf(peer), sent.getSessionId());
        // The face's tag and the typed words travel together as one text message.
        assertEquals("[03] hello Lily", sent.getContent());
        assertNotNull(f.app.texts(), f.row("hello Lily"));
        // Exactly one stored message in the chat holds this text with sendStatus 1.
        assertEquals(1, MessageDao.loadMessagesByChat(peer, 15).stream().filter(m -> "[03] hello Lily".equals(m.mediaUrl) && m.sendStatus == 1).count());
    }

    @Test
    public void theChatOpenedFromAProfileIsTitledWithThePeersName() {
        ChatFixture f = ChatFixture.signedIn();
        long peer = Accounts.registered(2, "Lily").getLongValue("uid");
        // Opens the peer's profile through the deep-link router, then waits until its chat button
        // is shown.
        DeepLinkRouter.navigate(f.app.top(), ServerTag.open_userInfo, IntentFactory.idIndexIntent(peer, 0));
        assertTrue(f.app.screen(), f.app.waitUntil(() -> f.app.top() instanceof UiShowUserInfo
                && f.app.top().findViewById(R.id.btn_chat) != null && f.app.top().findViewById(R.id.btn_chat).isShown(), 10000));
        // A second more lets the profile finish loading before the click.
        f.app.run(1000);
        f.app.top().findViewById(R.id.btn_chat).performClick();
        assertNotNull(f.app.screen(), f.app.waitFor(UiChating.class, 5000));
        f.app.run(1000);
        // The title bar shows the name from her profile.
        assertEquals("Lily", ((TextView) f.app.top().findViewById(R.id.bar_title_text)).getText().toString());
    }

    @Test
    public void aChatWithAUserNotStoredYetIsTitledWithHerNameFromTheServer() {
        ChatFixture f = ChatFixture.signedIn();
        long peer = Accounts.registered(2, "Lily").getLongValue("uid");
        f.openChat(peer);
        TextView title = f.app.top().findViewById(R.id.bar_title_text);
        // No local record of her exists before the chat opens, so her name arrives from the
        // server; the test waits up to 5 seconds for it.
        assertTrue(f.app.texts(), f.app.waitUntil(() -> "Lily".equals(title.getText().toString()), 5000));
    }

    @Test
    public void withdrawCopyAndDeleteFromTheMessageMenu() {
        ChatFixture f = ChatFixture.signedIn();
        long peer = Accounts.registered(2, "Lily").getLongValue("uid");
        f.openChat(peer);
        f.send("first words");
        f.send("oops wrong");

        // withdraw: the peer is told which message to take back, the row says it was withdrawn
        String uuid = lastSent().getUuid();
        // A long-press opens the message's menu dialog.
        f.row("oops wrong").performLongClick();
        pick(f.app, RuntimeEnvironment.getApplication().getString(R.string.chating_item_menu_withdraw));
        String withdrawn = RuntimeEnvironment.getApplication().getString(R.string.chat_withdraw_msg);
        // The wait's result is not checked here, because the assertions below decide.
        f.app.waitUntil(() -> f.row(withdrawn) != null, 2000);
        String notice = lastSent().getAttachment().toJson(false);
        // The notice sent to the peer holds the expected number and the uuid of the message taken
        // back.
        assertTrue(notice, notice.contains("100052") && notice.contains(uuid));
        // The original text is gone, and the row shows the withdrawn note instead.
        assertNull(f.row("oops wrong"));
        assertNotNull(f.app.texts(), f.row(withdrawn));

        // copy
        f.row("first words").performLongClick();
        pick(f.app, RuntimeEnvironment.getApplication().getString(R.string.chating_item_menu_copy));
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the message's text on the system clipboard.
        assertEquals("first words", clip.getText().toString());

        // delete
        f.row("first words").performLongClick();
        pick(f.app, RuntimeEnvironment.getApplication().getString(R.string.chating_item_menu_del));
        f.app.run(500);
        assertNull(f.row("first words"));
        // Delete removes the message from the screen and from storage.
        assertEquals(0, MessageDao.loadMessagesByChat(peer, 15).stream().filter(m -> "first words".equals(m.mediaUrl)).count());
    }

    @Test
    public void aMessageThatFailedWhileTheImWasDownGoesOutWhenItIsBack() {
        ChatFixture f = ChatFixture.signedIn();
        long peer = Accounts.registered(2, "Lily").getLongValue("uid");
        f.openChat(peer);
        // With the network down, the send below cannot reach the IM.
        NimStandIn.setStatus(StatusCode.NET_BROKEN);
        f.app.run(300);
        int before = NimStandIn.sentMessages().size();
        f.send("are you there");

        // Nothing was handed to the IM, and the message is stored with sendStatus 4.
        assertEquals(before, NimStandIn.sentMessages().size());
        assertEquals(4, MessageDao.loadMessagesByChat(peer, 15).stream().filter(m -> "are you there".equals(m.mediaUrl)).findFirst().get().sendStatus);
        f.row("are you there").performLongClick();
        f.app.run(300);
        // Its menu offers resend, and the dialog is dismissed without using it.
        assertTrue(f.app.texts(), f.app.texts().contains(RuntimeEnvironment.getApplication().getString(R.string.chating_item_menu_resend)));
        AppDriver.dialog().dismiss();

        NimStandIn.setStatus(StatusCode.LOGINED);
        // Once logged in again, 1.5 seconds of run time lets the app send the message by itself,
        // after which it is stored with sendStatus 1.
        f.app.run(1500);
        assertEquals("are you there", lastSent().getContent());
        assertEquals(1, MessageDao.loadMessagesByChat(peer, 15).stream().filter(m -> "are you there".equals(m.mediaUrl)).findFirst().get().sendStatus);
    }

    @Test
    public void everyMessageThatFailedWhileTheImWasSyncingGoesOutWhenItIsBack() {
        ChatFixture f = ChatFixture.signedIn();
        long peer = Accounts.registered(2, "Lily").getLongValue("uid");
        f.openChat(peer);
        NimStandIn.setStatus(StatusCode.SYNCING);   // the app hands the messages over, the IM fails them
        f.app.run(300);
        List<String> tries = Arrays.asList("first try", "second try");
        f.send(tries.get(0));
        f.send(tries.get(1));
        // Both texts are stored with sendStatus 4 after the IM failed them.
        assertEquals(2, MessageDao.loadMessagesByChat(peer, 15).stream().filter(m -> tries.contains(m.mediaUrl) && m.sendStatus == 4).count());

        NimStandIn.setStatus(StatusCode.LOGINED);
        f.app.run(1500);
        // Once the IM is back, both texts appear among the sent messages and both are stored with
        // sendStatus 1.
        assertEquals(2, NimStandIn.sentMessages().stream().filter(m -> tries.contains(m.getContent())).count());
        assertEquals(2, MessageDao.loadMessagesByChat(peer, 15).stream().filter(m -> tries.contains(m.mediaUrl) && m.sendStatus == 1).count());
    }

    @Test
    public void aMessageThatFailedBeforeTheAppWasClosedGoesOutAtItsNextStart() {
        ChatFixture f = ChatFixture.signedIn();
        long peer = Accounts.registered(2, "Lily").getLongValue("uid");
        f.openChat(peer);
        NimStandIn.setStatus(StatusCode.NET_BROKEN);
        f.app.run(300);
        f.send("call me later");
        // The failed message is stored with status 4 before the app ends.
        assertEquals(4, MessageDao.loadMessagesByChat(peer, 15).stream().filter(m -> "call me later".equals(m.mediaUrl)).findFirst().get().sendStatus);

        // The login's background work finishes before the relaunch.
        ChatFixture.settle();
        AppDriver app = AppDriver.launch();
        // After a fresh launch, the test waits up to 15 seconds for the stored message to go out
        // on its own.
        assertTrue(app.screen(), app.waitUntil(() -> lastSent() != null && "call me later".equals(lastSent().getContent()), 15000));
    }

    @Test
    public void aMessageOlderThanTwoMinutesCanNoLongerBeWithdrawn() {
        ChatFixture f = ChatFixture.signedIn();
        long peer = Accounts.registered(2, "Lily").getLongValue("uid");
        ChatMessageData old = ChatSystemMessages.createSessionMessage(peer, 0L, 0L, "said long ago");
        // The duration field gets the current epoch second minus 180, past the two minutes in the
        // test's name, and the message is marked as sent.
        old.duration = System.currentTimeMillis() / 1000 - 180;
        old.sendStatus = 1;
        // The message is saved before the chat opens, so the chat loads it as an existing row.
        MessageDao.saveMessage(old);
        f.openChat(peer);
        f.row("said long ago").performLongClick();
        f.app.run(300);
        assertTrue(f.app.texts(), f.app.texts().contains(RuntimeEnvironment.getApplication().getString(R.string.chating_item_menu_del)));
        // Its menu offers delete but not withdraw.
        assertFalse(f.app.texts(), f.app.texts().contains(RuntimeEnvironment.getApplication().getString(R.string.chating_item_menu_withdraw)));
    }

    @Test
    public void holdToTalkRecordsAndSendsAVoiceMessage() {
        ChatFixture f = ChatFixture.signedIn();
        long peer = Accounts.registered(2, "Lily").getLongValue("uid");
        f.openChat(peer);
        // Switches the input to hold-to-talk.
        f.app.top().findViewById(R.id.view_chating_button_sound).performClick();
        View talk = f.app.top().findViewById(R.id.layout_sound_recording);
        // Presses at (10, 10), lets three seconds of run time pass, releases, then allows 1.5
        // seconds for the recording to be sent.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        f.app.run(3000);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        f.app.run(1500);
        IMMessage sent = lastSent();
        assertEquals(MsgTypeEnum.audio, sent.getMsgType());
        assertEquals(String.valueOf(peer), sent.getSessionId());
        // The attachment's duration is in milliseconds, and its whole seconds are only required to
        // fall within 1 to 9 rather than equal 3.
        long seconds = ((AudioAttachment) sent.getAttachment()).getDuration() / 1000;
        assertTrue(String.valueOf(seconds), seconds >= 1 && seconds < 10);
        // The row shows the seconds followed by a double quote, such as 3" for three seconds.
        assertNotNull(f.app.texts(), f.row(seconds + "\""));
    }

    @Test
    public void aPictureAndAPrivatePhotoFromTheGallery() throws Exception {
        ChatFixture f = ChatFixture.signedIn();
        // Puts two 400 by 300 pictures on the device for the gallery.
        Community.picturesOnDevice(2, 400, 300);
        long peer = Accounts.registered(2, "Lily").getLongValue("uid");
        f.openChat(peer);

        f.menu(R.string.chating_ico_menu_photo);
        pickFirst(f.app);
        // Waits for an image message to the peer, which must also carry an attachment URL.
        assertTrue(f.app.waitUntil(() -> lastSent() != null && lastSent().getMsgType() == MsgTypeEnum.image
                && String.valueOf(peer).equals(lastSent().getSessionId()), 5000));
        // The picture's uuid tells the private photo's message apart below.
        String picture = lastSent().getUuid();
        assertNotNull(((ImageAttachment) lastSent().getAttachment()).getUrl());

        f.menu(R.string.chat_private_photo_btn);
        pickFirst(f.app);
        // A new uuid means the private photo went out; it is also an image, and its row shows the
        // sender's private-photo text.
        assertTrue(f.app.waitUntil(() -> !picture.equals(lastSent().getUuid()), 5000));
        assertEquals(MsgTypeEnum.image, lastSent().getMsgType());
        assertNotNull(f.app.texts(), f.row(RuntimeEnvironment.getApplication().getString(R.string.chat_private_photo_msg_me)));
    }

    /** Picks the first picture in the gallery screen the chat opened (after its camera cell). */
    static void pickFirst(AppDriver app) {
        Activity picker = app.waitFor(ImageSelectGridActivity.class, 5000);
        // More than one child means at least one picture sits next to the camera cell, and the
        // first child of child 1 is then clicked.
        app.waitUntil(() -> ((RecyclerView) picker.findViewById(R.id.recycler)).getChildCount() > 1, 5000);
        ((ViewGroup) ((RecyclerView) picker.findViewById(R.id.recycler)).getChildAt(1)).getChildAt(0).performClick();
        // The picker closes back to the chat, and 1.5 seconds lets the send run.
        app.waitUntil(() -> app.top() instanceof UiChating, 5000);
        app.run(1500);
    }

    /** Clicks the item with the text in the showing list dialog. */
    static void pick(AppDriver app, String item) {
        // Gives the dialog a moment to show before its list is searched.
        app.run(300);
        ListView list = (ListView) ChatFixture.findClass(AppDriver.dialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            // Matches each item's DialogButton message against the text exactly.
            if (item.equals(((DialogButton) list.getItemAtPosition(i)).message)) {
                list.performItemClick(list.getChildAt(i), i, i);
                app.run(300);
                return;
            }
        }
        // When nothing matches, the test fails and lists the texts on screen.
        throw new AssertionError("no " + item + " in " + app.texts());
    }
}
