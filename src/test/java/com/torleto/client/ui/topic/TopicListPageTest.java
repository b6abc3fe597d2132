/*
 * Robolectric tests that drive the new-post screen's topic picker from the community tab against a
 * test backend. The first test picks a seeded topic, opens the type list, and creates a topic
 * under another type, first without an icon and then with one. The second test checks that a user
 * whose level equals the server's topic level reaches the create page. The helper newPost opens
 * the post page and must run before picker, which taps the post page's topic field and switches
 * the picker's pager to the wanted tab.
 */
package com.torleto.client.ui.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.community.Community;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The topic picker of a new post (its tabs of topic types, from the settings, with the topics of each), more topics,
 * and creating a topic from a type's tab (its type changed in the type list; none without an icon).
 */
@RunWith(RobolectricTestRunner.class)
public class TopicListPageTest {

    /** The new post page, from the community tab's publish menu, its first-time hint closed. */
    static Activity newPost(AppDriver app) {
        // The publish menu may put up a one-time hint dialog over the post page, so it is
        // dismissed when present to keep it from hiding the views later clicks need.
        Activity page = Community.publish(app, R.string.comment_publish_paper);
        if (AppDriver.dialog() != null) {
            AppDriver.dialog().dismiss();
        }
        return page;
    }

    /** The post page's topic picker, on the tab of that index (0 my follows, 1 all, then the types Travel, Food, Music). */
    static Activity picker(AppDriver app, Activity post, int tab) {
        Community.click(post, R.id.publish_topic);
        // The picker is a new activity, so the helper first waits for the top activity to change
        // and then runs the loop a little longer so its views and tabs are built.
        app.waitUntil(() -> app.top() != post, 3000);
        app.run(500);
        Activity picker = app.top();
        ((ViewPager) picker.findViewById(R.id.coterie_pager)).setCurrentItem(tab, false);
        app.run(1000);
        return picker;
    }

    @Test
    public void picksATopicOfATypeForAPostSeesMoreTopicsAndCreatesATopic() throws Exception {
        // The id returned at sign-in is kept so the created topic's uid can be checked against it
        // at the end.
        long me = Community.signIn("Mia");
        // The seeded topic's type is 1, which is why it appears on the Travel tab and why the
        // created topic's coterieId is expected to be 1 after Travel is chosen.
        Community.server().addTopic(Community.user("Lily"), "Weekend trips", 1);
        AppDriver app = Community.communityTab();
        Activity post = newPost(app);

        Activity picker = picker(app, post, 2);                     // Travel
        View row = Community.withText(picker.getWindow().getDecorView(), "Weekend trips");
        assertNotNull(app.screen(), row);
        // The found view is the text inside a row, so this climbs to the direct child of the
        // RecyclerView and clicks the whole row; the first ancestor whose parent is the list is
        // that row.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Picking a topic closes the picker and returns to the post page, whose topic field then
        // holds the title.
        assertTrue(app.waitUntil(() -> app.top() == post, 3000));
        assertEquals("Weekend trips", ((TextView) post.findViewById(R.id.publish_topic)).getText().toString());

        Activity types = picker(app, post, 3);                      // Food: no topic yet
        Community.click(types, R.id.coterie_more);
        app.waitUntil(() -> app.top() != types, 3000);
        app.run(300);
        assertTrue(app.texts(), app.texts().contains("Travel") && app.texts().contains("Food") && app.texts().contains("Music"));
        Community.click(app.top(), R.id.bar_title_action_back);
        app.waitUntil(() -> app.top() == types, 3000);

        // On the Food tab, which has no topics yet, the create button leads to the create page
        // with the tab's type already filled in, as the next assertion checks.
        Community.shown(types, R.id.tv_createTopic).performClick();
        app.waitUntil(() -> app.top() != types, 3000);
        app.run(300);
        Activity create = app.top();
        assertEquals("Food", ((TextView) create.findViewById(R.id.topic_coterie_type_content)).getText().toString());
        Community.click(create, R.id.topic_coterie_type_custom);    // another type after all
        app.waitUntil(() -> app.top() != create, 3000);
        app.run(300);
        Community.clickText(app, "Travel");
        assertTrue(app.waitUntil(() -> app.top() == create, 3000));
        assertEquals("Travel", ((TextView) create.findViewById(R.id.topic_coterie_type_content)).getText().toString());
        Community.type(create, R.id.topic_title, "Street food");
        Community.type(create, R.id.topic_hint, "The best stalls in town");
        // Pressing next with a title and hint but no icon only shows the icon hint; the server
        // still has just the seeded topic, so nothing was created.
        Community.click(create, R.id.tv_next);                      // no icon yet
        app.run(300);
        assertTrue(Community.tip(), Community.tip().contains(create.getString(R.string.create_topic_icon_hint)));
        assertEquals(1, Community.server().topics().size());
        // Two pictures are put on the device, the icon area opens the picker, and the first
        // picture becomes the icon; after that, next succeeds and the page finishes.
        Community.picturesOnDevice(2);
        Community.click(create, R.id.topic_layout);
        app.run(1000);
        Community.pickPictures(app, 0);
        Community.click(create, R.id.tv_next);
        assertTrue(app.waitUntil(create::isFinishing, 5000));
        // The assertions expect the new topic at index 0 of the server's list, with the type
        // chosen last, the signed-in user, and an icon URL under the backend's files path.
        JSONObject topic = Community.server().topics().get(0);
        assertEquals("Street food", topic.getString("title"));
        assertEquals(1, topic.getLongValue("coterieId"));
        assertEquals(me, topic.getLongValue("uid"));
        assertTrue(topic.getString("icoUrl"), topic.getString("icoUrl").startsWith("https://" + app.backend.host() + "/files/"));
    }

    @Test
    public void aUserWhoseLevelReachesTheServersTopicLevelGetsTheCreatePage() {
        // The server's topic level is a static shared by every test, so it is raised here and put
        // back to 0 in finally even when an assertion fails.
        backend.AccountEndpoints.topicLevel = 3;
        try {
            // Level 3 matches the server's level while the experience is low, so reaching the
            // create page shows that level alone is enough.
            Community.signIn("Mia", "level", 3, "expValue", 1);    // level 3, little experience
            AppDriver app = Community.communityTab();
            Activity types = picker(app, newPost(app), 3);
            Community.shown(types, R.id.tv_createTopic).performClick();
            assertTrue(app.waitUntil(() -> app.top() != types, 3000));
            app.run(500);
            // The create page is recognised by its title field; the message carries the last tip
            // and the screen text to show why it did not open.
            assertNotNull(Community.tip() + app.screen(), app.top().findViewById(R.id.topic_title));
        } finally {
            backend.AccountEndpoints.topicLevel = 0;
        }
    }
}
