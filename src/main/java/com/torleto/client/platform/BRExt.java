/*
 * Base receiver that supplies the package-scoped action names and the per-process token used to
 * authenticate internal broadcasts. addAuthExtra and sendAuthBroadcast restrict an intent to this
 * package and attach the token, and subclasses call isAuthentic to accept only intents that carry
 * the same token. The token is drawn once when the class loads, so only intents built in the same
 * process match it.
 */
package com.torleto.client.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torleto.client.DeviceInfo;
import com.torleto.client.api.ClientSession;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.tools.AppLogs;

import java.security.SecureRandom;

public class BRExt extends BroadcastReceiver {
    public static final String CLIENT_ACTION = DeviceInfo.globalPackInfoAction + ClientSession.class.getName();
    public static final String GLOAD_ACTION = DeviceInfo.globalPackInfoAction + PlatformContext.appName + "GloadReceiver";
    public static final String APP_SERVICE_ACTION = DeviceInfo.globalPackInfoAction + PlatformContext.appName + "AppServiceExt";
    public static final String JOB_ACTION = DeviceInfo.globalPackInfoAction + PlatformContext.appName + "JobService";

    private static final int AUTH_TOKEN = createAuthToken();

    /**
     * Draws again until the token is non-zero, because isAuthentic reads a missing auth extra as 0
     * and that must never match.
     */
    private static int createAuthToken() {
        SecureRandom random = new SecureRandom();
        int token;
        do {
            token = random.nextInt();
        } while (token == 0);
        return token;
    }

    // Tags the intent with a per-process token and keeps it inside this package so receivers can check where it came from
    static public void addAuthExtra(Intent intent) {
        if (intent != null) {
            intent.setPackage(PlatformContext.getApplication().getPackageName());
            intent.putExtra("auth", AUTH_TOKEN);
        }
    }

    static public void sendAuthBroadcast(Context context, Intent intent) {
        if (context == null) return;
        try {
            // A null intent is replaced by an empty one, which still gets the package and the
            // token.
            if (intent == null) intent = new Intent();
            addAuthExtra(intent);
            context.sendBroadcast(intent);
        } catch (Exception ex) {
            // Send failures are logged rather than thrown to the caller.
            AppLogs.logException(ex);
        }
    }

    static public boolean isAuthentic(Intent intent) {
        if (intent == null) return false;
        int auth = intent.getIntExtra("auth", 0);
        return (auth == AUTH_TOKEN);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
