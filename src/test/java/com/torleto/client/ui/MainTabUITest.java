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
        assertEquals(0, tabs.main.getBottomMenu().selectedTab);
        assertTrue(tabs.app.texts(), tabs.app.texts().contains("Messages"));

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
        tabs.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(null, shadowOf(tabs.main).peekNextStartedActivity());
        tabs.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(tabs.main).peekNextStartedActivity();
        assertTrue(String.valueOf(home), home != null && home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(tabs.main.isFinishing() == false);
    }

    @Test
    public void aBackAfterTheExitWindowOnlyShowsTheHintAgain() {
        MainTabs tabs = MainTabs.open();
        tabs.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tabs.app.run(2000);
        tabs.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(null, shadowOf(tabs.main).peekNextStartedActivity());
    }

    @Test
    public void theCommandBusSelectsATabAndIgnoresAnUnknownCommand() {
        MainTabs tabs = MainTabs.open();
        Intent select = new Intent();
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
}
