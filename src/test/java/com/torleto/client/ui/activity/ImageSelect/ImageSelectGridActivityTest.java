/*
 * Drives the comment picture picker from a community post. Each test signs in, puts pictures on
 * the device, opens the post's comment box and its add cell, then taps cells in the grid. In a
 * cell, child 1 ticks it and child 0 opens its preview. The preview can tick, untick and open the
 * crop screen; the crop returns to the same preview, and the preview's OK returns to the post. The
 * tests check the five-picture limit, the folder popup, the tick state and count shown in the
 * preview, and the size of the picture the server finally receives.
 */
package com.torleto.client.ui.activity.ImageSelect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.community.Community;
import com.torleto.client.widget.ImageSelect.crop.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Pictures for a comment: the picker's folders, the limit, a picture previewed, turned and cropped, then sent. */
@RunWith(RobolectricTestRunner.class)
public class ImageSelectGridActivityTest {

    /** Lily's post, recommended, and the community tab that shows it. */
    private static AppDriver communityTabWithAPost() {
        // The content is the text commentPicker later finds the row by, so the two strings must
        // match.
        JSONObject f = new JSONObject();
        f.put("content", "Morning run by the river");
        f.put("isRecomm", 1);
        Community.server().add("dynamic", Community.user("Lily"), f);
        return Community.communityTab();
    }

    /** A comment on the post opens the picker, showing that many cells; returns the post's page. */
    private static Activity commentPicker(AppDriver app, int cells) {
        Activity detail = Community.openRow(app, "Morning run by the river");
        Community.click(detail, R.id.btn_l);
        app.run(300);
        Community.click(detail, R.id.upload_item_add);
        // The wait holds until the grid is on top with exactly the expected number of cells laid
        // out. That number is the device's picture count: six plus one in Screenshots gives seven
        // in the first test.
        assertTrue(app.waitUntil(() -> app.top() instanceof ImageSelectGridActivity
                && ((RecyclerView) app.top().findViewById(R.id.recycler)).getChildCount() == cells, 3000));
        return detail;
    }

