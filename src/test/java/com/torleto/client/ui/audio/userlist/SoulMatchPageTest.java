/*
 * Drives the soul-match page and watches the backend's call endpoints, whose matching map holds
 * the users waiting for a match. open empties that map, starts the page and waits for it. Each
 * test then clicks the page's start or stop button and checks that map, the buttons and the call
 * state.
 */
package com.torleto.client.ui.audio.userlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.torleto.client.widget.dialog.PickDialog;
import com.raldedor.packet.R;
import com.torleto.client.platform.p2pCall.CallManager2;
import com.torleto.client.ui.activity.CallPhone;
import com.torleto.client.ui.activity.UiCallChatMain;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.activity.EntityActivity;
import com.torleto.client.widget.dialog.PaymentDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.CallEndpoints;

/** The soul match finds someone waiting for the same kind of call and calls them. */
@RunWith(RobolectricTestRunner.class)
public class SoulMatchPageTest {

    private static EntityActivity open(CallPhone phone) {
        CallEndpoints.get().matching.clear();   // nobody from an earlier test waits for a match
        // Starts the page from whatever activity is on top, with no extra data.
        ViewNavigator.getInstance().startView(ViewType.VSoulMatch, phone.app.top(), null);
        EntityActivity page = phone.app.waitFor(EntityActivity.class, 10000);
        // The screen dump is the failure message, so a page that never opened shows what did open
        // instead.
        assertNotNull(phone.app.screen(), page);
        // Half a second of run time lets the new page settle before a test clicks on it.
        phone.app.run(500);
        return page;
    }

    @Test
    public void matchingCallsTheOneWhoStartsMatchingToo() throws Exception {
        CallPhone phone = CallPhone.start(100);
        JSONObject peer = CallPhone.peer(10, 20);
        EntityActivity page = open(phone);

        page.findViewById(R.id.start_soul).performClick();
        long me = phone.me.getLongValue("uid");
        // Matching has started once the server's map holds my uid; while waiting, the app reports
        // being in a call, as the third check shows.
        assertTrue(phone.app.waitUntil(() -> CallEndpoints.get().matching.containsKey(me), 10000));
        assertTrue(phone.app.waitUntil(() -> page.findViewById(R.id.stop_soul).getVisibility() == View.VISIBLE, 2000));
        assertTrue(CallManager2.isInCall());

        CallEndpoints.get().match(peer.getLongValue("uid"), "start", 1);   // she starts matching for a voice call
        // Her start completes the match: the call screen opens, a call to her is placed, the
        // waiting state ends and the server's call record names her as callee.
        assertNotNull(phone.app.screen(), phone.app.waitFor(UiCallChatMain.class, 10000));
        assertTrue(phone.app.waitUntil(() -> CallPhone.avCall(peer) != null, 10000));
        assertFalse(CallManager2.isInCall());
        assertEquals(peer.getLongValue("uid"), phone.serverCall(peer).getLongValue("callee"));

        // Her answer connects the call, which shows the Mute control, and the refuse button then
        // ends it.
        AVChatManager.getInstance().answerCall(CallPhone.avCall(peer).getChatId(), AVChatEventType.CALLEE_ACK_AGREE);
        assertTrue(phone.app.waitUntil(() -> phone.app.texts().contains("Mute"), 10000));
        phone.tap(R.id.callchat_btn_refuse);
    }

    @Test
    public void withTooFewCoinsForAMatchTheRechargeDialogShows() throws Exception {
        CallPhone phone = CallPhone.start(5);
        EntityActivity page = open(phone);
        // Counts the requests sent so far, so that only the ones after the click are searched
        // below.
        int sent = phone.app.backend.requests.size();

        page.findViewById(R.id.start_soul).performClick();
        phone.app.run(500);
        assertTrue(phone.app.screen(), CallPhone.showing(PaymentDialog.class) != null);
        assertFalse(CallEndpoints.get().matching.containsKey(phone.me.getLongValue("uid")));
        // Holds the list's lock while the sublist is read, and finding no autoMatchUser request
        // shows that the coin check stopped the match before it reached the server.
        synchronized (phone.app.backend.requests) {
            assertFalse(phone.app.backend.requests.subList(sent, phone.app.backend.requests.size()).toString().contains("autoMatchUser"));
        }
    }

    @Test
    public void stoppingTheMatchTakesMeOffTheServersList() throws Exception {
        CallPhone phone = CallPhone.start(100);
        EntityActivity page = open(phone);
        long me = phone.me.getLongValue("uid");
        page.findViewById(R.id.start_soul).performClick();
        assertTrue(phone.app.waitUntil(() -> CallEndpoints.get().matching.containsKey(me), 10000));
        phone.app.run(300);

        page.findViewById(R.id.stop_soul).performClick();
        // Stopping asks for confirmation, and the pick dialog's OK confirms it.
        CallPhone.showing(PickDialog.class).findViewById(R.id.dialogs_btn_ok_layout).performClick();
        assertTrue(phone.app.waitUntil(() -> !CallEndpoints.get().matching.containsKey(me), 10000));
        // Once the server has dropped me, the stop button is hidden again.
        assertEquals(View.GONE, page.findViewById(R.id.stop_soul).getVisibility());
    }
}
