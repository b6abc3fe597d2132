/*
 * Drives the app's gift panel end to end under Robolectric and checks both the client's balances
 * and the fake server's records. openGifts opens a chat through the same deep-link router the
 * app's links use and leaves the gift panel showing, and PaymentDialogTest reuses it. Each test
 * signs in with a coin balance and taps through a gift or guard flow. It then waits on
 * PayEndpoints.giftsTo or reads Wallets.stored to see the server side. Prices follow from the
 * balances: Bear costs 50 coins (500 to 450) and Rose costs 10 (100 to 90).
 */
package com.torleto.client.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.storage.AccountRepository;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.ui.activity.UiChating;
import com.torleto.client.ui.community.Community;
import com.torleto.client.ui.payment.Wallets;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.widget.ChatGiftAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.PayEndpoints;

/** Gifts from the coin balance: in a chat with its animation, and what the dialog checks. */
@RunWith(RobolectricTestRunner.class)
public class GiftDialogTest {

    /** The chat with the peer, opened the way the app's links do, and its gift panel. */
    static AppDriver openGifts(JSONObject peer) {
        // Starts from the signed-in Me screen, then routes to the chat by the peer's uid with an
        // empty name, as a server link would.
        AppDriver app = Wallets.openMe();
        DeepLinkRouter.navigate(app.top(), ServerTag.open_chat, IntentFactory.uidWithEmptyNameIntent(peer.getLongValue("uid")));
        // Every wait here allows 10 s and passes app.screen() as the failure message, so a timeout
        // prints what was on screen.
        assertNotNull(app.screen(), app.waitFor(UiChating.class, 10000));
        // Runs the app for 1.5 s so the chat finishes loading before its add button is tapped.
        app.run(1500);
        Wallets.click(app, R.id.view_chating_button_add);
        // Waits first for the add panel's Gift entry, then for Bear, which shows that the gift
        // list has loaded.
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Gift"), 10000));
        Wallets.clickText(app, "Gift");
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Bear"), 10000));
        return app;
    }

    /**
     * Buys one Bear with 500 coins, then checks the animation, both balances and the chat line.
     */
    @Test
    public void giftInAChatIsPaidFromTheCoinsAndAnimated() {
        JSONObject peer = Accounts.registered(2, "Peer");
        JSONObject me = Wallets.signedIn("goldBean", 500);
        AppDriver app = openGifts(peer);
        Wallets.clickText(app, "Bear");
        // the gift's picture flies over the chat (the animation tells its observer when it starts and ends)
        java.util.List<Integer> played = new java.util.ArrayList<>();
        // The listener is set before Give is tapped so that no event is missed, and it records
        // each event code in the order it arrives.
        ChatGiftAnimation animation = app.top().findViewById(R.id.chat_gift_animation);
        animation.listener = (event, view) -> played.add(event);
        Wallets.clickText(app, "Give");
        // Allows up to 8 s for the end event 1. The first recorded event must then be 0, so the
        // start came before the end.
        assertTrue(app.screen(), app.waitUntil(() -> played.contains(1), 8000));
        assertEquals(0, (int) played.get(0));
        // 500 − 450 = 50 coins for one Bear. The peer's profitValue rises by 25 of them, and the
        // client's cached balance must match the server's 450.
        assertEquals(450, Wallets.stored(me).getDoubleValue("goldBean"), 0);
        assertEquals(25, Wallets.stored(peer).getDoubleValue("profitValue"), 0);
        assertEquals(450, AccountRepository.getBalance(), 0);
        // the chat shows the gift sent, and the barrage names it
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Bear1"), 10000));
        assertTrue(app.texts().contains("sent a gift"));
    }

    /**
     * The dialog runs its own checks before any request: first with no gift picked, then with a
     * count of 0. Each is answered by a toast whose text ends in a newline.
     */
    @Test
    public void giftDialogChecksAndTheServersRefusal() {
        JSONObject peer = Accounts.registered(2, "Peer");
        JSONObject me = Wallets.signedIn("goldBean", 100);
        AppDriver app = openGifts(peer);
        Wallets.clickText(app, "Give");
        assertEquals("Choose a gift first\n", Wallets.toast());
        Wallets.clickText(app, "Rose");
        ((EditText) AppDriver.dialog().findViewById(R.id.et_give_item_count)).setText("0");
        Wallets.clickText(app, "Give");
        assertEquals("Choose how many to send\n", Wallets.toast());
        // coins spent elsewhere: the app's balance is out of date and the server refuses
        Wallets.stored(me).put("goldBean", 5);
        ((EditText) AppDriver.dialog().findViewById(R.id.et_give_item_count)).setText("1");
        // The client still holds 100 coins, so its own check passes. Only the server, now holding
        // 5, refuses one 10-coin Rose.
        Wallets.clickText(app, "Give");
        assertTrue(app.waitUntil(() -> "Not enough coins\n".equals(Wallets.toast()), 10000));
        // After the refusal neither side has changed: the sender keeps 5 and the peer's
        // profitValue stays 0.
        assertEquals(5, Wallets.stored(me).getDoubleValue("goldBean"), 0);
        assertEquals(0, Wallets.stored(peer).getDoubleValue("profitValue"), 0);
    }

