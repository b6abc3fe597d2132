package com.torleto.client.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.netease.nimlib.sdk.NimStandIn;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.platform.im.CustomAttachment;
import com.torleto.client.ui.activity.CallPhone;
import com.torleto.client.widget.dialog.PrivilegeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the chat's system messages: a privilege asked for and granted, my profile card, links in system messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatSystemMessagesTest {

    @Test
    public void aPrivilegeRequestIsGrantedWithMyContactButNotWithTooShortAOne() {
        ChatFixture f = ChatFixture.signedIn();
        long bob = Accounts.registered(1, "Bob").getLongValue("uid");
        // Bob asks for the privilege: what his app sends
        NimStandIn.receiveCustom(String.valueOf(bob), CustomAttachment.formatSendPrivilegeMsg(new ChatMessageData()).toJson(false));
        f.app.run(1000);
        f.openChat(bob);

        f.row(f.app.top().getString(R.string.menu_replay)).performClick();
        f.app.run(300);
        PrivilegeDialog dialog = (PrivilegeDialog) AppDriver.dialog();
        EditText contact = dialog.findViewById(R.id.et_content);
        int before = NimStandIn.sentMessages().size();
        contact.setText("bob12");
        dialog.findViewById(R.id.tv_btn).performClick();
        f.app.run(300);
        assertTrue(CallPhone.toast(), CallPhone.toast().contains(f.app.top().getString(R.string.input_content_empty)));
        assertEquals(before, NimStandIn.sentMessages().size());

        contact.setText("wechat ann1995");
        dialog.findViewById(R.id.tv_btn).performClick();
        assertTrue(f.app.waitUntil(() -> NimStandIn.sentMessages().size() > before, 3000));
        IMMessage grant = NimStandIn.sentMessages().get(before);
        assertEquals(String.valueOf(bob), grant.getSessionId());
        String body = grant.getAttachment().toJson(false);
        assertTrue(body, body.contains("100028") && body.contains("wechat ann1995"));
        f.app.run(500);
        assertNotNull(f.app.texts(), f.row(f.app.top().getString(R.string.send_me_privilege_msg_ok)));
    }
}
