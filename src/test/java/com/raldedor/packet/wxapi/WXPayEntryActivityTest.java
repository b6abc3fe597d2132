/*
 * Checks the screen that shows WeChat's pay result: a signed-in user opens the Me tab, the test
 * starts the result screen with codes -2 and -1, and each must show its own dialog. After the
 * first dialog is dismissed the main tabs must be back on top. walletRequests counts the backend's
 * wallet-account requests, and the count must not change across both results.
 */
package com.raldedor.packet.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.MainTabUI;
import com.torleto.client.ui.payment.Wallets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** WeChat's pay result screen: what WeChat reports is shown, and only a paid result refreshes the wallet. */
@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    static long walletRequests() {
        // The backend's request list is read under its own lock, so it stays unchanged while the
        // stream counts it; a count taken before and after an action shows whether the app asked
        // for the wallet again.
        synchronized (Backend.get().requests) {
            return Backend.get().requests.stream().filter(r -> r.contains("/apps/wallet/getBaseAccounts.php")).count();
        }
    }

    @Test
    public void failedOrCancelledPaymentsSaySoAndLeaveTheWallet() {
        Wallets.signedIn();
        AppDriver app = Wallets.openMe();
        // This baseline is taken after the Me tab has opened, so the wallet loads that opening
        // caused are not counted.
        long asked = walletRequests();
        app.start(Wallets.weChatPayResult(-2), -1);
        assertTrue(app.screen(), Wallets.dialogShows(app, "Payment failed\n"));
        Wallets.click(app, R.id.dialogs_btn_ok_layout);
        assertTrue(app.screen(), app.waitFor(MainTabUI.class, 3000) != null);

        app.start(Wallets.weChatPayResult(-1), -1);
        assertTrue(app.screen(), Wallets.dialogShows(app, "Something went wrong with the payment"));
        Wallets.click(app, R.id.dialogs_btn_ok_layout);
        // A second of the app's clock gives any wallet refresh that the dismissed dialog might
        // start time to send its request before the count is compared.
        app.run(1000);
        assertEquals(asked, walletRequests());
    }
}
