/*
 * Builds and runs one runtime-permission request through AndPermission. A caller gets an instance
 * from from(), adds permission groups with the with* methods (each maps a type code to its Android
 * permission strings), optionally sets a listener, then calls request or requestDelayed;
 * hasAllPermissions works without requesting. Granting reports 1 to the listener; denials go
 * through handleResult, which shows a rationale dialog once and re-requests, and reports 0 when
 * the flow ends without the permissions. The reject path opens the settings page with request code
 * 10010, so the host must pass its onActivityResult here for that outcome to be reported. When
 * storage is requested, the outcome also sets MediaManager's mounted flag.
 */
package com.torleto.client.platform.device;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.torleto.client.tools.DialogHelper;
import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.jtycore.R;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.enums.DialogPick;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.MediaManager;
import com.torleto.platform.tools.UiUtils;
import com.torleto.platform.ui.PageView;
import com.torleto.platform.ui.SuperActivity;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import com.yanzhenjie.permission.runtime.Permission;
import com.yanzhenjie.permission.runtime.PermissionRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PermissionManager {

    /**
     * Gets onTripleEvent(1, ...) when all permissions are granted and onTripleEvent(0, ...) when
     * the flow ends without them; the other three arguments are always null.
     */
    TripleArgEventCallback listener = null;
    /**
     * False at the start of each doRequest; set true once a rationale dialog has been shown, so
     * the next denial ends the flow instead of asking again.
     */
    private boolean requesting = false;
    PermissionRequest permissionRequest = null;
    /**
     * Executor handed over by AndPermission's rationale callback; kept so a later dialog can
     * re-run or cancel the same request.
     */
    RequestExecutor rationaleExecutor = null;
    /**
     * Message set by the last with* call that added a new type; used when at most one type was
     * added.
     */
    String permissionMessage = "";
    /**
     * Type codes added by the with* methods, in call order and without duplicates.
     */
    ArrayList<Integer> grantedTypes = null;
    /**
     * Maps each Android permission string to the type code that added it; its key set is the list
     * that is checked and requested.
     */
    private HashMap<String, Integer> permissionTypes = null;
    /**
     * from() sets only one of context, activity and superActivity.
     */
    Context context = null;
    Activity activity = null;
    SuperActivity superActivity = null;
    String customMessage = "";//优先级最高
    /**
     * Header plus numbered type list built for the multi-type rationale message.
     */
    String dialogMessage = "";


    /**
     * Prefers the most specific holder and falls back to the application context when none is set.
     */
    private Context getContext() {
        if (superActivity != null)
            return superActivity;
        else if (activity != null)
            return activity;
        else if (context != null)
            return context;
        else
            return PlatformContext.getApplication();
    }

    /**
     * Uses the page's activity when there is one, otherwise the page's context.
     */
    public static PermissionManager from(PageView page) {
        if (page.getActivity() != null)
            return from(page.getActivity());
        else
            return from(page.getContext());
    }

    /**
     * Both maps are created here, so instances made by from() accept with* calls right away.
     */
    public static PermissionManager from(Context context) {
        PermissionManager self = new PermissionManager();
        self.permissionTypes = new HashMap<>(3);
        self.grantedTypes = new ArrayList<>(1);
        // A SuperActivity goes to superActivity, any other Activity to activity, and anything else
        // to context.
        if (context instanceof SuperActivity)
            self.superActivity = (SuperActivity) context;
        else if (context instanceof Activity)
            self.activity = (Activity) context;
        else
            self.context = context;
        return self;
    }


    public PermissionManager setListener(TripleArgEventCallback listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Chooses the rationale text: a non-empty customMessage wins; with zero or one type requested,
     * permissionMessage is used; otherwise a header plus a numbered line per type.
     */
    private String buildPermissionMessage(List<String> deniedPermissions) {
        if (customMessage != null && customMessage != "")
            return customMessage;
        if (grantedTypes.size() <= 1)//已选的权限,根据类型划分;
            return permissionMessage;
        if (StringUtils.isEmptySafe(dialogMessage))
            dialogMessage = UiUtils.getString(R.string.permission_multiple_prefix_tip);
        dialogMessage += "\n";
        ArrayList<Integer> buildTypes = null;
        Integer t = 0;
        // Only types of permissions that were actually denied are listed, each once, and strings
        // not in permissionTypes are skipped; a null or empty denied list lists every requested
        // type instead, while a non-empty list with no known strings lists none. Example: camera
        // (2) and microphone (6) requested and CAMERA and RECORD_AUDIO denied gives "\t1:" plus
        // the camera name, then "\t2:" plus the microphone name, each on its own line.
        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            buildTypes = new ArrayList<>(2);
            for (String p : deniedPermissions) {
                t = permissionTypes.get(p);
                if (t != null && t > 0 && !buildTypes.contains(t))
                    buildTypes.add(t);
            }
        }
        int index = 1;
        for (Integer n : buildTypes == null ? grantedTypes : buildTypes) {
            dialogMessage += "\t" + index + ":" + getPermissionName(n) + "\n";
            index++;
        }

        return dialogMessage;
    }

    /**
     * Runtime permissions exist from API 23; below that everything counts as granted. With no
     * with* call the key set is empty, so the result is true.
     */
    public boolean hasAllPermissions() {
        if (Build.VERSION.SDK_INT < 23)
            return true;//新装旧版本升级不用授予权限的直接返回true
        Context context = getContext();
        if (context == null)
            return true;
        Set<String> permissions = permissionTypes.keySet();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    public void request() {
        requestDelayed(0);
    }

    /**
     * A positive delay posts the request to the current context's main looper; zero or negative
     * runs it at once on the calling thread.
     */
    public void requestDelayed(long delay) {
        if (delay > 0)
            postRequest(new Handler(getContext().getMainLooper()), delay);
        else
            doRequest();
    }

    /**
     * Runs immediately when no handler or no positive delay is given; otherwise the request runs
     * later on the handler's thread.
     */
    public void postRequest(Handler handler, long delayInMs) {

        if (handler == null || delayInMs <= 0) {
            doRequest();
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doRequest();
            }
        }, delayInMs);

    }

    private void doRequest() {
        // Reset so each new request gets one rationale round again.
        requesting = false;
        // getPermissions is read now, so with* calls made after the request starts do not change
        // it.
        permissionRequest = AndPermission
                .with(getContext()).runtime()
                .permission(getPermissions());
        // Shows no UI here: it keeps the executor and continues the request at once; the kept
        // executor is reused by showRationale after a denial.
        permissionRequest.rationale(new Rationale<List<String>>() {
            @Override
            public void showRationale(Context context, List<String> permissions, RequestExecutor executor) {
                rationaleExecutor = executor;
                executor.execute();
            }
        });
        permissionRequest
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // Exceptions from the media update or the listener are logged here instead
                        // of reaching AndPermission.
                        try {
                            updateMediaState(true);
                            if (listener != null)
                                listener.onTripleEvent(1, null, null, null);
                        } catch (Exception ex) {
                            AppLogs.logException(ex);
                        }
                    }
                });
        permissionRequest
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(@NonNull List<String> deniedList) {
                        Context context1 = getContext();
                        if (context1 == null) {
                            handleResult(deniedList);
                        }
                        if (Build.VERSION.SDK_INT < 23) {
                            handleResult(deniedList);
                        } else {
                            // On API 23 and up, the denied list is rechecked against the current
                            // grant state; handleResult runs at most once, and only if some
                            // requested permission is still denied.
                            Set<String> permissions = permissionTypes.keySet();
                            for (String permission : permissions) {
                                if (context1.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                                    handleResult(deniedList);
                                    break;
                                }
                            }
                        }
                    }
                });

        permissionRequest.start();
    }

    /**
     * After a denial: if a rationale round already happened in this request, a tip is shown, media
     * is marked unmounted when storage was requested, and the listener gets 0; otherwise a kept
     * executor leads to the rationale dialog, and no executor leads to the settings dialog.
     */
    private void handleResult(List<String> deniedList) {

        if (AndPermission.hasAlwaysDeniedPermission(getContext(), deniedList)) {
            if (requesting) {
                DialogHelper.showTipById(getContext(), R.string.permission_request_end);
                updateMediaState(false);
                if (listener != null)
                    listener.onTripleEvent(0, null, null, null);
                return;
            }
            RequestExecutor rationale = rationaleExecutor;
            if (rationale != null) {
                // Set before the dialog so that a denial after the user retries ends the flow
                // instead of looping.
                requesting = true;
                showRationale(rationale, deniedList);
            } else {
                showRejectDialog();
            }
        } else {
            if (requesting) {
                DialogHelper.showTipById(getContext(), R.string.permission_request_end);
                updateMediaState(false);
                if (listener != null)
                    listener.onTripleEvent(0, null, null, null);
                return;
            }
            RequestExecutor rationale = rationaleExecutor;
            if (rationale != null) {
                requesting = true;
                showRationale(rationale, deniedList);
            } else {
                showRejectDialog();
            }
        }

    }


    /**
     * Shows a non-cancelable dialog with the built message. OK re-runs the request through the
     * kept executor; the other choice opens a second dialog that offers one more retry, and
     * choosing cancel there cancels the executor.
     */
    private void showRationale(RequestExecutor rationale, List<String> deniedList) {
        if (rationale == null)
            return;
        final RequestExecutor finalRationale = rationale;
        PickDialog dialog2 = new PickDialog(getContext());
        dialog2.setTitle(R.string.permission_title);
        dialog2.setMessage(buildPermissionMessage(deniedList));
        dialog2.setCancelable(false);
        dialog2.setPickOnCancel(true);
        dialog2.setButtonTextRes(R.string.permission_resume, R.string.dialog_cancel);
        dialog2.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick pick, PickDialog dialog, Object obj1, Object obj2) {
                if (pick == DialogPick.ok)
                    finalRationale.execute();
                else {
                    PickDialog dialog1 = new PickDialog(getContext());
                    dialog1.setTitle(R.string.permission_title);
                    dialog1.setMessageRes(R.string.permission_request_error_tip);
                    dialog1.setCancelable(false);
                    dialog1.setPickOnCancel(true);
                    dialog1.setButtonTextRes(R.string.permission_resume, R.string.dialog_cancel);
                    dialog1.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
                        @Override
                        public void onPick(DialogPick pick, PickDialog dialog, Object obj1, Object obj2) {
                            if (pick == DialogPick.ok)
                                finalRationale.execute();
                            else
                                finalRationale.cancel();
                        }
                    });
                    dialog1.show();
                }
            }
        });
        dialog2.show();
    }

    /**
     * OK opens the app's permission settings with request code 10010, whose result returns through
     * onActivityResult; the other choice shows a final notice, marks media unmounted when storage
     * was requested and reports 0.
     */
    private void showRejectDialog() {
        PickDialog dialog2 = new PickDialog(getContext());
        dialog2.setTitle(R.string.permission_title);
        dialog2.setMessageRes(R.string.permission_request_error_kill);
        dialog2.setCancelable(false);
        dialog2.setPickOnCancel(true);
        dialog2.setButtonTextRes(R.string.permission_resume, R.string.dialog_cancel);
        dialog2.setButtonsWithListener(DialogType.ok_cancel, new PickDialog.PickListener() {
            @Override
            public void onPick(DialogPick pick, PickDialog dialog, Object obj1, Object obj2) {
                if (pick == DialogPick.ok) {
                    AndPermission
                            .with(getContext()).runtime().setting()
                            .start(10010);
                    // Without a SuperActivity the failure is reported right away even though the
                    // settings page was opened; with one, the outcome waits for onActivityResult.
                    if (PermissionManager.this.superActivity == null) {
                        updateMediaState(false);
                        if (PermissionManager.this.listener != null)
                            PermissionManager.this.listener.onTripleEvent(0, null, null, null);
                    }
                } else {
                    DialogHelper.showOkDialog(getContext(), UiUtils.getString(R.string.permission_request_end));
                    updateMediaState(false);
                    if (listener != null)
                        listener.onTripleEvent(0, null, null, null);
                }
            }
        });
        dialog2.show();
    }

    /**
     * Must be called from the host's onActivityResult. Other request codes are ignored; after
     * returning from settings, a full grant reports 1, else handleResult runs with every requested
     * permission as the denied list.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10010) {
            if (hasAllPermissions()) {
                updateMediaState(true);
                if (listener != null)
                    listener.onTripleEvent(1, null, null, null);
            } else
                handleResult(Arrays.asList(getPermissions()));
        }
    }


    /**
     * Acts only when storage (type 1) was requested, and changes MediaManager's mounted flag only
     * when it differs from the outcome.
     */
    private void updateMediaState(boolean requestPermissionSuccess) {
        if (grantedTypes.contains(1)) {
            if (requestPermissionSuccess) {
                if (!MediaManager.isSdCardMounted())
                    MediaManager.setMounted(requestPermissionSuccess);
            } else {
                if (MediaManager.isSdCardMounted())
                    MediaManager.setMounted(requestPermissionSuccess);
            }
        }
    }

    /**
     * Returns false for a type already added or a code with no permission list, so with* methods
     * set permissionMessage only on a first, valid add. A permission shared by two types keeps the
     * later type in permissionTypes.
     */
    private boolean addPermissionType(int type) {
        if (grantedTypes.contains(type))
            return false;
        String[] arrays = getPermissionsForType(type);
        if (arrays != null) {
            grantedTypes.add(type);
            for (String s : arrays) {
                permissionTypes.put(s, type);
            }
            return true;
        }
        return false;
    }


    /**
     * Order follows the HashMap, not the order of with* calls; null only if permissionTypes was
     * never created.
     */
    public String[] getPermissions() {
        if (permissionTypes == null)
            return null;
        return permissionTypes.keySet().toArray(new String[0]);
    }

    public PermissionManager withStorage() {
        if (addPermissionType(1))
            permissionMessage = UiUtils.formatString(R.string.permission_reuest_msg, new Object[]{});
        return this;
    }

    public PermissionManager withCamera() {
        if (addPermissionType(2))
            permissionMessage = UiUtils.formatString(R.string.permission_reuest_msg, new Object[]{});
        return this;
    }

    /**
     * Location and phone state use the _war message resource; storage, camera and microphone use
     * the plain one.
     */
    public PermissionManager withLocation() {
        if (addPermissionType(5))
            permissionMessage = UiUtils.formatString(R.string.permission_reuest_msg_war, new Object[]{});
        return this;
    }

    public PermissionManager withMicrophone() {
        if (addPermissionType(6))
            permissionMessage = UiUtils.formatString(R.string.permission_reuest_msg, new Object[]{});
        return this;
    }

    public PermissionManager withPhoneState() {
        if (addPermissionType(9))
            permissionMessage = UiUtils.formatString(R.string.permission_reuest_msg_war, new Object[]{});
        return this;
    }


    /**
     * Unknown codes give an empty name; codes 14 and 15 share the install-packages label.
     */
    private String getPermissionName(int type) {
        String name = "";
        switch (type) {
            case 1:
                name = UiUtils.getString(R.string.permission_name_storage);
                break;
            case 2:
                name = UiUtils.getString(R.string.permission_name_camera);
                break;
            case 3:
                name = UiUtils.getString(R.string.permission_name_calendar);
                break;
            case 4:
                name = UiUtils.getString(R.string.permission_name_contacts);
                break;
            case 5:
                name = UiUtils.getString(R.string.permission_name_location);
                break;
            case 6:
                name = UiUtils.getString(R.string.permission_name_microphone);
                break;
            case 7:
                name = UiUtils.getString(R.string.permission_name_sensors);
                break;
            case 8:
                name = UiUtils.getString(R.string.permission_name_sms);
                break;
            case 9:
                name = UiUtils.getString(R.string.permission_name_phone_info);
                break;
            case 10:
                name = UiUtils.getString(R.string.permission_name_phone_call);
                break;
            case 11:
                name = UiUtils.getString(R.string.permission_name_phone_calllog);
                break;
            case 12:
                name = UiUtils.getString(R.string.permission_name_phone_status);
                break;
            case 13:
                name = UiUtils.getString(R.string.permission_name_phone_accout);
                break;
            case 14:
                name = UiUtils.getString(R.string.permission_name_install_packages);
                break;
            case 15:
                name = UiUtils.getString(R.string.permission_name_install_packages);
                break;

        }
        return name;
    }

    /**
     * Returns null for any code outside 1 to 15, which addPermissionType treats as invalid. Codes
     * 1 to 8 use AndPermission's Permission.Group arrays; the rest are listed here by hand.
     */
    public static String[] getPermissionsForType(int type) {
        String[] arrays = null;

        switch (type) {
            case 1://storage
                arrays = Permission.Group.STORAGE;
                break;
            case 2://camera
                arrays = Permission.Group.CAMERA;
                break;
            case 3://calendar
                arrays = Permission.Group.CALENDAR;
                break;
            case 4://contacts
                arrays = Permission.Group.CONTACTS;
                break;
            case 5://location
                arrays = Permission.Group.LOCATION;
                break;
            case 6://microphone
                arrays = Permission.Group.MICROPHONE;
                break;
            case 7://sensors
                arrays = Permission.Group.SENSORS;
                break;
            case 8://sms
                arrays = Permission.Group.SMS;
                break;
            case 9://Phone
                arrays = new String[]{Manifest.permission.READ_PHONE_STATE};
                break;
            case 10://PHONE_CALL
                arrays = new String[]{Manifest.permission.CALL_PHONE};
                break;
            case 11://PHONE_CALL_LOG
                arrays = new String[]{Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.WRITE_CALL_LOG};
                break;
            case 12://PHONE_STATUS
                arrays = new String[]{"com.android.voicemail.permission.ADD_VOICEMAIL", "android.permission.USE_SIP"};
                break;
            case 13://PHONE_ACCOUNTS
                arrays = new String[]{"android.permission.PROCESS_OUTGOING_CALLS"};
                break;
            case 14://INSTALL_PACKAGES
                arrays = new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES};
                break;
            case 15:
                arrays = new String[]{Manifest.permission.WRITE_APN_SETTINGS};
                break;
        }
        return arrays;
    }
}