    /**
     * A gift sent from a community post's detail page must reach the post's author and be tagged
     * with the post.
     */
    @Test
    public void giftOnADynamicGoesToItsAuthor() {
        JSONObject author = Accounts.registered(2, "Lily");
        JSONObject post = new JSONObject();
        post.put("content", "Morning run by the river");
        post.put("isRecomm", 1);
        // Stores the post on the fake community server under the author's uid and keeps its id to
        // compare with the gift's key.
        long dynamic = Community.server().add("dynamic", author.getLongValue("uid"), post).getLongValue("id");
        JSONObject me = Wallets.signedIn("goldBean", 100);
        AppDriver app = Community.communityTab();
        Wallets.clickText(app, "Morning run by the river");
        // Waits for the detail page's send-gift button, then runs 1 s more before tapping it.
        assertTrue(app.screen(), app.waitUntil(() -> app.top().findViewById(R.id.btn_send_gif) != null, 10000));
        app.run(1000);
        Wallets.click(app, R.id.btn_send_gif);
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Rose"), 10000));
        Wallets.clickText(app, "Rose");
        Wallets.clickText(app, "Give");
        long to = author.getLongValue("uid");
        // The failure message adds the latest toast, so a client-side refusal appears next to the
        // screen dump.
        assertTrue(app.screen() + Wallets.toast(), app.waitUntil(() -> !PayEndpoints.get().giftsTo(to).isEmpty(), 10000));
        JSONObject gift = PayEndpoints.get().giftsTo(to).get(0);
        // The record pairs source 34 with the post's id as its key. 100 − 90 = 10 coins is one
        // Rose.
        assertEquals(34, gift.getIntValue("source"));
        assertEquals(dynamic, gift.getLongValue("key"));
        assertEquals(90, Wallets.stored(me).getDoubleValue("goldBean"), 0);
    }

    @Test
    public void giftOnAProfileWithoutGiftsGoesToItsUser() {
        JSONObject lily = Accounts.registered(2, "Lily");
        JSONObject me = Wallets.signedIn("goldBean", 1000);
        AppDriver app = Wallets.openMe();
        long to = lily.getLongValue("uid");
        // Opens her profile through the open_userInfo route with index 0.
        DeepLinkRouter.navigate(app.top(), ServerTag.open_userInfo, IntentFactory.idIndexIntent(to, 0));
        // her profile has no gifts yet: its empty gift list offers to send her one
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Be the first to send one"), 10000));
        Wallets.clickText(app, "Be the first to send one");
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Rose"), 10000));
        Wallets.clickText(app, "Rose");
        ((EditText) AppDriver.dialog().findViewById(R.id.et_give_item_count)).setText("100");
        Wallets.clickText(app, "Give");
        assertTrue(app.screen() + Wallets.toast(), app.waitUntil(() -> !PayEndpoints.get().giftsTo(to).isEmpty(), 10000));
        JSONObject gift = PayEndpoints.get().giftsTo(to).get(0);
        // The record has source 32 with her uid as its key. 100 Roses at 10 coins each spend all
        // 1000 coins.
        assertEquals(32, gift.getIntValue("source"));
        assertEquals(to, gift.getLongValue("key"));
        assertEquals(0, Wallets.stored(me).getDoubleValue("goldBean"), 0);
        // 100 roses are 100 charm: her profile (charm in hundreds) shows 1
        DeepLinkRouter.navigate(app.top(), ServerTag.open_userInfo, IntentFactory.idIndexIntent(to, 0));
        // Reopens the profile and waits until the charm field exists and reads exactly 1.
        assertTrue(app.screen(), app.waitUntil(() -> app.top().findViewById(R.id.tv_user_level_charmvalue) != null
                && "1".contentEquals(((android.widget.TextView) app.top().findViewById(R.id.tv_user_level_charmvalue)).getText()), 10000));
    }

