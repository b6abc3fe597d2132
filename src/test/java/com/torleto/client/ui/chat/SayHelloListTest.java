/*
 * Checks the list that gathers strangers' greetings, opened from the message tab's say-hello row
 * into an EntityActivity, and the praise list opened through ViewNavigator. Greetings come from
 * freshly registered accounts the signed-in user never wrote to, so they share one row in the tab.
 * Rows are found two parents up from their text, both in the tab and in the list. The tests check
 * that a tap opens the chat, a long press opens a menu instead, deleting the last greeting closes
 * the list and empties the store, and a praise notice shows who praised.
 */
package com.torleto.client.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.netease.nimlib.sdk.NimStandIn;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.storage.MessageDao;
import com.torleto.client.ui.MainTabUI;
import com.torleto.client.ui.activity.UiChating;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.EntityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The say-hello list (strangers' greetings) and the praise list. */
@RunWith(RobolectricTestRunner.class)
public class SayHelloListTest {

    @Test
    public void strangersGreetingsAreListedTogetherAndOpenTheirChats() {
        ChatFixture f = ChatFixture.signedIn();
        long rose = Accounts.registered(2, "Rose").getLongValue("uid");
        long mia = Accounts.registered(2, "Mia").getLongValue("uid");
        f.openMessagesTab(0);
        ChatFixture.receive(rose, "hi from Rose");
        ChatFixture.receive(mia, "hi from Mia");
        f.app.run(1500);

        ((View) f.shown("hi from Mia").getParent().getParent()).performClick();
        assertNotNull(f.app.waitFor(EntityActivity.class, 3000));
        f.app.run(1000);
        // The list holds Rose's greeting as well, though the tab row showed only Mia's.
        assertNotNull(f.app.texts(), f.shown("hi from Rose"));
        ((View) f.shown("hi from Rose").getParent().getParent()).performClick();
        assertNotNull(f.app.waitFor(UiChating.class, 3000));
        f.app.run(1000);
        assertNotNull(f.row("hi from Rose"));
    }

    @Test
    public void deletingTheLastGreetingClosesTheListAndItsRow() {
        ChatFixture f = ChatFixture.signedIn();
        long rose = Accounts.registered(2, "Rose").getLongValue("uid");
        f.openMessagesTab(0);
        ChatFixture.receive(rose, "hi from Rose");
        f.app.run(1500);
        ((View) f.shown("hi from Rose").getParent().getParent()).performClick();
        f.app.waitFor(EntityActivity.class, 3000);
        f.app.run(1000);

        ((View) f.shown("hi from Rose").getParent().getParent()).performLongClick();
        // ChatSendTest.pick chooses the delete entry from the long-press menu, and the next line
        // confirms it.
        ChatSendTest.pick(f.app, RuntimeEnvironment.getApplication().getString(R.string.chat_menu_delete));
        AppDriver.dialog().findViewById(R.id.dialogs_btn_ok_layout).performClick();
        // With no greeting left, the list closes back to MainTabUI, and the say-hello row goes
        // too.
        assertNotNull(f.app.waitFor(MainTabUI.class, 3000));
        f.app.run(1000);
        assertEquals(0, MessageDao.loadMessagesByChat(rose, 15).size());
        assertNull(f.app.texts(), f.shown("hi from Rose"));
    }

    @Test
    public void aLongPressOnAGreetingOpensItsMenuAndNotItsChat() {
        ChatFixture f = ChatFixture.signedIn();
        long rose = Accounts.registered(2, "Rose").getLongValue("uid");
        f.openMessagesTab(0);
        ChatFixture.receive(rose, "hi from Rose");
        f.app.run(1500);
        ((View) f.shown("hi from Rose").getParent().getParent()).performClick();
        f.app.waitFor(EntityActivity.class, 3000);
        f.app.run(1000);

        View row = (View) f.shown("hi from Rose").getParent().getParent();
        // A real down and up pair is sent, with the same down time, so the view's own long-press
        // timer fires and the click that would follow a short tap is tested.
        long down = SystemClock.uptimeMillis();                    // the finger rests on the row, then lifts
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, row.getHeight() / 2f, 0));
        // Running past the long-press timeout, with 300 ms to spare, lets the timer fire before
        // the finger lifts.
        f.app.run(ViewConfiguration.getLongPressTimeout() + 300);
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, row.getWidth() / 2f, row.getHeight() / 2f, 0));
        f.app.run(1000);
        // The lift after a long press must not open the chat; the menu dialog shows instead.
        assertNull(f.app.screen(), f.app.top(UiChating.class));
        assertNotNull(f.app.screen(), AppDriver.dialog());
    }

    @Test
    public void thePraiseListShowsWhoPraisedWhat() {
        ChatFixture f = ChatFixture.signedIn();
        long lily = Accounts.registered(2, "Lily").getLongValue("uid");
        // A praise notice whose dataInfo names the signed-in user as owner, with Lily's profile
        // for the name shown.
        NimStandIn.receiveCustom(String.valueOf(lily), "{\"type\":100010,\"result\":{\"id\":8,\"dataId\":6,\"uid\":" + lily
                + ",\"createAt\":" + System.currentTimeMillis() / 1000 + ",\"userInfo\":{\"uid\":" + lily + ",\"nickName\":\"Lily\"},"
                + "\"dataInfo\":{\"id\":6,\"uid\":" + f.uid() + "}}}");
        f.app.run(1000);
        // Opens the praise list directly, with no extra data.
        ViewNavigator.getInstance().startView(ViewType.VChatPraiseList, f.app.top(), null);
        assertNotNull(f.app.waitFor(EntityActivity.class, 3000));
        f.app.run(1000);
        assertNotNull(f.app.texts(), f.shown("Lily"));
        assertNotNull(f.app.texts(), f.shown(RuntimeEnvironment.getApplication().getString(R.string.comment_title_tag_praise_paper)));
    }
}
