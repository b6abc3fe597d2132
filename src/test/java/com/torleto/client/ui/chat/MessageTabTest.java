/*
 * Checks the message tab of MainTabUI: conversation rows with their latest message and unread
 * badge, the say-hello row that gathers strangers' greetings, the comment and praise notice pages,
 * and an app account's row. Tests pick a page with f.openMessagesTab(index), deliver messages with
 * ChatFixture.receive or NimStandIn.receiveCustom, and run the looper so the lists refresh. A row
 * is reached two parents up from the TextView that shows its message.
 */
package com.torleto.client.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.netease.nimlib.sdk.NimStandIn;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.R;
import com.torleto.client.ui.MainTabUI;
import com.torleto.client.ui.activity.UiChating;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The message tab, its conversation list and its notice lists. */
@RunWith(RobolectricTestRunner.class)
public class MessageTabTest {

    @Test
    public void conversationsShowTheLatestMessageWithItsUnreadCountAndOpenTheChat() {
        ChatFixture f = ChatFixture.signedIn();
        long lily = Accounts.registered(2, "Lily").getLongValue("uid");
        long rose = Accounts.registered(2, "Rose").getLongValue("uid");
        f.openChat(lily);
        // Writing to Lily first keeps her later reply out of the say-hello row, where Rose's
        // greeting goes.
        f.send("hi Lily");
        f.app.top().findViewById(R.id.bar_title_action_back).performClick();
        f.app.waitFor(MainTabUI.class, 2000);
        f.openMessagesTab(0);

        ChatFixture.receive(lily, "hello back");
        ChatFixture.receive(rose, "hello stranger");
        f.app.run(1500);
        // The message text sits two levels inside its row, so two getParent calls reach the row.
        View lilyRow = (View) f.shown("hello back").getParent().getParent();
        assertEquals("1", ((TextView) lilyRow.findViewById(R.id.tv_message_unread)).getText().toString());
        // a stranger's greeting goes to the say-hello row
        View helloRow = (View) f.shown("hello stranger").getParent().getParent();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.system_user_sayhello),
                ((TextView) helloRow.findViewById(R.id.tv_message_name)).getText().toString());
        // The tab badge adds the unread counts up: Lily's one plus Rose's one make 2.
        assertEquals("2", ((TextView) f.app.top().findViewById(R.id.widgettview_tabbuttombar_3_num)).getText().toString());

        // Opening the chat marks Lily's message as read.
        lilyRow.performClick();
        assertNotNull(f.app.waitFor(UiChating.class, 3000));
        f.app.run(1000);
        assertNotNull(f.row("hello back"));
        f.app.top().findViewById(R.id.bar_title_action_back).performClick();
        f.app.waitFor(MainTabUI.class, 2000);
        // The run lets the list refresh after the return; the row must be found again, and its
        // badge is now GONE.
        f.app.run(1000);
        lilyRow = (View) f.shown("hello back").getParent().getParent();
        assertEquals(View.GONE, lilyRow.findViewById(R.id.tv_message_unread).getVisibility());
    }

    @Test
    public void praiseAndCommentNoticesShowOnTheirPages() {
        ChatFixture f = ChatFixture.signedIn();
        long lily = Accounts.registered(2, "Lily").getLongValue("uid");
        f.openMessagesTab(0);
        // createAt is given in seconds, so milliseconds are divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        // Shared by both notices: the sender's uid, the time and the sender's profile with the
        // name "Lily" that the pages show.
        String who = "\"uid\":" + lily + ",\"createAt\":" + now + ",\"userInfo\":{\"uid\":" + lily + ",\"nickName\":\"Lily\"}";
        // This notice carries the text "nice photo", which must show on page 3.
        NimStandIn.receiveCustom(String.valueOf(lily), "{\"type\":100000,\"result\":{\"id\":7,\"content\":\"nice photo\",\"dataId\":5," + who + "}}");
        // Its dataInfo names the signed-in user as owner; it must show on page 2 with Lily's name
        // and the praise tag.
        NimStandIn.receiveCustom(String.valueOf(lily), "{\"type\":100010,\"result\":{\"id\":8,\"dataId\":6," + who
                + ",\"dataInfo\":{\"id\":6,\"uid\":" + f.uid() + "}}}");
        f.app.run(1500);

        f.openMessagesTab(2);
        assertNotNull(f.app.texts(), f.shown("Lily"));
        assertNotNull(f.app.texts(), f.shown(RuntimeEnvironment.getApplication().getString(R.string.comment_title_tag_praise_paper)));
        f.openMessagesTab(3);
        assertNotNull(f.app.texts(), f.shown("nice photo"));
    }

    @Test
    public void theAvatarOfAnAppAccountOpensNoProfile() {
        ChatFixture f = ChatFixture.signedIn();
        f.openMessagesTab(0);
        // Account 70 is the sender the other tests also use for the app's own messages.
        ChatFixture.receive(70, "welcome to the app");
        f.app.run(1500);
        View row = (View) f.shown("welcome to the app").getParent().getParent();
        // Tapping this row's avatar opens no profile, so MainTabUI stays on top.
        row.findViewById(R.id.iv_message_header).performClick();
        f.app.run(500);
        assertTrue(f.app.top() instanceof MainTabUI);
        // The row itself still opens the chat.
        row.performClick();
        assertNotNull(f.app.waitFor(UiChating.class, 3000));
    }
}
