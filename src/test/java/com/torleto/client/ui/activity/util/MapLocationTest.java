package com.torleto.client.ui.activity.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.community.Community;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Places: picked on the map around where the phone is, searched by name (a name no place has finds nothing), shown from a chat's place message. */
@RunWith(RobolectricTestRunner.class)
public class MapLocationTest {

    /** The phone's GPS is on and finds it is by People's Square in Shanghai. */
    static void gps() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2320);
        here.setLongitude(121.4730);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
    }

    /**
     * On the map page: the locate button, until the page lists the places around the phone (the
     * location client's first answer here is its failed network fix, after which the page stops).
     */
    static void locate(AppDriver app, Activity map) {
        for (int i = 0; i < 4 && row(map, "People's Square") == null; i++) {
            gps();
            Community.click(map, R.id.iv_location);
            app.waitUntil(() -> row(map, "People's Square") != null, 2000);
        }
    }

    /** The list row that shows the text (on the map or search page), or null. */
    static View row(Activity a, String text) {
        View v = Community.withText(a.getWindow().getDecorView(), text);
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v;
    }

    static Activity mapFromANewDynamic(AppDriver app) {
        Activity page = Community.publish(app, R.string.dynamic_square);
        Community.type(page, R.id.emoji_edit_text, "A walk in the square today");
        Community.click(page, R.id.publish_location);
        return app.waitFor(MapLocationSelect.class, 3000);
    }

    @Test
    public void aPlaceNearThePhoneIsPickedForADynamicAndPostedWithIt() {
        Community.signIn("Mia");
        gps();
        AppDriver app = Community.communityTab();
        Activity map = mapFromANewDynamic(app);
        locate(app, map);
        View square = row(map, "People's Square"), garden = row(map, "Yu Garden");   // nearest first, the list's own places only
        assertTrue(app.screen(), square != null && garden != null && square.getTop() < garden.getTop() && row(map, "Canton Tower") == null);

        row(map, "People's Square").performClick();
        assertTrue(app.waitUntil(map::isFinishing, 2000));
        Activity publish = app.top();
        assertEquals("People's Square", ((TextView) publish.findViewById(R.id.publish_location)).getText().toString());
        Community.click(publish, R.id.bar_title_action_ok);
        assertTrue(app.screen(), app.waitUntil(publish::isFinishing, 8000));
        JSONObject post = Community.server().posts("dynamic").get(0);
        assertEquals("People's Square", post.getString("location"));
        assertEquals(31.2317, post.getDoubleValue("la"), 1e-6);
    }

    @Test
    public void placesAreSearchedByNameAndTheFoundOneIsPicked() {
        Community.signIn("Mia");
        gps();
        AppDriver app = Community.communityTab();
        Activity map = mapFromANewDynamic(app);
        locate(app, map);
        Community.click(map, R.id.bar_title_action_ok);
        Activity search = app.waitFor(MapLocationSearch.class, 3000);

        Community.type(search, R.id.bar_title_text, "Ferris wheel");   // no such place: nothing found
        app.run(300);
        assertEquals(0, ((RecyclerView) search.findViewById(R.id.search_reslut_list)).getAdapter().getItemCount());
        Community.type(search, R.id.bar_title_text, "Tower");
        assertTrue(app.waitUntil(() -> row(search, "Shanghai Tower") != null, 2000));
        assertTrue(app.screen(), row(search, "Oriental Pearl Tower") != null && row(search, "Canton Tower") != null && row(search, "The Bund") == null);

        row(search, "Shanghai Tower").performClick();   // the map page lists it first, then the places around it
        assertTrue(app.waitUntil(() -> app.top() == map && row(map, "[位置]") == null && row(map, "Shanghai Tower") != null, 3000));
        row(map, "Shanghai Tower").performClick();
        assertTrue(app.waitUntil(map::isFinishing, 2000));
        assertEquals("Shanghai Tower", ((TextView) app.top().findViewById(R.id.publish_location)).getText().toString());
    }
}
