/*
 * Stand-in for the Tencent QQ Connect SDK (not served by any registry; sign-in is not rebuilt here). It keeps
 * the flow the app is written for: login() opens the sign-in screen for a result (request code 11101), the
 * page hands that result to handleResultData(), which calls the IUiListener back with the open id and access
 * token; UserInfo then reads the profile. The identity comes from AuthActivity (system properties); a share
 * goes to the QQ client installed on the phone, or reports that none is.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    static final int REQUEST_LOGIN = 11101;
    static final int REQUEST_QQ_SHARE = 10103;
    static final int REQUEST_QZONE_SHARE = 10104;
    static final String KEY_RESPONSE = "key_response";

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(final Activity activity, final String scope, final IUiListener listener) {
        if (activity == null) {
            listener.onError(new UiError(-1, "no activity to sign in from", scope));
            return -1;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(new Intent(activity, AuthActivity.class), REQUEST_LOGIN);
            }
        });
        return 0;
    }

    public static void handleResultData(Intent data, IUiListener listener) {
        String response = data == null ? null : data.getStringExtra(KEY_RESPONSE);
        if (response == null) {
            listener.onCancel();
            return;
        }
        try {
            JSONObject json = new JSONObject(response);
            int ret = json.optInt("ret", -1);
            if (ret == 0) {
                listener.onComplete(json);
            } else {
                listener.onError(new UiError(ret, json.optString("msg"), response));
            }
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "bad response", response));
        }
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancel();
        } else {
            handleResultData(data, listener);
        }
        return true;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, REQUEST_QQ_SHARE);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, REQUEST_QZONE_SHARE);
    }

    /** Hands the share to the QQ client on the phone (its share screen, for a result), or reports that there is none. */
    private static void share(Activity activity, Bundle params, IUiListener listener, int requestCode) {
        for (String client : new String[]{"com.tencent.mobileqq", "com.tencent.qqlite"}) {
            try {
                activity.getPackageManager().getPackageInfo(client, 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            activity.startActivityForResult(new Intent(Intent.ACTION_SEND).setPackage(client).putExtras(params), requestCode);
            return;
        }
        listener.onError(new UiError(-6, "QQ is not installed", params.getString("targetUrl")));
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return token;
    }
}
