/*
 * Stand-in for the Tencent QQ Connect SDK (not served by any registry): reads the profile of the signed-in
 * QQ user. The profile is that of the identity AuthActivity signed in (system properties qq.signin.openid and
 * qq.signin.nickname, the open id standing in for a missing nickname).
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        String openId = System.getProperty("qq.signin.openid");
        if (!token.isSessionValid() || !token.getOpenId().equals(openId)) {
            listener.onError(new UiError(100030, "the access token is not valid", token.getOpenId()));
            return;
        }
        try {
            JSONObject profile = new JSONObject();
            profile.put("ret", 0);
            profile.put("nickname", System.getProperty("qq.signin.nickname", openId));
            listener.onComplete(profile);
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "bad profile", openId));
        }
    }
}
