package com.torleto.client.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.NimStandIn;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.storage.MessageDao;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.widget.dialog.BottomSelectDialog;
import com.torleto.client.widget.dialog.PickDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.CallEndpoints;
import backend.ConfigEndpoints;

/** A call from the chat, after CallJudge's checks: the call screen, hanging up, the call record row. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

    /** She writes to me (so the app loads her profile), and I open our chat and its call menu. */
    private static BottomSelectDialog callMenu(CallPhone phone, JSONObject peer) {
        // The menu only appears after the chat is open and the button's checks have passed, so the
        // wait allows up to ten seconds.
        tapCall(phone.app, peer);
        assertTrue(phone.app.screen(), phone.app.waitUntil(() -> CallPhone.showing(BottomSelectDialog.class) != null, 10000));
        return CallPhone.showing(BottomSelectDialog.class);
    }

    /** The peer writes to me (so the app loads the profile), and I open our chat and tap its call button. */
    private static void tapCall(AppDriver app, JSONObject peer) {
        String her = peer.getString("uid");
        NimStandIn.receive(her, MessageBuilder.createTextMessage(her, SessionTypeEnum.P2P, "Hello"));
        // The chat's call checks need the peer's profile. Receiving her message is what triggers
        // the load, and the dao is polled until it holds it.
        assertTrue(app.waitUntil(() -> UserProfileDao.loadProfileOptional(peer.getLongValue("uid"), false) != null, 10000));
        DeepLinkRouter.navigate(app.top(), ServerTag.open_chat, IntentFactory.uidWithEmptyNameIntent(peer.getLongValue("uid")));
        // Seeing the message text as well as the button confirms that the chat has finished
        // loading its history.
        assertTrue(app.screen(), app.waitUntil(() -> app.top().findViewById(R.id.iv_send_call) != null
                && app.texts().contains("Hello"), 10000));
        app.top().findViewById(R.id.iv_send_call).performClick();
    }

    private static void pick(BottomSelectDialog menu, int item) {
        // Each menu row wraps its clickable view as its first child, so index 0 is the first
        // option; the tests use it for a voice call.
        RecyclerView list = menu.findViewById(R.id.recyclerView);
        ((ViewGroup) list.getChildAt(item)).getChildAt(0).performClick();
    }

    @Test
    public void aVoiceCallFromTheChatRingsConnectsIsPaidAndLeavesItsRecord() throws Exception {
        CallPhone phone = CallPhone.start(100);
        JSONObject peer = CallPhone.peer(10, 20);
        pick(callMenu(phone, peer), 0);

        assertNotNull(phone.app.screen(), phone.app.waitFor(UiCallChatMain.class, 10000));
        assertTrue(phone.app.waitUntil(() -> CallPhone.avCall(peer) != null, 10000));
        assertTrue(phone.app.texts(), phone.app.waitUntil(() -> phone.app.texts().contains("Starting a voice call"), 10000));
        JSONObject call = phone.serverCall(peer);
        assertEquals(phone.me.getLongValue("uid"), call.getLongValue("caller"));
        // With 100 coins and a price of 10, the expected 600 seconds is ten minutes, the whole
        // balance.
        assertEquals(600, call.getIntValue("maxDuration"));

        AVChatManager.getInstance().answerCall(CallPhone.avCall(peer).getChatId(), AVChatEventType.CALLEE_ACK_AGREE);
        assertTrue(phone.app.waitUntil(() -> call.getLongValue("connectedAt") > 0, 10000));
        // A talk of about three seconds is billed as one started minute, so 100 minus 10 leaves 90
        // coins and the peer earns 10.
        phone.app.run(3000);   // a second and more
        phone.tap(R.id.callchat_btn_refuse);
        assertTrue(phone.callEnded());
        assertTrue(phone.app.waitUntil(() -> call.getBooleanValue("ended"), 10000));
        assertEquals(90.0, phone.me.getDoubleValue("goldBean"), 0.001);
        assertEquals(10.0, peer.getDoubleValue("profitValue"), 0.001);

        // the IM's thread stores the call's record
        ChatMessageData[] stored = new ChatMessageData[1];
        // The lambda cannot assign to a local variable, so a one-element array carries the matched
        // message out of the polling loop.
        assertTrue(phone.app.waitUntil(() -> (stored[0] = MessageDao.loadMessagesByChat(peer.getLongValue("uid"), 20).stream()
                .filter(m -> m.callState == 121).findFirst().orElse(null)) != null, 10000));
        ChatMessageData record = stored[0];
        assertEquals(1, record.retryCount);   // a voice call
        // The recorded length must be between one and nine seconds, which matches the roughly
        // three-second talk.
        assertTrue(record.subtitle, record.subtitle.matches("00:00:0[1-9]"));
        assertTrue(phone.app.waitUntil(() -> phone.app.top(UiCallChatMain.class) == null, 10000));
        assertTrue(phone.app.texts(), phone.app.waitUntil(() -> phone.app.texts().contains("Call length " + record.subtitle), 10000));
    }

    @Test
    public void whenSheHangsUpPastAMinuteTheCallEndsAndTwoMinutesArePaid() throws Exception {
        CallPhone phone = CallPhone.start(100);
        JSONObject peer = CallPhone.peer(14, 20);
        pick(callMenu(phone, peer), 0);
        assertTrue(phone.app.waitUntil(() -> CallPhone.avCall(peer) != null, 10000));
        long chatId = CallPhone.avCall(peer).getChatId();
        AVChatManager.getInstance().answerCall(chatId, AVChatEventType.CALLEE_ACK_AGREE);
        JSONObject call = phone.serverCall(peer);
        assertTrue(phone.app.waitUntil(() -> call.getLongValue("connectedAt") > 0, 10000));

        // Sixty-five seconds fall into two started minutes. At 14 per minute that is 28: the
        // caller keeps 100 minus 28, which is 72, and the peer earns 28.
        phone.talk(call, 65);
        AVChatManager.getInstance().hangUpByPeer(chatId);
        assertTrue(phone.callEnded());
        assertTrue(call.getBooleanValue("ended"));   // her app hung up
        assertEquals(2, call.getIntValue("hangUpType"));
        assertEquals(72.0, phone.me.getDoubleValue("goldBean"), 0.001);
        assertEquals(28.0, peer.getDoubleValue("profitValue"), 0.001);
        assertTrue(phone.app.waitUntil(() -> phone.app.top(UiCallChatMain.class) == null, 10000));
    }

    @Test
    public void withTooFewCoinsTheServerRefusesTheCallAndSaysWhy() throws Exception {
        // Five coins are fewer than the peer's price of 10. The call screen opens, but the server
        // refuses and no SDK call is ever made.
        CallPhone phone = CallPhone.start(5);
        JSONObject peer = CallPhone.peer(10, 20);
        pick(callMenu(phone, peer), 0);

        assertNotNull(phone.app.waitFor(UiCallChatMain.class, 10000));
        assertTrue(phone.app.waitUntil(() -> CallPhone.showing(PickDialog.class) != null, 10000));
        assertTrue(phone.app.texts(), phone.app.texts().contains("not enough coins, recharge first"));
        assertNull(CallPhone.avCall(peer));
        CallPhone.showing(PickDialog.class).findViewById(R.id.dialogs_btn_ok_layout).performClick();
        assertTrue(phone.app.waitUntil(() -> phone.app.top(UiCallChatMain.class) == null, 10000));
    }

    @Test
    public void aCalleeWhoTakesOnlyFriendsIsNotCalledByAStranger() throws Exception {
        CallPhone phone = CallPhone.start(100);
        JSONObject peer = CallPhone.peer(10, 20);
        // Value 2 is the setting this test uses for a callee who accepts voice calls only from
        // friends; the app must refuse before the call screen opens.
        peer.put("talkVoiceStatus", 2);
        pick(callMenu(phone, peer), 0);

        assertTrue(CallPhone.toast(), phone.app.waitUntil(() -> "You need to be friends to make a voice call".equals(CallPhone.toast().trim()), 10000));
        assertNull(phone.app.top(UiCallChatMain.class));
        assertTrue(CallEndpoints.get().calls.values().stream().noneMatch(c -> c.getLongValue("callee") == peer.getLongValue("uid")));
    }

    /**
     * A woman calls a man who pays for the calls of women, where the server lets men do so: what it asks of
     * her comes first (here only the talk level, which left out is the app's rank 5), then he pays.
     */
    @Test
    public void aWomanCallingAManWhoPaysIsToldSoOnceSheHasTheTalkLevelTheServerSends() throws Exception {
        // Both settings are static server state. The finally block clears them so that later tests
        // start from the defaults.
        ConfigEndpoints.settings.put("manTalkPay", 1);
        ConfigEndpoints.settings.put("talkNeeds", "0|0|0|0");   // no real name, usual picture or photos asked
        try {
            JSONObject bob = Accounts.registered(1, "Bob");
            bob.put("beeCome", 1);   // he pays for the calls of women
            bob.put("talkVoiceMoney", 10);
            JSONObject ann = Accounts.signedIn(2, "Ann");
            AppDriver app = womanStarts(ann);
            tapCall(app, bob);
            String needsLevel = app.top().getString(R.string.chating_women_me_sysauth);
            assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains(needsLevel), 10000));

            ConfigEndpoints.settings.put("talkLevel", 0);
            // she starts the app again when its settings are due again, half an hour after their last load
            com.torleto.client.config.AppSettings.putLong("coreDataTime", System.currentTimeMillis() - 31 * 60 * 1000);
            AppDriver next = womanStarts(ann);
            tapCall(next, bob);
            assertTrue(next.screen(), next.waitUntil(() -> CallPhone.showing(BottomSelectDialog.class) != null, 10000));
            TextView title = CallPhone.showing(BottomSelectDialog.class).findViewById(R.id.tv_dialog_title);
            assertTrue(title.isShown());
            assertEquals(next.top().getString(R.string.chating_ta_open_pay_service), title.getText().toString());
        } finally {
            ConfigEndpoints.settings.clear();
        }
    }

    /**
     * Waits up to 15 seconds for the main tabs, an IM login, and a cached profile of her with
     * memberType 2, so that tapCall runs against loaded data.
     */
    private static AppDriver womanStarts(JSONObject woman) {
        AppDriver app = AppDriver.launch();
        long uid = woman.getLongValue("uid");
        assertTrue(app.screen(), app.waitUntil(() -> app.top() instanceof com.torleto.client.ui.MainTabUI
                && com.netease.nimlib.sdk.NIMClient.getStatus() == com.netease.nimlib.sdk.StatusCode.LOGINED
                && com.torleto.client.vip.ChatCache.getInstance().loadUser(uid, false) != null
                && com.torleto.client.vip.ChatCache.getInstance().loadUser(uid, false).memberType == 2, 15000));
        return app;
    }
}
