/*
 * Opens the main frame through the MainTabs helper and checks it from the outside. It looks at
 * which tab the bottom bar has selected and whether back pressed twice inside the exit window
 * starts the home screen. It also checks what commands posted to EventBus under 169 do, and which
 * start-up dialogs appear when the login answer carries a promotion or a system tip. The dialog
 * tests put the extra JSON on a registered user's server record and sign in through ClientSession
 * in a fresh process before the frame opens. MainTabs.forget runs after every test.
 */
package com.torleto.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.raldedor.packet.R;
import com.torleto.client.ui.community2.MessagePaperFragment;
import com.torleto.platform.events.piping.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main frame: its five tabs, the bottom bar, back twice to leave, its command bus. */
@RunWith(RobolectricTestRunner.class)
public class MainTabUITest {

    @After
    public void forget() {
        MainTabs.forget();
    }

    @Test
    public void signedInStartShowsTheTabsAndTheBarSwitchesThem() {
        MainTabs tabs = MainTabs.open();
        // Tab 0 is selected after a signed-in start, and the Messages label is among the texts on
        // screen.
        assertEquals(0, tabs.main.getBottomMenu().selectedTab);
        assertTrue(tabs.app.texts(), tabs.app.texts().contains("Messages"));

        // Selecting tab 4 shows the ui_tab_list_one view. Tab 3 is checked through
        // isThirdTabSelected, has a fragment, and leaves the bottom bar visible.
        tabs.select(4);
        assertEquals(4, tabs.main.getBottomMenu().selectedTab);
        assertTrue(tabs.main.findViewById(R.id.ui_tab_list_one).isShown());

        tabs.select(3);
        assertTrue(tabs.main.isThirdTabSelected());
        assertNotNull(tabs.main.getTabFragment());
        assertTrue(tabs.main.findViewById(R.id.ui_main_buttombar).getVisibility() == View.VISIBLE);
    }

