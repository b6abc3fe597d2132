/*
 * Robolectric tests seed a backend through Community with users, topics and posts of type
 * "coterie". They open the community tab on the Topics page or the recommended page and check what
 * the lists and the post detail show. Voting, opening the author and rebinding a list row are
 * driven through views and then checked against the backend's stored votes, or against the row's
 * text. The static post helper is also used by the topic index tests.
 */
package com.torleto.client.ui.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.community.Community;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Topic papers: the Topics page lists a topic's post; its detail shows it and takes one vote; the recommended page's hot posts. */
@RunWith(RobolectricTestRunner.class)
public class ArticleDetailPageTest {

    @Test
    public void votesOnceInATopicPostFromTheTopicsPage() {
        long me = Community.signIn("Mia");
        long lily = Community.user("Lily");
        JSONObject topic = Community.server().addTopic(lily, "Weekend trips", 1);
        JSONObject f = new JSONObject();
        f.put("title", "Where to go this weekend");
        f.put("content", "Mountains or the sea?");
        f.put("topicId", topic.getLongValue("id"));
        f.put("resume", "Mountains or the sea?");
        // Two options, so Mountains has index 0 and Sea has index 1.
        f.put("voteList", JSONArray.parseArray("[{\"text\":\"Mountains\"},{\"text\":\"Sea\"}]"));
        long post = Community.server().add("coterie", lily, f).getLongValue("id");
        AppDriver app = Community.communityTab();
        // Switches to the Topics page, where the new post's row is listed.
        Community.communityPage(app, 2);
        Activity detail = Community.openRow(app, "Where to go this weekend");
        assertTrue(app.texts(), app.texts().contains("Weekend trips"));

        View sea = Community.withText(detail.getWindow().getDecorView(), "Sea");
        ((View) sea.getParent()).performClick();
        app.run(1500);
        // The backend records this user's choice as index 1, which is Sea.
        assertEquals(Integer.valueOf(1), Community.server().votes("coterie", post).get(me));
        // One vote out of one gives Sea 100 percent, and Mountains is then labelled
        // "Mountains(0%)".
        assertTrue(app.texts(), app.texts().contains("Sea(100%)"));

        // a second choice is not sent: the app keeps the first
        ((View) Community.withText(detail.getWindow().getDecorView(), "Mountains(0%)").getParent()).performClick();
        app.run(1000);
        // After the second click the stored choice is still index 1.
        assertEquals(Integer.valueOf(1), Community.server().votes("coterie", post).get(me));
    }

    @Test
    public void theAuthorsPictureInATopicPostOpensHerProfile() {
        Community.signIn("Mia");
        long lily = Community.user("Lily");
        post(lily, Community.server().addTopic(lily, "Weekend trips", 1).getLongValue("id"), "Where to go this weekend");
        AppDriver app = Community.communityTab();
        Community.communityPage(app, 2);
        Activity detail = Community.openRow(app, "Where to go this weekend");
        Community.click(detail, R.id.iv_user_icon);
        // Tapping the author's picture opens another screen that shows Lily's name.
        assertTrue(app.screen(), app.waitUntil(() -> app.top() != detail && app.texts().contains("Lily"), 5000));
    }

    /** A post opened and left again still shows its own author once its row is bound anew. */
    @Test
    public void aTopicPostOpenedFromTheTopicsPageKeepsItsAuthorInTheList() {
        Community.signIn("Mia");
        long lily = Community.user("Lily");
        long topic = Community.server().addTopic(lily, "Weekend trips", 1).getLongValue("id");
        // Eight of Lily's posts plus Sam's make the list long enough that Sam's row scrolls off
        // and is bound again on the way back.
        for (int i = 1; i <= 8; i++) {
            post(lily, topic, "Trip " + i);
        }
        post(Community.user("Sam"), topic, "Sam's trip");
        AppDriver app = Community.communityTab();
        Community.communityPage(app, 2);
        Activity detail = Community.openRow(app, "Sam's trip");
        detail.onBackPressed();
        app.run(1500);
        android.view.ViewGroup list = Community.shown(app.top(), R.id.rv_list);
        // Eight steps of 300 down (2400) and nine steps of 300 up (2700), so the list ends back at
        // the top.
        for (int i = -8; i <= 8; i++) {   // down to the last post and back up: its row is bound anew
            list.scrollBy(0, i < 0 ? 300 : -300);
            app.run(100);
        }
        // The first row that has an author view, which is Sam's post once the list is back at the
        // top.
        View row = Community.rows(list, R.id.tv_user).get(0);
        assertEquals("Sam's trip", ((TextView) row.findViewById(R.id.tv_article_list_title)).getText().toString());
        assertEquals("Sam", ((TextView) row.findViewById(R.id.tv_user)).getText().toString());
    }

    /**
     * Adds a topic post whose content equals its title, with no summary or vote options, and
     * returns its id on the backend.
     */
    static long post(long uid, long topic, String title) {
        JSONObject f = new JSONObject();
        f.put("title", title);
        f.put("content", title);
        f.put("topicId", topic);
        return Community.server().add("coterie", uid, f).getLongValue("id");
    }

    @Test
    public void theRecommendedPagesHotPostsTabListsThePraisedPost() {
        Community.signIn("Mia");
        long lily = Community.user("Lily");
        long topic = Community.server().addTopic(lily, "Weekend trips", 1).getLongValue("id");
        long praised = post(lily, topic, "Sunrise on the ridge");
        post(lily, topic, "Nobody read this");
        // Only the first post gets a mark, with Lily in its set.
        Community.server().mark("coterie:" + praised).add(lily);
        AppDriver app = Community.communityTab();
        // Switches to the recommended page and its hot posts list.
        Community.subPage(app, 1);
        android.view.ViewGroup list = Community.shown(app.top(), R.id.rv_list);
        List<View> rows = Community.rows(list, R.id.tv_article_list_title);
        // Exactly one row: the post without a mark is not listed.
        assertEquals(app.screen(), 1, rows.size());
        assertEquals("Sunrise on the ridge", ((TextView) rows.get(0).findViewById(R.id.tv_article_list_title)).getText().toString());
    }
}
