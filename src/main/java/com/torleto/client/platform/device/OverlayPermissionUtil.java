/*
 * Tells whether the app may draw over other apps. From API 23 it asks Settings directly; below
 * that it calls AppOpsManager.checkOp through reflection with op 24.
 */
package com.torleto.client.platform.device;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;

/**
 * 悬浮窗权限检查; API 23 以下通过 AppOps 的 SYSTEM_ALERT_WINDOW 操作 (24) 查询.
 */
public class OverlayPermissionUtil {
    private static final int OP_SYSTEM_ALERT_WINDOW = 24;

    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOp is looked up by reflection in its int-op form. A device lacking that method
            // throws here and lands in the catch.
            Method checkOp = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
            // Outside a Binder call, getCallingUid returns this process's own uid, so the check is
            // about this app.
            Object result = checkOp.invoke(manager, OP_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), context.getPackageName());
            // Any result other than an Integer equal to MODE_ALLOWED, such as MODE_IGNORED, counts
            // as not permitted.
            return result instanceof Integer && (Integer) result == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            // Any failure in the reflective check reports the permission as granted.
            return true;
        }
    }

    public static boolean checkPermission(Context context) {
        return canDrawOverlays(context);
    }
}
