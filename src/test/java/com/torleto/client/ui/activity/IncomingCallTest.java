package com.torleto.client.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.raldedor.packet.R;
import com.torleto.client.widget.dialog.PaymentDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Req;

/** An incoming call rings; it is answered (after the balance check) or refused. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    @Test
    public void answeringConnectsTheCallThenHangingUpEndsItAndIPayTheBegunMinutes() throws Exception {
        CallPhone phone = CallPhone.start(100);
        JSONObject peer = CallPhone.peer(17, 20);
        phone.ringFrom(peer, false, true);   // with the caller's price
        assertTrue(phone.app.texts(), phone.app.texts().contains("Answer"));

        phone.tap(R.id.callchat_btn_accpet);
        // The chat id is read while the call is still open, because avCall returns null once a
        // call has ended (the refuse test below shows it).
        long chatId = CallPhone.avCall(peer).getChatId();
        assertTrue(phone.app.waitUntil(() -> AVChatManager.getInstance().isTalking(chatId), 10000));
        assertTrue(phone.app.texts(), phone.app.waitUntil(() -> phone.app.texts().contains("Mute"), 10000));
        JSONObject call = phone.serverCall(peer);
        assertTrue(call.getLongValue("connectedAt") > 0);   // her app reports it

        // 100 coins, voice at 17 a minute, 65 seconds talked. That begins two minutes, 2 x 17 =
        // 34, so 100 - 34 = 66 coins remain and the peer's profit is 34.
        phone.talk(call, 65);
        phone.tap(R.id.callchat_btn_refuse);
        assertTrue(phone.callEnded());
        assertTrue(phone.app.waitUntil(() -> call.getBooleanValue("ended"), 10000));
        assertEquals(2, call.getIntValue("hangUpType"));
        // The duration is in seconds and may differ by one from the 65 talked, because talk moved
        // the server record's connectedAt back by 65000 ms.
        assertEquals(65, call.getLongValue("duration"), 1);
        assertEquals(66.0, phone.me.getDoubleValue("goldBean"), 0.001);   // two begun minutes
        assertEquals(34.0, peer.getDoubleValue("profitValue"), 0.001);
    }

    @Test
    public void aRingingCallEndsWhenIRefuseItOrTheCallerCancelsIt() throws Exception {
        CallPhone phone = CallPhone.start(100);
        JSONObject peer = CallPhone.peer(10, 20);
        phone.ringFrom(peer, true, false);

        // Refusing while it still rings clears the call from AVChat, closes the call screen and
        // ends the server record with zero duration.
        phone.tap(R.id.callchat_btn_refuse);
        assertTrue(phone.callEnded());
        assertNull(CallPhone.avCall(peer));
        assertTrue(phone.app.waitUntil(() -> phone.app.top(UiCallChatMain.class) == null, 10000));
        JSONObject call = phone.serverCall(peer);
        assertTrue(phone.app.waitUntil(() -> call.getBooleanValue("ended"), 10000));
        assertEquals(0, call.getLongValue("duration"));

        phone.ringFrom(peer, false, true);   // she calls again and hangs up before I answer
        // hangUpByPeer plays her side of the hang-up on AVChat while this phone still rings.
        AVChatManager.getInstance().hangUpByPeer(CallPhone.avCall(peer).getChatId());
        assertTrue(phone.callEnded());
        assertTrue(phone.app.waitUntil(() -> phone.app.top(UiCallChatMain.class) == null, 10000));
        JSONObject cancelled = phone.serverCall(peer);
        assertTrue(cancelled.getBooleanValue("ended"));
        assertEquals(20, cancelled.getIntValue("hangUpType"));   // her app cancelled her call
        // Neither call connected, so my 100 coins and her zero profit stay as they were.
        assertEquals(100.0, phone.me.getDoubleValue("goldBean"), 0.001);
        assertEquals(0.0, peer.getDoubleValue("profitValue"), 0.001);
    }

    @Test
    public void whenIPayAndMyCoinsDoNotCoverAMinuteAnsweringAsksToRecharge() throws Exception {
        // 5 coins against the caller's price of 10 a minute: not one minute is covered. Answering
        // therefore shows PaymentDialog, and AVChat never reaches talking.
        CallPhone phone = CallPhone.start(5);
        JSONObject peer = CallPhone.peer(10, 20);
        phone.ringFrom(peer, false, true);   // with the caller's price

        phone.tap(R.id.callchat_btn_accpet);
        assertTrue(phone.app.screen(), CallPhone.showing(PaymentDialog.class) != null);
        assertFalse(AVChatManager.getInstance().isTalking(CallPhone.avCall(peer).getChatId()));
    }

    @Test
    public void aCallSignedForSomeoneElseIsTurnedDownAsBusy() throws Exception {
        CallPhone phone = CallPhone.start(0);
        JSONObject peer = CallPhone.peer(10, 20);
        JSONObject result = new JSONObject();
        result.put("callId", "900");
        result.put("caller", peer.getLongValue("uid"));
        result.put("ptovs", 4);
        // The signature carries the callId 900 and a uid one above mine, so it names someone other
        // than the signed-in user.
        result.put("callSign", Req.encode("900|" + (phone.me.getLongValue("uid") + 1) + "|600|10", ""));
        JSONObject extra = new JSONObject();
        extra.put("type", 200000);
        extra.put("result", result);

        // The call is placed directly on AVChat with the payload as its extra, bypassing
        // placeCall, so the backend keeps no record of it.
        AVChatManager.getInstance().placeIncomingCall(peer.getString("uid"), AVChatType.AUDIO, extra.toJSONString());
        // One second lets the app read the payload; after that AVChat has no call with her and no
        // call screen is open.
        phone.app.run(1000);
        assertNull(CallPhone.avCall(peer));
        assertNull(phone.app.top(UiCallChatMain.class));
    }
}
