/*
 * Robolectric tests of comments on a dynamic that a second user, Lily, has on the fake backend,
 * seen by the signed-in user Mia. Each test seeds the dynamic, starts the app on its community tab
 * and opens the row to reach the detail screen. It then drives that screen through the Community
 * helpers and checks the backend's comment list, its marks and the texts on screen. The app.run
 * pauses give each step time to finish before the next lookup.
 */
package com.torleto.client.ui.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.community.Community;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Comments on a dynamic: with pictures, a reply, and the comment and post menus (delete, report, collect). */
@RunWith(RobolectricTestRunner.class)
public class ItemMenuTest {

    /**
     * The content text is what both tests later search for on the community tab to open the detail
     * screen; the returned record's id makes up the collect mark's key.
     */
    static JSONObject lilysDynamic() {
        JSONObject f = new JSONObject();
        f.put("content", "Morning run by the river");
        f.put("isRecomm", 1);
        return Community.server().add("dynamic", Community.user("Lily"), f);
    }

    /**
     * The comment text must be showing, or withText gives null. From its text view the loop climbs
     * parents to the first one holding the row's more button.
     */
    static void commentMenu(AppDriver app, Activity detail, String commentText, int menuItem) {
        View row = Community.withText(detail.getWindow().getDecorView(), commentText);
        while (row.findViewById(R.id.tv_commenter_more) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.tv_commenter_more).performClick();
        // Lets the menu appear before clickText looks for the item, which it searches in the open
        // dialog when there is one.
        app.run(300);
        Community.clickText(app, detail.getString(menuItem));
        app.run(300);
    }

    @Test
    public void sendsACommentWithAPictureThenRepliesToIt() throws Exception {
        long me = Community.signIn("Mia");
        // Puts two pictures in the device's media store; the picker later ticks grid cell 1.
        Community.picturesOnDevice(2);
        JSONObject post = lilysDynamic();
        AppDriver app = Community.communityTab();
        Activity detail = Community.openRow(app, "Morning run by the river");

        Community.click(detail, R.id.btn_l);
        app.run(300);
        Community.click(detail, R.id.upload_item_add);
        app.run(1000);
        Community.pickPictures(app, 1);
        Community.type(detail, R.id.et_comment, "Look at this view");
        Community.click(detail, R.id.btn_send_comment);
        app.run(3000);
        List<JSONObject> comments = Community.server().comments("dynamic");
        assertEquals(1, comments.size());
        JSONObject first = comments.get(0);
        assertEquals("Look at this view", first.getString("content"));
        assertEquals(1, first.getJSONArray("picList").size());
        // The picture was uploaded, so its stored url points into the backend's file path.
        assertTrue(first.getJSONArray("picList").getJSONObject(0).getString("url").contains("/files/"));

        commentMenu(app, detail, "Look at this view", R.string.menu_replay);
        // Keeps whatever the reply option put into the field and adds the reply text after it.
        Community.type(detail, R.id.et_comment, ((TextView) detail.findViewById(R.id.et_comment)).getText() + "Agreed");
        Community.click(detail, R.id.btn_send_comment);
        app.run(2000);
        JSONObject reply = Community.server().comments("dynamic").get(0);
        assertEquals("Agreed", reply.getString("content"));
        // The reply's pid must be the first comment's id.
        assertEquals(first.getLongValue("id"), reply.getLongValue("pid"));
        assertTrue(app.texts(), app.texts().contains("Look at this view"));
    }

    @Test
    public void deletesOwnCommentAndCollectsTheDynamic() {
        long me = Community.signIn("Mia");
        JSONObject post = lilysDynamic();
        AppDriver app = Community.communityTab();
        Activity detail = Community.openRow(app, "Morning run by the river");
        Community.type(detail, R.id.et_comment, "Typo in this one");
        Community.click(detail, R.id.btn_send_comment);
        app.run(2000);

        commentMenu(app, detail, "Typo in this one", R.string.menu_del);
        // Confirms the delete in its dialog with the picker's submit label.
        Community.clickText(app, detail.getString(R.string.pickerview_submit));
        app.run(1500);
        assertTrue(Community.server().comments("dynamic").isEmpty());
        assertFalse(app.texts().contains("Typo in this one"));

        Community.click(detail, R.id.bar_title_action_more);
        app.run(300);
        Community.clickText(app, detail.getString(R.string.collection));
        app.run(1500);
        // The collect mark's key is "collect:dynamic:" plus the dynamic's id, and its set must
        // contain Mia's uid.
        assertTrue(Community.server().mark("collect:dynamic:" + post.getLongValue("id")).contains(me));
    }
}
