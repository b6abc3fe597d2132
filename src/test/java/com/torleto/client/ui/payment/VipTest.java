/*
 * Tests the VIP centre and the VIP purchase screen, both reached from the Me tab. openBuyVip goes
 * through openVipCentre, and each helper waits for its own texts before returning so the next
 * click finds its target. Paying from the balance makes a paid "member" order, lowers the money
 * and raises the VIP grade at once. The wrong-input test walks the checks in the order the app
 * makes them: item, pay type, terms, balance. The banner test puts an ad slot into ConfigEndpoints
 * and clears it in a finally block.
 */
package com.torleto.client.ui.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppDriver;
import com.raldedor.packet.R;
import com.torleto.client.ui.activity.UiMemberRecharge;
import com.torleto.client.ui.pages.WebPageTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The VIP centre, its privilege list and buying VIP. */
@RunWith(RobolectricTestRunner.class)
public class VipTest {

    /**
     * Waits up to 10 s for both the title and a privilege, so the list has loaded.
     */
    static AppDriver openVipCentre() {
        AppDriver app = Wallets.openMe();
        Wallets.click(app, R.id.tv_vip_hint);
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("VIP centre") && app.texts().contains("VIP badge"), 10000));
        return app;
    }

    static AppDriver openBuyVip() {
        AppDriver app = openVipCentre();
        Wallets.click(app, R.id.wallter_with_open);
        assertNotNull(app.screen(), app.waitFor(UiMemberRecharge.class, 10000));
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("VIP 3 - 30 days"), 10000));
        return app;
    }

    /**
     * Locks the backend's shared request log while counting, so no request is added mid-count.
     */
    static long profileRequests() {
        synchronized (backend.Backend.get().requests) {
            return backend.Backend.get().requests.stream().filter(r -> r.contains("/apps/user/getBaseInfo.php")).count();
        }
    }

    @Test
    public void vipPaidFromTheAccountMoneyOpensAtOnce() {
        // With 200 to start and 72 left afterwards, VIP 3 for 30 days costs 128.
        JSONObject user = Wallets.signedIn("money", 200);
        AppDriver app = openBuyVip();
        Wallets.clickText(app, "VIP 3 - 30 days");
        Wallets.clickText(app, "Balance");
        // Counted before the click, so only reloads caused by the purchase raise the count.
        long asked = profileRequests();
        Wallets.clickText(app, "Open VIP");
        assertTrue(app.waitUntil(() -> Wallets.lastOrder(user) != null, 10000));
        JSONObject order = Wallets.lastOrder(user);
        assertEquals("member", order.getString("kind"));
        assertEquals(5, order.getIntValue("payGateway"));
        // Status 1 means paid, as it does for recharge orders.
        assertEquals(1, order.getIntValue("status"));
        assertEquals(72, Wallets.stored(user).getDoubleValue("money"), 0);
        assertEquals(3, Wallets.stored(user).getIntValue("vipGrade"));
        // the app clears the pay type it paid with and reloads its own details
        assertTrue(app.waitUntil(() -> profileRequests() > asked, 10000));
        // No pay dialog may be left showing once the purchase is done.
        assertFalse(app.screen(), AppDriver.dialog() != null && AppDriver.dialog().isShowing());
        // the VIP centre, opened again, shows the grade
        Wallets.click(app, R.id.bar_title_action_back);
        Wallets.click(app, R.id.bar_title_action_back);
        Wallets.click(app, R.id.tv_vip_hint);
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("Your VIP makes you level up faster"), 10000));
    }

    @Test
    public void vipMistakesAndThePrivilegeList() {
        // 50 is less than the 128 this item costs, so the balance check is the one that fails.
        JSONObject user = Wallets.signedIn("money", 50);
        AppDriver app = openBuyVip();
        Wallets.clickText(app, "Open VIP");
        assertEquals("Choose an item first\n", Wallets.toast());
        Wallets.clickText(app, "VIP 3 - 30 days");
        Wallets.clickText(app, "Open VIP");
        assertEquals("Please choose a payment method\n", Wallets.toast());
        Wallets.clickText(app, "Balance");
        // The terms box starts ticked: the first click unticks it, and the second, below, ticks it
        // again.
        Wallets.click(app, R.id.cb_payment_member_meet);
        Wallets.clickText(app, "Open VIP");
        assertEquals("Please read and agree to the membership terms first\n", Wallets.toast());
        Wallets.click(app, R.id.cb_payment_member_meet);
        Wallets.clickText(app, "Open VIP");
        assertTrue(app.screen(), Wallets.dialogShows(app, "Not enough balance"));
        // No order is made and the money is untouched when the balance is short.
        assertEquals(null, Wallets.lastOrder(user));
        assertEquals(50, Wallets.stored(user).getDoubleValue("money"), 0);

        // back in the VIP centre: all privileges
        Wallets.click(app, R.id.dialogs_btn_ok_layout);
        Wallets.click(app, R.id.bar_title_action_back);
        Wallets.clickText(app, "See all VIP benefits");
        assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("VIP badge for VIP 1 and up"), 10000));
        androidx.recyclerview.widget.RecyclerView list = app.top().findViewById(R.id.data_list);
        // Six privileges in all.
        assertEquals(6, list.getAdapter().getItemCount());
        // a privilege opens its own page
        Wallets.clickText(app, "Chat first for VIP 1 and up");
        assertNotNull(app.screen(), app.waitFor(com.torleto.client.ui.activity.UiShowData.class, 10000));
        // The privilege page is fetched from the test backend just as the web page tests do it.
        String page = WebPageTest.body(WebPageTest.loaded(app.top()));
        assertTrue(page, page.contains("<p>Chat first</p>"));
    }

    @Test
    public void theVipCentresBannersRestWhileAnotherScreenCoversIt() {
        // An ad slot "vipBanner" with two shown banners, their images on the test backend's host.
        JSONObject slot = new JSONObject();
        slot.put("version", 1);
        com.alibaba.fastjson.JSONArray list = new com.alibaba.fastjson.JSONArray();
        for (String id : new String[]{"1", "2"}) {
            JSONObject item = new JSONObject();
            item.put("id", id);
            item.put("imgUrl", "https://" + backend.Backend.get().host() + "/files/banner" + id + ".png");
            item.put("show", 1);
            list.add(item);
        }
        slot.put("list", list);
        backend.ConfigEndpoints.adSlots.put("vipBanner", slot);
        try {
            Wallets.signedIn();
            // the start loads the settings and, with them, the ad slots again
            com.torleto.client.config.AppSettings.putLong("coreDataTime", System.currentTimeMillis() - 31 * 60 * 1000);
            AppDriver app = openVipCentre();
            com.torleto.client.widget.mygallery.AdBannerViewPager pager = find(app.top().findViewById(R.id.wb_ad_layout));
            assertNotNull(app.screen(), pager);
            // the privilege list covers the VIP centre: its banner stays on its page
            Wallets.clickText(app, "See all VIP benefits");
            assertTrue(app.screen(), app.waitUntil(() -> app.texts().contains("VIP badge for VIP 1 and up"), 10000));
            // A one-element array, so the listener's anonymous class can count into it.
            int[] turns = {0};
            pager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    turns[0]++;
                }
            });
            // 12 s of simulated time while the VIP centre is covered: its banner must not turn at
            // all.
            app.run(12000);
            assertEquals(0, turns[0]);
            // back in the VIP centre it turns again
            Wallets.click(app, R.id.bar_title_action_back);
            app.run(12000);
            assertTrue(turns[0] > 0);
        } finally {
            // Clears the slot even when an assertion fails, so later tests don't see it.
            backend.ConfigEndpoints.adSlots.clear();
        }
    }

    /**
     * Walks the view tree depth first and returns the first pager in child order, or null if there
     * is none.
     */
    static com.torleto.client.widget.mygallery.AdBannerViewPager find(android.view.View v) {
        if (v instanceof com.torleto.client.widget.mygallery.AdBannerViewPager) {
            return (com.torleto.client.widget.mygallery.AdBannerViewPager) v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            com.torleto.client.widget.mygallery.AdBannerViewPager p = find(((android.view.ViewGroup) v).getChildAt(i));
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
