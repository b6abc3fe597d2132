/*
 * Seeds the community backend with one paper by the signed-in user, one by a second user, and a
 * dynamic by that second user, marks her paper and dynamic as collected by the signed-in user,
 * then opens two pages from the Me tab. The publications page must list only the user's own paper,
 * and the collections page only what the user collected, with dynamics on their own tab. A
 * collection is a mark on the key "collect:<kind>:<id>" to which the collector's uid is added.
 */
package com.torleto.client.ui.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.ProfileSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.CommunityEndpoints;

/** My publications and my collections, from the Me tab. */
@RunWith(RobolectricTestRunner.class)
public class PublicationsTest {

    /**
     * Posts a "coterie" item whose content is the title plus " body" and returns what the backend
     * stored, so the caller can read its "id".
     */
    static JSONObject paper(long uid, String title) {
        JSONObject f = new JSONObject();
        f.put("title", title);
        f.put("content", title + " body");
        return CommunityEndpoints.get().add("coterie", uid, f);
    }

    @Test
    public void myPublicationsListMyPapersAndMyCollectionsThePapersAndDynamicsICollected() {
        JSONObject her = Accounts.registered(2, "Her");
        AppDriver app = ProfileSteps.launchSignedIn();
        long me = ProfileSteps.me.getLongValue("uid");
        paper(me, "My paper title");
        JSONObject hers = paper(her.getLongValue("uid"), "Her paper title");
        // For a paper with id 7 the key is "collect:coterie:7"; adding the user's uid is what
        // makes it one of the user's collections.
        CommunityEndpoints.get().mark("collect:coterie:" + hers.getLongValue("id")).add(me);
        JSONObject f = new JSONObject();
        f.put("content", "Her collected dynamic");
        JSONObject dynamic = CommunityEndpoints.get().add("dynamic", her.getLongValue("uid"), f);
        CommunityEndpoints.get().mark("collect:dynamic:" + dynamic.getLongValue("id")).add(me);

        Activity publications = ProfileSteps.openFromMe(app, R.string.main_me_setting_item_coterie);
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("My paper title"), 5000));
        // Her paper exists on the backend but is not the user's own, so it must stay off this
        // list.
        assertFalse(app.texts().contains("Her paper title"));
        publications.finish();

        Activity collections = ProfileSteps.openFromMe(app, R.string.main_me_setting_item_collent);
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Her paper title"), 5000));
        assertFalse(app.texts().contains("My paper title"));
        // The tab label is read from the activity's resources so the tapped text matches what the
        // page shows.
        ProfileSteps.tapText(app, collections.getString(R.string.userinfo_collent_dynamic));
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Her collected dynamic"), 5000));
        // the page stops hearing the app's events (the bus outlives this test)
        collections.finish();
        // Lets the finish go through before the test ends.
        app.run(100);
    }
}
