/*
 * Opens in-app web pages (VReadData) either at an address or as a numbered fixed page, and checks
 * the URL the web view was given and the page behind it. loaded finds the first WebView under the
 * page's decor view and reads the last URL that Robolectric's shadow recorded. body then fetches
 * that URL over a real connection to the test backend, so assertions on the HTML check what the
 * backend serves for that user and that URL. A fixed page opened with no signed-in user closes
 * without loading anything.
 */
package com.torleto.client.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import com.raldedor.packet.AppDriver;
import com.torleto.client.ui.community.Community;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import backend.Backend;

/** In-app web pages: one at a given address, one of the numbered fixed pages with its body, fixed pages that need a user. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    public static String loaded(Activity page) {
        WebView web = Community.firstOf(page.getWindow().getDecorView(), WebView.class);
        return Shadows.shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void opensAnAddressAndAFixedPage() {
        Community.signIn("Mia");
        // The address is built on the test backend's host so the page resolves there.
        String address = "https://" + Backend.get().host() + "/webs/paper/detail.php?id=1";
        AppDriver app = Community.open(ViewType.VReadData, IntentFactory.urlIntent("Paper rules", address));
        assertEquals(address, loaded(app.top()));
        assertTrue(app.texts(), app.texts().contains("Paper rules"));

        // Closes the first page and runs the loop so the next page is started from whatever is now
        // on top.
        app.top().finish();
        app.run(300);
        app.start(com.torleto.client.uiBase.ViewNavigator.getInstance().createViewIntent(ViewType.VReadData, app.top(), IntentFactory.nofinceIntent(18)), -1);
        app.run(1000);
        // Fixed page 18 is served by paperPublishRule.php and carries its parameters in the query
        // string.
        assertTrue(loaded(app.top()), loaded(app.top()).startsWith("https://" + Backend.get().host() + "/webs/paperPublishRule.php?"));
        assertTrue(body(loaded(app.top())), body(loaded(app.top())).contains("<h3>Publishing rules</h3>"));
    }

    @Test
    public void aFixedPageTellsTheServerTheScreensWidthAndHeight() {
        Community.signIn("Mia");
        AppDriver app = Community.open(ViewType.VReadData, IntentFactory.nofinceIntent(18));
        // The screen size rides in the decoded wapSid parameter, after a "#".
        String sid = backend.Req.decode(android.net.Uri.parse(loaded(app.top())).getQueryParameter("wapSid"), "");
        android.util.DisplayMetrics dm = app.top().getResources().getDisplayMetrics();
        // For example, 1080 by 1920 pixels at density 3.0 gives "#360.0*640.0*3.0", because int
        // divided by float yields a float.
        assertTrue(sid, sid.endsWith("#" + dm.widthPixels / dm.density + "*" + dm.heightPixels / dm.density + "*" + dm.density));
    }

    /** The page as the web view fetches it. */
    public static String body(String url) {
        // Try-with-resources closes the stream; an IOException fails the test with the URL as its
        // message.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(url, e);
        }
    }

    @Test
    public void theTasksPageShowsTheUsersOwnTasks() {
        // Yesterday's sign-in makes today's the second in a row.
        backend.SocialEndpoints.signedIn(Community.signIn("Mia"), java.time.LocalDate.now().minusDays(1));
        AppDriver app = Community.open(ViewType.VReadData, IntentFactory.nofinceIntent(17));
        // the app signs in for the day at its start: the second day in a row gives 20 coins
        assertTrue(app.waitUntil(() -> app.backend.requests.toString().contains("/apps/user/getSignIn.php"), 5000));
        String page = body(loaded(app.top()));
        assertTrue(page, page.contains("<li>Daily sign-in 1/1, 20 coins</li>"));
    }

    @Test
    public void theTaskCenterAndThePointsShopShowTheUsersOwn() {
        // The 35 points seeded here are what page 33 must show for Mia.
        Community.signIn("Mia", "goldValue", 35);
        AppDriver app = Community.open(ViewType.VReadData, IntentFactory.nofinceIntent(28));
        assertTrue(body(loaded(app.top())), body(loaded(app.top())).contains("<li>Daily sign-in 1/1, 10 coins</li>"));
        app.start(com.torleto.client.uiBase.ViewNavigator.getInstance().createViewIntent(ViewType.VReadData, app.top(), IntentFactory.nofinceIntent(33)), -1);
        app.run(1000);
        assertTrue(body(loaded(app.top())), body(loaded(app.top())).contains("Mia: 35 points"));
    }

    @Test
    public void theBillPageNeedsAUser() {
        // No one is signed in here.
        AppDriver app = Community.open(ViewType.VReadData, IntentFactory.nofinceIntent(8));
        // the page closes at once, loading nothing
        assertFalse(String.valueOf(app.top()), app.top() instanceof com.torleto.client.ui.activity.UiShowData);
    }
}
