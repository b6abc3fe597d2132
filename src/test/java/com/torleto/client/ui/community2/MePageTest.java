/*
 * Robolectric tests of the Me tab, which is tab index 4 of the main tabs. Most tests tap an entry
 * and read the "ViewType" string extra of the intent that tapForScreen returns. Others check data
 * the app shows from static backend maps: config settings, ad slots and profile visits. Some of
 * these maps are filled before the tab opens and cleared afterwards so that no test sees another's
 * values. The banner tests restart the app once for each server slot and count the pages of the
 * banner pager.
 */
package com.torleto.client.ui.community2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.torleto.client.ui.MainTabs;
import com.torleto.client.widget.layout.SettingItemView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Me tab: each of its destinations asks for its screen. */
@RunWith(RobolectricTestRunner.class)
public class MePageTest {

    /**
     * Runs after every test and clears the MainTabs state and the config settings that a test may
     * have put.
     */
    @After
    public void forget() {
        MainTabs.forget();
        backend.ConfigEndpoints.settings.clear();
    }

    /**
     * A missing intent gives null, so the assertion fails on its value instead of on a null
     * intent.
     */
    static String screenOf(Intent intent) {
        return intent == null ? null : intent.getStringExtra("ViewType");
    }

    @Test
    public void eachEntryOfTheMeTabOpensItsScreen() {
        MainTabs tabs = MainTabs.open();
        tabs.select(4);
        assertEquals("VShowUserInfo", screenOf(tabs.tapForScreen(tabs.find(tabs.main, "rll_bg_me_bg"))));
        Intent follows = tabs.tapForScreen(tabs.find(tabs.main, "lly_user_follow"));
        assertEquals("VUserFollowAndFans", screenOf(follows));
        Intent fans = tabs.tapForScreen(tabs.find(tabs.main, "lly_user_fans"));
        // The fans entry is checked by its int extra "content", which must be 1; -1 stands for no
        // extra.
        assertEquals(1, fans.getIntExtra("content", -1));
        assertEquals("VUserPraise", screenOf(tabs.tapForScreen(tabs.find(tabs.main, "lly_user_praise"))));
        assertEquals("VMemberIndex", screenOf(tabs.tapForScreen(tabs.find(tabs.main, "tv_vip_hint"))));
        assertEquals("VExtractProfitOrder", screenOf(tabs.tapForScreen(tabs.find(tabs.main, "tv_btn_withdraw_cash"))));

        // In each row the first string is a list's id and the rest are the expected screens of its
        // entries 0, 1 and so on; ui_tab_list_three has two entries that both open VReadData.
        String[][] grid = {
                {"ui_tab_list_one", "VShowUserInfo", "VMyPublishList", "VUserInfoAlbum", "VMyCollentList"},
                {"ui_tab_list_two", "VUserWillterIndex", "VMemberIndex", "VInputInvitationCode"},
                {"ui_tab_list_three", "VReadData", "VReadData"},
                {"ui_tab_list_four", "VFreeBack", "VSettingList"},
        };
        for (String[] row : grid) {
            for (int i = 1; i < row.length; i++) {
                // The message names the list and the position, such as "ui_tab_list_two 2", so a
                // failure points to the cell.
                assertEquals(row[0] + " " + i, row[i], screenOf(tabs.tapForScreen(item(tabs, row[0], i - 1))));
            }
        }
        assertEquals("VUserLook", screenOf(tabs.tapForScreen(item(tabs, "ui_tab_more_list_one", 0))));
    }

    @Test
    public void theMeTabShowsTheGoldBeansTheBackendHolds() {
        MainTabs tabs = MainTabs.open(com.torleto.client.ui.payment.Wallets.signedIn("goldBean", 480));
        tabs.select(4);
        // Expects the exact text of tv_money, ending in the newline that texts adds.
        assertEquals("Coins: 480\n", tabs.texts("tv_money"));
    }

