/*
 * Sends feedback from the Me tab's settings item and reads what the backend stored in
 * ProfileEndpoints.feedbacks. The first test commits without a reason and expects a tip. It then
 * picks a reason and a picture and waits until the stored feedback carries a media list. The
 * second test picks the last reason, at index 9, which shows an extra contact field, and checks
 * that the reason's index is sent as the type along with the contact.
 */
package com.torleto.client.ui.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.ProfileSteps;
import com.torleto.client.ui.community.Community;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.ProfileEndpoints;

/** Feedback with pictures, from the Me tab. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * Linear scan of the stored feedbacks, returning the first one by uid. It returns null when
     * that user has sent none, which the wait loops poll for.
     */
    static JSONObject feedbackOf(long uid) {
        for (JSONObject f : ProfileEndpoints.feedbacks) {
            if (f.getLongValue("uid") == uid) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void feedbackWithAReasonTextAndAPictureReachesTheServerButNotWithoutAReason() throws Exception {
        Community.picturesOnDevice(1);
        AppDriver app = ProfileSteps.launchSignedIn();
        long me = ProfileSteps.me.getLongValue("uid");
        Activity page = ProfileSteps.openFromMe(app, R.string.main_me_setting_item_freeback);
        ProfileSteps.type(app, R.id.freeback_content, "The app is slow");
        // Without a reason, commit only shows the freeback_custom_reason tip, and nothing is
        // stored.
        page.findViewById(R.id.commit).performClick();
        assertEquals(page.getString(R.string.freeback_custom_reason), ProfileSteps.lastTip());

        page.findViewById(R.id.view_freeback_custom).performClick();
        // Taps the reason at index 1 of the reason array shown in the list.
        ProfileSteps.tapText(app, page.getResources().getStringArray(R.array.array_core_userfreeback)[1]);
        // the reason field shows the picked reason
        assertEquals(page.getResources().getStringArray(R.array.array_core_userfreeback)[1],
                ((android.widget.TextView) page.findViewById(R.id.view_freeback_custom_content)).getText().toString());
        page.findViewById(R.id.freeback_photo).performClick();
        app.run(1000);
        // Picks the device picture at position 0 for the feedback.
        Community.pickPictures(app, 0);
        page.findViewById(R.id.commit).performClick();
        // Waits up to 8 s for feedback that also has a mediaList, because the picture upload
        // finishes before the feedback is stored with it.
        assertTrue(app.screen(), app.waitUntil(() -> feedbackOf(me) != null && feedbackOf(me).getString("mediaList") != null, 8000));
        assertEquals("The app is slow", feedbackOf(me).getString("content"));
    }

    @Test
    public void theLastReasonAsksForAContactAndIsSentAsItsType() {
        AppDriver app = ProfileSteps.launchSignedIn();
        long me = ProfileSteps.me.getLongValue("uid");
        Activity page = ProfileSteps.openFromMe(app, R.string.main_me_setting_item_freeback);
        page.findViewById(R.id.view_freeback_custom).performClick();
        // the list of reasons scrolls to its last
        ((android.widget.ListView) AppDriver.dialog().findViewById(R.id.widgetwview_dialog_drift_list_menu)).setSelection(9);
        app.run(300);
        ProfileSteps.tapText(app, page.getResources().getStringArray(R.array.array_core_userfreeback)[9]);
        // The last reason reveals the freeback_qq contact field.
        assertTrue(app.screen(), page.findViewById(R.id.freeback_qq).isShown());
        ProfileSteps.type(app, R.id.freeback_content, "Please call me back");
        ProfileSteps.type(app, R.id.freeback_qq, "12345");
        page.findViewById(R.id.commit).performClick();
        assertTrue(app.screen(), app.waitUntil(() -> feedbackOf(me) != null, 8000));
        // The reason's array index, 9, is what the server stores as type.
        assertEquals(9, feedbackOf(me).getIntValue("type"));
        assertEquals("12345", feedbackOf(me).getString("qq"));
    }
}
