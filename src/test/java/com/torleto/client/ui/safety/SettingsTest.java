/*
 * Robolectric tests cover the settings hub. A new-message switch must change a flag stored on the
 * phone through UserSettingsDao. The do-not-disturb switch must ask first and then send the change
 * to the backend. The privacy blacklist must show and remove a user blocked on the server, and a
 * make-friend row appears only when the config endpoint offers it. Server state is set up through
 * the static maps on the backend endpoint classes before the app reads it.
 */
package com.torleto.client.ui.safety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Switch;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.storage.UserSettingsDao;
import com.torleto.client.ui.ProfileSteps;
import com.torleto.client.uiBase.ViewType;

import org.junit.Test;

import backend.ConfigEndpoints;
import backend.ProfileEndpoints;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings hub, the new-message switches (kept on the phone) and do-not-disturb. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void notifySwitchesFromTheHubAreKeptOnThePhone() {
        AppDriver app = ProfileSteps.launchSignedIn();
        JSONObject me = ProfileSteps.me;
        ProfileSteps.openFromMe(app, R.string.main_me_setting_item_setting);
        ProfileSteps.tapText(app, app.top().getString(R.string.setting_new_notify));
        // Gives the new-message screen time to open before it is taken as the top activity.
        app.run(500);
        Activity notify = app.top();
        Switch sound = notify.findViewById(R.id.new_notify_7);
        // Reading the flag before the click lets the check work from either starting value: one
        // click must invert it.
        boolean before = UserSettingsDao.getFlag5();
        sound.performClick();
        assertEquals(!before, UserSettingsDao.getFlag5());
    }

    @Test
    public void notDisturbAsksFirstThenTellsTheServer() {
        AppDriver app = ProfileSteps.launchSignedIn();
        JSONObject me = ProfileSteps.me;
        Activity settings = ProfileSteps.openFromMe(app, R.string.main_me_setting_item_setting);
        Switch notDisturb = settings.findViewById(R.id.switch_msg_not_disturb);
        // The first click opens a confirm dialog instead of turning the switch on.
        notDisturb.performClick();
        ProfileSteps.tapText(app, "Cancel");
        // Cancel leaves the switch off.
        assertFalse(notDisturb.isChecked());
        notDisturb.performClick();
        ProfileSteps.tapText(app, "OK");
        // OK sends disturb "1" to the server and also sets the local flag.
        assertTrue(app.waitUntil(() -> "1".equals(me.getString("disturb")), 5000));
        assertTrue(UserSettingsDao.isFlag11());
    }

    @Test
    public void privacyListShowsTheBlockedUserAndRemovesIt() {
        AppDriver app = ProfileSteps.launchSignedIn();
        JSONObject me = ProfileSteps.me;
        JSONObject other = Accounts.registered(2, "Blocked one");
        // The server's relation from this account to the other one; setting black to true blocks
        // the other user before the privacy screen loads.
        JSONObject blocked = ProfileEndpoints.relation(me.getLongValue("uid"), other.getLongValue("uid"));
        blocked.put("black", true);
        ProfileSteps.openFromMe(app, R.string.main_me_setting_item_setting);
        ProfileSteps.tapText(app, app.top().getString(R.string.setting_privacy));
        ProfileSteps.tapText(app, app.top().getString(R.string.privacy_blacklist));
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Blocked one"), 5000));
        // A long press opens the row's menu, which has the delete entry.
        ProfileSteps.longPressText(app, "Blocked one");
        ProfileSteps.tapText(app, app.top().getString(R.string.menu_del));
        // Deleting clears the block on the server, and the emptied list then shows the no-user
        // text.
        assertTrue(app.waitUntil(() -> !blocked.getBooleanValue("black"), 5000));
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains(app.top().getString(R.string.privacy_no_user)), 3000));
    }

    @Test
    public void theHubShowsMakeFriendWhenTheServerOffersIt() {
        // The config is changed before launch so the hub builds the make-friend row. The finally
        // block clears the whole static map so later tests start without it.
        ConfigEndpoints.settings.put("makeFriend", 1);
        try {
            AppDriver app = ProfileSteps.launchSignedIn();
            ProfileSteps.openFromMe(app, R.string.main_me_setting_item_setting);
            Activity hub = app.top();
            ProfileSteps.tapText(app, hub.getString(R.string.setting_make_friend));
            // The row opens a new screen whose intent carries the ViewType extra "VReadData".
            assertTrue(app.screen(), app.waitUntil(() -> app.top() != hub
                    && "VReadData".equals(app.top().getIntent().getStringExtra("ViewType")), 5000));
        } finally {
            ConfigEndpoints.settings.clear();
        }
    }
}