    @Test
    public void aManWhoseServerOffersItSwitchesOnPayingForTheCallsOfWomen() {
        // Set before the tab opens, so the app reads manTalkPay as 1 when it loads its settings.
        backend.ConfigEndpoints.settings.put("manTalkPay", 1);
        com.alibaba.fastjson.JSONObject me = com.raldedor.packet.Accounts.signedIn();
        me.put("payNum", 1);   // a member
        MainTabs tabs = MainTabs.open(me);
        tabs.select(4);
        View row = item(tabs, "ui_tab_list_two", 0);
        assertTrue(tabs.texts(row, "widget_item_row"), tabs.texts(row, "widget_item_row")
                .contains(tabs.main.getString(com.raldedor.packet.R.string.main_me_setting_item_man_talk_pay)));
        row.performClick();
        tabs.settle(1500);
        android.widget.Switch pays = (android.widget.Switch) tabs.find(tabs.app.top(), "switch_man_update_status");
        // The switch is found on the newly opened page and must start off.
        assertTrue(tabs.app.screen(), pays != null && !pays.isChecked());
        pays.performClick();
        tabs.find(tabs.app.top(), "bar_title_action_ok").performClick();
        // Polls the backend record me for up to 5 seconds until its beeCome field reads "1".
        assertTrue(tabs.app.waitUntil(() -> "1".equals(me.getString("beeCome")), 5000));
        // saved, the page closes; opened again it shows, under its title, the switch on
        assertTrue(tabs.app.waitUntil(() -> tabs.app.top() == tabs.main, 3000));
        // The row found before is tapped again, so the Me tab must still hold the same view.
        row.performClick();
        tabs.settle(1500);
        android.widget.Switch again = (android.widget.Switch) tabs.find(tabs.app.top(), "switch_man_update_status");
        assertTrue(tabs.app.screen(), again.isChecked() && again.isShown() && tabs.app.texts().contains("Call payment\n"));
    }

    /** The me tab's banner slot as the server sends it: version 1, its change model, the banners of these ids. */
    static com.alibaba.fastjson.JSONObject banners(String model, String... ids) {
        com.alibaba.fastjson.JSONObject slot = new com.alibaba.fastjson.JSONObject();
        slot.put("version", 1);
        slot.put("model", model);
        com.alibaba.fastjson.JSONArray list = new com.alibaba.fastjson.JSONArray();
        for (String id : ids) {
            com.alibaba.fastjson.JSONObject item = new com.alibaba.fastjson.JSONObject();
            item.put("id", id);
            item.put("imgUrl", "https://" + backend.Backend.get().host() + "/files/banner" + id + ".png");
            item.put("show", 1);
            list.add(item);
        }
        slot.put("list", list);
        return slot;
    }

    /**
     * The pages of the me tab's banner after a start for each slot the server sends in turn (each
     * half an hour after the settings' last load, when they and the ad slots load again).
     */
    static int bannerPagesAfter(com.alibaba.fastjson.JSONObject... slots) {
        // The first open lets the login finish its loading before any slot is set.
        com.alibaba.fastjson.JSONObject me = com.raldedor.packet.Accounts.signedIn();
        MainTabs tabs = MainTabs.open(me);   // the login's own loading is done
        try {
            for (com.alibaba.fastjson.JSONObject slot : slots) {
                // Each pass clears the tab state, sets the slot and ages the settings' load time
                // so that the next open loads again.
                MainTabs.forget();
                backend.ConfigEndpoints.adSlots.put("meIndexBanner", slot);
                // 31 * 60 * 1000 = 1,860,000 ms, one minute past the half hour.
                com.torleto.client.config.AppSettings.putLong("coreDataTime", System.currentTimeMillis() - 31 * 60 * 1000);
                tabs = MainTabs.open(me);
            }
            tabs.select(4);
            com.torleto.client.widget.mygallery.AdBannerViewPager pager =
                    find(tabs.find(tabs.main, "wb_ad_layout2"), com.torleto.client.widget.mygallery.AdBannerViewPager.class);
            // Gives 0 when the banner layout holds no pager.
            return pager == null ? 0 : pager.getCount();
        } finally {
            // Runs even when a step throws, so later tests start with no ad slots.
            backend.ConfigEndpoints.adSlots.clear();
        }
    }

