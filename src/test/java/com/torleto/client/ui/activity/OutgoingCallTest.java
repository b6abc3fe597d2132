package com.torleto.client.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.NimStandIn;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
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

/** Job 1: a call from the chat, after CallJudge's checks: the call screen, hanging up, the call record row. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

    /** She writes to me (so the app loads her profile), and I open our chat and its call menu. */
    private static BottomSelectDialog callMenu(CallPhone phone, JSONObject peer) {
        String her = peer.getString("uid");
        NimStandIn.receive(her, MessageBuilder.createTextMessage(her, SessionTypeEnum.P2P, "Hello"));
        assertTrue(phone.app.waitUntil(() -> UserProfileDao.loadProfileOptional(peer.getLongValue("uid"), false) != null, 10000));
        DeepLinkRouter.navigate(phone.app.top(), ServerTag.open_chat, IntentFactory.uidWithEmptyNameIntent(peer.getLongValue("uid")));
        assertTrue(phone.app.screen(), phone.app.waitUntil(() -> phone.app.top().findViewById(R.id.iv_send_call) != null
                && phone.app.texts().contains("Hello"), 10000));
        phone.app.top().findViewById(R.id.iv_send_call).performClick();
        assertTrue(phone.app.screen(), phone.app.waitUntil(() -> CallPhone.showing(BottomSelectDialog.class) != null, 10000));
        return CallPhone.showing(BottomSelectDialog.class);
    }

    private static void pick(BottomSelectDialog menu, int item) {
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
        assertEquals(600, call.getIntValue("maxDuration"));

        AVChatManager.getInstance().answerCall(CallPhone.avCall(peer).getChatId(), AVChatEventType.CALLEE_ACK_AGREE);
        assertTrue(phone.app.waitUntil(() -> call.getLongValue("connectedAt") > 0, 10000));
        phone.app.run(3000);   // a second and more
        phone.tap(R.id.callchat_btn_refuse);
        assertTrue(phone.callEnded());
        assertTrue(phone.app.waitUntil(() -> call.getBooleanValue("ended"), 10000));
        assertEquals(90.0, phone.me.getDoubleValue("goldBean"), 0.001);
        assertEquals(10.0, peer.getDoubleValue("profitValue"), 0.001);

        ChatMessageData record = MessageDao.loadMessagesByChat(peer.getLongValue("uid"), 20).stream()
                .filter(m -> m.callState == 121).findFirst().orElse(null);
        assertNotNull(record);
        assertEquals(1, record.retryCount);   // a voice call
        assertTrue(record.subtitle, record.subtitle.matches("00:00:0[1-9]"));
        assertTrue(phone.app.waitUntil(() -> phone.app.top(UiCallChatMain.class) == null, 10000));
        assertTrue(phone.app.texts(), phone.app.waitUntil(() -> phone.app.texts().contains("Call connected"), 10000));
    }

    @Test
    public void withTooFewCoinsTheServerRefusesTheCallAndSaysWhy() throws Exception {
        CallPhone phone = CallPhone.start(5);
        JSONObject peer = CallPhone.peer(10, 20);
        pick(callMenu(phone, peer), 0);

        assertNotNull(phone.app.waitFor(UiCallChatMain.class, 10000));
        assertTrue(phone.app.waitUntil(() -> CallPhone.showing(PickDialog.class) != null, 10000));
        assertTrue(phone.app.texts(), phone.app.texts().contains("余额不足，请先充值"));
        assertNull(CallPhone.avCall(peer));
        CallPhone.showing(PickDialog.class).findViewById(R.id.dialogs_btn_ok_layout).performClick();
        assertTrue(phone.app.waitUntil(() -> phone.app.top(UiCallChatMain.class) == null, 10000));
    }

    @Test
    public void aCalleeWhoTakesOnlyFriendsIsNotCalledByAStranger() throws Exception {
        CallPhone phone = CallPhone.start(100);
        JSONObject peer = CallPhone.peer(10, 20);
        peer.put("talkVoiceStatus", 2);
        pick(callMenu(phone, peer), 0);

        assertTrue(CallPhone.toast(), phone.app.waitUntil(() -> "Talk sound need friend".equals(CallPhone.toast().trim()), 10000));
        assertNull(phone.app.top(UiCallChatMain.class));
        assertTrue(CallEndpoints.get().calls.values().stream().noneMatch(c -> c.getLongValue("callee") == peer.getLongValue("uid")));
    }
}
