package com.torleto.client.data.storage;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.model.activity.SignInInfo;
import com.torleto.platform.libs.JsonUtils;

/**
 * The sign-in state the server last sent (its whole result, whose "list" holds the rewards), kept
 * in the user's settings and read back as a SignInInfo.
 */
public class SignInStore {
    static SignInInfo signInInfo;

    public static boolean save(SignInInfo info, String listJson, String resultJson) {
        signInInfo = info;
        return UserTipsPrefs.putString("sign_in_info", resultJson);
    }

    /** Reads the stored result again. */
    public static void refresh() {
        JSONObject json = JsonUtils.parseJsonObject(UserTipsPrefs.getString("sign_in_info", null));
        SignInInfo info = null;
        if (json != null) {
            info = new SignInInfo();
            info.fromJson(json);
        }
        signInInfo = info;
    }

    /** The stored sign-in state, or null when there is none. */
    public static SignInInfo getSignInInfo() {
        if (signInInfo == null) {
            refresh();
        }
        return signInInfo;
    }
}