    /**
     * Two stored banners and one added make three; with a copy at each end the pager has 5 pages.
     */
    @Test
    public void aBannerTheServerAddsShowsOnceBesideTheStoredOnes() {
        // three banners, the pager adding a copy at each end
        assertEquals(5, bannerPagesAfter(banners(null, "1", "2"), banners("add", "3")));
    }

    @Test
    public void twoBannersTheServerDeletesLeaveTheOtherOne() {
        // Three banners minus the two deleted leave one, and a single banner gets no copies.
        assertEquals(1, bannerPagesAfter(banners(null, "1", "2", "3"), banners("delete", "2", "3")));
    }

    @Test
    public void theBannersStayWhenTheServerSendsTheSameSlotAgain() {
        // Sending the same two ids again must not duplicate them: 2 banners plus 2 end copies make
        // 4.
        assertEquals(4, bannerPagesAfter(banners(null, "1", "2"), banners(null, "1", "2")));
    }

    /** The clickable row of the i-th entry of a setting list or grid. */
    static View item(MainTabs tabs, String list, int i) {
        // In a SettingItemView the entries are the children of its first child; in other lists
        // they are the list's own children, and the clickable view has a different id.
        View v = tabs.find(tabs.main, list);
        ViewGroup row = (ViewGroup) ((ViewGroup) v).getChildAt(0);
        View entry = v instanceof SettingItemView ? row.getChildAt(i) : ((ViewGroup) v).getChildAt(i);
        View clickable = tabs.find(entry, v instanceof SettingItemView ? "widget_item_row" : "widget_setting_listview_item_row");
        assertTrue(list + " " + i, clickable != null);
        return clickable;
    }

    @Test
    public void whoLookedAtMyProfileShowsOnTheMeTabAndInItsList() {
        // Starts from a reset backend, so only the two visits added below count.
        backend.Backend.get().reset();
        com.alibaba.fastjson.JSONObject me = com.raldedor.packet.Accounts.signedIn();
        com.alibaba.fastjson.JSONObject olga = com.raldedor.packet.Accounts.registered(2, "Olga");
        com.alibaba.fastjson.JSONObject pia = com.raldedor.packet.Accounts.registered(2, "Pia");
        for (com.alibaba.fastjson.JSONObject visitor : new com.alibaba.fastjson.JSONObject[]{olga, pia}) {
            // Visits are keyed by the visited user's uid; the inner map holds each visitor's uid
            // and the visit time in seconds.
            backend.ProfileEndpoints.visits.computeIfAbsent(me.getLongValue("uid"), k -> new java.util.concurrent.ConcurrentHashMap<>())
                    .put(visitor.getLongValue("uid"), System.currentTimeMillis() / 1000);
        }
        MainTabs tabs = MainTabs.open(me);
        tabs.select(4);
        com.torleto.client.widget.UserHeaderOverlyList heads = find(tabs.find(tabs.main, "ui_tab_more_list_one"), com.torleto.client.widget.UserHeaderOverlyList.class);
        // One head for each of the two visitors.
        assertEquals(2, heads.getChildCount());

        item(tabs, "ui_tab_more_list_one", 0).performClick();
        tabs.settle(2000);
        String list = tabs.texts(tabs.app.top(), "rv_user_list");
        assertTrue(list, list.contains("Olga") && list.contains("Pia"));
    }

    /**
     * Depth-first and parent before children, it returns the first view of the class. Unlike
     * Community.shown it does not skip hidden views, and it gives null when none matches.
     */
    static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
