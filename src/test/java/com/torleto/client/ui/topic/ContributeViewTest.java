/*
 * Robolectric tests for writing a post in a topic. topicHome seeds Lily's topic and one of her
 * posts, opens it from the Topics page, and follows the topic link to the topic's home. postPage
 * then opens the post editor from that home, and insertPictures adds device pictures through the
 * picker. The tests fill the title, the rich body and the vote options, submit, and parse what the
 * backend stored. They check the refused inputs, the cover flags on each picture, and that body
 * text is not sent twice.
 */
package com.torleto.client.ui.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.community.Community;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Posting in a topic from its home (its hot users on the way), with vote options edited; a title too short is refused; covers, chosen and deleted, go with the post, and the text below a deleted picture goes once. */
@RunWith(RobolectricTestRunner.class)
public class ContributeViewTest {

    /** Lily's topic with one post of hers, opened from that post on the Topics page; its home. */
    static Activity topicHome(AppDriver[] out, long[] topic) {
        // The caller passes one-element arrays: out receives the driver, and topic receives the
        // new topic's id, alongside the returned activity.
        long lily = Community.user("Lily");
        topic[0] = Community.server().addTopic(lily, "Weekend trips", 1).getLongValue("id");
        JSONObject f = new JSONObject();
        f.put("title", "Where to go this weekend");
        f.put("content", "Mountains or the sea?");
        f.put("topicId", topic[0]);
        Community.server().add("coterie", lily, f);
        AppDriver app = Community.communityTab();
        out[0] = app;
        Community.communityPage(app, 2);
        Activity post = Community.openRow(app, "Where to go this weekend");
        Community.click(post, R.id.rl_topic_info);
        // Waits for the topic home to replace the post; whatever is on top is returned, even if
        // the wait timed out.
        app.waitUntil(() -> app.top() != post && app.texts().contains("Weekend trips"), 3000);
        return app.top();
    }

    /** The topic home's publish button: the post page, its first-time hint closed. */
    static Activity postPage(AppDriver app, Activity home) {
        Community.click(home, R.id.publish_buttom_ico);
        app.waitUntil(() -> app.top() != home, 3000);
        app.run(500);
        // The first-time hint may or may not appear, so it is dismissed only when a dialog is up.
        if (AppDriver.dialog() != null) {
            AppDriver.dialog().dismiss();
        }
        return app.top();
    }

    /** The post page's picture button: the picker, showing that many cells, and back with the cells picked. */
    private static void insertPictures(AppDriver app, Activity page, int cells, int... picks) {
        Community.click(page, R.id.btn_l);
        // The cell count must match the pictures put on the device, which shows the picker has
        // loaded them; picks are the cell indexes to choose.
        assertTrue(app.waitUntil(() -> app.top() != page && ((RecyclerView) app.top().findViewById(R.id.recycler)).getChildCount() == cells, 3000));
        Community.pickPictures(app, picks);
        assertTrue(app.waitUntil(() -> app.top() == page, 3000));
    }

    @Test
    public void postsInATopicFromItsHomeWithEditedVoteOptions() {
        long me = Community.signIn("Mia");
        AppDriver[] out = new AppDriver[1];
        long[] topic = new long[1];
        Activity home = topicHome(out, topic);
        AppDriver app = out[0];

        // The hot users header opens a list in which Lily, the topic's only author, must appear.
        Community.click(home, R.id.ll_hot_user_list_header);
        app.waitUntil(() -> app.top() != home, 3000);
        Activity hot = app.top();
        assertTrue(app.texts(), app.waitUntil(() -> Community.withText(hot.findViewById(R.id.rv_user_list), "Lily") != null, 3000));
        Community.click(hot, R.id.bar_title_action_back);
        app.waitUntil(() -> app.top() == home, 3000);

        Activity page = postPage(app, home);
        // The editor is already bound to the topic it was opened from.
        assertEquals("Weekend trips", ((android.widget.TextView) page.findViewById(R.id.publish_topic)).getText().toString());
        ((EditText) page.findViewById(R.id.activity_root_view_id)).setText("Bring a warm sleeping bag.");
        Community.type(page, R.id.et_title, "Hey");                 // a title of three characters is too short
        Community.click(page, R.id.bar_title_action_ok);
        app.run(300);
        assertTrue(Community.tip(), Community.tip().contains(page.getString(R.string.publish_title_empty)));
        // The refused submit added nothing, so only Lily's seeded post is stored.
        assertEquals(1, Community.server().posts("coterie").size());
        Community.type(page, R.id.et_title, "Camping by the lake");

        Community.click(page, R.id.btn_me);                          // vote options: two empty ones
        app.waitUntil(() -> app.top() != page, 3000);
        Activity votes = app.top();
        RecyclerView options = votes.findViewById(R.id.vote_list);
        // The vote screen starts with two empty options, and deleting the second leaves one.
        options.getChildAt(1).findViewById(R.id.iv_detele).performClick();
        app.run(300);
        Community.click(votes, R.id.ok);                             // one option is too few
        app.run(300);
        assertTrue(Community.tip(), Community.tip().contains(votes.getString(R.string.vote_min)));
        // With only one option the vote screen stays open.
        assertFalse(votes.isFinishing());
        // Two more options make three, filled in order as Tent, Cabin and Car.
        Community.click(votes, R.id.rl_add);
        Community.click(votes, R.id.rl_add);
        app.run(500);
        String[] texts = {"Tent", "Cabin", "Car"};
        for (int i = 0; i < texts.length; i++) {
            ((EditText) options.getChildAt(i).findViewById(R.id.vote_text)).setText(texts[i]);
        }
        Community.click(votes, R.id.ok);
        app.waitUntil(() -> app.top() == page, 3000);

        Community.click(page, R.id.bar_title_action_ok);
        assertTrue(app.screen(), app.waitUntil(page::isFinishing, 5000));
        // The test expects the new post at index 0, ahead of Lily's seeded one.
        JSONObject post = Community.server().posts("coterie").get(0);
        assertEquals(me, post.getLongValue("uid"));
        assertEquals(topic[0], post.getLongValue("topicId"));
        assertEquals("Camping by the lake", post.getString("title"));
        assertEquals("Bring a warm sleeping bag.", post.getString("resume"));
        JSONArray voteList = post.getJSONArray("voteList");
        assertEquals(3, voteList.size());
        assertEquals("Car", voteList.getJSONObject(2).getString("text"));
    }

