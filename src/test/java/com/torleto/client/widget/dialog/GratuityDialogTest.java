/*
 * Shows the tip panel directly and checks that a tip moves coins from the sender's balance to the
 * peer. Picking an amount and a count gives their product as the record's piece. setTargetUserId
 * and setGiftType are called before show(), so the dialog already has its peer and its type when
 * it opens.
 */
package com.torleto.client.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.storage.AccountRepository;
import com.torleto.client.ui.payment.Wallets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.PayEndpoints;

/** Gratuity: coins given as they are, from the coin balance. */
@RunWith(RobolectricTestRunner.class)
public class GratuityDialogTest {

    @Test
    public void gratuityGivesTheCoinsToThePeer() {
        JSONObject peer = Accounts.registered(2, "Peer");
        JSONObject me = Wallets.signedIn("goldBean", 100);
        AppDriver app = Wallets.openMe();
        // no screen of the app opens the gratuity panel: it is shown as the gift panel is, for a photo (type 1)
        GratuityDialog dialog = new GratuityDialog(app.top());
        dialog.setTargetUserId(peer.getLongValue("uid"));
        // Uses type 1 with 77 as the key. The server record later carries 77 as its key and 51 as
        // its source.
        dialog.setGiftType(1, 77);
        dialog.show();
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("20 coins"), 10000));
        Wallets.clickText(app, "Send tip");
        // Send tip with no amount picked is refused by a toast.
        assertEquals("Choose an amount first\n", Wallets.toast());

        Wallets.clickText(app, "20 coins");
        ((EditText) dialog.findViewById(R.id.et_give_item_count)).setText("2");
        Wallets.clickText(app, "Send tip");
        long to = peer.getLongValue("uid");
        assertTrue(app.screen(), app.waitUntil(() -> !PayEndpoints.get().giftsTo(to).isEmpty(), 10000));
        JSONObject gratuity = PayEndpoints.get().giftsTo(to).get(0);
        // 20 coins × count 2 = piece 40. The sender goes from 100 to 60, and the peer's
        // profitValue gains 20 of those 40.
        assertEquals(40, gratuity.getIntValue("piece"));
        assertEquals(51, gratuity.getIntValue("source"));
        assertEquals(77, gratuity.getLongValue("key"));
        assertEquals(60, Wallets.stored(me).getDoubleValue("goldBean"), 0);
        assertEquals(20, Wallets.stored(peer).getDoubleValue("profitValue"), 0);
        // The success toast may come after the server records the tip, so the test waits for it.
        // After that, the client's cached balance must also read 60.
        assertTrue(app.waitUntil(() -> "Tip sent\n".equals(Wallets.toast()), 10000));
        assertEquals(60, AccountRepository.getBalance(), 0);
    }
}
