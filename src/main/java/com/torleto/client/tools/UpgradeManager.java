/*
 * Decides from AppConfig.upgradeMode whether upgrading is enabled, and walks the user from an
 * upgrade prompt to installing the new apk. checkUpgrade accepts update states 1 and 2, secures
 * install and storage permissions, then shows the upgrade dialog. Choosing ok downloads the apk to
 * a path derived from its URL while a progress dialog follows the download task's messages. The
 * finished file then goes to the installer. State 2 is forced: it offers only ok, and refusing it
 * or the storage permission exits the app.
 */
package com.torleto.client.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.AppConfig;
import com.raldedor.packet.R;
import com.torleto.client.service.ConfigService;
import com.torleto.client.constant.AppController;
import com.torleto.client.model.overt.ClientUpgrateInfo;
import com.torleto.client.platform.device.PermissionManager;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.ProgressDialog;
import com.torleto.platform.account.DownloadTask;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.HashUtils;
import com.torleto.platform.tools.InstallUtils;
import com.torleto.platform.tools.MediaManager;
import com.torleto.platform.tools.UiUtils;
import com.torleto.platform.ui.SuperActivity;

import java.io.File;

public class UpgradeManager {
    public interface UpgradeCallback {
    }

    public UpgradeCallback upgradeCallback = null;

    void startExternalUpgrade(Activity activity, Handler handler) {
    }

    void startInAppUpgrade(Context context, Handler handler) {
    }

    /**
     * Mode 0, or any mode other than 1 and 2, disables upgrade; mode 1 needs API 8 and otherwise
     * falls through to mode 2's API 4 test.
     */
    public static boolean isUpgradeEnabled() {
        boolean ret = false;
        if (AppConfig.upgradeMode == 0) {
            return ret;
        }
        switch (AppConfig.upgradeMode) {
            case 1:
                if (Build.VERSION.SDK_INT >= 8) {
                    return true;
                }
                // falls through
            case 2:
                if (Build.VERSION.SDK_INT >= 4) {
                    return true;
                }
                break;
        }

        return ret;
    }

    private static String buildApkPath(Context context, ClientUpgrateInfo upgrade) {
        // The name is the MD5 hex of the download URL, so the same URL always maps to the same
        // file name.
        String fileName = HashUtils.md5Hex(upgrade.m_downUrl) + ".apk";
        // Kept in the app's own cache, where no other app can replace it before the installer reads it;
        // below N the installer gets a file uri, which it can read on shared storage only.
        File dir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getCacheDir() : Environment.getExternalStorageDirectory();
        return dir.getAbsolutePath() + File.separator + fileName;
    }

    public void startUpgrade(Activity activity, Handler handler) {
        // Modes other than 1 and 2 start nothing.
        switch (AppConfig.upgradeMode) {
            case 1:
                startInAppUpgrade(activity, handler);
                break;
            case 2:
                startExternalUpgrade(activity, handler);
                break;
        }
    }

    private ProgressDialog progressDialog = null;
    private PickDialog confirmDialog = null;

