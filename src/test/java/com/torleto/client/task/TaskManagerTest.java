/*
 * Counts requests in the shared Backend log to see what a login leaves queued. On a launched app,
 * the first login brings one user-info fetch and one wallet fetch, both tagged with the md5 of the
 * uid, plus a second settings request. A second login brings another wallet fetch but no further
 * settings request.
 */
package com.torleto.client.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;
import com.torleto.platform.libs.HashUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** The background task queue: what a login leaves it to do. */
@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

    private static long count(Backend b, String path) {
        synchronized (b.requests) {
            return b.requests.stream().filter(r -> r.contains(path)).count();
        }
    }

    @Test
    public void firstLoginQueuesTheUserInfoWalletAndSettingsRefreshLaterOnesNoSettings() {
        Backend b = Backend.get();
        AppDriver.freshProcess();   // what an earlier test left running sends its requests before they are counted
        // Baselines are taken after the fresh process, because the log is shared across tests and
        // is not cleared here.
        long settings = count(b, "/apps/core/main.php"), wallets = count(b, "/apps/wallet/getBaseAccounts.php");
        AppDriver phone = AppDriver.launch();
        assertTrue(phone.waitUntil(() -> count(b, "/apps/core/main.php") == settings + 1, 10000));
        JSONObject user = Accounts.signedIn();
        // The cache tag is the md5 hex of the uid string, so these paths match only requests made
        // for this user.
        String cache = "?app_temp_cache=" + HashUtils.md5Hex(user.getString("uid"));
        assertTrue(phone.waitUntil(() -> count(b, "/apps/user/getBaseInfo.php" + cache) == 1
                && count(b, "/apps/wallet/getBaseAccounts.php" + cache) == 1 && count(b, "/apps/core/main.php") == settings + 2, 10000));

        Accounts.signedIn();   // the phone's second login
        assertTrue(phone.waitUntil(() -> count(b, "/apps/wallet/getBaseAccounts.php") == wallets + 2, 10000));
        // Half a second after the second wallet fetch, the settings count must still be settings +
        // 2.
        phone.run(500);
        assertEquals(settings + 2, count(b, "/apps/core/main.php"));
    }
}
