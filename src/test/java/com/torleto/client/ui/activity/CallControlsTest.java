/*
 * Drives the buttons of an answered call through CallPhone: each test starts a phone with a number
 * of coins, has a peer ring, answers, taps controls and checks the outcome in AVChatManager, the
 * audio service, the call screen's views, the stored user settings and the backend's wallet and
 * call records. The controls are toggles, so most checks tap a button twice and expect the first
 * state back. Most tests end the call with the refuse button; the paid-minutes test instead moves
 * the Robolectric clock by hand until the app ends it.
 */
package com.torleto.client.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.raldedor.packet.R;
import com.torleto.client.platform.p2pCall.CallManager;
import com.torleto.client.storage.UserSettingsDao;
import com.torleto.client.ui.payment.Wallets;
import com.torleto.client.widget.dialog.PaymentDialog;

import java.time.Duration;

import backend.CallEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The controls of a call in progress. */
@RunWith(RobolectricTestRunner.class)
public class CallControlsTest {

    /**
     * The wait is on the chat id of this peer's call, so a talk on another call does not count;
     * the extra 500 ms lets the screen finish reacting before the first tap.
     */
    private static void answer(CallPhone phone, JSONObject peer, boolean video) throws Exception {
        phone.ringFrom(peer, video, false);
        phone.tap(R.id.callchat_btn_accpet);
        assertTrue(phone.app.waitUntil(() -> AVChatManager.getInstance().isTalking(CallPhone.avCall(peer).getChatId()), 10000));
        phone.app.run(500);
    }

    @Test
    public void voiceCallMutesAndTurnsTheSpeakerOnAndOff() throws Exception {
        CallPhone phone = CallPhone.start(0);
        JSONObject peer = CallPhone.peer(10, 20);
        answer(phone, peer, false);
        AudioManager audio = (AudioManager) phone.app.top().getSystemService(Context.AUDIO_SERVICE);

        // In a voice call the mute button mutes the local audio and the speak button switches the
        // speakerphone.
        phone.tap(R.id.callchat_btn_mute);
        assertTrue(AVChatManager.getInstance().isLocalAudioMuted());
        phone.tap(R.id.callchat_btn_speak);
        assertTrue(audio.isSpeakerphoneOn());
        phone.tap(R.id.callchat_btn_speak);
        assertFalse(audio.isSpeakerphoneOn());
        phone.tap(R.id.callchat_btn_mute);
        assertFalse(AVChatManager.getInstance().isLocalAudioMuted());
        phone.tap(R.id.callchat_btn_refuse);
    }

    @Test
    public void videoCallTurnsTheCameraOffAndSwitchesItSwapsTheViewsAndSavesTheBeautySettings() throws Exception {
        CallPhone phone = CallPhone.start(0);
        JSONObject peer = CallPhone.peer(10, 20);
        answer(phone, peer, true);
        View small = phone.app.top().findViewById(R.id.small_size_preview);
        View large = phone.app.top().findViewById(R.id.large_size_preview);

        // the camera off: the peer gets no picture, and one of the two pictures hides here
        phone.tap(R.id.callchat_btn_speak);
        // In a video call the same speak button mutes the local video instead of switching the
        // speaker.
        assertTrue(AVChatManager.getInstance().isLocalVideoMuted());
        assertTrue(small.getVisibility() == View.GONE || large.getVisibility() == View.GONE);
        phone.tap(R.id.callchat_btn_speak);
        assertFalse(AVChatManager.getInstance().isLocalVideoMuted());
        assertTrue(small.getVisibility() == View.VISIBLE && large.getVisibility() == View.VISIBLE);

        // The call starts on the front camera, so one switch leaves isFrontCamera false.
        phone.tap(R.id.callchat_btn_switch_carmer);
        assertFalse(AVChatManager.getInstance().isFrontCamera());

        // The swap moves the picture views themselves: the view that was the large window's first
        // child becomes the small window's.
        View ownPicture = ((android.view.ViewGroup) large).getChildAt(0);
        phone.tap(R.id.small_size_preview);
        assertEquals(ownPicture, ((android.view.ViewGroup) small).getChildAt(0));

        phone.tap(R.id.callchat_btn_filter);
        View beauty = phone.app.top().findViewById(R.id.bl_layout);
        assertEquals(View.VISIBLE, beauty.getVisibility());
        ((android.view.ViewGroup) phone.app.top().findViewById(R.id.scroll_layout)).getChildAt(2).performClick();
        phone.app.top().findViewById(R.id.tv_btn).performClick();
        assertEquals("whiten", UserSettingsDao.getText14());
        assertEquals(View.GONE, beauty.getVisibility());
        phone.tap(R.id.callchat_btn_refuse);
    }

