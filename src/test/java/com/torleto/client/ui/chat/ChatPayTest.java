/*
 * Checks paid chat through the UI, reading coin balances (goldBean) and earnings (profitValue)
 * from the user objects the backend holds. chatWithLily gives the signed-in user coins and opens a
 * chat with a peer who charges 10 a message. order asks the wallet endpoint, as Bob, for an order
 * aimed at the user; accost and the photo-reply test wrap its order id and price in the custom IM
 * message Bob's app would send. Each test then sends or taps in the chat and checks the balance,
 * the sent IM messages, the backend's orders and the rows shown.
 */
package com.torleto.client.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.NimStandIn;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.R;
import com.torleto.client.config2.ResponseParser;
import com.torleto.client.model.asset.GiftItem;
import com.torleto.client.model.param.OrderParamInfo;
import com.torleto.client.platform.im.ChatSystemMessages;
import com.torleto.client.platform.im.CustomAttachment;
import com.torleto.client.service.UserApi;
import com.torleto.client.storage.MessageDao;
import com.torleto.client.ui.activity.CallPhone;
import com.torleto.client.ui.activity.UiChating;
import com.torleto.client.ui.activity.UiMoneyRecharge;
import com.torleto.client.ui.community.Community;
import com.torleto.client.ui.payment.Wallets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import backend.ChatEndpoints;
import backend.ConfigEndpoints;

/** Writing to a user who charges for chat pays each message from the coins; asking for a photo is paid too; answering a greeting claims its accosting gift. */
@RunWith(RobolectricTestRunner.class)
public class ChatPayTest {

    @Test
    public void aMessageToAUserWhoChargesIsPaidAndCarriesItsOrder() {
        ChatFixture f = ChatFixture.signedIn();
        JSONObject me = f.app.backend.users.get(f.uid());
        JSONObject lily = chatWithLily(f, 100);

        f.send("may I write to you");
        // 100 coins less her charge of 10 leaves 90, and the screen's texts are the failure
        // message.
        assertEquals(f.app.texts(), 90, me.getIntValue("goldBean"));
        List<IMMessage> sent = NimStandIn.sentMessages();
        // The last message handed to the IM is the one just sent.
        IMMessage paid = sent.get(sent.size() - 1);
        assertEquals("may I write to you", paid.getContent());
        // The cc_ord extension carries the chat order id, and the backend's chatOrders must hold
        // that order with her as its recipient.
        long ordid = Long.parseLong(paid.getRemoteExtension().get("cc_ord").toString());
        assertEquals(lily.getLongValue("uid"), ChatEndpoints.get().chatOrders.get(ordid).getLongValue("toUid"));
        assertEquals("1", paid.getRemoteExtension().get("chat_charge").toString());
    }

    @Test
    public void theFreeLinesTheServerSendsComeFirstEachCountedOnceThenTheChatCharges() {
        ConfigEndpoints.settings.put("chatConfig", "1|10|2|0|-1|-1|-1");   // two free lines a day
        // The finally block clears the settings, so the free-line config stays within this test.
        try {
            ChatFixture f = ChatFixture.signedIn();
            JSONObject me = f.app.backend.users.get(f.uid());
            JSONObject lily = chatWithLily(f, 100);
            // This is the text of the prompt built for her uid; its row must not show after the
            // first message, only once the free lines are used up.
            String allUsed = ChatSystemMessages.createPromptMessage(lily.getLongValue("uid"), 12).mediaUrl;

            f.send("first");
            assertNull(f.row(allUsed));
            reply(f, lily, "hello");
            f.send("second");
            // After two sends the balance is still 100, since both used free lines, and the
            // used-up prompt now shows; the third send is charged, taking 100 to 90.
            assertEquals(100, me.getIntValue("goldBean"));
            assertNotNull(f.app.texts(), f.row(allUsed));
            reply(f, lily, "how are you");
            f.send("third");
            assertEquals(f.app.texts(), 90, me.getIntValue("goldBean"));
        } finally {
            ConfigEndpoints.settings.clear();
        }
    }

    /** I have the coins, and open my chat with Lily, who charges 10 coins a message (I saw her profile before). */
    static JSONObject chatWithLily(ChatFixture f, int coins) {
        f.app.backend.users.get(f.uid()).put("goldBean", coins);
        JSONObject lily = Accounts.registered(2, "Lily");
        lily.put("chatCharge", 10);
        // Runs after chatCharge is set, so the profile the app fetches carries her charge when the
        // chat opens.
        UserApi.fetchUserInfo(lily.getLongValue("uid"), true);
        f.openChat(lily.getLongValue("uid"));
        return lily;
    }

