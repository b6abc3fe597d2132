/*
 * Robolectric tests of the home tab's user lists, run through MainTabs against the test backend.
 * Users are registered with a fresh loginAt so that they sort ahead of users left behind by other
 * tests. The tests cover the All list and its filter dialog, a category layout configured through
 * the backend settings, and playing a voice intro. They also cover the greeting button, which
 * behaves differently depending on the signed-in user's sex argument. MainTabs state is dropped
 * after each test.
 */
package com.torleto.client.ui.audio.userlist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.NimStandIn;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.torleto.client.ui.MainTabs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import backend.Backend;

/** The home tab's user lists: categories, the filter of "All", the recent list. */
@RunWith(RobolectricTestRunner.class)
public class HomeUserListsTest {

    @After
    public void forget() {
        // Dropping MainTabs state after each test keeps one test's open screens from carrying into
        // the next.
        MainTabs.forget();
    }

    /**
     * A user of this test, active just now: the lists show the most recently active first, before
     * the users other tests left on the backend.
     */
    static JSONObject active(int sex, String name) {
        JSONObject u = Accounts.registered(sex, name);
        u.put("loginAt", System.currentTimeMillis() / 1000);
        return u;
    }

    @Test
    public void theAllListShowsOthersAndItsFilterNarrowsIt() {
        active(2, "Amy");
        active(1, "Bob");
        // The signed-in user must not appear in the list of others.
        MainTabs tabs = MainTabs.open(Accounts.signedIn(1, "Quentin"));
        tabs.clickText("Home");
        String all = tabs.texts("coterie_pager");
        assertTrue(all, all.contains("Amy") && all.contains("Bob"));
        assertFalse(all.contains("Quentin"));

        tabs.clickText("All");
        tabs.clickText("Women");
        // The request count before the filter is committed marks where this test's new requests
        // start.
        int before = Backend.get().requests.size();
        tabs.click(AppDriver.dialog().getWindow().getDecorView(), "commit");
        String women = tabs.texts("coterie_pager");
        assertTrue(women, women.contains("Amy"));
        assertFalse(women, women.contains("Bob"));
        String after;
        // The slice is copied while holding the list's lock, so other writers to the same list
        // cannot change it mid-copy.
        synchronized (Backend.get().requests) {
            after = Backend.get().requests.subList(before, Backend.get().requests.size()).toString();
        }
        // Committing the filter must trigger a fresh getRecommbyUserList request, not just filter
        // the rows already on screen.
        assertTrue(after, after.contains("getRecommbyUserList"));
    }

    @Test
    public void theFilterOfAllOpensWhenACategoryBeforeItIsLeftOut() {
        // Three categories are configured with All second; the video one ahead of it is what gets
        // left out.
        backend.ConfigEndpoints.settings.put("indexCate", JSON.parseArray(
                "[{\"cate\":\"video\",\"title\":\"Video\",\"style\":1},{\"cate\":\"all\",\"title\":\"All\",\"style\":5},"
                        + "{\"cate\":\"new\",\"title\":\"New\",\"style\":1}]"));
        try {
            MainTabs tabs = MainTabs.open(Accounts.signedIn(2, "Wendy"));   // a woman's home leaves out the video list
            tabs.clickText("Home");
            // The filterable category is labelled with a ▼ and opens its filter dialog when
            // tapped.
            tabs.clickText("All▼");
            assertTrue(tabs.app.screen(), AppDriver.dialog() != null);
        } finally {
            // The settings are cleared in finally so a failed assertion does not leave this
            // category layout for later tests.
            backend.ConfigEndpoints.settings.clear();
        }
    }

    @Test
    public void aVoiceIntroPlaysFromItsRow() {
        Backend b = Backend.get();
        JSONObject bob = active(1, "Bob");
        JSONObject voice = new JSONObject();
        voice.put("url", "https://" + b.host() + "/files/bob-intro.mp3");
        voice.put("duration", 5000);
        bob.put("signMedia", voice);
        // The backend answers the intro's URL with a few bytes starting with an ID3 tag.
        b.on("/files/bob-intro.mp3", req -> new byte[]{'I', 'D', '3', 0});
        // Every media source reports a 5000 ms duration and no preparation delay, so playback can
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        MainTabs tabs = MainTabs.open(Accounts.signedIn(2, "Ann"));
        tabs.clickText("Home");
        tabs.clickText("Voice");

        tabs.click(tabs.main, "layout_sound_play");
        // Playback is confirmed by the intro file actually being requested.
        assertTrue(b.requests.toString(), tabs.app.waitUntil(() -> b.requests.contains("GET /files/bob-intro.mp3"), 2000));
        assertTrue(tabs.app.waitUntil(() -> tabs.find(tabs.main, "iv_sound_playing").isShown(), 2000));

    }

    @Test
    public void aWomanGreetsAManFromHisRow() {
        JSONObject bob = active(1, "Bob");
        MainTabs tabs = MainTabs.open(Accounts.signedIn(2, "Ann"));
        tabs.clickText("Home");
        tabs.clickText("New");
        tabs.click(tabs.main, "iv_sayhello");
        com.torleto.client.widget.dialog.SayHelloDialog hello = MainTabs.shown(com.torleto.client.widget.dialog.SayHelloDialog.class);
        // The greeting input's hint is what gets sent when Send is pressed without typing
        // anything.
        String hint = ((android.widget.EditText) tabs.find(hello.getWindow().getDecorView(), "et_say_hello")).getHint().toString();
        assertTrue(tabs.app.texts(), tabs.app.texts().contains("Bob"));
        tabs.clickText("Send");
        boolean sent = false;
        for (IMMessage m : NimStandIn.sentMessages()) {
            // Every sent message is checked; it is enough that one went to Bob's uid with the hint
            // as its content.
            sent |= m.getSessionId().equals(bob.getString("uid")) && hint.equals(m.getContent());
        }
        assertTrue(NimStandIn.sentMessages().toString(), sent);
    }

    @Test
    public void aManGreetingAWomanIsFirstToldThatItTakesAGift() {
        active(2, "Amy");
        MainTabs tabs = MainTabs.open(Accounts.signedIn(1, "Ulrich"));
        tabs.clickText("Home");
        tabs.clickText("New");
        // The number of messages already sent is noted so any new message would show up as a
        // change.
        int sent = NimStandIn.sentMessages().size();
        tabs.click(tabs.main, "iv_sayhello");
        // For this pairing a tips dialog appears instead of the greeting dialog, and nothing is
        // sent.
        assertTrue(tabs.app.screen(), MainTabs.shown(com.torleto.client.widget.dialog.TipsDialog.class) != null);
        assertTrue(MainTabs.shown(com.torleto.client.widget.dialog.SayHelloDialog.class) == null);
        assertTrue(NimStandIn.sentMessages().toString(), NimStandIn.sentMessages().size() == sent);
    }
}
