/*
 * Checks whether the app is exempt from battery optimizations and opens the system prompt that
 * asks the user to exempt it, both keyed by the app's own package name.
 */
package com.torleto.platform.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

public class BatteryOptimizationUtils {
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        // Starting at true means that pre-M devices, a missing PowerManager and any exception all
        // report the app as exempt; only a successful query can yield false.
        boolean isIgnoring = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    isIgnoring = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
                }
            } catch (Exception e) {

                // 如果出错，默认返回 true
                isIgnoring = true;
            }
        }
        return isIgnoring;
    }

    public static void requestIgnoreBatteryOptimizations(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The package URI tells the prompt which app to exempt; a failure to start it is
            // printed and swallowed, so the caller gets no signal.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
