/*
 * Helpers around installing a downloaded APK. installApk hands a file to the system installer.
 * checkInstallPermission and showInstallPermissionDialog cover the per-app unknown-sources
 * permission that exists from Android O. getAppRunningState reports whether a package is in front,
 * behind, or absent from the recent tasks.
 */
package com.torleto.platform.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.jtycore.R;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;

import java.io.File;
import java.util.List;

/**
 * Apk安装
 */
public class InstallUtils {
    /**
     * 安装apk文件
     *
     * @param context
     * @param filePath apk文件路径
     */
    public static void installApk(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(filePath);
        // NEW_TASK lets the installer be started from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //适配android N 7.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // From N on, a file URI cannot be handed to another app, so the file goes through a
            // FileProvider. Its authority must equal the package name plus ".fileprovider" as
            // declared in the manifest, and the file must lie under one of its configured paths.
            // The read grant above lets the installer open it.
            Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    /**
     * app的运行状态，
     * 来判断下载后是否需要弹出提示
     * return 1 前台  2后台  0结束
     */
    public static int getAppRunningState(Context mContext, String packageName) {
        /*遍历最近的Tasks*/
        ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Tasks come back most recent first, at most 40. A match at index 0 means the package is
        // in the foreground, so 1. A match further down gives 2, and no match gives 0.
        List<ActivityManager.RunningTaskInfo> mAppTask = mActivityManager.getRunningTasks(40);
        if (mAppTask.get(0).topActivity.getPackageName().equals(packageName)) {
            return 1;
        }
        for (ActivityManager.RunningTaskInfo tasks : mAppTask) {
            if (tasks.topActivity.getPackageName().equals(packageName)) {
                return 2;
            }

        }
        return 0;
    }

    /**
     * 判断是否有安装未知应用权限
     *
     * @param showDialogIfNot 没有权限时是否显示提示框
     */
    public static boolean checkInstallPermission(final Activity activity, boolean showDialogIfNot) {
        // The result is the state at call time; granting access from the dialog does not change
        // it, so callers must check again afterwards. Below O there is no per-app permission to
        // query, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = activity.getPackageManager().canRequestPackageInstalls();
            if (!canInstall && showDialogIfNot) {
                showInstallPermissionDialog(activity);
            }
            return canInstall;
        } else {
            return true;
        }

    }

    //点弹出对话框选择回到设置页面授予安装权限
    public static void showInstallPermissionDialog(final Activity activity) {
        PickDialog pickDialog = new PickDialog(activity);
        pickDialog.setTitle(R.string.show_request_install_permiss_title);
        pickDialog.setMessageRes(R.string.show_request_install_permiss);
        pickDialog.setCancelable(false);
        pickDialog.setPickOnCancel(true);
        pickDialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick pick, PickDialog tag, Object obj1, Object obj2) {
                // Only the ok pick acts, opening the unknown-sources settings page scoped to this
                // package; any other pick does nothing here.
                if (pick.equals(DialogPick.ok)) {
                    Uri packageURI = Uri.parse("package:" + activity.getPackageName());
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                    activity.startActivity(intent);
                }
            }
        });
        pickDialog.show();
    }

}