    @Test
    public void aCoverDeletedWithItsPictureLeavesRoomForAnotherAndTheChosenCoversGoWithThePost() throws Exception {
        Community.signIn("Mia");
        Community.picturesOnDevice(4);
        AppDriver[] out = new AppDriver[1];
        Activity home = topicHome(out, new long[1]);
        AppDriver app = out[0];
        Activity page = postPage(app, home);
        insertPictures(app, page, 4, 0, 1, 2, 3);
        // Pictures are RelativeLayout children of the rich media layout's first child. In each
        // picture, child 1 toggles the cover and child 2 deletes the picture.
        ViewGroup items = (ViewGroup) ((ViewGroup) page.findViewById(R.id.richMediaLayout)).getChildAt(0);
        java.util.List<ViewGroup> pictures = new java.util.ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (items.getChildAt(i) instanceof android.widget.RelativeLayout) {
                pictures.add((ViewGroup) items.getChildAt(i));
            }
        }
        assertEquals(4, pictures.size());
        for (int i = 0; i < 3; i++) {
            pictures.get(i).getChildAt(1).performClick();           // three covers, the most a post takes
        }
        pictures.get(0).getChildAt(2).performClick();               // the first cover's picture deleted
        // With picture 0 deleted, only two covers remain, so a third may be set again and its
        // label shows the set text.
        pictures.get(3).getChildAt(1).performClick();
        assertEquals(page.getString(R.string.set_cover_yes), ((android.widget.TextView) pictures.get(3).getChildAt(1)).getText().toString());
        // Covers are now on pictures 1, 2 and 3; taking back picture 1 leaves 2 and 3.
        pictures.get(1).getChildAt(1).performClick();               // one cover taken back
        Community.type(page, R.id.et_title, "Camping by the lake");
        Community.click(page, R.id.bar_title_action_ok);
        assertTrue(app.screen(), app.waitUntil(page::isFinishing, 5000));
        // The stored content is a JSON array of items. The image items are pictures 1, 2 and 3 in
        // order, and their cover values read 0, 1, 1.
        JSONArray sent = JSONArray.parseArray(Community.server().posts("coterie").get(0).getString("content"));
        StringBuilder covers = new StringBuilder();
        for (int i = 0; i < sent.size(); i++) {
            if ("image".equals(sent.getJSONObject(i).getString("type"))) {
                covers.append(sent.getJSONObject(i).getIntValue("cover"));
            }
        }
        assertEquals("011", covers.toString());                    // the covers chosen go with the post
    }

    @Test
    public void aPictureDeletedWhileTheTextBelowItHasTheCursorLeavesThatTextOnceWhenAnotherIsInserted() throws Exception {
        Community.signIn("Mia");
        Community.picturesOnDevice(2);
        AppDriver[] out = new AppDriver[1];
        Activity home = topicHome(out, new long[1]);
        AppDriver app = out[0];
        Activity page = postPage(app, home);
        insertPictures(app, page, 2, 0);
        // After one picture is inserted, the items are text at 0, the picture at 1 and text at 2.
        ViewGroup items = (ViewGroup) ((ViewGroup) page.findViewById(R.id.richMediaLayout)).getChildAt(0);
        ((EditText) items.getChildAt(0)).setText("Bring a warm sleeping bag.");
        ((EditText) items.getChildAt(2)).setText("See you there.");           // the text below the picture, which has the cursor
        // A down and up back key pair, sent while the text below the picture still has the cursor.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));   // the keyboard closed
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        app.run(300);
        ((ViewGroup) items.getChildAt(1)).getChildAt(2).performClick();      // the picture deleted
        // The picker still shows two cells, and the second device picture is chosen this time.
        insertPictures(app, page, 2, 1);
        Community.type(page, R.id.et_title, "Camping by the lake");
        Community.click(page, R.id.bar_title_action_ok);
        assertTrue(app.screen(), app.waitUntil(page::isFinishing, 5000));
        JSONArray sent = JSONArray.parseArray(Community.server().posts("coterie").get(0).getString("content"));
        StringBuilder texts = new StringBuilder();
        int pictures = 0;
        for (int i = 0; i < sent.size(); i++) {
            if ("image".equals(sent.getJSONObject(i).getString("type"))) {
                pictures++;
            } else {
                texts.append(sent.getJSONObject(i).getString("body"));
            }
        }
        // One image, the deleted one gone, and each text body sent once in order, so "See you
        // there." is not repeated.
        assertEquals(1, pictures);
        assertEquals("Bring a warm sleeping bag.See you there.", texts.toString());
    }
}