    /** She answers (what comes after her answer is paid again, once the free lines are used). */
    static void reply(ChatFixture f, JSONObject her, String text) {
        ChatFixture.receive(her.getLongValue("uid"), text);
        // Waits up to 3 seconds for her text to show as a row, so the next send comes after her
        // answer.
        assertTrue(f.app.waitUntil(() -> f.row(text) != null, 3000));
    }

    @Test
    public void askingForAPhotoPaysTheRequestAndTellsTheUser() {
        ChatFixture f = ChatFixture.signedIn();
        JSONObject me = f.app.backend.users.get(f.uid());
        me.put("goldBean", 100);
        long lily = Accounts.registered(2, "Lily").getLongValue("uid");
        f.openChat(lily);
        // Counts the IM's sent messages, so the request's message is found below by that index.
        int before = NimStandIn.sentMessages().size();

        f.menu(R.string.ask_for_photo);
        Wallets.clickText(f.app, f.app.top().getString(R.string.iknow));
        assertTrue(f.app.texts(), f.app.waitUntil(() -> NimStandIn.sentMessages().size() > before, 5000));
        IMMessage ask = NimStandIn.sentMessages().get(before);
        assertEquals(String.valueOf(lily), ask.getSessionId());
        // On failure, the message prints the attachment's JSON, which lacks the expected number.
        assertTrue(ask.getAttachment().toJson(false), ask.getAttachment().toJson(false).contains("100047"));
        // The request cost 10 coins, taking 100 down to 90.
        assertEquals(90, me.getIntValue("goldBean"));
    }

    @Test
    public void answeringAGreetingClaimsItsAccostingGift() throws Exception {
        ChatFixture f = ChatFixture.signedIn();
        JSONObject me = f.app.backend.users.get(f.uid());
        JSONObject bob = Accounts.registered(1, "Bob");
        bob.put("goldBean", 100);
        // The greeting carries Bob's real order, so the user can claim it.
        accost(f, bob, false);
        f.openChat(bob.getLongValue("uid"));
        // Opening the chat shows the received-gift row from the greeting.
        assertNotNull(f.app.texts(), f.row(f.app.top().getString(R.string.received_accosted_gift)));

        f.send("thank you Bob");
        // the backend pays the user his share of the gift, and the chat shows the gift with it
        assertTrue(f.app.texts(), f.app.waitUntil(() -> me.getDoubleValue("profitValue") == 5, 5000));
        // Waits 2 more seconds for the rebate row naming Bob and for a "+5.0" row, which is the 5
        // earned written as a double.
        assertTrue(f.app.texts(), f.app.waitUntil(() -> f.row(f.app.top().getString(R.string.chating_text_rebate, "Bob")) != null && f.row("+5.0") != null, 2000));
    }

    @Test
    public void aGreetingWithAnOrderTheServerDoesNotKnowClaimsNothing() throws Exception {
        ChatFixture f = ChatFixture.signedIn();
        JSONObject bob = Accounts.registered(1, "Bob");
        bob.put("goldBean", 100);
        // The greeting carries order id 1 instead of the id the backend returned.
        accost(f, bob, true);
        f.openChat(bob.getLongValue("uid"));
        f.send("who are you");
        // The claim fails with a "No such order" toast.
        assertTrue(f.app.waitUntil(() -> CallPhone.toast().contains("No such order"), 5000));
        // Earnings stay at 0, compared with a delta of 0, and no rebate row appears.
        assertEquals(0, f.app.backend.users.get(f.uid()).getDoubleValue("profitValue"), 0);
        assertNull(f.row(f.app.top().getString(R.string.chating_text_rebate, "Bob")));
    }

