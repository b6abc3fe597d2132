/*
 * Tests the phone-picture picker reached from a web page link on the Me tab's invite page. The
 * helpers fire the page's link through the WebView client to open the folder list, then open a
 * folder by its shown label to reach the photo wall. Ticks made on walls add up on the folder
 * list. Its OK button finishes the list with the ticked paths in a "select" string list, or as
 * cancelled when nothing is ticked.
 */
package com.torleto.client.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.ui.community.Community;
import com.torleto.client.ui.payment.Wallets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

/** The photo wall: a web page's link opens the phone's picture folders; pictures ticked in two folders come back together. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumActivityTest {

    /** On the invite page of the Me tab, the page's link to the phone's pictures tapped: the folder list. */
    static Activity openFolders(AppDriver app, Activity page) {
        // A link tap is simulated by calling the page's WebViewClient directly with the app's
        // scheme prefix plus the photo-picker path.
        WebView web = Community.firstOf(page.getWindow().getDecorView(), WebView.class);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, DeepLinkRouter.getSchemePrefix() + "open_selectSystemPhoto");
        assertTrue(app.waitUntil(() -> app.top() instanceof PhotoAlbumActivity, 2000));
        return app.top();
    }

    static void openFolder(AppDriver app, Activity folders, String name) {
        ListView list = folders.findViewById(R.id.select_img_listView);
        View row = Community.withText(list, name);
        // performItemClick needs the row that is the list's direct child, so the search climbs
        // from the matched text view up to the list.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        list.performItemClick(row, list.getPositionForView(row), 0);
        assertTrue(app.waitUntil(() -> app.top() instanceof PhotoWallActivity, 2000));
        app.run(300);
    }

    @Test
    public void picturesTickedInTwoFoldersComeBackTogether() throws Exception {
        Community.signIn("Mia");
        Community.picturesOnDevice(2);
        Community.picturesIn("Screenshots", 1, 40, 30);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);   // the phone's card
        AppDriver app = Wallets.openMe();
        Wallets.clickText(app, app.top().getString(R.string.main_me_setting_item_invite));
        Activity page = app.top();

        // OK with nothing ticked: the picker closes as cancelled
        Activity folders = openFolders(app, page);
        // Pressing OK before anything is ticked must still close the picker, and the result code
        // must be cancelled rather than OK with an empty list.
        Community.click(folders, R.id.bar_title_action_ok);
        assertTrue(app.waitUntil(() -> app.top() == page, 2000));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(folders).getResultCode());

        folders = openFolders(app, page);
        ListView list = folders.findViewById(R.id.select_img_listView);
        assertEquals(3, list.getAdapter().getCount());    // the latest pictures, DCIM, Screenshots
        // Folder labels carry their picture count in parentheses, so the two device pictures show
        // as "DCIM(2)".
        openFolder(app, folders, "DCIM(2)");
        GridView wall = app.top().findViewById(R.id.photo_wall_grid);
        assertEquals(2, wall.getAdapter().getCount());
        String first = (String) wall.getAdapter().getItem(0);
        wall.getChildAt(0).findViewById(R.id.photo_wall_item_photo).performClick();
        Community.click(app.top(), R.id.bar_title_action_back);
        // The variable folders is reassigned above, so a final copy is needed for the lambda to
        // capture.
        Activity shown = folders;
        assertTrue(app.waitUntil(() -> app.top() == shown, 2000));
        // Going back from the wall keeps the tick, and the folder list's confirm title shows the
        // running count, here 1.
        assertTrue(app.texts(), app.texts().contains(folders.getString(R.string.title_sure) + "(1)"));

        openFolder(app, folders, "Screenshots(1)");
        app.top().findViewById(R.id.photo_wall_item_photo).performClick();
        Community.click(app.top(), R.id.bar_title_action_ok);
        assertTrue(app.waitUntil(() -> app.top() == page, 2000));
        // The result sits on the folder list activity. Paths keep their tick order: the DCIM
        // picture first, then the one from the Screenshots folder.
        assertEquals(Activity.RESULT_OK, shadowOf(folders).getResultCode());
        ArrayList<String> picked = shadowOf(folders).getResultIntent().getStringArrayListExtra("select");
        assertEquals(2, picked.size());
        assertEquals(first, picked.get(0));
        assertEquals("Screenshots", new File(picked.get(1)).getParentFile().getName());
    }

    @Test
    public void twoPicturesTickedInOneFolderComeBackTogether() throws Exception {
        Community.signIn("Mia");
        Community.picturesOnDevice(2);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);   // the phone's card
        AppDriver app = Wallets.openMe();
        Wallets.clickText(app, app.top().getString(R.string.main_me_setting_item_invite));
        Activity page = app.top();
        Activity folders = openFolders(app, page);
        openFolder(app, folders, "DCIM(2)");
        GridView wall = app.top().findViewById(R.id.photo_wall_grid);
        wall.getChildAt(0).findViewById(R.id.photo_wall_item_photo).performClick();
        wall.getChildAt(1).findViewById(R.id.photo_wall_item_photo).performClick();
        Community.click(app.top(), R.id.bar_title_action_ok);
        assertTrue(app.waitUntil(() -> app.top() == page, 2000));
        // Ticks on a single wall also return through the folder list's result, two paths for two
        // cells.
        ArrayList<String> picked = shadowOf(folders).getResultIntent().getStringArrayListExtra("select");
        assertEquals(2, picked.size());
    }
}
