package com.torleto.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.ui.MainTabUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the next start finds the stored user and opens the main tabs. */
@RunWith(RobolectricTestRunner.class)
public class StayLoggedInTest {

    @Test
    public void nextStartFindsTheStoredUserAndOpensTheMainTabs() {
        JSONObject user = Accounts.signedIn();
        UserSession.clearSession(false);   // a new start: nothing in memory, the user is stored

        AppDriver app = AppDriver.launch();
        long uid = user.getLongValue("uid");
        assertTrue(app.screen(), app.waitUntil(() -> UserSession.userId == uid, 15000));
        app.run(1000);
        assertTrue(app.screen(), app.top() instanceof MainTabUI);
        assertEquals(View.VISIBLE, app.top().findViewById(R.id.ui_main_buttombar).getVisibility());
        assertNotNull(app.backend.tokens.get(UserSession.sessionKey));
    }
}