    @Test
    public void replyingToAPhotoRequestWithAPicturePaysItAndTheAppLivesOn() throws Exception {
        ChatFixture f = ChatFixture.signedIn();
        // Puts one 400 by 300 picture on the device for the picker to offer.
        Community.picturesOnDevice(1, 400, 300);
        JSONObject me = f.app.backend.users.get(f.uid());
        JSONObject bob = Accounts.registered(1, "Bob");
        bob.put("goldBean", 100);
        // Bob asks the user for a photo: his order on the backend, and the request his app sends
        JSONObject result = order(f, bob);
        OrderParamInfo ask = new OrderParamInfo();
        // The first entry of ords holds the order id, and profitValue gives the price.
        ask.setOrderId(result.getJSONArray("ords").getJSONObject(0).getLongValue("ordid"));
        ask.setPrice(result.getFloatValue("profitValue"));
        NimStandIn.receiveCustom(bob.getString("uid"), CustomAttachment.formatSendAskForPhoto(ask).toJson(false));
        // A second of run time lets the app take in the request before the chat opens.
        f.app.run(1000);
        f.openChat(bob.getLongValue("uid"));

        // Clicks the open layout of the row offering to send a photo, confirms the notice and
        // picks the device's picture.
        ChatSystemMessagesTest.item(f.row(f.app.top().getString(R.string.select_send)), R.id.chating_item_open_layout).performClick();
        Wallets.clickText(f.app, f.app.top().getString(R.string.iknow));
        ChatSendTest.pickFirst(f.app);
        // The photo counts as paid when the user's profitValue reaches 5 and no stored profit
        // entry for Bob is left.
        assertTrue(f.app.texts(), f.app.waitUntil(() -> me.getDoubleValue("profitValue") == 5
                && MessageDao.loadProfitList(bob.getLongValue("uid")).isEmpty(), 5000));
        f.app.run(1000);
        // The chat is still the top screen and is not finishing after the send.
        assertTrue(f.app.screen(), f.app.top() instanceof UiChating && !f.app.top().isFinishing());
        // The send-a-photo row from the request is gone.
        assertNull(f.row(f.app.top().getString(R.string.select_send)));
    }

    /** Bob's order for the user on the backend: what his app asks for with a greeting or a photo request. */
    static JSONObject order(ChatFixture f, JSONObject bob) throws Exception {
        // setDoOutput(true) makes the connection a POST, and its form body names the user as the
        // single recipient in tos.
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + f.app.backend.host()
                + "/apps/wallet/chatGiveBackOrder.php").openConnection();
        c.setRequestProperty("UID", bob.getString("uid"));
        // The headers sign the request as Bob, with a session the backend creates for him.
        c.setRequestProperty("TOKEN", f.app.backend.newSession(bob.getLongValue("uid")));
        c.setDoOutput(true);
        c.getOutputStream().write(("model=order&tos=[" + f.uid() + "]").getBytes());
        // Reads the whole reply and returns its result object, from which callers take ords,
        // giftInfo and profitValue.
        return JSONObject.parseObject(new String(c.getInputStream().readAllBytes())).getJSONObject("result");
    }

    /**
     * Bob greets the user with the accosting gift: his order on the backend, and the greeting his app sends
     * with it (forged: carrying an order number the backend never gave).
     */
    static void accost(ChatFixture f, JSONObject bob, boolean forged) throws Exception {
        JSONObject result = order(f, bob);
        GiftItem gift = new GiftItem();
        // The gift parsed from giftInfo becomes the greeting's product.
        ResponseParser.parseGiftItem(gift, result.getJSONObject("giftInfo"));
        OrderParamInfo greeting = new OrderParamInfo();
        greeting.setProduct(gift);
        // A forged greeting carries 1 as its order id.
        greeting.setOrderId(forged ? 1 : result.getJSONArray("ords").getJSONObject(0).getLongValue("ordid"));
        greeting.setPrice(result.getFloatValue("profitValue"));
        // Delivered to the user as a custom IM message from Bob.
        NimStandIn.receiveCustom(bob.getString("uid"), CustomAttachment.formatSendAccostedGift(greeting).toJson(false));
        f.app.run(1000);
    }

    @Test
    public void withoutTheCoinsTheMessageStaysAndTheRechargePageOpens() {
        ChatFixture f = ChatFixture.signedIn();
        // 3 coins are fewer than her charge of 10 per message.
        chatWithLily(f, 3);
        int before = NimStandIn.sentMessages().size();

        f.send("hello");
        assertNotNull(f.app.screen(), f.app.waitFor(UiMoneyRecharge.class, 5000));
        // The IM got nothing, because the message stayed in the chat while the recharge page
        // opened.
        assertEquals(before, NimStandIn.sentMessages().size());
    }
}
