/*
 * Wraps the Tencent SDK for sharing to QQ and Qzone, logging in, and checking whether a QQ client
 * is installed. Each call creates a Tencent instance from AppConfig.qqAppId and the given
 * activity, fills a Bundle with the share fields, and passes results to listener adapters. The
 * share listener only defers to the no-op adapter; the login listener also posts an event when
 * login is cancelled.
 */
package com.torleto.client.platform.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.torleto.client.AppConfig;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.account.DownloadTask;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.StringUtils;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.List;

public class QqShare {

    private static QqShare instance;

    /**
     * Lazily created shared instance.
     */
    public static QqShare getInstance() {
        if (instance != null)
            return instance;
        instance = new QqShare();
        return instance;
    }


    UiListenerAdapter shareListener = new UiListenerAdapter() {
        @Override
        public void onComplete(Object response) {
            super.onComplete(response);
        }

        @Override
        public void onError(UiError error) {
            super.onError(error);
        }

        @Override
        public void onCancel() {
            super.onCancel();
        }
    };

    public void shareToQQ(Activity activity, String imageUrl, String targetUrl, String title, String summary) {
        AppConfig appConfig = PlatformContext.getInstance().appConfig;
        final String APP_ID = AppConfig.qqAppId;
        final Tencent tencent = Tencent.createInstance(APP_ID, activity);

        final Bundle params = new Bundle();
        // Share type for QQ; shareToQzone sends 0 instead.
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", targetUrl);
        // With no image URL, the path returned by DownloadTask.saveIcon is sent under the same
        // imageUrl key.
        if (StringUtils.isEmptySafe(imageUrl)) {
            imageUrl = DownloadTask.saveIcon();
            params.putString("imageUrl", imageUrl);
        } else {
            params.putString("imageUrl", imageUrl);
        }
        tencent.shareToQQ(activity, params, shareListener);
    }

    public void shareToQzone(Activity activity, String imageUrl, String targetUrl, String title, String summary) {
        AppConfig appConfig = PlatformContext.getInstance().appConfig;
        final String APP_ID = AppConfig.qqAppId;
        final Tencent tencent = Tencent.createInstance(APP_ID, activity);

        final Bundle params = new Bundle();
        params.putInt("req_type", 0);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", targetUrl);

        // Unlike shareToQQ, the fallback icon goes under imageLocalUrl, while a caller's URL stays
        // under imageUrl.
        if (StringUtils.isEmptySafe(imageUrl)) {
            imageUrl = DownloadTask.saveIcon();
            params.putString("imageLocalUrl", imageUrl);
        } else {
            params.putString("imageUrl", imageUrl);
        }

        tencent.shareToQzone(activity, params, shareListener);
    }

    private UiListenerAdapter loginListener = new UiListenerAdapter() {
        @Override
        public void onComplete(Object response) {
            super.onComplete(response);
        }

        @Override
        public void onError(UiError error) {
            super.onError(error);
        }

        @Override
        public void onCancel() {
            super.onCancel();
            // On cancel, an Intent with extra "nofince" set to 173 is posted to EventBus target
            // 170.
            Intent intent = new Intent();
            intent.putExtra("nofince", 173);
            EventBus.getDefault().postTo(170, intent);
        }
    };

    public void login(Activity activity) {
        AppConfig appConfig = PlatformContext.getInstance().appConfig;
        final String APP_ID = AppConfig.qqAppId;
        final Tencent tencent = Tencent.createInstance(APP_ID, activity);
        // Login starts on the UI thread with scope "all"; the Runnable captures the activity and
        // the Tencent instance.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tencent.login(activity, "all", loginListener);
            }
        });
    }


    /**
     * Scans all installed packages and returns true on the first name matching either of two
     * client package names, ignoring case; a null list gives false.
     */
    public boolean isQqInstalled(Context context) {
        boolean isQQInstalled = false;
        List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equalsIgnoreCase("com.tencent.qqlite") || pn.equalsIgnoreCase("com.tencent.mobileqq")) {
                    isQQInstalled = true;
                    break;
                }
            }
        }
        return isQQInstalled;
    }
}