    @Test
    public void picksFromAFolderPreviewsAndCropsThePicture() throws Exception {
        Community.signIn("Mia");
        Community.picturesOnDevice(6);
        // The single 120 x 90 Screenshots picture is the one later cropped; its size gives the
        // numbers checked at the end.
        Community.picturesIn("Screenshots", 1, 120, 90);
        AppDriver app = communityTabWithAPost();
        Activity detail = commentPicker(app, 7);
        Activity grid = app.top();
        RecyclerView cells = grid.findViewById(R.id.recycler);

        // a comment takes five pictures: the sixth is refused
        for (int i = 0; i < 6; i++) {
            ((ViewGroup) cells.getChildAt(i)).getChildAt(1).performClick();
        }
        // The tip read after the sixth tick must contain select_image_limit filled with 5. The
        // five ticked boxes are then clicked again to untick them before the folder changes.
        assertTrue(Community.tip(), Community.tip().contains(grid.getString(R.string.select_image_limit, 5)));
        for (int i = 0; i < 5; i++) {
            ((ViewGroup) cells.getChildAt(i)).getChildAt(1).performClick();
        }

        // the folders: all pictures, DCIM, Screenshots
        Community.click(grid, R.id.ll_dir);
        app.run(300);
        // The folder list sits in a popup window, so it is reached through the shadow
        // application's latest popup and not through the grid's views.
        ListView folders = Community.firstOf(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        assertEquals(3, folders.getAdapter().getCount());
        View screenshots = Community.withText(folders, "Screenshots (1)");
        // withText returns the text view inside the row. Climbing parents until the list's direct
        // child gives the row view that performItemClick and getPositionForView need.
        while (screenshots.getParent() != folders) {
            screenshots = (View) screenshots.getParent();
        }
        folders.performItemClick(screenshots, folders.getPositionForView(screenshots), 0);
        app.run(300);
        assertEquals("Screenshots", ((TextView) grid.findViewById(R.id.tv_dir)).getText().toString());
        // Only the one Screenshots picture is left in the adapter.
        assertEquals(1, cells.getAdapter().getItemCount());

        // the picture tapped: its preview, ticked there, turned a quarter and cropped
        ((ViewGroup) cells.getChildAt(0)).getChildAt(0).performClick();
        assertTrue(app.waitUntil(() -> app.top() instanceof ImageSelectPreviewActivity, 2000));
        Activity preview = app.top();
        // The title is preview_image_count filled with 1 and 1: the first and only picture of the
        // folder.
        assertEquals(preview.getString(R.string.preview_image_count, 1, 1), ((TextView) preview.findViewById(R.id.bar_title_text)).getText().toString());
        Community.click(preview, R.id.cb_check);
        Community.click(preview, R.id.btn_edit);
        assertTrue(app.waitUntil(() -> app.top() instanceof CropImageActivity, 2000));
        Activity crop = app.top();
        // Rotating waits until the crop view reports a crop rectangle.
        assertTrue(app.waitUntil(() -> ((CropImageView) crop.findViewById(R.id.crop_image_edit_cropview)).getCropRect() != null, 2000));
        Community.click(crop, R.id.crop_image_edit_rotate_right);
        Community.click(crop, R.id.crop_image_edit_ok);
        // OK on the crop returns to the same preview instance, and the preview's OK returns to the
        // same post page that commentPicker returned.
        assertTrue(app.waitUntil(() -> app.top() == preview, 3000));
        Community.click(preview, R.id.bar_title_action_ok);
        assertTrue(app.waitUntil(() -> app.top() == detail, 3000));

        Community.type(detail, R.id.et_comment, "Turned it round");
        Community.click(detail, R.id.btn_send_comment);
        // The wait needs the first stored comment to carry picList, not merely to exist.
        assertTrue(app.waitUntil(() -> !Community.server().comments("dynamic").isEmpty()
                && Community.server().comments("dynamic").get(0).containsKey("picList"), 5000));
        JSONObject comment = Community.server().comments("dynamic").get(0);
        // Reads the uploaded picture back from the URL the server stored. A quarter turn makes 120
        // x 90 into 90 x 120, and 80 % of that is 72 x 96.
        java.awt.image.BufferedImage sent = javax.imageio.ImageIO.read(new java.net.URL(comment.getJSONArray("picList").getJSONObject(0).getString("url")));
        // the 120 x 90 picture turned upright, cut to the crop window's 80 %
        assertEquals(72, sent.getWidth());
        assertEquals(96, sent.getHeight());
    }

    /**
     * A cell ticked in the grid shows ticked in its preview. Unticking it there empties the pick,
     * so the OK bar shows the plain select_image_complete text instead of a count.
     */
    @Test
    public void aTickedPictureShowsTickedInItsPreviewAndUntickingItThereEmptiesThePick() throws Exception {
        Community.signIn("Mia");
        Community.picturesOnDevice(2);
        AppDriver app = communityTabWithAPost();
        commentPicker(app, 2);
        RecyclerView cells = app.top().findViewById(R.id.recycler);
        ((ViewGroup) cells.getChildAt(0)).getChildAt(1).performClick();
        ((ViewGroup) cells.getChildAt(0)).getChildAt(0).performClick();
        assertTrue(app.waitUntil(() -> app.top() instanceof ImageSelectPreviewActivity, 2000));
        Activity preview = app.top();
        assertTrue(((CompoundButton) preview.findViewById(R.id.cb_check)).isChecked());
        Community.click(preview, R.id.cb_check);
        assertEquals(preview.getString(R.string.select_image_complete), ((TextView) preview.findViewById(R.id.bar_title_action_ok)).getText().toString());
    }

    @Test
    public void anUntickedPictureEditedFromItsPreviewOnceTheLimitIsReachedIsRefused() throws Exception {
        Community.signIn("Mia");
        Community.picturesOnDevice(6);
        AppDriver app = communityTabWithAPost();
        // Six pictures and no Screenshots folder, so the grid shows six cells.
        commentPicker(app, 6);
        RecyclerView cells = app.top().findViewById(R.id.recycler);
        for (int i = 0; i < 5; i++) {
            ((ViewGroup) cells.getChildAt(i)).getChildAt(1).performClick();   // five pictures, the most a comment takes
        }
        ((ViewGroup) cells.getChildAt(5)).getChildAt(0).performClick();
        assertTrue(app.waitUntil(() -> app.top() instanceof ImageSelectPreviewActivity, 2000));
        Activity preview = app.top();
        // The sixth picture is opened through child 0 without ticking, so edit is the first
        // attempt to take it past the limit.
        Community.click(preview, R.id.btn_edit);                              // the sixth, unticked, edited
        app.run(500);
        assertTrue(String.valueOf(app.top()), app.top() == preview);        // no crop: the pick stays at five
        // select_image_complete_count filled with 5 and 5: five picked of the five allowed.
        assertEquals(preview.getString(R.string.select_image_complete_count, 5, 5), ((TextView) preview.findViewById(R.id.bar_title_action_ok)).getText().toString());
    }
}
