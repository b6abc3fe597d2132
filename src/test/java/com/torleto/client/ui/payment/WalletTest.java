/*
 * Tests the wallet screen opened from the Me tab: withdrawing earnings behind the money password,
 * the bill page, the points-mall entry, and renewing a VIP service from its row. earner signs in a
 * user with 300 in earnings, 80 coins, 7 points, a payout account and the money password "123456".
 * withdraw types an amount, taps Withdraw, enters the password into the dialog that opens,
 * confirms, and runs the loop for 1.5 s. Two tests change shared backend state (a setting, a route
 * handler) and put it back in a finally block.
 */
package com.torleto.client.ui.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.storage.AccountRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The wallet home, withdrawing earnings with the money password, and the bill of orders. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    static JSONObject earner() {
        return Wallets.signedInAs(2, "profitValue", 300, "goldBean", 80, "goldValue", 7,
                "aliAuthStatus", 1, "aliAuthCode", "testa@pay.example", "fullName", "Testa", "moneyPwd", "123456");
    }

    static AppDriver openWallet() {
        AppDriver app = Wallets.openMe();
        Wallets.clickText(app, "Wallet");
        // The 300 is the earner's earnings; waiting on it means the wallet has loaded its data.
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("My wallet") && app.texts().contains("300"), 10000));
        return app;
    }

    static void withdraw(AppDriver app, String amount, String pwd) {
        ((EditText) app.top().findViewById(R.id.extract_input_gold)).setText(amount);
        Wallets.clickText(app, "Withdraw");
        ((EditText) AppDriver.dialog().findViewById(R.id.money_pwd)).setText(pwd);
        Wallets.click(app, R.id.dialogs_btn_ok_layout);
        app.run(1500);
    }

    @Test
    public void withdrawEarningsWithTheMoneyPassword() {
        JSONObject user = earner();
        AppDriver app = openWallet();
        assertTrue(app.texts(), app.texts().contains("80") && app.texts().contains("7"));
        Wallets.clickText(app, "Withdraw");
        // The payout account shows as "name(code)".
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Testa(testa@pay.example)"), 10000));
        withdraw(app, "200", "123456");
        assertEquals("Withdrawal order " + Wallets.lastOrder(user).getLongValue("orderSn") + " submitted\n", Wallets.toast());
        assertEquals("extract", Wallets.lastOrder(user).getString("kind"));
        // 300 in earnings less the 200 withdrawn leaves 100.
        assertEquals(100, Wallets.stored(user).getDoubleValue("profitValue"), 0);
        // back on the wallet, reloaded
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("My wallet") && app.texts().contains("100"), 10000));
        assertTrue(app.texts(), app.texts().contains("80"));

        // the bill lists the withdrawal: the wallet's menu opens the backend's bill page for this user
        Wallets.clickText(app, "Bill");
        Wallets.clickText(app, "Bill details");
        app.run(1000);
        String url = Shadows.shadowOf(find(app.top().getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(url, url.contains("/webs/wallet/showBillingLog.php?"));
        // The bill line for this withdrawal reads like "extract #<orderSn> 200.0 unpaid".
        assertTrue(page(url).contains("extract #" + Wallets.lastOrder(user).getLongValue("orderSn") + " 200.0 unpaid"));
    }

    @Test
    public void thePointsShopEntryShowsWhenTheSettingsSaySo() {
        // A jifenMall value of 1 turns the points-mall entry on; the settings are cleared in the
        // finally block.
        backend.ConfigEndpoints.settings.put("jifenMall", 1);
        try {
            earner();
            AppDriver app = openWallet();
            Wallets.clickText(app, "Points mall");
            app.run(1000);
            String url = Shadows.shadowOf(find(app.top().getWindow().getDecorView())).getLastLoadedUrl();
            assertTrue(url, url.contains("/webs/mall/jifenIndex.php?"));
        } finally {
            backend.ConfigEndpoints.settings.clear();
        }
    }

    /** The page as the web view fetches it. */
    static String page(String url) {
        // Same fetch as WebPageTest.body, but the error message does not name the URL.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void withdrawalMistakesAndItsRules() {
        JSONObject user = earner();
        AppDriver app = Wallets.openMe();
        Wallets.clickText(app, "Withdraw");
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Testa(testa@pay.example)"), 10000));
        ((EditText) app.top().findViewById(R.id.extract_input_gold)).setText("50");
        Wallets.clickText(app, "Withdraw");
        // 50 is under the minimum of 100, so no dialog opens.
        assertEquals("The minimum withdrawal is 100\n", Wallets.toast());
        ((EditText) app.top().findViewById(R.id.extract_input_gold)).setText("900");
        // Typing 900 leaves 300 in the field: the amount is capped at the available earnings.
        assertEquals("300", ((EditText) app.top().findViewById(R.id.extract_input_gold)).getText().toString());
        withdraw(app, "200", "654321");
        assertEquals("Wrong money password\n", Wallets.toast());
        // A wrong password makes no order and leaves the earnings at 300.
        assertEquals(null, Wallets.lastOrder(user));
        assertEquals(300, Wallets.stored(user).getDoubleValue("profitValue"), 0);
        // a withdrawal takes from the earnings the app keeps, not from its coins
        withdraw(app, "200", "123456");
        assertEquals(100, Wallets.stored(user).getDoubleValue("profitValue"), 0);
        // Both the backend and the app's copy drop from 300 to 100, and the 80 coins stay as they
        // were.
        assertEquals(100, AccountRepository.getAvailableProfit(), 0);
        assertEquals(80, AccountRepository.getBalance(), 0);
    }

    @Test
    public void renewingAServiceOpensTheVipOfThatRow() {
        backend.Backend b = backend.Backend.get();
        // Keeps the current handler so the finally block can restore it.
        backend.Backend.Handler services = b.route("/apps/wallet/getOpenVipService.php");
        // Stubs two services, VIP 1 and VIP 3, both with status 2.
        b.on("/apps/wallet/getOpenVipService.php", req -> {
            com.alibaba.fastjson.JSONArray list = new com.alibaba.fastjson.JSONArray();
            for (int grade : new int[]{1, 3}) {
                JSONObject s = new JSONObject();
                s.put("id", grade);
                s.put("name", "VIP " + grade);
                s.put("vipGrade", grade);
                s.put("status", 2);
                list.add(s);
            }
            JSONObject r = new JSONObject();
            r.put("list", list);
            return r;
        });
        try {
            earner();
            AppDriver app = openWallet();
            androidx.recyclerview.widget.RecyclerView rows = app.top().findViewById(R.id.data_list);
            assertTrue(app.screen(), app.waitUntil(() -> rows.getChildCount() == 2, 10000));
            // Renew on the first row, the VIP 1 service.
            rows.getChildAt(0).findViewById(R.id.wallter_recharge).performClick();
            assertTrue(app.screen(), app.waitFor(com.torleto.client.ui.activity.UiMemberRecharge.class, 10000) != null);
            // the VIP 1 tab, the last of the three
            assertEquals(2, ((androidx.viewpager.widget.ViewPager) app.top().findViewById(R.id.sub_viewpager)).getCurrentItem());
        } finally {
            b.on("/apps/wallet/getOpenVipService.php", services);
        }
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null if there is none.
     */
    static WebView find(android.view.View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            WebView w = find(((android.view.ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }
}