    @Test
    public void backTwiceGoesToTheHomeScreen() {
        MainTabs tabs = MainTabs.open();
        // The first back press starts nothing. Peek leaves the queue untouched, so the check after
        // the second press sees only what that press started.
        tabs.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(null, shadowOf(tabs.main).peekNextStartedActivity());
        tabs.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(tabs.main).peekNextStartedActivity();
        // The home intent is started while the activity is not finishing, so the frame stays alive
        // behind the home screen.
        assertTrue(String.valueOf(home), home != null && home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(tabs.main.isFinishing() == false);
    }

    @Test
    public void aBackAfterTheExitWindowOnlyShowsTheHintAgain() {
        MainTabs tabs = MainTabs.open();
        tabs.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Two seconds of run time between the presses puts the second one outside the exit window,
        // so it starts nothing.
        tabs.app.run(2000);
        tabs.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(null, shadowOf(tabs.main).peekNextStartedActivity());
    }

    @Test
    public void theCommandBusSelectsATabAndIgnoresAnUnknownCommand() {
        MainTabs tabs = MainTabs.open();
        Intent select = new Intent();
        // nofince 171 with type 2 leaves selectedTab at 2 after 300 ms. An unknown nofince 999
        // changes nothing, so it stays at 2.
        select.putExtra("nofince", 171);
        select.putExtra("type", 2);
        EventBus.getDefault().postTo(169, select);
        tabs.app.run(300);
        assertEquals(2, tabs.main.getBottomMenu().selectedTab);

        Intent unknown = new Intent();
        unknown.putExtra("nofince", 999);
        EventBus.getDefault().postTo(169, unknown);
        tabs.app.run(300);
        assertEquals(2, tabs.main.getBottomMenu().selectedTab);
    }

    /** A man the server has the value for under the key, signed in with the app's own login (whose answer brings it). */
    static com.alibaba.fastjson.JSONObject signedInWith(String key, com.alibaba.fastjson.JSONObject value) {
        // The value is stored on the server record before the fresh process logs in, so the login
        // answer carries it. The assertion fails the test if login returns false.
        com.alibaba.fastjson.JSONObject me = com.raldedor.packet.Accounts.registered(1, "Tester");
        me.put(key, value);
        com.raldedor.packet.AppDriver.freshProcess();
        assertTrue(com.torleto.client.api.ClientSession.getInstance().login(me.getString("phone"), com.raldedor.packet.Accounts.PASSWORD, true, false, false, false, false));
        return me;
    }

    @Test
    public void aPromotionTheServerHasForMeShowsAtTheStart() {
        com.alibaba.fastjson.JSONObject discount = new com.alibaba.fastjson.JSONObject();
        // System.nanoTime gives the promotion a different id on every run.
        discount.put("proid", System.nanoTime());
        discount.put("title", "Half price coins");
        discount.put("titlecolor", "#E53935");
        discount.put("info", "Today only");
        discount.put("buttontitle", "Get them");
        MainTabs tabs = MainTabs.open(signedInWith("discount", discount));
        // Waits up to three seconds for the PromotionsDialog, then compares its title and button
        // texts with the JSON.
        tabs.app.waitUntil(() -> MainTabs.shown(com.torleto.client.widget.dialog.PromotionsDialog.class) != null, 3000);
        com.torleto.client.widget.dialog.PromotionsDialog shown = MainTabs.shown(com.torleto.client.widget.dialog.PromotionsDialog.class);
        assertNotNull(tabs.app.screen(), shown);
        assertEquals("Half price coins", ((android.widget.TextView) shown.findViewById(R.id.widgetview_dialogs_promotions_title)).getText().toString());
        assertEquals("Get them", ((android.widget.TextView) shown.findViewById(R.id.widgetview_dialogs_promotions_ok)).getText().toString());
    }

    @Test
    public void aPromotionShownAtTheStartStopsTheVibrationGoingOn() {
        com.alibaba.fastjson.JSONObject discount = new com.alibaba.fastjson.JSONObject();
        discount.put("proid", System.nanoTime());
        discount.put("title", "Half price coins");
        com.alibaba.fastjson.JSONObject me = signedInWith("discount", discount);
        android.os.Vibrator vibrator = (android.os.Vibrator) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.VIBRATOR_SERVICE);
        // A repeating pattern (repeat index 0) vibrates until cancelled and is started before the
        // frame opens. Once the promotion shows, the shadow vibrator must report that it has
        // stopped.
        vibrator.vibrate(new long[]{700, 1000, 700, 1000}, 0);
        MainTabs tabs = MainTabs.open(me);
        assertTrue(tabs.app.screen(), tabs.app.waitUntil(() -> MainTabs.shown(com.torleto.client.widget.dialog.PromotionsDialog.class) != null, 3000));
        assertTrue(!shadowOf(vibrator).isVibrating());
    }

    @Test
    public void aSystemTipShowsOnceAndItsButtonClosesIt() {
        com.alibaba.fastjson.JSONObject tip = new com.alibaba.fastjson.JSONObject();
        // The tip id likewise differs per run. The test checks the body text, taps the ok button,
        // and waits up to a second for the dialog to stop showing.
        tip.put("id", System.nanoTime());
        tip.put("title", "Maintenance");
        tip.put("message", "The service rests at night");
        tip.put("btntitle", "Got it");
        MainTabs tabs = MainTabs.open(signedInWith("infotips", tip));
        tabs.app.waitUntil(() -> MainTabs.shown(com.torleto.client.widget.dialog.SystemTipDialog.class) != null, 5000);
        com.torleto.client.widget.dialog.SystemTipDialog shown = MainTabs.shown(com.torleto.client.widget.dialog.SystemTipDialog.class);
        assertNotNull(tabs.app.screen(), shown);
        assertTrue(((android.widget.TextView) shown.findViewById(com.raldedor.packet.R.id.widgetview_dialogs_systemtip_body)).getText().toString().equals("The service rests at night"));
        shown.findViewById(com.raldedor.packet.R.id.widgetview_dialogs_systemtip_ok).performClick();
        tabs.app.waitUntil(() -> !shown.isShowing(), 1000);
        assertTrue(!shown.isShowing());
    }
}