    @Test
    public void theCameraOffHidesMyOwnPictureAndLeavesHers() throws Exception {
        CallPhone phone = CallPhone.start(0);
        JSONObject peer = CallPhone.peer(10, 20);
        answer(phone, peer, true);
        View small = phone.app.top().findViewById(R.id.small_size_preview);
        View large = phone.app.top().findViewById(R.id.large_size_preview);
        phone.tap(R.id.small_size_preview);   // my picture goes to the small window, hers to the large one

        // With my own picture in the small window, turning the camera off hides exactly that
        // window, where the test above only checks that one of the two hides.
        phone.tap(R.id.callchat_btn_speak);
        assertEquals(View.GONE, small.getVisibility());
        assertEquals(View.VISIBLE, large.getVisibility());
        phone.tap(R.id.callchat_btn_refuse);
    }

    @Test
    public void aGiftDuringTheCallIsPaidFromMyCoinsToHer() throws Exception {
        // The phone starts with 500 coins; after the gift it has 450, so the gift cost 50, and the
        // peer's profit is 25.
        CallPhone phone = CallPhone.start(500);
        JSONObject peer = CallPhone.peer(10, 20);
        answer(phone, peer, false);

        phone.tap(R.id.callchat_btn_gift);
        assertTrue(phone.app.screen(), phone.app.waitUntil(() -> phone.app.texts().contains("Bear"), 10000));
        Wallets.clickText(phone.app, "Bear");
        Wallets.clickText(phone.app, "Give");
        // The peer's stored wallet changes on the backend, so the wait is for that record before
        // my own balance is checked.
        assertTrue(phone.app.waitUntil(() -> Wallets.stored(peer).getDoubleValue("profitValue") == 25, 10000));
        assertEquals(450, Wallets.stored(phone.me).getDoubleValue("goldBean"), 0);
        // The gift leaves the call going.
        assertTrue(AVChatManager.getInstance().isTalking(CallPhone.avCall(peer).getChatId()));
        phone.tap(R.id.callchat_btn_refuse);
    }

    @Test
    public void thePaidMinutesWarnAtTheLastMinuteThenEndTheCall() throws Exception {
        CallPhone phone = CallPhone.start(20);
        JSONObject peer = CallPhone.peer(10, 20);   // I pay 10 coins a minute: 2 minutes
        phone.ringFrom(peer, false, true);
        phone.tap(R.id.callchat_btn_accpet);
        assertTrue(phone.app.waitUntil(() -> AVChatManager.getInstance().isTalking(CallPhone.avCall(peer).getChatId()), 10000));
        // The limit is read after answering, once the call has its timeout in seconds.
        int limit = CallManager.getOrCreate(false).callData.timeoutSeconds;

        // For a limit of L, the first pass stops at L − 59 seconds, inside the last minute, where
        // the warning tip shows and the call still runs; 60 more seconds reach L + 1, past the
        // limit.
        passSeconds(phone, limit - 59);
        assertEquals("Your coins will run out soon", CallPhone.toast().trim());
        assertFalse(CallManager.isCallEnded());

        passSeconds(phone, 60);
        assertTrue(phone.callEnded());
        // When the paid time runs out the payment dialog shows.
        assertTrue(CallPhone.showing(PaymentDialog.class) != null);
        JSONObject call = phone.serverCall(peer);
        // The backend's record of the call is marked ended, not only the app's side.
        assertTrue(phone.app.waitUntil(() -> call.getBooleanValue("ended"), 10000));
    }

    /** The app's clock goes on by whole seconds; each second the main looper runs what fell due. */
    private static void passSeconds(CallPhone phone, long seconds) {
        // The clock moves one second per step, so tasks that post themselves again a second later
        // run at every step; one large advance would run each of them only once.
        for (long i = 0; i < seconds; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(950));
            phone.app.run(0);   // and 50 ms more
        }
    }

    @Test
    public void theServerEndsTheCallWithItsMessage() throws Exception {
        CallPhone phone = CallPhone.start(0);
        JSONObject peer = CallPhone.peer(10, 20);
        answer(phone, peer, false);

        // The backend ends the call with its own message, which the app must show.
        CallEndpoints.get().endByServer(phone.serverCall(peer).getString("id"), "Ended: the rules were broken");
        assertTrue(phone.callEnded());
        assertTrue(phone.app.texts(), phone.app.waitUntil(() -> phone.app.texts().contains("Ended: the rules were broken"), 10000));
        // The backend's record of the call then carries hang-up type 25.
        assertTrue(phone.app.waitUntil(() -> phone.serverCall(peer).getIntValue("hangUpType") == 25, 10000));
    }
}
