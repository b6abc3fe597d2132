/*
 * Drives the signed-in app through ChatFixture, NimStandIn and the test backend to check the
 * chat's system messages: a privilege request answered with a contact, a privilege asked for with
 * coins, a profile card, and notices with or without a link. Each test calls ChatFixture.signedIn,
 * makes incoming messages with NimStandIn.receiveCustom, and advances the looper with f.app.run or
 * waitUntil. It then finds rows by their text through f.row and acts on them. Outgoing traffic is
 * checked by counting NimStandIn.sentMessages before and after an action. The helpers clickLink
 * and item reach a tappable span, or a view inside the row that shows a given text.
 */
package com.torleto.client.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.nimlib.sdk.NimStandIn;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.platform.im.CustomAttachment;
import com.torleto.client.service.PaymentService;
import com.torleto.client.service.UserApi;
import com.torleto.client.ui.activity.CallPhone;
import com.torleto.client.ui.activity.UiMoneyRecharge;
import com.torleto.client.ui.activity.UiShowUserInfo;
import com.torleto.client.ui.payment.Wallets;
import com.torleto.client.widget.dialog.PaymentDialog;
import com.torleto.client.widget.dialog.PrivilegeDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.ConfigEndpoints;

/** The chat's system messages: a privilege asked for and granted, my profile card, links in system messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatSystemMessagesTest {

    @Test
    public void aPrivilegeRequestIsGrantedWithMyContactButNotWithTooShortAOne() {
        ChatFixture f = ChatFixture.signedIn();
        // Only Bob's uid is kept; as a string it is also his IM session id, both for sending to
        // him and for checking where a reply went.
        long bob = Accounts.registered(1, "Bob").getLongValue("uid");
        // Bob asks for the privilege: what his app sends
        NimStandIn.receiveCustom(String.valueOf(bob), CustomAttachment.formatSendPrivilegeMsg(new ChatMessageData()).toJson(false));
        // Lets the received request be stored before the chat opens, so its row is already in the
        // list.
        f.app.run(1000);
        f.openChat(bob);

        // The received request's row offers the menu_replay action, and tapping it opens the
        // PrivilegeDialog used below.
        f.row(f.app.top().getString(R.string.menu_replay)).performClick();
        f.app.run(300);
        PrivilegeDialog dialog = (PrivilegeDialog) AppDriver.dialog();
        EditText contact = dialog.findViewById(R.id.et_content);
        // The count before the first try lets both checks look only at what this dialog sends.
        int before = NimStandIn.sentMessages().size();
        // A short contact such as these five characters is refused: the dialog shows the
        // input_content_empty toast and sends nothing.
        contact.setText("bob12");
        dialog.findViewById(R.id.tv_btn).performClick();
        f.app.run(300);
        assertTrue(CallPhone.toast(), CallPhone.toast().contains(f.app.top().getString(R.string.input_content_empty)));
        assertEquals(before, NimStandIn.sentMessages().size());

        // A longer contact passes, and sending happens asynchronously, hence the wait of up to 3 s
        // below.
        contact.setText("wechat ann1995");
        dialog.findViewById(R.id.tv_btn).performClick();
        assertTrue(f.app.waitUntil(() -> NimStandIn.sentMessages().size() > before, 3000));
        // The first message after the old count is the grant, and it must go to Bob's session.
        IMMessage grant = NimStandIn.sentMessages().get(before);
        assertEquals(String.valueOf(bob), grant.getSessionId());
        String body = grant.getAttachment().toJson(false);
        // The grant must carry the same type number that the other test's received grant uses,
        // together with the contact exactly as typed.
        assertTrue(body, body.contains("100028") && body.contains("wechat ann1995"));
        f.app.run(500);
        // Once sent, the chat shows its own send_me_privilege_msg_ok row.
        assertNotNull(f.app.texts(), f.row(f.app.top().getString(R.string.send_me_privilege_msg_ok)));
    }

    @After
    public void noSettings() {
        // Tests put values into ConfigEndpoints.settings before signing in, so clearing them here
        // keeps a value such as privilegeCoins out of the next test.
        ConfigEndpoints.settings.clear();
    }

    @Test
    public void aContactSentInPiecesIsHeldBackAndThePrivilegeIsAskedForWithTheCoinsTheServerSends() {
        // The server prices the privilege at 500 coins, which is the number the payment dialog
        // must show at the check for ask_for_privilege_payment.
        ConfigEndpoints.settings.put("privilegeCoins", 500);
        ChatFixture f = ChatFixture.signedIn();
        long lily = Accounts.registered(2, "Lily").getLongValue("uid");
        UserApi.fetchUserInfo(lily, true);   // her profile, seen before writing to her
        f.openChat(lily);
        // The first piece goes out normally; only the count taken after it is compared later.
        f.send("wx12");
        int before = NimStandIn.sentMessages().size();
        // The second piece completes what reads as a contact sent in pieces. It is held back: no
        // message is sent, and a hint row with a link appears instead.
        f.send("ab34");
        TextView hint = f.row(f.app.top().getString(R.string.chating_msg_text_have_tencent_send));
        assertNotNull(f.app.texts(), hint);
        assertEquals(before, NimStandIn.sentMessages().size());

        // too few coins for it: the quick recharge, and nothing asked
        clickLink(hint);
        Wallets.clickText(f.app, f.app.top().getString(R.string.dialog_ask_for_privilege_btn));
        // With too few coins, the ask button leads to the PaymentDialog rather than to a message.
        assertTrue(f.app.screen(), f.app.waitUntil(() -> AppDriver.dialog() instanceof PaymentDialog, 3000));
        assertTrue(Wallets.dialogShows(f.app, f.app.top().getString(R.string.ask_for_privilege_payment, 500)));
        assertEquals(before, NimStandIn.sentMessages().size());
        // Dismissing it leaves no dialog in front of the second try.
        AppDriver.dialog().dismiss();

        // At 600 coins the balance covers the 500 price, and loadAccountState(true) makes the app
        // read the new balance before the retry.
        f.app.backend.users.get(f.uid()).put("goldBean", 600);
        PaymentService.loadAccountState(true);
        clickLink(f.row(f.app.top().getString(R.string.chating_msg_text_have_tencent_send)));
        Wallets.clickText(f.app, f.app.top().getString(R.string.dialog_ask_for_privilege_btn));
        assertTrue(f.app.waitUntil(() -> NimStandIn.sentMessages().size() > before, 3000));
        IMMessage ask = NimStandIn.sentMessages().get(before);
        assertEquals(String.valueOf(lily), ask.getSessionId());
        // The ask goes to Lily's session with the type number 100055 in its attachment.
        assertTrue(ask.getAttachment().toJson(false), ask.getAttachment().toJson(false).contains("100055"));

        // her grant, as her app sends it (her uid and the contact she left), shows in the chat
        NimStandIn.receiveCustom(String.valueOf(lily), "{\"type\":100028,\"result\":{\"uid\":" + lily + ",\"content\":\"my wechat lily2000\"}}");
        assertTrue(f.app.texts(), f.app.waitUntil(() -> f.row("my wechat lily2000") != null, 3000));
    }

    /** Taps the link in the text. */
    static void clickLink(TextView text) {
        // Assumes the view holds Spanned text with at least one ClickableSpan; otherwise the cast
        // or the [0] index throws. The first span is fired directly through onClick, with no touch
        // event.
        Spanned spanned = (Spanned) text.getText();
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
    }

    @Test
    public void aProfileCardShowsTheUserAndOpensTheirProfile() {
        ChatFixture f = ChatFixture.signedIn();
        long bob = Accounts.registered(1, "Bobby").getLongValue("uid");
        // The card carries only Bob's uid, so the name "Bobby" looked up below must come from his
        // registered profile.
        NimStandIn.receiveCustom(String.valueOf(bob), "{\"type\":100046,\"result\":{\"uid\":" + bob + "}}");
        f.app.run(1000);
        f.openChat(bob);
        TextView name = f.row("Bobby");
        assertNotNull(f.app.texts(), name);
        // item climbs from the name to the row that holds chating_item_header, then taps it.
        item(name, R.id.chating_item_header).performClick();
        UiShowUserInfo profile = f.app.waitFor(UiShowUserInfo.class, 3000);
        assertNotNull(f.app.screen(), profile);
        // The default of 0 makes a missing id extra fail the check as well.
        assertEquals(bob, profile.getIntent().getLongExtra("id", 0));
    }

    @Test
    public void aSystemNoticeOpensItsLinkAndOneWithoutALinkOffersNone() {
        ChatFixture f = ChatFixture.signedIn();
        // Account 70 sends both notices; this one has no link or btnName.
        NimStandIn.receiveCustom("70", "{\"type\":100009,\"result\":{\"id\":1,\"title\":\"Plain news\",\"content\":\"Nothing to open\"}}");
        NimStandIn.receiveCustom("70", "{\"type\":100009,\"result\":{\"id\":2,\"title\":\"Coins on sale\",\"content\":\"Recharge today\","
                + "\"link\":\"open_recharge\",\"btnName\":\"Go recharge\"}}");
        f.app.run(1000);
        f.openChat(70);

        // A notice without a link keeps its open layout hidden.
        assertFalse(item(f.row("Nothing to open"), R.id.chating_item_open_layout).isShown());
        // The link value open_recharge makes the open layout start UiMoneyRecharge.
        item(f.row("Recharge today"), R.id.chating_item_open_layout).performClick();
        assertNotNull(f.app.screen(), f.app.waitFor(UiMoneyRecharge.class, 5000));
    }

    /** The view with the id in the chat row that shows the text view. */
    static View item(View text, int id) {
        // Starts at the text itself, so a text view that carries the id is returned as is.
        // Otherwise it climbs parent by parent until the subtree holds the id; if no ancestor
        // does, the cast fails once it passes the root.
        View row = text;
        while (row.findViewById(id) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(id);
    }
}
