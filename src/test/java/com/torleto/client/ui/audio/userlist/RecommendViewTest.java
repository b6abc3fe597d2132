/*
 * Robolectric tests of the header buttons on the recent list: nearby users, CP cards, the soul
 * match and find-by-tag. Helpers register located or CP-open users and feed the location service a
 * GPS fix. Each test resets the backend and then checks both the screen and the backend's own
 * records or request log. MainTabs state is dropped after each test.
 */
package com.torleto.client.ui.audio.userlist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.torleto.client.storage.LocationTable;
import com.torleto.client.ui.MainTabs;
import com.torleto.client.uiBase.activity.EntityActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** The header buttons of the recent list: nearby users, CP cards, the soul match. */
@RunWith(RobolectricTestRunner.class)
public class RecommendViewTest {

    @After
    public void forget() {
        MainTabs.forget();
    }

    /**
     * The user is registered with coordinates and an lbsAt of now, so the server has a fresh
     * position for the nearby list.
     */
    static JSONObject locatedAt(String name, double la, double lo) {
        JSONObject u = Accounts.registered(2, name);
        u.put("latitude", la);
        u.put("longitude", lo);
        u.put("lbsAt", System.currentTimeMillis() / 1000);
        return u;
    }

    /** The phone's GPS is on and finds it is in Shanghai. */
    static Location gps() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is switched on before a fix is simulated, so the app sees it as
        // available.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.23);
        here.setLongitude(121.47);
        here.setTime(System.currentTimeMillis());
        // The fix is pushed to the location manager at once; gpsFix below sends it again until the
        // app has stored it.
        shadowOf(lm).simulateLocation(here);
        return here;
    }

    /** The fix reaches the app, which asked for the location at the start. */
    static void gpsFix(MainTabs tabs) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = gps();
        // The fix is resent every 500 ms, up to 20 times (about 10 s), and stops as soon as the
        // app's location table has a stored position.
        for (int i = 0; i < 20 && LocationTable.loadLocation() == null; i++) {
            shadowOf(lm).simulateLocation(here);
            tabs.app.run(500);
        }
    }

    @Test
    public void nearbyUsersAreListedNearestFirstOnceThePhoneKnowsWhereItIs() {
        Backend.get().reset();
        // Far is several degrees from the fix, while Near is about 0.01 degrees from it in each
        // direction.
        locatedAt("Far", 39.90, 116.40);
        locatedAt("Near", 31.24, 121.48);
        // GPS is enabled before the app opens, so the app can get a fix when it asks for the
        // location at the start.
        gps();
        MainTabs tabs = MainTabs.open();
        gpsFix(tabs);
        tabs.clickText("Nearby");
        assertTrue(tabs.app.screen(), tabs.app.top() instanceof EntityActivity);
        String list = tabs.texts(tabs.app.top(), "rv_list");
        // Near must be listed, and ahead of Far.
        assertTrue(list, list.indexOf("Near") >= 0 && list.indexOf("Near") < list.indexOf("Far"));
        synchronized (Backend.get().requests) {
            assertTrue(Backend.get().requests.toString(), Backend.get().requests.stream().anyMatch(r -> r.contains("getNearbyUserList")));
        }
    }

    @Test
    public void withoutAFixNearbyAsksForTheLocationAndLoadsNothing() {
        Backend.get().reset();
        locatedAt("Near", 31.24, 121.48);
        MainTabs tabs = MainTabs.open();
        tabs.clickText("Nearby");
        // Without any fix the nearby list stays empty and no getNearbyUserList request is made.
        assertFalse(tabs.texts(tabs.app.top(), "rv_list"), tabs.texts(tabs.app.top(), "rv_list").contains("Near"));
        synchronized (Backend.get().requests) {
            assertFalse(Backend.get().requests.stream().anyMatch(r -> r.contains("getNearbyUserList")));
        }
    }

    @Test
    public void theFilterDrawsTheTappedOptionAsChosen() {
        Backend.get().reset();
        MainTabs tabs = MainTabs.open();
        tabs.clickText("Nearby");
        tabs.click(tabs.app.top(), "iv_select_flow");
        tabs.clickText("Men");
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        com.raldedor.packet.AppDriver.dialog().getWindow().getDecorView().findViewsWithText(found, "Men", android.view.View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText also matches views whose text contains "Men", such as "Women", so only
        // the exact label is kept.
        found.removeIf(v -> !"Men".contentEquals(((android.widget.TextView) v).getText()));
        int pink = tabs.main.getResources().getColor(com.raldedor.packet.R.color.DCPinkColor);
        // The chosen option is drawn with the pink color as its background.
        assertTrue(tabs.app.screen(), ((android.graphics.drawable.ColorDrawable) found.get(0).getBackground()).getColor() == pink);
    }

    /**
     * cpOpen 1 with a cover URL makes the card listed; a user with cpOpen 2 is not.
     */
    static JSONObject cpCard(String name) {
        JSONObject u = Accounts.registered(2, name);
        u.put("cpOpen", 1);
        u.put("cpStatus", 1);
        u.put("cpCoverUrl", "https://" + Backend.get().host() + "/files/" + name + ".png");
        return u;
    }

    @Test
    public void cpCardsShowTheOpenCardsToFollowLikeAndChatWith() {
        Backend.get().reset();
        JSONObject iris = cpCard("Iris");
        Accounts.registered(2, "Hidden").put("cpOpen", 2);
        MainTabs tabs = MainTabs.open();
        tabs.clickText("CP cards");
        String cards = tabs.texts(tabs.app.top(), "recyclerView");
        assertTrue(cards, cards.contains("Iris") && !cards.contains("Hidden"));

        android.app.Activity page = tabs.app.top();
        tabs.click(page, "btn_follow");
        // Relations are keyed first by the acting user and then by the target; the empty-map
        // default avoids a null when none exist yet.
        JSONObject rel = backend.ProfileEndpoints.relations.getOrDefault(tabs.me.getLongValue("uid"), java.util.Map.of()).get(iris.getLongValue("uid"));
        assertTrue(String.valueOf(rel), rel != null && rel.getBooleanValue("follow"));
        tabs.click(page, "btn_like");
        // A like is stored as the signed-in uid in Iris's praise set.
        assertTrue(backend.ProfileEndpoints.praises.toString(), backend.ProfileEndpoints.praises.getOrDefault(iris.getLongValue("uid"), java.util.Set.of()).contains(tabs.me.getLongValue("uid")));

        tabs.click(page, "btn_chat");
        com.torleto.client.ui.activity.UiChating chat = tabs.app.waitFor(com.torleto.client.ui.activity.UiChating.class, 3000);
        assertTrue(tabs.app.screen(), chat != null);
        // The chat screen is checked to have been opened for Iris by her uid appearing in its
        // extras.
        assertTrue(chat.getIntent().getExtras().toString(), chat.getIntent().getExtras().toString().contains(iris.getString("uid")));
    }

    @Test
    public void myCardNotYetMadeAsksToMakeItFirst() {
        Backend.get().reset();
        cpCard("Iris");
        MainTabs tabs = MainTabs.open();
        tabs.clickText("CP cards");
        // Without a card of the user's own, the open button shows a dialog and sends no setCpInfo
        // request.
        tabs.click(tabs.app.top(), "iv_btn_open");
        assertTrue(tabs.app.screen(), com.raldedor.packet.AppDriver.dialog() != null);
        synchronized (Backend.get().requests) {
            assertFalse(Backend.get().requests.stream().anyMatch(r -> r.contains("setCpInfo")));
        }
    }

    @Test
    public void theSoulMatchPutsMeInThePoolAndStopTakesMeOut() {
        Backend.get().reset();
        JSONObject me = Accounts.signedIn(2, "Ann");
        MainTabs tabs = MainTabs.open(me);
        tabs.clickText("Soul match");
        tabs.clickText("Voice");
        tabs.clickText("Start matching");
        // Starting a voice match puts the user in the pool with the value 1.
        assertTrue(backend.CallEndpoints.get().matching.toString(), Integer.valueOf(1).equals(backend.CallEndpoints.get().matching.get(me.getLongValue("uid"))));
        assertTrue(tabs.app.texts(), tabs.app.texts().contains("Stop matching"));

        tabs.clickText("Stop matching");
        // Stopping asks for confirmation, and only after OK is the user removed from the pool.
        tabs.clickText("OK");
        assertFalse(backend.CallEndpoints.get().matching.toString(), backend.CallEndpoints.get().matching.containsKey(me.getLongValue("uid")));
        assertTrue(tabs.app.texts(), tabs.app.texts().contains("Start matching"));
    }

    @Test
    public void findByTagListsTheUsersOfTheTag() {
        Backend.get().reset();
        JSONObject cheerful = Accounts.registered(2, "Joy");
        cheerful.put("tags", "101");
        // Kim is given a different tag so the Cheerful filter has someone to leave out.
        Accounts.registered(2, "Kim").put("tags", "102");
        MainTabs tabs = MainTabs.open();
        tabs.clickText("Find by tag");
        String all = tabs.texts(tabs.app.top(), "rv_list");
        assertTrue(all, all.contains("Joy") && all.contains("Kim"));
        tabs.clickText("Cheerful");
        String cheerfulOnes = tabs.texts(tabs.app.top(), "rv_list");
        assertTrue(cheerfulOnes, cheerfulOnes.contains("Joy") && !cheerfulOnes.contains("Kim"));
    }

    /** A next page that fails once can be asked for again from the footer, and then comes. */
    @Test
    public void aFailedNextPageOfFindByTagCanBeLoadedAgainFromTheFooter() {
        Backend.get().reset();
        // Twenty-five users are registered so the list has a next page to fetch.
        for (int i = 0; i < 25; i++) {
            Accounts.registered(2, "Singer" + i);
        }
        MainTabs tabs = MainTabs.open();
        tabs.clickText("Find by tag");
        // The shared check runs the failed-page flow against this screen's list and the tag list's
        // endpoint.
        com.torleto.client.ui.community.Community.aFailedNextPageLoadsAgainFromTheFooter(tabs.app,
                tabs.app.top().findViewById(com.raldedor.packet.R.id.rv_list), "/apps/tags/getUserList.php");
    }
}
