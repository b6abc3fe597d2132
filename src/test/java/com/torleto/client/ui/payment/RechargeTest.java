/*
 * Drives the coin recharge screen opened from the Me tab and checks the order the pay backend
 * records and the balances on both sides. Each purchase is the same sequence: pick a goods row,
 * pick a pay type, tap "Pay now". Wallets.lastOrder and Wallets.stored read the backend's records,
 * while AccountRepository.getBalance reads the app's own copy. WeChat and UnionPay leave an unpaid
 * order when their app or plugin is missing; a card the backend sold pays at once.
 */
package com.torleto.client.ui.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.storage.AccountRepository;
import com.torleto.client.ui.activity.UiMoneyRecharge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.PayEndpoints;

/** Recharging coins from the Me tab: goods, pay types, the order on the backend, unpaid and paid. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

    /**
     * Waits for the goods list as well as the screen, so later clicks on "300 coins" find their
     * row.
     */
    static AppDriver openRecharge() {
        AppDriver app = Wallets.openMe();
        Wallets.click(app, R.id.tv_btn_money);
        assertNotNull(app.screen(), app.waitFor(UiMoneyRecharge.class, 10000));
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("300 coins"), 10000));
        return app;
    }

    @Test
    public void weChatOrderStaysUnpaidUntilThePayServiceConfirmsIt() {
        JSONObject user = Wallets.signedIn();
        AppDriver app = openRecharge();
        Wallets.clickText(app, "300 coins");
        Wallets.clickText(app, "WeChat Pay");
        Wallets.clickText(app, "Pay now");
        // no WeChat on this phone: the app says so and nothing is paid
        assertTrue(app.screen(), Wallets.dialogShows(app, "Could not open WeChat to pay"));
        // The order exists although WeChat never opened, so it was created on the backend before
        // the handoff.
        JSONObject order = Wallets.lastOrder(user);
        assertEquals(102, order.getIntValue("goodsId"));
        assertEquals(3, order.getIntValue("payGateway"));
        // Status 0 is the unpaid state; the paid card order below has status 1.
        assertEquals(0, order.getIntValue("status"));
        assertEquals(0, Wallets.stored(user).getDoubleValue("goldBean"), 0);

        // the user leaves WeChat without paying: the result screen says so and nothing is credited
        app.start(Wallets.weChatPayResult(-2), -1);
        assertTrue(app.screen(), Wallets.dialogShows(app, "Payment failed"));
        Wallets.click(app, R.id.dialogs_btn_ok_layout);
        assertEquals(0, Wallets.stored(user).getDoubleValue("goldBean"), 0);

        // the pay service confirms the order, then WeChat hands its result to the app
        PayEndpoints.get().pay(order.getLongValue("orderSn"));
        app.start(Wallets.weChatPayResult(0), -1);
        assertTrue(app.screen(), Wallets.dialogShows(app, "Payment successful"));
        Wallets.click(app, R.id.dialogs_btn_ok_layout);
        // Waits on the app's copy of the balance, then checks the backend's.
        assertTrue(app.waitUntil(() -> AccountRepository.getBalance() == 300, 10000));
        assertEquals(300, Wallets.stored(user).getDoubleValue("goldBean"), 0);
    }

    @Test
    public void cardAndUnionPayRulesAndMistakes() {
        JSONObject user = Wallets.signedIn();
        AppDriver app = openRecharge();
        Wallets.clickText(app, "Pay now");
        // Wallets.toast returns the text with a trailing newline.
        assertEquals("Choose an item first\n", Wallets.toast());

        Wallets.clickText(app, "60 coins");
        // With "App store" picked and no card entered, the app still asks for a payment method,
        // and no order is made.
        Wallets.clickText(app, "App store");
        Wallets.clickText(app, "Pay now");
        assertEquals("Please choose a payment method\n", Wallets.toast());
        assertEquals(null, Wallets.lastOrder(user));

        // a recharge card the backend doesn't know, then one it sold
        PayEndpoints.get().addCard("123456789012345678", "111122223333", 101);
        android.widget.EditText number = app.top().findViewById(R.id.widgetview_paymodel_item_num_inpu);
        android.widget.EditText pin = app.top().findViewById(R.id.widgetview_paymodel_item_pwd_input);
        number.setText("123456789012345678");
        // This pin differs from the one the backend sold with the card, so it is rejected and no
        // order is made.
        pin.setText("999922223333");
        Wallets.clickText(app, "Pay now");
        assertTrue(app.screen(), Wallets.dialogShows(app, "Wrong card number or password"));
        assertEquals(null, Wallets.lastOrder(user));
        Wallets.click(app, R.id.dialogs_btn_ok_layout);
        pin.setText("111122223333");
        Wallets.clickText(app, "Pay now");
        // The right pin pays the 60-coin item at once: the order exists and the app's balance is
        // 60.
        assertTrue(app.waitUntil(() -> Wallets.lastOrder(user) != null && AccountRepository.getBalance() == 60, 10000));
        assertEquals(1, Wallets.lastOrder(user).getIntValue("status"));

        // UnionPay: no plugin on this phone, the order stays unpaid
        Wallets.clickText(app, "UnionPay");
        Wallets.clickText(app, "Pay now");
        assertTrue(app.screen(), Wallets.dialogShows(app, "The UnionPay payment service is not installed"));
        // The UnionPay attempt makes a new last order with its own gateway, left unpaid, so the
        // balance stays at 60.
        assertEquals(4, Wallets.lastOrder(user).getIntValue("payGateway"));
        assertEquals(0, Wallets.lastOrder(user).getIntValue("status"));
        assertEquals(60, Wallets.stored(user).getDoubleValue("goldBean"), 0);
    }
}
