/*
 * Robolectric tests of the recent-user list and of a category's own user list, driven through
 * MainTabs. Tests that depend on order reset the backend first and set loginAt themselves. The
 * list's row style and online window come from backend settings, which are cleared after each test
 * together with the MainTabs state. The category test opens its list through the deep-link router
 * and checks both the request sent and the empty-list message.
 */
package com.torleto.client.ui.audio.userlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.R;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.adapter.social.AudioHomeListAdapter;
import com.torleto.client.ui.community.Community;
import com.torleto.client.ui.MainTabs;
import com.torleto.client.ui.activity.UiShowUserInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** The recent list beside the home lists, and a category's own user list. */
@RunWith(RobolectricTestRunner.class)
public class RecentUserListTest {

    @After
    public void forget() {
        MainTabs.forget();
        // The backend settings are cleared after each test so a row style or online window does
        // not carry into later tests.
        backend.ConfigEndpoints.settings.clear();
    }

    @Test
    public void theRecentListShowsTheLatestActiveFirstAndOpensAProfile() {
        Backend.get().reset();   // no user of an earlier test was active at the same time
        long now = System.currentTimeMillis() / 1000;
        JSONObject older = Accounts.registered(2, "Olga");
        // Olga was last active 60 s before Nina, so Nina must be listed first.
        older.put("loginAt", now - 60);
        JSONObject newer = Accounts.registered(2, "Nina");
        newer.put("loginAt", now);
        MainTabs tabs = MainTabs.open();
        String list = tabs.texts("paper_sub_viewpager");
        // Both names must be present and Nina's must come before Olga's in the list's text.
        assertTrue(list, list.indexOf("Nina") >= 0 && list.indexOf("Nina") < list.indexOf("Olga"));

        tabs.clickText("Nina");
        UiShowUserInfo profile = tabs.app.waitFor(UiShowUserInfo.class, 3000);
        assertTrue(tabs.app.screen(), profile != null);
        // The profile's uid is read from the "uid" extra, falling back to "id" and then to 0, so
        // either extra name passes.
        assertEquals(newer.getLongValue("uid"), profile.getIntent().getLongExtra("uid", profile.getIntent().getLongExtra("id", 0)));
    }

    @Test
    public void theRecentListTakesTheRowStyleAndTheOnlineTimeTheServerSends() {
        Backend.get().reset();
        backend.ConfigEndpoints.settings.put("userListStyle", 3);   // voice rows
        backend.ConfigEndpoints.settings.put("loginStatus", "0|3000|6000");   // online up to 50 minutes after a login
        JSONObject nora = Accounts.registered(2, "Nora");
        // Nora logged in 1200 s (20 minutes) ago, inside the 50-minute online window, so her row
        // should say online.
        nora.put("loginAt", System.currentTimeMillis() / 1000 - 1200);
        MainTabs tabs = MainTabs.open();
        View row = Community.withText(tabs.find(tabs.main, "paper_sub_viewpager"), "Nora");
        assertTrue(tabs.app.screen(), row != null);
        // The row is found by climbing from the name's view until its parent is the RecyclerView
        // itself.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        // Style 3 must give the list the voice-row adapter.
        assertTrue(((RecyclerView) row.getParent()).getAdapter() instanceof AudioHomeListAdapter);
        assertTrue(row.findViewById(R.id.tv_online_status).isShown());
        assertEquals(tabs.main.getString(R.string.user_login_status_online), ((TextView) row.findViewById(R.id.tv_login_status)).getText().toString());
    }

    @Test
    public void aCategoryListOpensFromItsLinkAndSaysWhenNobodyIsInIt() {
        MainTabs tabs = MainTabs.open();
        Intent link = new Intent();
        // nobody is marked excellent
        link.putExtra("cate", "excellent");
        link.putExtra("title", "Excellent");
        int before = Backend.get().requests.size();
        // The category list opens through the same router that server links use, with the category
        // and title carried as extras.
        DeepLinkRouter.navigate(tabs.main, ServerTag.open_category_user, link);
        tabs.settle(2000);
        assertTrue(tabs.app.texts(), tabs.app.texts().contains("Excellent"));
        String after;
        synchronized (Backend.get().requests) {
            after = Backend.get().requests.subList(before, Backend.get().requests.size()).toString();
        }
        // Only requests made after the link was followed are checked for getCategoryUserList.
        assertTrue(after, after.contains("getCategoryUserList"));
        // An empty category shows the "no users found" text.
        assertTrue(tabs.app.texts(), tabs.app.texts().contains(tabs.main.getString(com.raldedor.packet.R.string.social_tag_find_user_no)));
    }
}
