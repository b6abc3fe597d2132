/*
 * Robolectric tests for a topic's home. One test opens it from a topic post on the Topics page,
 * then follows the topic and checks the backend's follow set and the button label. Another test
 * opens the topic's hot users screen directly with an intent for a topic that has more authors
 * than one page. It checks that the loading view is gone once the list has shown the last author.
 */
package com.torleto.client.ui.topic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.community.Community;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A topic's home, opened from one of its posts: its posts, and following it. */
@RunWith(RobolectricTestRunner.class)
public class TopicIndexPageTest {

    @Test
    public void followsTheTopicOfAPost() {
        long me = Community.signIn("Mia");
        long lily = Community.user("Lily");
        long topic = Community.server().addTopic(lily, "Weekend trips", 1).getLongValue("id");
        JSONObject f = new JSONObject();
        f.put("title", "Where to go this weekend");
        f.put("content", "Mountains or the sea?");
        f.put("topicId", topic);
        f.put("resume", "Mountains or the sea?");
        Community.server().add("coterie", lily, f);
        AppDriver app = Community.communityTab();
        Community.communityPage(app, 2);
        Activity post = Community.openRow(app, "Where to go this weekend");
        Community.click(post, R.id.rl_topic_info);
        app.waitUntil(() -> app.top() != post, 3000);
        Activity home = app.top();
        assertTrue(app.texts(), app.waitUntil(() -> app.texts().contains("Weekend trips") && app.texts().contains("Where to go this weekend"), 3000));
        // The follow set for this topic is keyed "follow:" plus the topic id, and it starts
        // without this user.
        assertFalse(Community.server().mark("follow:" + topic).contains(me));

        Community.click(home, R.id.tv_follow);
        assertTrue(app.waitUntil(() -> Community.server().mark("follow:" + topic).contains(me), 3000));
        // The button then shows the already-followed text.
        assertTrue(app.texts(), app.waitUntil(() -> app.texts().contains(home.getString(R.string.public_follow_had)), 1000));
    }

    @Test
    public void theHotUsersListDropsItsLoadingViewWhenMorePagesFollow() {
        Community.signIn("Mia");
        long topic = Community.server().addTopic(Community.user("Lily"), "Weekend trips", 1).getLongValue("id");
        // Twenty-one authors with one post each, so a page holds twenty and a second page follows.
        for (int i = 1; i <= 21; i++) {   // one more author than a page holds
            ArticleDetailPageTest.post(Community.user("Author " + i), topic, "Trip " + i);
        }
        // Opens the hot users screen directly, with the topic id and title in the intent and the
        // other two fields empty.
        AppDriver app = Community.open(ViewType.VCoterieTopicHotUser, IntentFactory.idTitleRemarkIconIntent(topic, "Weekend trips", "", ""));
        assertTrue(app.texts(), app.waitUntil(() -> app.texts().contains("Author 21\n"), 3000));
        // shown gives null when the loading view is not on screen, and the message explains the
        // failure otherwise.
        assertNull("the loading view stays over the list", Community.shown(app.top(), R.id.rv_user_list_duide));
    }
}
