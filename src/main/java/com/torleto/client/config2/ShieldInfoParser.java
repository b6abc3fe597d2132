/*
 * Produces the client shield flags either from the copy cached in AppSettings or from a fresh
 * server response, which it then caches. With fromCache set, json is ignored and the stored
 * "coreshield" text is deserialised. Otherwise a response without a non-negative testTryHs yields
 * null and leaves the cache alone; a parsed result is persisted first and
 * PlatformContext.resetShieldInfo is called after the write.
 */
package com.torleto.client.config2;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.config.AppSettings;
import com.torleto.client.model.overt.ClientShieldInfo;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.libs.JsonUtils;

public class ShieldInfoParser {

    public static ClientShieldInfo parseShieldInfo(JSONObject json, boolean fromCache){
        ClientShieldInfo shieldCombo = null;
        try {
            if(fromCache){
                String shieldJson = AppSettings.getString("coreshield", null);
                ClientShieldInfo shield = JsonUtils.parseObject(shieldJson, ClientShieldInfo.class);
                return shield;
            }
            if (json == null) {
                return shieldCombo;
            }
            int mainShieldValue = JsonUtils.getIntegerOr(json, "testTryHs", -1);
            if (mainShieldValue > -1) {
                shieldCombo = new ClientShieldInfo();
                shieldCombo.m_mainShield = mainShieldValue == 1;

                // If saving or resetting throws, the already-built flags are still returned, but
                // the cache may still hold the previous value.
                try {
                    shieldCombo.m_versionShield = JsonUtils.getIntegerOr(json, "testTryHcs", -1) == 1;

                    AppSettings.putString("coreshield", JsonUtils.toJsonString(shieldCombo));
                    PlatformContext.resetShieldInfo();
                } catch (Exception e) {
                    return shieldCombo;
                }
            }
        } catch (Exception e2) {
            return shieldCombo;
        }
        return shieldCombo;
    }
}
