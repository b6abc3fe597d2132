/*
 * Puts one feed post with two pictures on the fake backend, opens the community tab, and taps the
 * second picture. The gallery must open with both pictures, positioned on the tapped one, and its
 * back button must return to the main tabs.
 */
package com.torleto.client.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.community.Community;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** Pictures: a dynamic's picture tapped in the feed opens the gallery viewer on that picture; back closes it. */
@RunWith(RobolectricTestRunner.class)
public class UiGalleryTest {

    @Test
    public void opensTheTappedPictureOfADynamic() {
        Community.signIn("Mia");
        // The picture URLs point at the backend's own host, so the feed loads them from the
        // in-process server.
        String files = "https://" + Backend.get().host() + "/files/";
        JSONObject f = new JSONObject();
        f.put("content", "Morning run by the river");
        f.put("isRecomm", 1);
        f.put("imageList", JSONArray.parseArray("[{\"url\":\"" + files + "a.jpg\",\"wh\":\"40*30\"},{\"url\":\"" + files + "b.jpg\",\"wh\":\"40*30\"}]"));
        Community.server().add("dynamic", Community.user("Lily"), f);
        AppDriver app = Community.communityTab();
        View grid = Community.shown(app.top(), R.id.inl_imagelayout);
        ViewGroup pictures = Community.firstOf(grid, RecyclerView.class);
        assertEquals(2, pictures.getChildCount());
        // The tap uses index 1 so that the pager's starting position can be told apart from the
        // default of 0.
        pictures.getChildAt(1).performClick();
        assertTrue(app.waitUntil(() -> app.top() instanceof UiGallery, 3000));
        app.run(500);

        ViewPager pager = app.top().findViewById(R.id.media_layout_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The pager starts on the tapped picture, and both pictures of the post are available to
        // swipe.
        assertEquals(1, pager.getCurrentItem());
        Community.click(app.top(), R.id.bar_title_action_back);
        assertTrue(app.waitUntil(() -> app.top() instanceof com.torleto.client.ui.MainTabUI, 2000));
    }
}
