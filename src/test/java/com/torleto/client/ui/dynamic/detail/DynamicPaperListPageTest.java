/*
 * Covers the community feeds of dynamics: which posts the recommended, new and follow lists show,
 * and how a row handles a praise, a deleted post, its menu and a voice clip. Each test stores
 * posts through the test server before opening the community tab, because the feed loads when the
 * tab opens. A few tests change the server afterwards to build a mismatch between the screen and
 * the server. The rows helper collects the list's item views by their content text view, and texts
 * joins those texts with a trailing '|' after each one, so an empty list yields "". Feed order and
 * contents are checked by comparing these joined strings.
 */
package com.torleto.client.ui.dynamic.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.community.Community;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

/** The community feeds of dynamics: recommended, new and follow lists, praise, the row menu (delete), voice playback. */
@RunWith(RobolectricTestRunner.class)
public class DynamicPaperListPageTest {

    /**
     * Stores a post by uid. The recommended flag decides whether the post shows in the recommended
     * feed or only in the new one.
     */
    static JSONObject dynamic(long uid, String text, boolean recommended) {
        JSONObject f = new JSONObject();
        f.put("content", text);
        f.put("isRecomm", recommended ? 1 : 0);
        return Community.server().add("dynamic", uid, f);
    }

    /**
     * Joins the content text of each row, each followed by '|'. For two rows A and B the result is
     * "A|B|", and for no rows it is "".
     */
    static String texts(List<View> rows) {
        StringBuilder sb = new StringBuilder();
        for (View r : rows) {
            sb.append(((TextView) r.findViewById(R.id.tv_content)).getText()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void recommendedAndNewFeedsShowWhatIsStoredAndAPraiseIsCounted() {
        long me = Community.signIn("Mia");
        long lily = Community.user("Lily");
        dynamic(lily, "Morning run by the river", true);
        dynamic(me, "Baking bread today", false);
        AppDriver app = Community.communityTab();

        // The first feed page shows only Lily's recommended post. Mia's own post has isRecomm 0
        // and stays out.
        List<View> rows = Community.rows(Community.shown(app.top(), R.id.rv_list), R.id.tv_content);
        assertEquals("Morning run by the river|", texts(rows));
        assertEquals("Lily", ((TextView) rows.get(0).findViewById(R.id.tv_user)).getText().toString());

        // Taps the like area of the first row, which is Lily's post.
        rows.get(0).findViewById(R.id.rl_like).performClick();
        app.run(1500);
        // The praise is stored under the mark for the post at index 1 of the stored posts, and
        // Mia's uid must be among its markers.
        assertTrue(Community.server().mark("dynamic:" + Community.server().posts("dynamic").get(1).getLongValue("id")).contains(me));
        // The same row's counter shows 1 without the feed being reloaded.
        assertEquals("1", ((TextView) rows.get(0).findViewById(R.id.tv_like)).getText().toString());

        // Page 1 is the new feed, which lists both posts, the later one ("Baking bread today")
        // first.
        Community.communityPage(app, 1);
        assertEquals("Baking bread today|Morning run by the river|",
                texts(Community.rows(Community.shown(app.top(), R.id.rv_list), R.id.tv_content)));
    }

    @Test
    public void aDynamicPostedYesterdayMorningIsDatedYesterday() {
        Community.signIn("Mia");
        // Yesterday at 00:00:30. The 30 seconds still display as 00:00, because the label shows
        // only hours and minutes.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, -1);
        at.set(Calendar.HOUR_OF_DAY, 0);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 30);
        JSONObject f = new JSONObject();
        f.put("content", "Sunrise at the lake");
        f.put("isRecomm", 1);
        // createAt and updateAt are stored in seconds, so the milliseconds are divided by 1000.
        f.put("createAt", at.getTimeInMillis() / 1000);
        f.put("updateAt", at.getTimeInMillis() / 1000);
        Community.server().add("dynamic", Community.user("Lily"), f);
        AppDriver app = Community.communityTab();

        View row = Community.rows(Community.shown(app.top(), R.id.rv_list), R.id.tv_content).get(0);
        String shown = ((TextView) row.findViewById(R.id.tv_date_time)).getText().toString();
        // on the first of January yesterday lies in another year and is shown with its full date
        if (at.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            // Within the same year, the row's date ends with the yesterday label followed by the
            // time 00:00.
            assertTrue(shown, shown.endsWith("昨天 00:00"));
        }
    }

    @Test
    public void aDynamicWhosePictureCameWithoutItsSizeStillShowsInTheFeed() {
        Community.signIn("Mia");
        JSONObject f = new JSONObject();
        f.put("content", "A picture from the web");
        f.put("isRecomm", 1);
        // The single picture entry has a url but no size. Its host ends in .invalid, a reserved
        // name that never resolves, so the picture also never loads.
        f.put("imageList", JSON.parseArray("[{\"url\":\"https://" + AppDriver.class.getSimpleName() + ".invalid/a.jpg\"}]"));
        Community.server().add("dynamic", Community.user("Lily"), f);
        AppDriver app = Community.communityTab();
        // The row must still be listed even though the picture has no size and fails to load.
        assertEquals("A picture from the web|", texts(Community.rows(Community.shown(app.top(), R.id.rv_list), R.id.tv_content)));
    }

    @Test
    public void theFollowFeedShowsTheDynamicsOfWhomIFollow() {
        long me = Community.signIn("Mia");
        long lily = Community.user("Lily");
        dynamic(lily, "Tulips in the garden", false);
        dynamic(Community.user("Tom"), "A stranger's post", false);
        // Mia follows Lily by writing the follow flag straight into the backend's relation record,
        // before the tab loads.
        backend.ProfileEndpoints.relation(me, lily).put("follow", true);
        AppDriver app = Community.communityTab();
        // Moves to community page 1 and then to its sub page 1, where the follow feed lists only
        // Lily's post and leaves out Tom's.
        Community.communityPage(app, 1);
        Community.subPage(app, 1);
        assertEquals("Tulips in the garden|", texts(Community.rows(Community.shown(app.top(), R.id.rv_list), R.id.tv_content)));
    }

    @Test
    public void praisingADynamicDeletedMeanwhileShowsTheServersAnswer() {
        Community.signIn("Mia");
        JSONObject gone = dynamic(Community.user("Lily"), "Soon gone", true);
        AppDriver app = Community.communityTab();
        // Removes the post from the server after the feed has loaded. The row is still on screen,
        // but the server no longer has the post.
        Community.server().posts("dynamic").remove(gone);

        View row = Community.rows(Community.shown(app.top(), R.id.rv_list), R.id.tv_content).get(0);
        row.findViewById(R.id.rl_like).performClick();
        app.run(1500);
        // The server's answer for the missing post reaches the user as a tip.
        assertTrue(Community.tip(), Community.tip().contains("This post was deleted"));
        // The failed praise leaves the counter at 0.
        assertEquals("0", ((TextView) row.findViewById(R.id.tv_like)).getText().toString());
    }

    @Test
    public void deletesOwnDynamicFromItsMenu() {
        long me = Community.signIn("Mia");
        dynamic(me, "A mistake of a post", true);
        AppDriver app = Community.communityTab();

        View row = Community.rows(Community.shown(app.top(), R.id.rv_list), R.id.tv_content).get(0);
        // The row's more button opens its menu. Delete is chosen from it, and the confirm dialog's
        // submit text is tapped next.
        row.findViewById(R.id.iv_more).performClick();
        app.run(300);
        Community.clickText(app, app.top().getString(R.string.menu_del));
        app.run(300);
        Community.clickText(app, app.top().getString(R.string.pickerview_submit));
        app.run(1500);
        // After the delete the server holds no post, and the refreshed feed has no rows, so texts
        // gives "".
        assertTrue(Community.server().posts("dynamic").isEmpty());
        assertEquals("", texts(Community.rows(Community.shown(app.top(), R.id.rv_list), R.id.tv_content)));
    }

    @Test
    public void playsAndStopsADynamicsVoiceClip() {
        Community.signIn("Mia");
        JSONObject f = new JSONObject();
        f.put("content", "Listen to this");
        f.put("isRecomm", 1);
        // A mediaInfo entry of type 2 with d 3000 is a voice clip. Its host cannot resolve, so
        // playback never really starts.
        f.put("mediaInfo", JSON.parseArray("[{\"t\":2,\"url\":\"https://" + AppDriver.class.getSimpleName() + ".invalid/a.aac\",\"d\":3000}]"));
        Community.server().add("dynamic", Community.user("Lily"), f);
        AppDriver app = Community.communityTab();

        View row = Community.rows(Community.shown(app.top(), R.id.rv_list), R.id.tv_content).get(0);
        // The duration d is kept in milliseconds and shown in seconds: 3000 ms shows as "3".
        assertEquals("3", ((TextView) row.findViewById(R.id.tv_sound_duration)).getText().toString());
        row.findViewById(R.id.rl_sound_play).performClick();
        app.run(500);
        // The first tap starts playback, and the progress bar shows while the clip loads.
        assertEquals(View.VISIBLE, row.findViewById(R.id.dynamic_item_progressbar).getVisibility());
        // The second tap stops playback, which shows the play item again and hides the progress
        // bar.
        row.findViewById(R.id.rl_sound_play).performClick();
        app.run(500);
        assertEquals(View.VISIBLE, row.findViewById(R.id.dynamic_item).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.dynamic_item_progressbar).getVisibility());
    }
}
