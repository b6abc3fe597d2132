/*
 * Opens the guide pager over the main tabs with an "appGoTo" extra and checks what its Enter
 * button does with it. Each test first selects tab 4, so a switch to tab 0 shows that the "main"
 * target was followed, and staying on tab 4 shows that a null target only closes the guide. Back
 * is sent straight to the guide's onKeyDown, and the guide must not finish. MainTabs.forget runs
 * after each test to drop the tabs that the next test would otherwise reuse.
 */
package com.torleto.client.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.torleto.client.ui.MainTabs;
import com.torleto.client.ui.activity.UiSplash;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The guide pager: its button goes to the main tabs when asked to, and back waits for it. */
@RunWith(RobolectricTestRunner.class)
public class SplashPageTest {

    @After
    public void forget() {
        MainTabs.forget();
    }

    UiSplash openGuide(MainTabs tabs, String goTo) {
        Intent extras = new Intent();
        extras.putExtra("appGoTo", goTo);
        // The intent only carries the extra; ViewNavigator builds the real one for VAppPreview
        // from tabs.main.
        ViewNavigator.getInstance().startView(ViewType.VAppPreview, tabs.main, extras);
        // Gives null if no guide shows within 3000 ms, which the first assertion checks.
        return tabs.app.waitFor(UiSplash.class, 3000);
    }

    @Test
    public void enterGoesToTheMainTabsAndBackWaitsForIt() {
        MainTabs tabs = MainTabs.open();
        tabs.select(4);
        UiSplash guide = openGuide(tabs, "main");
        assertTrue(tabs.app.screen(), guide != null && tabs.app.texts().contains("Enter"));
        guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(guide.isFinishing());

        tabs.clickText("Enter");
        // Either state counts as closed, depending on how far the click let the activity go.
        assertTrue(guide.isFinishing() || guide.isDestroyed());
        assertEquals(0, tabs.main.getBottomMenu().selectedTab);
    }

    @Test
    public void withoutATargetEnterOnlyClosesTheGuide() {
        MainTabs tabs = MainTabs.open();
        tabs.select(4);
        UiSplash guide = openGuide(tabs, null);
        tabs.clickText("Enter");
        assertTrue(guide.isFinishing() || guide.isDestroyed());
        assertEquals(4, tabs.main.getBottomMenu().selectedTab);
    }
}