    private void downloadApk(final Activity activity, final ClientUpgrateInfo upgrade) {
        // The download starts only when MediaManager reports the sd card mounted; otherwise a tip
        // is shown instead.
        if (MediaManager.isSdCardMounted()) {
            // Not cancelable, so the user cannot dismiss the progress dialog while the download
            // runs.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(R.string.checkupload_download_tip);
            progressDialog.show();
            confirmDialog = new PickDialog(activity);
            // Created on the calling thread's looper, so downloadApk must run on a thread with a
            // Looper, such as the main thread, for these messages to reach the dialogs.
            Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // 10002 carries the saved file path in obj, which goes to the installer
                        // after the progress dialog is closed.
                        case 10002://finish
                            progressDialog.cancel();
                            InstallUtils.installApk(activity, (String) msg.obj);
                            break;
                        case 10001://progress
                            // 10001 carries an Integer that is formatted into the progress title.
                            Integer process = (Integer) msg.obj;
                            progressDialog.setTitle(UiUtils.formatString(R.string.checkupload_download_process, process));
                            break;
                        case 10003://error
                            progressDialog.cancel();
                            // 10003 replaces the progress dialog with an ok-only error notice
                            // whose listener does nothing.
                            confirmDialog.setTitle(R.string.checkupload_tip);
                            confirmDialog.setMessageRes(R.string.checkupload_download_error);
                            confirmDialog.setButtonsWithListener(DialogType.ok, new PickDialog.PickListener() {

                                @Override
                                public void onPick(DialogPick dr, PickDialog pickDialog, Object result, Object param) {
                                }
                            });
                            confirmDialog.show();
                            break;
                    }
                }
            };
            DownloadTask task = new DownloadTask(upgrade.m_downUrl, handler);
            String destPath = buildApkPath(activity, upgrade);
            task.setPath(destPath, true);
            task.start();
        } else {
            DialogHelper.showTipById(activity, R.string.sdcard_no_exits);
        }
    }

    private void showUpgradeDialog(final Activity activity, final ClientUpgrateInfo upgradeResult) {
        PickDialog.PickListener listener = new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick dr, PickDialog pickDialog, Object result, Object param) {
                // The info is read back from the dialog's tag, set below in showUpgradeDialog.
                ClientUpgrateInfo upgradeInfo = (ClientUpgrateInfo) pickDialog.getTag();
                if (DialogPick.ok.equals(dr)) {
                    downloadApk(activity, upgradeInfo);
                } else if (DialogPick.cancel.equals(dr)) {
                    // Cancelling a forced update, state 2, exits the app.
                    if (upgradeInfo.m_updateState == 2) {
                        AppController.application.exitApp();
                    }
                }
            }
        };
        PickDialog dialog = new PickDialog(activity);
        dialog.setTitle(R.string.checkupload_tip);
        dialog.setTag(upgradeResult);
        dialog.setMessage(upgradeResult.m_desc);
        dialog.setCancelable(false);
        dialog.setPickOnCancel(true);
        // State 2 gets only ok, so the user cannot decline; other states get ok and cancel.
        if (upgradeResult.m_updateState != 2) {
            dialog.setButtonsWithListener(DialogType.ok_cancel, listener);
        } else {
            dialog.setButtonsWithListener(DialogType.ok, listener);
        }
        dialog.show();
    }

    public void checkUpgrade(final SuperActivity activity, ClientUpgrateInfo upgradeInfo) {
        ClientUpgrateInfo upgradeResult = upgradeInfo;
        if (upgradeInfo == null) {
            // With no info passed, parseUpgradeInfo is called with a null JSON object and true.
            upgradeResult = ConfigService.parseUpgradeInfo((JSONObject) null, true);
        }

        // Only states 1 and 2 go further; null info or any other state does nothing.
        if (upgradeResult != null && (upgradeResult.m_updateState == 1 || upgradeResult.m_updateState == 2)) {
            // Without install permission the flow stops here and no dialog is shown.
            if (!InstallUtils.checkInstallPermission(activity, true)) {
                return;
            }
            PermissionManager pm = PermissionManager.from(activity).withStorage();
            if (pm.hasAllPermissions()) {
                showUpgradeDialog(activity, upgradeResult);
            } else {
                final ClientUpgrateInfo upgradeInfo0 = upgradeResult;
                // Set before request() below so the result reaches it; status 1 shows the dialog,
                // and any other status exits the app for a forced update and otherwise does
                // nothing.
                pm.setListener(new TripleArgEventCallback() {
                    @Override
                    public void onTripleEvent(int status, Object arg1, Object arg2, Object arg3) {
                        if (status == 1) {
                            showUpgradeDialog(activity, upgradeInfo0);
                        } else {
                            if (upgradeInfo0.m_updateState == 2) {
                                AppController.application.exitApp();
                            }
                        }
                    }
                });

            }
            pm.request();

        }
    }
}
