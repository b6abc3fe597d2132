/*
 * Holds app-wide UI helpers for several jobs. They start and look up services, show dialogs that
 * prompt for network settings or a message, and show toasts. They also animate and style views,
 * switch the main tab and read the installed version. The dialog helpers each build a PickDialog,
 * set title, message and buttons, and show it at once. showNetworkPrompt also reports the user's
 * choice through an IntEventCallback tagged with the caller's request code. Version and service
 * lookups go through PlatformContext.getApplication() rather than a passed context.
 */
package com.torleto.client.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.raldedor.packet.R;
import com.torleto.client.constant.ActivityStackBase;
import com.torleto.client.constant.AppController;
import com.torleto.client.ui.MainTabUI;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.enums.DialogsIco;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.tools.AppLogs;

import java.util.List;

public class UiUtils {
    @TargetApi(26)
    public static void startServiceCompat(Context context, Intent intent) {
        // From API 26 a background start must go through startForegroundService, and the started
        // service must then call startForeground soon or the system stops it.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static boolean isServiceRunning(String serviceName) {
        if (PlatformContext.getApplication() != null) {
            // At most 30 running services are listed and matched by exact class name, so
            // serviceName must be the fully qualified name; with no application registered the
            // result is false.
            ActivityManager myManager = (ActivityManager) PlatformContext.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> runningService = myManager
                    .getRunningServices(30);
            for (int i = 0; i < runningService.size(); i++) {
                if (runningService.get(i).service.getClassName().equals(
                        serviceName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static PickDialog showNetworkSettingsDialog(final Context context) {
        PickDialog dialog = new PickDialog(context);
        dialog.setIcoType(DialogsIco.Logo);
        dialog.setTitle(R.string.diao_title_string);
        dialog.setMessageRes(com.torleto.jtycore.R.string.http_setting_no_open);
        dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick dr, PickDialog pickDialog, Object result, Object param) {
                // Only the ok button acts, opening wireless settings; any other pick does nothing
                // here.
                if (DialogPick.ok.equals(dr)) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                    context.startActivity(intent);
                }
            }
        });
        // The two labels fill the ok and cancel buttons in that order.
        dialog.setButtonText(com.torleto.platform.tools.UiUtils.getString(com.torleto.jtycore.R.string.dialog_setting), com.torleto.platform.tools.UiUtils.getString(R.string.dialog_cancel));
        dialog.show();
        return dialog;
    }

    public static PickDialog showNetworkPromptDefault(final Activity activity) {
        return showNetworkPrompt(activity, null, 0);
    }

    public static PickDialog showNetworkPrompt(final Activity activity, final IntEventCallback callback, final int requestCode) {
        // With no activity there is nothing to host the dialog, so a supplied callback gets cancel
        // at once and null is returned.
        if (activity == null) {
            if (callback != null)
                callback.onIntEvent(requestCode, DialogPick.cancel);
            return null;
        }
        // MIUI devices get their own message and, on ok, the general settings screen instead of
        // the wireless one.
        int stringId = StatusBarUtils.isMiui() ? R.string.http_network_response_miui : com.torleto.jtycore.R.string.http_setting_no_open;
        PickDialog dialog = new PickDialog(activity);
        dialog.setIcoType(DialogsIco.Logo);
        dialog.setTitle(R.string.diao_title_string);
        dialog.setMessageRes(stringId);
        dialog.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick dr, PickDialog pickDialog, Object result, Object param) {
                if (DialogPick.ok.equals(dr)) {
                    String action = StatusBarUtils.isMiui() ?
                            android.provider.Settings.ACTION_SETTINGS :
                            android.provider.Settings.ACTION_WIRELESS_SETTINGS;
                    Intent intent = new Intent(action);
                    // Settings opens with request code 0, and the callback gets ok right away,
                    // before the user comes back.
                    activity.startActivityForResult(intent, 0);
                    if (callback != null) {
                        callback.onIntEvent(requestCode, DialogPick.ok);
                    }
                } else if (callback != null) {
                    // Cancel and any other pick are forwarded unchanged with the caller's request
                    // code.
                    callback.onIntEvent(requestCode, dr);
                }
            }
        });

        // Cancelling the dialog itself is reported as DialogPick.cancel too, but only when a
        // callback was given.
        if (callback != null) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (callback != null) {
                        callback.onIntEvent(requestCode, DialogPick.cancel);
                    }
                }
            });
        }

        dialog.setButtonText(com.torleto.platform.tools.UiUtils.getString(com.torleto.jtycore.R.string.dialog_setting), com.torleto.platform.tools.UiUtils.getString(R.string.dialog_cancel));
        dialog.show();
        return dialog;
    }

    public static void showMessageDialog(final Context context, String message) {
        showMessageDialogWithListener(context, message, null);
    }

    /**
     * Any exception while building or showing is swallowed, so a failure shows nothing and reports
     * nothing.
     */
    public static void showMessageDialogWithListener(final Context context, String message, PickDialog.PickListener listener) {
        try {
            PickDialog dialog = new PickDialog(context);
            dialog.setTitle(R.string.diao_title_string);
            dialog.setMessage(message);
            dialog.setCancelable(true);
            dialog.setButtonsWithListener(DialogType.ok, listener);
            dialog.show();
        } catch (Exception e) {
        }
    }

    public static Animation startViewAnimation(Context context, View view, int animationId) {
        try {
            // Returns the loaded animation after attaching it and making the view visible, or null
            // after logging if loading fails.
            Animation anim = AnimationUtils.loadAnimation(context, animationId);
            view.setAnimation(anim);
            view.setVisibility(View.VISIBLE);
            return anim;
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return null;
    }

    public static void setBackgroundResourceById(android.view.View view, int backgroundId, Context context) {
        view.setBackgroundResource(backgroundId);
    }

    public static void setTextColorById(android.view.View view, int drawableId, Context context) {
        android.widget.TextView textView = (android.widget.TextView) view;
        // drawableId must name a color resource, since it is passed to getColor, and view must be
        // a TextView or the cast throws.
        textView.setTextColor(context.getResources().getColor(drawableId));
    }

    public static void showUnsupportedVersionDialog(Context context) {
        try {
            PickDialog dialog = new PickDialog(context);
            dialog.setMessageRes(R.string.doesnot_support_version);
            dialog.setCancelable(true);
            dialog.setButtonsWithListener(DialogType.ok, null);
            dialog.show();
        } catch (Exception e) {
            AppLogs.logException(e);
        }
    }

    public static void openMainTab(Context context, int index) {
        // With no main tab instance, MainTabUI is started with the tab index as the "index" extra;
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
        if (AppController.mainTab == null) {
            Intent intent = new Intent();
            intent.setClass(context, MainTabUI.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("index", index);
            context.startActivity(intent);
        } else if (AppController.mainTab != null && AppController.mainTab.getBottomMenu() != null) {
            // An existing main tab switches its bottom menu to the index and notifies the tab
            // switch listener with no payload.
            AppController.mainTab.getBottomMenu().applyTabSelection(index, true);
            if (AppController.mainTab.getBottomMenu().tabSwitchListener != null) {
                AppController.mainTab.getBottomMenu().tabSwitchListener.onIntEvent(index, null);
            }
        }
        // Runs in both branches, after the tab is started or selected.
        ActivityStackBase.getInstance().finishAll(false);
    }


    public static void showToastById(Context context, int id) {
        showToast(context, com.torleto.platform.tools.UiUtils.getString(id));
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static String getVersionName() {
        String verName = "";
        try {
            // Returns "" if the package info lookup fails.
            verName = PlatformContext.getApplication().getPackageManager().getPackageInfo(PlatformContext.getApplication().getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return verName;
    }

    public static int getVersionCode() {
        int verCode = 0;
        try {
            // Returns 0 if the lookup fails; the value comes from the same package info as the
            // version name.
            verCode = PlatformContext.getApplication().getPackageManager().getPackageInfo(PlatformContext.getApplication().getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        return verCode;
    }
}
