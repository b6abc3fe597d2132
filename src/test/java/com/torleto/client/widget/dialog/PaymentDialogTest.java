/*
 * Checks that a gift the coin balance cannot cover opens the quick recharge dialog instead of
 * spending: 30 coins against a 50-coin Bear. It reuses GiftDialogTest.openGifts. It then follows
 * the dialog's pay button, which creates an order that stays unpaid, and the dialog's link to the
 * full recharge page.
 */
package com.torleto.client.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.torleto.client.ui.activity.UiMoneyRecharge;
import com.torleto.client.ui.payment.Wallets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The quick recharge dialog, which a gift the coins don't cover opens. */
@RunWith(RobolectricTestRunner.class)
public class PaymentDialogTest {

    @Test
    public void tooFewCoinsForAGiftOpenTheQuickRecharge() {
        JSONObject peer = Accounts.registered(2, "Peer");
        JSONObject me = Wallets.signedIn("goldBean", 30);
        AppDriver app = GiftDialogTest.openGifts(peer);
        Wallets.clickText(app, "Bear");
        Wallets.clickText(app, "Give");
        // Waits for a PaymentDialog that lists the 300 coins package. The balance must still be
        // 30.
        assertTrue(app.screen(), app.waitUntil(() -> AppDriver.dialog() instanceof PaymentDialog && app.texts().contains("300 coins"), 10000));
        assertEquals(30, Wallets.stored(me).getDoubleValue("goldBean"), 0);
        // the first package is picked; WeChat makes the order, which stays unpaid without WeChat here
        Wallets.clickText(app, "WeChat Pay");
        // The failure to pay is reported in a dialog. The server holds an order for goodsId 101
        // with status 0, and the balance stays 30.
        assertTrue(app.screen(), Wallets.dialogShows(app, "Could not open WeChat to pay"));
        JSONObject order = Wallets.lastOrder(me);
        assertEquals(101, order.getIntValue("goodsId"));
        assertEquals(0, order.getIntValue("status"));
        assertEquals(30, Wallets.stored(me).getDoubleValue("goldBean"), 0);
        // more packages: the recharge page
        Wallets.click(app, com.raldedor.packet.R.id.dialogs_btn_ok_layout);
        Wallets.clickText(app, "More packages");
        assertNotNull(app.screen(), app.waitFor(UiMoneyRecharge.class, 10000));
    }
}
