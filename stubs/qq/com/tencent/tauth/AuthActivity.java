/*
 * Stand-in for the Tencent QQ Connect SDK's sign-in screen (there is no QQ client here). It signs in the
 * identity named by the system property qq.signin.openid and returns it as the activity result that
 * Tencent.handleResultData reads; with no identity set it returns "cancelled".
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class AuthActivity extends Activity {
    static final String PROPERTY_OPENID = "qq.signin.openid";
    static final String PROPERTY_NICKNAME = "qq.signin.nickname";
    static final String EXPIRES_IN = "7776000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String openId = System.getProperty(PROPERTY_OPENID);
        if (openId == null || openId.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            try {
                JSONObject response = new JSONObject();
                response.put("ret", 0);
                response.put("openid", openId);
                response.put("access_token", UUID.randomUUID().toString().replace("-", ""));
                response.put("expires_in", EXPIRES_IN);
                setResult(RESULT_OK, new Intent().putExtra(Tencent.KEY_RESPONSE, response.toString()));
            } catch (JSONException e) {
                setResult(RESULT_CANCELED);
            }
        }
        finish();
    }
}
