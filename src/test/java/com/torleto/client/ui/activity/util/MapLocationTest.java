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
import com.netease.nimlib.sdk.NimStandIn;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.attachment.LocationAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.activity.UiChating;
import com.torleto.client.ui.chat.ChatFixture;
import com.torleto.client.ui.community.Community;
import com.torleto.client.uiBase.IntentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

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
        for (int i = 0; i < 6 && row(map, "People's Square") == null; i++) {
            Community.click(map, R.id.iv_location);
            for (int j = 0; j < 10 && row(map, "People's Square") == null; j++) {
                gps();
                app.run(200);
            }
        }
        assertTrue(app.screen(), row(map, "People's Square") != null);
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

    @Test
    public void aPlacePickedOnTheMapGoesToTheChatWithTheMapsPicture() throws Exception {
        Community.signIn("Mia", "vipGrade", 2, "vipStatus", 1);   // a VIP may send places
        long peer = Accounts.registered(2, "Lily").getLongValue("uid");
        gps();
        AppDriver app = AppDriver.launch();
        app.waitFor(com.torleto.client.ui.MainTabUI.class, 5000);
        DeepLinkRouter.navigate(app.top(), ServerTag.open_chat, IntentFactory.uidWithEmptyNameIntent(peer));
        Activity chat = app.waitFor(UiChating.class, 5000);
        app.run(1000);
        Community.click(chat, R.id.view_chating_button_add);
        app.run(500);
        Community.clickText(app, chat.getString(R.string.chating_ico_menu_location));
        Activity map = app.waitFor(MapLocationSelect.class, 3000);
        locate(app, map);

        row(map, "People's Square").performClick();   // marks it and moves the pin there
        Community.click(map, R.id.bar_title_action_send);
        app.run(300);
        app.screenshot(new File(RuntimeEnvironment.getApplication().getCacheDir(), "screen.png"));   // the phone draws its screen: the map takes its picture then
        assertTrue(app.waitUntil(() -> app.top() == chat, 5000));
        assertTrue(app.waitUntil(() -> NimStandIn.sentMessages().stream().anyMatch(m -> m.getMsgType() == MsgTypeEnum.location
                && String.valueOf(peer).equals(m.getSessionId()) && "People's Square".equals(((LocationAttachment) m.getAttachment()).getAddress())
                && m.getRemoteExtension() != null && m.getRemoteExtension().get("cover") != null), 10000));
    }

    @Test
    public void aPlaceSentInTheChatIsShownOnTheMap() throws Exception {
        ChatFixture f = ChatFixture.signedIn();
        long peer = Accounts.registered(2, "Lily").getLongValue("uid");
        DeepLinkRouter.navigate(f.app.top(), ServerTag.open_chat, IntentFactory.uidWithEmptyNameIntent(peer));
        Activity chat = f.app.waitFor(UiChating.class, 5000);
        f.app.run(1000);

        // the peer sends a place (its name goes as the SDK's address, the address in the extension, as the app sends it)
        IMMessage place = MessageBuilder.createLocationMessage("", SessionTypeEnum.P2P, 31.2400, 121.4903, "The Bund");
        place.setRemoteExtension(new java.util.HashMap<>(java.util.Map.of("address", "Shanghai, Huangpu, Zhongshan East 1st Road")));
        NimStandIn.receive(String.valueOf(peer), place);
        assertTrue(f.app.waitUntil(() -> Community.withText(chat.getWindow().getDecorView(), "The Bund") != null, 3000));
        View v = Community.withText(chat.getWindow().getDecorView(), "The Bund");
        while (v.getId() != R.id.chating_item_location_layout) {
            v = (View) v.getParent();
        }
        v.performClick();

        MapLocationShow show = f.app.waitFor(MapLocationShow.class, 3000);
        assertTrue(f.app.screen(), show != null);
        assertEquals("The Bund", ((TextView) show.findViewById(R.id.location_title)).getText().toString());
        assertEquals("Shanghai, Huangpu, Zhongshan East 1st Road", ((TextView) show.findViewById(R.id.location_address)).getText().toString());
        com.amap.api.maps2d.AMap map = ((com.amap.api.maps2d.MapView) show.findViewById(R.id.map_location_map)).getMap();
        // over the place (within 0.1 degrees: the map's animated move may end just short of it under Robolectric)
        java.util.function.BooleanSupplier onThePlace = () -> Math.abs(map.getCameraPosition().target.latitude - 31.2400) < 0.1
                && Math.abs(map.getCameraPosition().target.longitude - 121.4903) < 0.1;
        for (int i = 0; i < 20 && !onThePlace.getAsBoolean(); i++) {
            f.app.run(200);
            f.app.screenshot(new File(RuntimeEnvironment.getApplication().getCacheDir(), "screen.png"));   // the phone draws its frames: the camera moves in them
        }
        assertTrue(String.valueOf(map.getCameraPosition()), onThePlace.getAsBoolean());
    }
}
