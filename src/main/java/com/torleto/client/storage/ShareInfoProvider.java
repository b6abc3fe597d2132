package com.torleto.client.storage;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.config2.ResponseParser;
import com.torleto.client.model.Share.ShareConfig;
import com.torleto.platform.libs.JsonUtils;

/**
 * The invitation share the server last sent, kept in the user's settings as its JSON:
 * getShareConfig() gives it as a ShareConfig and getSmsText() its SMS text.
 */
public class ShareInfoProvider {
    static ShareConfig shareConfig;

    public static void applyShare(ShareConfig config, JSONObject json) {
        shareConfig = config;
        UserTipsPrefs.putString("share_config", json == null ? null : json.toJSONString());
    }

    /** The stored share, or null when the server has sent none. */
    public static ShareConfig getShareConfig() {
        if (shareConfig == null) {
            JSONObject json = JsonUtils.parseJsonObject(UserTipsPrefs.getString("share_config", null));
            if (json != null) {
                ShareConfig config = new ShareConfig();
                ResponseParser.parseShare(json, config);
                shareConfig = config;
            }
        }
        return shareConfig;
    }

    /** The text an SMS share sends, or null. */
    public static String getSmsText() {
        ShareConfig config = getShareConfig();
        return config == null ? null : config.getMiniPath();
    }
}