    /**
     * Sending from the guard rank prefills the count that the guard needs, and asks before sending
     * more than the count typed.
     */
    @Test
    public void guardGiftOnAUsersRankCoversHerGuardScore() {
        JSONObject lily = Accounts.registered(2, "Lily");
        JSONObject me = Wallets.signedIn("goldBean", 1000);
        AppDriver app = Wallets.openMe();
        // her profile's guard rank, with nobody guarding her yet (60 to reach)
        ViewNavigator.getInstance().startView(ViewType.VGuardRank, app.top(), IntentFactory.uidOnlyIntent(lily.getLongValue("uid")));
        // Waits for both the tv_btn button and the 60 still to reach before tapping.
        assertTrue(app.screen(), app.waitUntil(() -> app.top().findViewById(R.id.tv_btn) != null && app.texts().contains("60"), 10000));
        Wallets.click(app, R.id.tv_btn);
        Wallets.clickText(app, "Send gift");
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Rose"), 10000));
        // the roses her guard needs fill the count; fewer are refused until the count is raised
        Wallets.clickText(app, "Rose");
        EditText count = AppDriver.dialog().findViewById(R.id.et_give_item_count);
        // The count is prefilled with 61, one more than the 60 shown.
        assertEquals("61", count.getText().toString());
        count.setText("1");
        // With 1 typed, Give opens a confirmation naming 61 instead of sending, so the server has
        // no gift yet.
        Wallets.clickText(app, "Give");
        assertTrue(app.screen(), Wallets.dialogShows(app, "Send 61 Rose to become their guard?"));
        assertTrue(PayEndpoints.get().giftsTo(lily.getLongValue("uid")).isEmpty());
        // Confirming sends the 61 Roses, not the 1 typed. The record holds piece 61, and 1000 − 61
        // × 10 = 390 coins remain.
        Wallets.clickText(app, "Become their guard");
        long to = lily.getLongValue("uid");
        assertTrue(app.screen() + Wallets.toast(), app.waitUntil(() -> !PayEndpoints.get().giftsTo(to).isEmpty(), 10000));
        JSONObject gift = PayEndpoints.get().giftsTo(to).get(0);
        assertEquals(32, gift.getIntValue("source"));
        assertEquals(to, gift.getLongValue("key"));
        assertEquals(61, gift.getIntValue("piece"));
        assertEquals(390, Wallets.stored(me).getDoubleValue("goldBean"), 0);
    }

    @Test
    public void guardGiftConfirmedAndGiveTappedAgainWhileItIsSentGoesOnce() {
        JSONObject lily = Accounts.registered(2, "Lily");
        JSONObject me = Wallets.signedIn("goldBean", 2000);
        AppDriver app = Wallets.openMe();
        ViewNavigator.getInstance().startView(ViewType.VGuardRank, app.top(), IntentFactory.uidOnlyIntent(lily.getLongValue("uid")));
        assertTrue(app.screen(), app.waitUntil(() -> app.top().findViewById(R.id.tv_btn) != null && app.texts().contains("60"), 10000));
        Wallets.click(app, R.id.tv_btn);
        Wallets.clickText(app, "Send gift");
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Rose"), 10000));
        Wallets.clickText(app, "Rose");
        // Keeps a reference to the gift dialog, because after Give the confirmation becomes
        // AppDriver.dialog().
        Dialog gifts = AppDriver.dialog();
        ((EditText) gifts.findViewById(R.id.et_give_item_count)).setText("1");
        Wallets.clickText(app, "Give");
        assertTrue(app.screen(), Wallets.dialogShows(app, "Send 61 Rose to become their guard?"));
        // she is made his guard and he taps Give again at once, while the roses are on their way
        AppDriver.dialog().findViewById(R.id.dialogs_btn_ok_layout).performClick();
        // Give is tapped on the gift dialog right after OK, before the looper has run the first
        // send.
        gifts.findViewById(R.id.give_btn).performClick();
        long to = lily.getLongValue("uid");
        assertTrue(app.screen() + Wallets.toast(), app.waitUntil(() -> !PayEndpoints.get().giftsTo(to).isEmpty(), 10000));
        // Runs 2 s more so that a second send, if one were made, has time to reach the server.
        app.run(2000);
        // Expects exactly one record and 2000 − 610 = 1390 coins left. Two sends would leave 780.
        assertEquals(1, PayEndpoints.get().giftsTo(to).size());
        assertEquals(1390, Wallets.stored(me).getDoubleValue("goldBean"), 0);
    }
}
