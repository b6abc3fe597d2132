/*
 * Drives the detail page of one community dynamic under Robolectric and checks both what the
 * screen shows and what the in-memory server records. Each test signs Mia in, stores Lily's
 * recommended post with lilysDynamic, opens the community tab and taps the post's row to reach the
 * detail activity. After every tap the test runs the app's clock for a fixed span, so that the
 * asynchronous request and the screen refresh finish before anything is asserted. The tests cover
 * a comment and a praise, a comment of blanks that is refused, and a gift to the author followed
 * by the share board.
 */
package com.torleto.client.ui.dynamic.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.community.Community;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** A dynamic's detail, opened from the community feed: comments, praise, a gift to its author, share. */
@RunWith(RobolectricTestRunner.class)
public class DynamicDetailViewTest {

    /**
     * Builds a recommended post by Lily and stores it on the test server. The returned record
     * carries the id that the later assertions compare against comments and marks.
     */
    static JSONObject lilysDynamic() {
        JSONObject f = new JSONObject();
        f.put("content", "Morning run by the river");
        // isRecomm 1 places the post in the recommended feed, which the community tab opens on, so
        // openRow can find its row.
        f.put("isRecomm", 1);
        f.put("location", "River park");
        return Community.server().add("dynamic", Community.user("Lily"), f);
    }

    @Test
    public void commentsAndPraisesTheDynamic() {
        long me = Community.signIn("Mia");
        JSONObject post = lilysDynamic();
        AppDriver app = Community.communityTab();
        Activity detail = Community.openRow(app, "Morning run by the river");
        // The location stored with the post must appear somewhere in the app's visible texts.
        assertTrue(app.texts().contains("River park"));
        // Lily has no level stored: level 0, as her profile shows
        assertEquals("Lv0", ((TextView) detail.findViewById(R.id.tv_user_level)).getText().toString());

        Community.type(detail, R.id.et_comment, "Nice route!");
        Community.click(detail, R.id.btn_send_comment);
        // Gives the send request two seconds of app time to reach the server and for the list to
        // redraw. The assertions that follow depend on this.
        app.run(2000);
        // No other comment was stored, so index 0 is the one just sent. Its target, uid and
        // content tie it to this post, to Mia and to the typed text.
        JSONObject comment = Community.server().comments("dynamic").get(0);
        assertEquals(post.getLongValue("id"), comment.getLongValue("target"));
        assertEquals(me, comment.getLongValue("uid"));
        assertEquals("Nice route!", comment.getString("content"));
        // The new comment must also show on the page, and not only on the server.
        assertEquals("Nice route!", ((TextView) Community.shown(detail, R.id.tv_commenter_contnet)).getText().toString());

        Community.click(detail, R.id.btn_praise);
        app.run(1500);
        // A praise is stored as a mark under "dynamic:" plus the post's id, and the set of uids
        // under that key must hold Mia.
        assertTrue(Community.server().mark("dynamic:" + post.getLongValue("id")).contains(me));
        // The like counter goes from 0 to 1 after a single praise.
        assertEquals("1", ((TextView) detail.findViewById(R.id.tv_like)).getText().toString());
    }

    @Test
    public void aCommentOfSpacesIsRefused() {
        Community.signIn("Mia");
        lilysDynamic();
        AppDriver app = Community.communityTab();
        Activity detail = Community.openRow(app, "Morning run by the river");
        Community.type(detail, R.id.et_comment, "   ");
        Community.click(detail, R.id.btn_send_comment);
        app.run(1500);
        // The tip text is passed as the failure message, so a wrong tip shows up in the report.
        assertTrue(Community.tip(), Community.tip().contains("Say something"));
        // Three spaces count as empty, so no comment may reach the server.
        assertTrue(Community.server().comments("dynamic").isEmpty());
    }

    @Test
    public void givesAGiftToTheAuthorAndOpensTheShareBoard() {
        // Mia starts with 500 goldBean, which is enough to pay for the first gift in the grid.
        long me = Community.signIn("Mia", "goldBean", 500);
        JSONObject post = lilysDynamic();
        AppDriver app = Community.communityTab();
        Activity detail = Community.openRow(app, "Morning run by the river");

        Community.click(detail, R.id.btn_send_gif);
        app.run(1500);
        // The gift picker is a dialog, and its first GridView holds the gifts.
        GridView gifts = Community.firstOf(AppDriver.dialog().getWindow().getDecorView(), GridView.class);
        // Selects the first gift, at position 0, before the give button is pressed.
        gifts.performItemClick(gifts.getChildAt(0), 0, 0);
        app.run(300);
        AppDriver.dialog().findViewById(R.id.give_btn).performClick();
        app.run(2000);
        // Worked example: 500 minus the cost of the first gift must leave 490. The 0.01 delta
        // allows for the balance being read as a double.
        assertEquals(490, Backend.get().users.get(me).getDoubleValue("goldBean"), 0.01);
        // The author's profitValue only has to grow. The test does not check the exact share the
        // author receives.
        assertTrue(Backend.get().users.get(post.getLongValue("uid")).getDoubleValue("profitValue") > 0);

        Community.click(detail, R.id.bar_title_action_share);
        app.run(1000);
        // The share board opens as a dialog, and its texts must name each of the three targets.
        assertNotNull(AppDriver.dialog());
        String board = app.texts();
        assertTrue(board, board.contains("WeChat") && board.contains("WeChat Moments") && board.contains("QQ"));
    }
}
