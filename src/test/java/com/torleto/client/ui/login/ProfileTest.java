/*
 * Robolectric tests of another user's profile page and of the lists opened from the Me tab. Each
 * test seeds accounts, relations or settings in the backend, launches a signed-in app and acts
 * through ProfileSteps and the view tree. Results are checked on the backend objects the app's
 * requests change: ProfileEndpoints.relation gives a JSONObject for an ordered pair of users,
 * which tests preset and then poll for follow, black and disturb. her() builds the common other
 * user, relationPage opens the More page from a profile, and showing finds a dialog by class even
 * when AppDriver.dialog() reports another.
 */
package com.torleto.client.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Switch;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.ProfileSteps;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.ProfileEndpoints;

/** A user's profile with its cards; praise, follow and unfollow; the follow and fans lists; topics; users by tag. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** Another user with a filled-in profile: signature, city (Guangzhou in the shipped city data), a tag. */
    static JSONObject her() {
        JSONObject her = Accounts.registered(2, "Her");
        her.put("userSign", "Hello from the lake");
        // areaId and tags are stored as strings. The first test checks the province-and-city text
        // this areaId yields on the profile.
        her.put("areaId", "39");
        her.put("tags", "101");
        return her;
    }

    @Test
    public void praiseAndFollowFromTheProfileThenUnfollowInTheFollowList() {
        JSONObject her = her();
        AppDriver app = ProfileSteps.launchSignedIn();
        // The uid of the signed-in user that launchSignedIn set up, which keys the praise and
        // relation records.
        long me = ProfileSteps.me.getLongValue("uid");
        ProfileSteps.open(app, ViewType.VShowUserInfo, IntentFactory.idIndexIntent(her.getLongValue("uid"), 0));
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Guangdong Guangzhou") && app.texts().contains("Hello from the lake"), 5000));
        app.top().findViewById(R.id.iv_user_relat_praise).performClick();
        // praises maps a user's uid to the set of uids who praised them, and a missing entry
        // counts as an empty set.
        assertTrue(app.waitUntil(() -> ProfileEndpoints.praises.getOrDefault(her.getLongValue("uid"), java.util.Collections.emptySet()).contains(me), 5000));
        ProfileSteps.tapText(app, app.top().getString(R.string.public_follow));
        // The relation object itself is kept, so later waits see the changes the app's requests
        // make to it.
        JSONObject follows = ProfileEndpoints.relation(me, her.getLongValue("uid"));
        assertTrue(app.waitUntil(() -> follows.getBooleanValue("follow"), 5000));
        app.top().finish();

        ProfileSteps.openFromMe(app, R.string.me_follows);
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Her"), 5000));
        ProfileSteps.longPressText(app, "Her");
        ProfileSteps.tapText(app, app.top().getString(R.string.cancel_follow));
        // Cancel in the confirmation must leave the follow in place, so it is checked at once
        // without waiting.
        ProfileSteps.tapText(app, "Cancel");
        assertTrue(follows.getBooleanValue("follow"));
        ProfileSteps.longPressText(app, "Her");
        ProfileSteps.tapText(app, app.top().getString(R.string.cancel_follow));
        // The second long press is confirmed with OK, which must clear follow.
        ProfileSteps.tapText(app, "OK");
        assertTrue(app.waitUntil(() -> !follows.getBooleanValue("follow"), 5000));
    }

    @Test
    public void aUsersLevelIsTheStoredOneInTheListsAndOnTheProfile() {
        JSONObject fan = Accounts.registered(2, "Level Liz");
        // A stored level of 7 must appear as Lv7 in the fans list.
        fan.put("level", 7);
        AppDriver app = ProfileSteps.launchSignedIn();
        long me = ProfileSteps.me.getLongValue("uid");
        // A relation from the fan to me with follow set is what puts the fan in my fans list.
        ProfileEndpoints.relation(fan.getLongValue("uid"), me).put("follow", true);
        ProfileSteps.openFromMe(app, R.string.me_fans);
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Lv7"), 5000));
        // none stored for me: level 0, as the Me tab and the level page read it
        Activity profile = ProfileSteps.open(app, ViewType.VShowUserInfo, IntentFactory.idIndexIntent(me, 0));
        android.widget.TextView badge = profile.findViewById(R.id.tv_user_level);
        assertTrue(app.screen(), app.waitUntil(() -> "Lv0".contentEquals(badge.getText()), 5000));
    }

    @Test
    public void iBlacklistHerFromHerProfileSheIsOnMyBlacklistThenISwitchItBack() {
        JSONObject her = her();
        AppDriver app = ProfileSteps.launchSignedIn();
        long me = ProfileSteps.me.getLongValue("uid");
        JSONObject relation = ProfileEndpoints.relation(me, her.getLongValue("uid"));
        // disturb is preset so the test can later check that toggling black leaves it unchanged.
        relation.put("disturb", true);
        Activity profile = ProfileSteps.open(app, ViewType.VShowUserInfo, IntentFactory.idIndexIntent(her.getLongValue("uid"), 0));
        Activity page = relationPage(app, profile);
        Switch black = page.findViewById(R.id.relation_switch_black);
        // The disturb switch turning on shows the page has loaded the relation, so the black
        // switch's state can then be read.
        assertTrue(app.screen(), app.waitUntil(() -> ((Switch) page.findViewById(R.id.relation_switch_disturb)).isChecked(), 5000));
        assertFalse(black.isChecked());
        black.performClick();
        assertTrue(app.waitUntil(() -> relation.getBooleanValue("black"), 5000));
        // Both pages are closed, and the blacklist is then reached through settings and privacy.
        page.finish();
        profile.finish();
        app.run(500);

        ProfileSteps.openFromMe(app, R.string.main_me_setting_item_setting);
        ProfileSteps.tapText(app, app.top().getString(R.string.setting_privacy));
        ProfileSteps.tapText(app, app.top().getString(R.string.privacy_blacklist));
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Her"), 5000));

        Activity again = relationPage(app, ProfileSteps.open(app, ViewType.VShowUserInfo, IntentFactory.idIndexIntent(her.getLongValue("uid"), 0)));
        Switch blackAgain = again.findViewById(R.id.relation_switch_black);
        // The reopened page must read the stored black flag back as checked, and tapping it must
        // clear only black.
        assertTrue(app.screen(), app.waitUntil(blackAgain::isChecked, 5000));
        blackAgain.performClick();
        assertTrue(app.waitUntil(() -> !relation.getBooleanValue("black"), 5000));
        assertTrue(relation.getBooleanValue("disturb"));
    }

    @Test
    public void aProfileWhoseVoiceIntroIsGoneKeepsTheOneThePhoneHolds() {
        JSONObject her = Accounts.registered(2, "Singer Sal");
        JSONObject voice = new JSONObject();
        voice.put("url", "https://example.invalid/voice.aac");
        voice.put("duration", 15000);
        her.put("signMedia", voice);
        AppDriver app = ProfileSteps.launchSignedIn();
        Activity first = ProfileSteps.open(app, ViewType.VShowUserInfo, IntentFactory.idIndexIntent(her.getLongValue("uid"), 0));
        // A duration of 15000 ms is shown as 15s.
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("15s"), 5000));
        first.finish();
        // The backend no longer has a voice intro, so a 15s still shown on the second visit can
        // only come from what the phone kept from the first.
        her.remove("signMedia");
        Activity again = ProfileSteps.open(app, ViewType.VShowUserInfo, IntentFactory.idIndexIntent(her.getLongValue("uid"), 0));
        // A fixed wait, because the check is that the earlier value survives, not that something
        // new appears.
        app.run(1500);
        // Also checks that the second profile is on top, so the text is not read from another
        // screen.
        assertTrue(app.screen(), app.top() == again && app.texts().contains("15s"));
    }

    @Test
    public void unfollowingTheOnlyFollowedUserEmptiesTheFollowList() {
        JSONObject her = her();
        AppDriver app = ProfileSteps.launchSignedIn();
        JSONObject follows = ProfileEndpoints.relation(ProfileSteps.me.getLongValue("uid"), her.getLongValue("uid"));
        // A follow seeded directly in the backend, with updateAt in seconds, so the list shows her
        // row without any tapping in the app.
        follows.put("follow", true);
        follows.put("updateAt", System.currentTimeMillis() / 1000);
        ProfileSteps.openFromMe(app, R.string.me_follows);
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Her"), 5000));
        ProfileSteps.longPressText(app, "Her");
        ProfileSteps.tapText(app, app.top().getString(R.string.cancel_follow));
        ProfileSteps.tapText(app, "OK");
        assertTrue(app.waitUntil(() -> !follows.getBooleanValue("follow"), 5000));
        // the list reloads empty: her row goes
        assertTrue(app.screen(), app.waitUntil(() -> !app.texts().contains("Her"), 5000));
    }

    @Test
    public void chatFromHerProfileAfterTheRelationPageOpensTheChatWithHer() {
        JSONObject her = her();
        AppDriver app = ProfileSteps.launchSignedIn();
        Activity profile = ProfileSteps.open(app, ViewType.VShowUserInfo, IntentFactory.idIndexIntent(her.getLongValue("uid"), 0));
        // The relation page is left by its back button rather than finished, and the profile then
        // gets 1000 ms before its chat button is tapped.
        relationPage(app, profile).findViewById(R.id.bar_title_action_back).performClick();
        assertTrue(app.waitUntil(() -> app.top() == profile, 5000));
        app.run(1000);
        profile.findViewById(R.id.btn_chat).performClick();
        assertTrue(app.screen(), app.waitFor(com.torleto.client.ui.activity.UiChating.class, 5000) != null);
        app.run(1000);
        // The chat screen's title must be her name.
        assertTrue(app.screen(), "Her".equals(((android.widget.TextView) app.top().findViewById(R.id.bar_title_text)).getText().toString()));
    }

    @Test
    public void aPullOnHerProfileThatAParentTakesOverShrinksTheHeaderBack() {
        JSONObject her = her();
        AppDriver app = ProfileSteps.launchSignedIn();
        Activity profile = ProfileSteps.open(app, ViewType.VShowUserInfo, IntentFactory.idIndexIntent(her.getLongValue("uid"), 0));
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Hello from the lake"), 5000));
        android.view.View swipe = profile.findViewById(R.id.swipeLayout);
        android.view.View header = profile.findViewById(R.id.iv_user_header);
        // Height before the gesture; the header must grow during the pull and then return to
        // exactly this value.
        int height = header.getHeight();
        long t = android.os.SystemClock.uptimeMillis();
        int[] moves = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_MOVE};
        for (int i = 0; i < moves.length; i++) {
            // One down and two moves at y 100, 160 and 220, 10 ms apart, so the finger travels 120
            // px downward.
            swipe.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i, moves[i], 100, 100 + 60 * i, 0));
        }
        app.run(100);
        assertTrue(header.getHeight() > height);    // pulled down: the header grows
        // a parent takes the gesture over: a cancel comes instead of an up
        swipe.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 30, android.view.MotionEvent.ACTION_CANCEL, 100, 220, 0));
        app.run(500);
        // Within 500 ms of the cancel, the header must be back to its height from before the pull.
        assertEquals(height, header.getHeight());
    }

    /** The More button of her profile: the relation page with her. */
    static Activity relationPage(AppDriver app, Activity profile) {
        // The result of this wait is not asserted, so if the button never shows, the click still
        // happens and the next assertion fails.
        app.waitUntil(() -> profile.findViewById(R.id.bar_title_action_more).isShown(), 5000);
        profile.findViewById(R.id.bar_title_action_more).performClick();
        // The relation page is recognised as a new top activity that has the black switch.
        assertTrue(app.waitUntil(() -> app.top() != profile && app.top().findViewById(R.id.relation_switch_black) != null, 5000));
        return app.top();
    }

    @Test
    public void aTagOnAProfileListsTheUsersWhoHaveIt() {
        JSONObject ann = Accounts.registered(2, "Sporty Ann");
        // Ann and Bob share tag 113 and Cy has 101, so tapping Sports on Ann's profile must list
        // Ann and Bob but not Cy.
        ann.put("tags", "113");
        Accounts.registered(1, "Sporty Bob").put("tags", "113");
        Accounts.registered(2, "Quiet Cy").put("tags", "101");
        AppDriver app = ProfileSteps.launchSignedIn();
        Activity profile = ProfileSteps.open(app, ViewType.VShowUserInfo, IntentFactory.idIndexIntent(ann.getLongValue("uid"), 0));
        ProfileSteps.tapText(app, "Sports");
        assertTrue(app.screen(), app.waitUntil(() -> app.top() != profile && app.texts().contains("Sporty Bob"), 5000));
        assertTrue(app.texts().contains("Sporty Ann"));
        assertFalse(app.texts().contains("Quiet Cy"));
    }

    @Test
    public void theTopicsCardOnAProfileListsTheTopicsSheJoinedAndOpensOne() {
        JSONObject her = her();
        long uid = her.getLongValue("uid");
        backend.CommunityEndpoints topics = backend.CommunityEndpoints.get();
        // Titles carry the uid so that each topic is unique to this user. addTopic returns the
        // stored topic, whose id is taken.
        long topic = topics.addTopic(uid, "Lakeside walks " + uid, 1).getLongValue("id");
        // Only this topic gets her uid under its follow mark; the second topic is hers too but is
        // not joined, and it must not be listed.
        topics.mark("follow:" + topic).add(uid);
        topics.addTopic(uid, "Not joined " + uid, 1);
        AppDriver app = ProfileSteps.launchSignedIn();
        Activity profile = ProfileSteps.open(app, ViewType.VShowUserInfo, IntentFactory.idIndexIntent(uid, 0));
        app.waitUntil(() -> profile.findViewById(R.id.widget_label_topic_layout) != null && profile.findViewById(R.id.widget_label_topic_layout).isShown(), 5000);
        // performClick returns true only when a click listener ran, so this also proves the card
        // is clickable.
        assertTrue(app.screen(), profile.findViewById(R.id.widget_label_topic_layout).performClick());
        assertTrue(app.screen(), app.waitUntil(() -> app.top() != profile && app.texts().contains("Lakeside walks " + uid), 5000));
        assertFalse(app.texts().contains("Not joined " + uid));
        Activity list = app.top();
        ProfileSteps.tapText(app, "Lakeside walks " + uid);
        assertTrue(app.screen(), app.waitUntil(() -> app.top() != list, 5000));
    }

    @Test
    public void anUnverifiedWomanTappingTheVideoCallOfAnOnlineManIsAskedToVerifyFirst() {
        // manTalkPay is set in the backend config before launch, so it is already there when the
        // app starts.
        backend.ConfigEndpoints.settings.put("manTalkPay", 1);
        JSONObject him = Accounts.registered(1, "Online Otto");
        // beeCome and talkVideoStatus are set to 1, the state in which this test expects the video
        // button on his profile.
        him.put("beeCome", 1);
        him.put("talkVideoStatus", 1);
        AppDriver app = ProfileSteps.launchSignedIn(2);
        Activity profile = ProfileSteps.open(app, ViewType.VShowUserInfo, IntentFactory.idIndexIntent(him.getLongValue("uid"), 0));
        app.waitUntil(() -> profile.findViewById(R.id.widget_label_talk_layout_video).isShown(), 5000);
        assertTrue(app.screen(), profile.findViewById(R.id.widget_label_talk_layout_video).performClick());
        // The tips dialog is found through showing, because another dialog may be reported by
        // AppDriver.dialog().
        assertTrue(app.screen(), app.waitUntil(() -> showing(com.torleto.client.widget.dialog.TipsDialog.class) != null, 3000));
        assertTrue(app.screen(), app.texts().contains(profile.getString(R.string.chating_women_me_no_real)));
    }

    @Test
    public void theFansListShowsWhoFollowsMe() {
        JSONObject fan = Accounts.registered(2, "Faithful Fay");
        Accounts.registered(2, "Stranger Sue");
        AppDriver app = ProfileSteps.launchSignedIn();
        // Only Fay gets a follow relation toward me; Sue is registered without one and must not
        // appear.
        ProfileEndpoints.relation(fan.getLongValue("uid"), ProfileSteps.me.getLongValue("uid")).put("follow", true);
        ProfileSteps.openFromMe(app, R.string.me_fans);
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Faithful Fay"), 5000));
        assertFalse(app.texts().contains("Stranger Sue"));
    }

    @Test
    public void theCallButtonOnAProfileOffersAVoiceCallAndTheGreetButtonAsksFirst() {
        JSONObject her = Accounts.registered(2, "Callee Cat");
        AppDriver app = ProfileSteps.launchSignedIn();
        Activity profile = ProfileSteps.open(app, ViewType.VShowUserInfo, IntentFactory.idIndexIntent(her.getLongValue("uid"), 0));
        // The call button opens a BottomSelectDialog, whose list must fill with at least one
        // option within 3000 ms.
        profile.findViewById(R.id.btn_call).performClick();
        // the choice of calls
        android.app.Dialog calls = showing(com.torleto.client.widget.dialog.BottomSelectDialog.class);
        assertTrue(app.screen(), calls != null);
        androidx.recyclerview.widget.RecyclerView options = calls.findViewById(R.id.recyclerView);
        assertTrue(app.waitUntil(() -> options.getAdapter().getItemCount() > 0, 3000));
        // Dismissed so that the tips dialog from the greet button is the one found next.
        calls.dismiss();
        profile.findViewById(R.id.btn_accosted).performClick();
        assertTrue(app.screen(), app.waitUntil(() -> showing(com.torleto.client.widget.dialog.TipsDialog.class) != null, 3000));
        showing(com.torleto.client.widget.dialog.TipsDialog.class).dismiss();
    }

    /** The showing dialog of the class (a dialog opened later by the permission library may hide it from AppDriver.dialog()). */
    private static android.app.Dialog showing(Class<?> cls) {
        // Returns the first showing match in the list, whereas tapInDialog in AccountSteps keeps
        // the last one.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && cls.isInstance(d)) {
                return d;
            }
        }
        return null;
    }
}
