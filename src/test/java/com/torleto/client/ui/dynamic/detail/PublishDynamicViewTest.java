/*
 * Publishes a dynamic through the publish page and checks the post that the server stores. The
 * full test enters text, then chooses pictures, then a two-option vote, then a voice recording,
 * and finally taps OK. It then waits for the page to finish, because the uploads and the publish
 * request run asynchronously. The second test checks that a text of two characters is refused on
 * the client with a tip and never reaches the publish endpoint. It also checks that the publish
 * menu has closed once the square was chosen.
 */
package com.torleto.client.ui.dynamic.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.community.Community;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Publishing a dynamic: text, pictures from the phone, a voice clip and a vote, uploaded and then posted. */
@RunWith(RobolectricTestRunner.class)
public class PublishDynamicViewTest {

    @Test
    public void publishesTextPicturesVoiceAndVote() throws Exception {
        long me = Community.signIn("Mia");
        // Puts three pictures on the simulated device for the picker to offer.
        Community.picturesOnDevice(3);
        AppDriver app = Community.communityTab();
        // Opens the publish page through the menu entry whose label is the dynamic_square string.
        Activity page = Community.publish(app, R.string.dynamic_square);
        Community.type(page, R.id.emoji_edit_text, "A sunny day at the lake");

        Community.click(page, R.id.btn_l);                         // pictures
        app.run(300);
        Community.click(page, R.id.upload_item_add);
        app.run(1000);
        // Picks the pictures at positions 0 and 2, so the post carries two images.
        Community.pickPictures(app, 0, 2);

        Community.click(page, R.id.btn_me);                         // vote
        app.run(1000);
        // The vote screen lists its options in a RecyclerView. Its first two rows are filled in
        // before OK is tapped.
        RecyclerView options = app.top().findViewById(R.id.vote_list);
        ((EditText) options.getChildAt(0).findViewById(R.id.vote_text)).setText("Swim");
        ((EditText) options.getChildAt(1).findViewById(R.id.vote_text)).setText("Sail");
        Community.click(app.top(), R.id.ok);
        app.run(500);

        Community.click(page, R.id.btn_more0);                      // voice
        // Pressing the record button twice, two seconds apart, starts and then stops a recording.
        // recordedSound then completes the clip for the layout.
        Community.click(page, R.id.view_sound_record_btn);
        app.run(2000);
        Community.click(page, R.id.view_sound_record_btn);
        app.run(300);
        Community.recordedSound(page.findViewById(R.id.keyboard_layout_sound));

        Community.click(page, R.id.bar_title_action_ok);
        // Waits up to 8 s for the page to finish after OK. If it times out, the current screen is
        // the failure message.
        assertTrue(app.screen(), app.waitUntil(page::isFinishing, 8000));

        List<JSONObject> posts = Community.server().posts("dynamic");
        assertEquals(1, posts.size());
        JSONObject post = posts.get(0);
        assertEquals(me, post.getLongValue("uid"));
        assertEquals("A sunny day at the lake", post.getString("content"));
        // The server must hold both picked pictures, in the order they were chosen.
        assertEquals(2, post.getJSONArray("imageList").size());
        // Each picture's size is sent as width*height, and for the first picture that is "40*30".
        assertEquals("40*30", post.getJSONArray("imageList").getJSONObject(0).getString("wh"));
        // The second picture's url points at the test backend's /files/ path, which shows it was
        // uploaded before the post was sent.
        assertTrue(post.getJSONArray("imageList").getJSONObject(1).getString("url").startsWith("https://" + app.backend.host() + "/files/"));
        // Type 2 marks the voice entry. Its duration d is greater than 0 because recording lasted
        // about two seconds.
        assertEquals(2, post.getJSONArray("mediaInfo").getJSONObject(0).getIntValue("t"));
        assertTrue(post.getJSONArray("mediaInfo").getJSONObject(0).getLongValue("d") > 0);
        // The second vote option keeps its typed text, "Sail".
        assertEquals("Sail", post.getJSONArray("voteList").getJSONObject(1).getString("text"));
    }

    @Test
    public void tooShortATextAloneIsNotSent() {
        Community.signIn("Mia");
        AppDriver app = Community.communityTab();
        Community.publish(app, R.string.dynamic_square);
        // Every shown dialog is checked, so that a publish menu left open fails the test.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {      // the publish menu closed on the choice
            assertFalse(app.screen(), d instanceof com.torleto.client.widget.dialog.DriftMenuDialog && d.isShowing());
        }
        // "Hi" is shorter than the body minimum named by dynamic_body_content_less6.
        Community.type(app.top(), R.id.emoji_edit_text, "Hi");
        int sent = app.backend.requests.size();     // the backend's log also holds what earlier tests sent
        Community.click(app.top(), R.id.bar_title_action_ok);
        app.run(1000);
        assertTrue(Community.tip(), Community.tip().contains(app.top().getString(R.string.dynamic_body_content_less6)));
        // Reads the log under its own lock, because the backend can append to it while the test
        // reads. Only requests logged after the snapshot are searched for the publish path.
        synchronized (app.backend.requests) {
            assertFalse(app.backend.requests.subList(sent, app.backend.requests.size()).toString().contains("/apps/dynamic/publish.php"));
        }
        assertTrue(Community.server().posts("dynamic").isEmpty());
    }
}
