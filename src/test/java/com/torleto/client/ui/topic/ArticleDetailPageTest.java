package com.torleto.client.ui.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.community.Community;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Topic papers: the Topics page lists a topic's post; its detail shows it and takes one vote. */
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
        f.put("voteList", JSONArray.parseArray("[{\"text\":\"Mountains\"},{\"text\":\"Sea\"}]"));
        long post = Community.server().add("coterie", lily, f).getLongValue("id");
        AppDriver app = Community.communityTab();
        Community.communityPage(app, 2);
        Activity detail = Community.openRow(app, "Where to go this weekend");
        assertTrue(app.texts(), app.texts().contains("Weekend trips"));

        View sea = Community.withText(detail.getWindow().getDecorView(), "Sea");
        ((View) sea.getParent()).performClick();
        app.run(1500);
        assertEquals(Integer.valueOf(1), Community.server().votes("coterie", post).get(me));
        assertTrue(app.texts(), app.texts().contains("Sea(100%)"));

        // a second choice is not sent: the app keeps the first
        ((View) Community.withText(detail.getWindow().getDecorView(), "Mountains(0%)").getParent()).performClick();
        app.run(1000);
        assertEquals(Integer.valueOf(1), Community.server().votes("coterie", post).get(me));
    }
}
