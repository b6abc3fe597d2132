/*
 * Robolectric tests that open a paper's detail page the way a user reaches it from a praise
 * notice. The helper waits for the tab bar and the IM login, opens the message tab, and injects a
 * custom IM message about the paper. It then switches to the third page of the pager and taps the
 * notice, returning the detail activity. The test seeds a banned word first and then exercises the
 * page's web content, like, likers list, collect and comments. An after-hook clears the banned
 * words so they do not carry into later tests.
 */
package com.torleto.client.ui.article.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.NimStandIn;
import com.netease.nimlib.sdk.StatusCode;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.community.Community;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A paper, opened from the notice that someone praised it: its web content, like, collect and a comment (not one with a banned word). */
@RunWith(RobolectricTestRunner.class)
public class ArticleDetailPageTest {

    /** The signed-in author's paper, opened from the message tab's praise notice that Lily praised it. */
    static Activity openPraisedPaper(AppDriver app, long me, long paper) {
        // Lily's uid is looked up so the notice can name her as the user who praised the paper.
        long lily = Community.user("Lily");
        // The notice is only received once the IM client reports LOGINED, so both the tab bar and
        // the login are waited for, up to 15 s.
        app.waitUntil(() -> app.top().findViewById(R.id.widgettview_tabbuttombar_3) != null && NIMClient.getStatus() == StatusCode.LOGINED, 15000);
        app.top().findViewById(R.id.widgettview_tabbuttombar_3).performClick();
        app.run(500);
        // The notice JSON is assembled by hand; createAt is in seconds, and userInfo gives the
        // nickname the notice row displays.
        String who = "\"uid\":" + lily + ",\"createAt\":" + System.currentTimeMillis() / 1000 + ",\"userInfo\":{\"uid\":" + lily + ",\"nickName\":\"Lily\"}";
        // The message's result names the paper as dataId and, in dataInfo, the signed-in user as
        // its owner.
        NimStandIn.receiveCustom(String.valueOf(lily), "{\"type\":100010,\"result\":{\"id\":8,\"dataId\":" + paper + "," + who
                + ",\"dataInfo\":{\"id\":" + paper + ",\"uid\":" + me + "}}}");
        app.run(1000);
        ((ViewPager) app.top().findViewById(R.id.paper_sub_viewpager)).setCurrentItem(2);
        // The pause lets the third pager page build its notice list before the row is searched for
        // by its text.
        app.run(1000);
        // The main activity is captured so the wait below can detect when a different activity
        // comes to the top.
        Activity main = app.top();
        ((View) Community.withText(main.getWindow().getDecorView(), main.getString(R.string.comment_title_tag_praise_paper)).getParent())
                .findViewById(R.id.rl_child).performClick();
        app.waitUntil(() -> app.top() != main, 3000);
        // The detail page counts as loaded once the paper's title appears among the screen's
        // texts.
        app.waitUntil(() -> app.texts().contains("Autumn in the hills"), 3000);
        return app.top();
    }

    @After
    public void noWords() {
        // Banned words live in a static list on the backend, so they are cleared here to keep them
        // out of other tests.
        backend.SystemEndpoints.sensitiveWords.clear();
    }

    @Test
    public void opensAPaperFromItsPraiseNoticeThenLikesCollectsAndComments() throws Exception {
        backend.SystemEndpoints.sensitiveWords.add("badword");
        com.torleto.client.platform.SystemSteps.newProcess();      // the word list loads once a process
        long me = Community.signIn("Mia");
        JSONObject f = new JSONObject();
        f.put("title", "Autumn in the hills");
        f.put("content", "The leaves turn red.");
        long paper = Community.server().add("paper", me, f).getLongValue("id");
        // The app is launched only after the paper exists, so the notice refers to a paper the
        // backend can serve.
        AppDriver app = AppDriver.launch();
        Activity page = openPraisedPaper(app, me, paper);
        assertTrue(app.texts(), app.texts().contains("Autumn in the hills"));
        // The page shows its content in a WebView; the last URL loaded there is fetched directly
        // to check that it carries the paper's text.
        String address = Shadows.shadowOf(Community.firstOf(page.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        try (InputStream in = new URL(address).openStream()) {
            assertTrue(address, new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("The leaves turn red."));
        }

        Community.click(page, R.id.iv_think);
        // A like is recorded on the server as the user's uid in the paper's mark set.
        assertTrue(app.waitUntil(() -> Community.server().mark("paper:" + paper).contains(me), 3000));
        app.run(300);
        // The like counter next to the icon must read 1 after the like.
        assertEquals("1", ((android.widget.TextView) page.findViewById(R.id.tv_think)).getText().toString());
        page.findViewById(R.id.ll_thinker_list).performClick();          // who liked it
        assertTrue(app.screen(), app.waitUntil(() -> app.top() != page && app.texts().contains("Mia"), 5000));
        // Going back must land on the same detail page instance that the collect and comment steps
        // use.
        app.top().onBackPressed();
        app.waitUntil(() -> app.top() == page, 3000);
        Community.click(page, R.id.iv_collect);
        app.run(1000);
        assertEquals("1", ((android.widget.TextView) page.findViewById(R.id.tv_collect)).getText().toString());
        // The collect is checked by its counter and by the setCollection request having been sent.
        assertTrue(app.backend.requests.toString().contains("/apps/user/setCollection.php"));

        // The mixed case still matches the lower-case banned word.
        Community.type(page, R.id.et_comment, "What a BadWord view");     // a word the settings ban
        Community.click(page, R.id.btn_send_comment);
        app.run(300);
        assertTrue(Community.tip(), Community.tip().contains(page.getString(R.string.comment_content_sensitive_tips)));
        // A comment rejected for a banned word must not reach the server.
        assertTrue(Community.server().comments("paper").isEmpty());
        Community.type(page, R.id.et_comment, "Lovely colours");
        Community.click(page, R.id.btn_send_comment);
        // The second comment has no banned word, so exactly one comment is stored.
        assertTrue(app.waitUntil(() -> Community.server().comments("paper").size() == 1, 3000));
        assertEquals("Lovely colours", Community.server().comments("paper").get(0).getString("content"));
        app.run(1000);
        // The new comment must also appear on the page after it refreshes.
        assertTrue(app.texts(), app.texts().contains("Lovely colours"));
    }
}
