package com.torleto.client.ui.safety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Switch;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.storage.UserSettingsDao;
import com.torleto.client.ui.ProfileSteps;
import com.torleto.client.uiBase.ViewType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings hub, the new-message switches (kept on the phone) and do-not-disturb. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void notifySwitchesFromTheHubAreKeptOnThePhone() {
        JSONObject[] me = new JSONObject[1];
        AppDriver app = ProfileSteps.launchSignedIn(me);
        ProfileSteps.open(app, ViewType.VSettingList, null);
        System.out.println(app.screen());
        ProfileSteps.tapText(app, app.top().getString(R.string.setting_new_notify));
        app.run(500);
        Activity notify = app.top();
        Switch sound = notify.findViewById(R.id.new_notify_7);
        boolean before = UserSettingsDao.getFlag5();
        System.out.println(app.screen());
        sound.performClick();
        assertEquals(!before, UserSettingsDao.getFlag5());
    }
}
