/*
 * Routes incoming push messages to app screens and keeps the device's push token in sync with the
 * server. A payload travels between components as JSON in the "AppPushServer" intent extra.
 * buildPushIntent writes that extra, and parsePushIntent or openPushMessage store it as pending
 * through setPushState. launchPendingPush later parses the pending payload, opens the target
 * screen and clears it. For channel 1, initPush configures the Umeng SDK, installs handlers and
 * registers, and the registration callback feeds onBindResult, which stores the token and enqueues
 * an update task when it changed.
 */
package com.torleto.client.platform.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.torleto.client.config.AppSettings;
import com.torleto.client.constant.UserSession;
import com.torleto.client.platform.ActivityTracker;
import com.torleto.client.platform.im.PushIntentResolver;
import com.torleto.client.platform.im.PushMessageInfo;
import com.torleto.client.task.TaskFactory;
import com.torleto.client.tools.NotificationHelper;
import com.torleto.client.tools.StatusBarUtils;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.uiBase.ViewClassType;
import com.torleto.jtycore.R;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.InstallUtils;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

public class PushManager {

    /**
     * pushEnabled and pushServerParam together describe one pending payload; setPushState keeps
     * pushEnabled true only while pushServerParam is non-empty.
     */
    private static boolean pushEnabled = false;
    private static String pushServerParam = null;
    /**
     * Enabling with a null or empty key leaves pushEnabled false, while pushServerParam keeps that
     * value; disabling always clears the key. For example, setPushState(true, "") ends with
     * pushEnabled false and pushServerParam "".
     */
    public static void setPushState(boolean push, String pushKey) {
        pushEnabled = push;
        if (push) {
            pushServerParam = pushKey;
            if (TextUtils.isEmpty(pushServerParam)) {
                pushEnabled = false;
            }
        } else {
            pushServerParam = null;
        }
    }

    public static boolean isPushEnabled() {
        return pushEnabled;
    }
    /**
     * Returns true when the intent carries a non-empty "AppPushServer" payload, which becomes the
     * pending one, or when a payload is already pending; otherwise it resets the state and returns
     * false.
     */
    public static boolean parsePushIntent(Context context, Intent mintent, boolean defaultRet) {
        if (mintent != null) {
            mintent.getData();
            String info = mintent.getStringExtra("AppPushServer");
            if (!TextUtils.isEmpty(info)) {
                setPushState(true, info);
                return true;
            }
        }
        // An intent without the extra does not discard an earlier stored payload; the state is
        // reset only when nothing was pending.
        if (!pushEnabled) {
            setPushState(false, null);
            return false;
        }
        return true;
    }

    /**
     * Consumes the pending payload at most once. Whether parsing fails, the intent does not
     * resolve, or the activity starts, the state is cleared, so later calls do nothing until a new
     * payload is stored.
     */
    public static void launchPendingPush(Context context) {
        if (pushEnabled) {
            if (!TextUtils.isEmpty(pushServerParam)) {
                // A null parse result falls through to the reset below without starting anything.
                PushMessageInfo info = JsonUtils.parseObject(pushServerParam, PushMessageInfo.class);
                if(info != null) {
                    Intent intent = PushIntentResolver.resolveIntent(context, info, null);
                    if (intent != null) {
                        context.startActivity(intent);
                    }
                    setPushState(false, null);
                    return;
                }
            }
            setPushState(false, null);
        }
    }

    /**
     * Failures reaching the notification service are swallowed so that opening a message
     * continues.
     */
    private static void cancelAllNotifications(Context context) {
        try {
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        } catch (Exception e) {
        }
    }

    /**
     * Clears all shown notifications, then picks one route. If getAppRunningState returns 0 for
     * the launcher's package, the payload goes to the launcher activity as an ACTION_VIEW with a
     * push_in_data URI. Otherwise, if the session check fails and no activity is in the
     * foreground, the main tab screen starts and the payload is also stored as pending for
     * launchPendingPush. Failing both, the resolved intent is started in a new task; if it is
     * null, nothing launches.
     */
    public static void openPushMessage(Context context, PushMessageInfo info) {
        cancelAllNotifications(context);
        ComponentName comp = getLaunchComponent(context);
        if (comp != null && InstallUtils.getAppRunningState(context, comp.getPackageName()) == 0) {
            // The URI is built from DeepLinkRouter's scheme plus the fixed push_in_data host, e.g.
            // "<scheme>://push_in_data".
            Uri uri = Uri.parse(DeepLinkRouter.getScheme() + "://push_in_data");
            Intent intent = buildPushIntent(context, info);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.setComponent(comp);
            context.startActivity(intent);
            return;
        } else {

            // Resolved before the branch because only the last case uses it; it is ignored when
            // the main tab route is taken.
            Intent intent = PushIntentResolver.resolveIntent(context, info, null);
            // 当前没有运行则直接启动应用
            if (!UserSession.checkLogin(true, false, true) && !ActivityTracker.isForeground()) {
                Intent intent1 = buildPushIntent(context, info);
                Class clss = PlatformContext.getInstance().callback.getViewClass(ViewClassType.MainTabUI);
                intent1.setClass(context, clss);
                // Reads back the JSON that buildPushIntent just wrote, so the same payload is both
                // delivered and kept pending.
                setPushState(true, intent1.getStringExtra("AppPushServer"));
                context.startActivity(intent1);
                return;
            } else if (intent != null) { //生成意图，将直接启动对应华面
                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when context is not an
                // Activity, as in the push handler callbacks.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
                return;
            }
        }
    }


    /**
     * Builds an intent with no target, holding only flags and the payload as JSON under
     * "AppPushServer"; callers must set a component or class before starting it. The extra key
     * must match the one parsePushIntent reads.
     */
    public static Intent buildPushIntent(Context context, PushMessageInfo info) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("AppPushServer", JsonUtils.toJsonString(info));
        return intent;
    }

    // 消息推送 initPush 初始化数据
    public static boolean initPush(Application context) {
        // Only case 1 sets up the SDK: logging follows PlatformContext.isLoggedIn(), init uses the
        // configured secret, handlers and the intent service are installed, and register runs
        // asynchronously. Returning true therefore does not mean registration succeeded; that
        // result arrives later through onBindResult. Channel values without a case fall through to
        // false, and exceptions are logged and also yield false.
        try {
            switch (getPushChannelType()) {
                case 1:{
                    UMConfigure.setLogEnabled(PlatformContext.isLoggedIn());

                    UMConfigure.init(context, UMConfigure.DEVICE_TYPE_PHONE, PlatformContext.getInstance().appConfig.umengPushSecret);
                    //        push  sdk
                    PushAgent mPushAgent = PushAgent.getInstance(context);
                    // setupPushHandlers re-reads the cached channel type, takes the same case 1
                    // branch, and casts this agent back from Object.
                    setupPushHandlers(context, mPushAgent);

                    mPushAgent.setPushIntentServiceClass(UmengPushIntentService.class);
                    //registrationId是第三方推送使用的设备唯一标识
                    mPushAgent.register(new IUmengRegisterCallback() {
                        @Override
                        public void onSuccess(String registrationId) {
                            // The registrationId is the device token that onBindResult stores and
                            // compares.
                            onBindResult(true, registrationId);
                        }

                        @Override
                        public void onFailure(String s, String s1) {
                            // On failure only the bind flag is set to false; the earlier stored
                            // token is kept.
                            onBindResult(false, null);
                        }
                    });
                    return true;
                }
                case 2:{
                    String miAppId = PlatformContext.getInstance().appConfig.miAppId;
                    if (!StringUtils.isEmptySafe(miAppId)) {
                    }
                    return true;
                }

            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return false;
    }

    /**
     * For channel 1, reports an app start to the Umeng push agent. It returns true for handled
     * channels and false for others or on exception.
     */
    public static boolean startPushAgent(Context context) {
        try {
            switch (getPushChannelType()) {
                case 1: {
//        push sdk
                    PushAgent mPushAgent = PushAgent.getInstance(context);
                    mPushAgent.onAppStart();
                    return true;
                }
                case 2: {
                    String miAppId = PlatformContext.getInstance().appConfig.miAppId;
                    if (!StringUtils.isEmptySafe(miAppId)) {
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return false;
    }

    /**
     * For channel 1, arg must be a PushAgent; another type throws ClassCastException, which the
     * catch logs before returning false.
     */
    public static boolean setupPushHandlers(Context context, Object arg) {
        try {
            switch (getPushChannelType()) {
                case 1: {
//        push sdk  setup Push Handlers
                    PushAgent mPushAgent = (PushAgent)arg;



                    UmengMessageHandler messageHandler = new UmengMessageHandler() {
                        @Override
                        public void dealWithNotificationMessage(Context context, UMessage msg) {
                            super.dealWithNotificationMessage(context, msg);
                        }

                        @Override
                        public void dealWithCustomMessage(final Context context, final UMessage msg) {
                            // Custom messages are not shown as notifications; they are converted
                            // and opened at once through openPushMessage, and are ignored when
                            // conversion yields null.
                            PushMessageInfo info = PushMessageInfo.fromUMessage(msg);
                            if (info != null) {
                                PushManager.openPushMessage(context, info);
                            }
                        }

                        @Override
                        public Notification getNotification(Context context, UMessage msg) {
                            NotificationCompat.Builder builder;
                            // Android O and later require a channel. Re-creating an existing
                            // channel id has no effect, so this can safely run for every
                            // notification.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                NotificationChannel notificationChannel = new NotificationChannel(NotificationHelper.chatChannelId, NotificationHelper.getDefaultChannelName(), NotificationManager.IMPORTANCE_HIGH);
                                if (mNotificationManager != null) {
                                    mNotificationManager.createNotificationChannel(notificationChannel);
                                }
                                builder = new NotificationCompat.Builder(context,NotificationHelper.chatChannelId);
                            } else {
                                // The builder without a channel id is used only below Android O.
                                builder = new NotificationCompat.Builder(context);
                            }

                            /*  自定义通知栏的样式
                             */
                            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.push_layout_default);
                            // 消息的标题
                            remoteViews.setTextViewText(R.id.push_notification_title, msg.title);
                            // 消息的内容
                            remoteViews.setTextViewText(R.id.push_notification_text, msg.text);
                            // 自定义通知栏中icon的样式
                            remoteViews.setImageViewResource(R.id.push_notification_icon, PlatformContext.getInstance().callback.getItemCount());

                            // The custom RemoteViews layout replaces the standard content;
                            // auto-cancel removes the notification when it is tapped.
                            builder.setContent(remoteViews)
                                    .setSmallIcon(getSmallIconId(context, msg))
                                    .setTicker(msg.ticker)
                                    .setAutoCancel(true);//设置点击后自动删除

                            builder.setAutoCancel(true).setWhen(System.currentTimeMillis());
                            return builder.build();
                        }
                    };

                    mPushAgent.setMessageHandler(messageHandler);

                    // dealWithCustomAction does nothing, so custom click actions are dropped; the
                    // other callbacks keep the SDK's default behaviour.
                    UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
                        @Override
                        public void dealWithCustomAction(Context context, UMessage msg) {
                        }

                        @Override
                        public void launchApp(Context context, UMessage msg) {
                            super.launchApp(context, msg);
                        }

                        @Override
                        public void openUrl(Context context, UMessage msg) {
                            super.openUrl(context, msg);
                        }

                        @Override
                        public void openActivity(Context context, UMessage msg) {
                            super.openActivity(context, msg);
                        }
                    };

                    mPushAgent.setNotificationClickHandler(notificationClickHandler);
                    return true;
                }
                case 2:{
                    String miAppId = PlatformContext.getInstance().appConfig.miAppId;
                    if (!StringUtils.isEmptySafe(miAppId)) {
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return false;
    }


    // 保存我的推送Token
    public static void saveToken(String token) {
        // The key appends UserSession.userId, so each user has a separately saved token that
        // records what was last synced for that user.
        AppSettings.putString("spushT" + UserSession.userId, token);
    }

    /**
     * Returns "" when nothing is saved for the current user.
     */
    public static String getSavedToken() {
        return AppSettings.getString("spushT" + UserSession.userId, "");
    }

    /**
     * Enqueues a push update when the bound token is non-empty and differs from the current user's
     * saved one. For example, bound "abc" with nothing saved after switching accounts triggers a
     * task; an empty bound token never does.
     */
    public static void syncTokenState() {
        try {
            String pushToken = getPushToken(false);
            if (!TextUtils.isEmpty(pushToken) && !pushToken.equals(getSavedToken())) {
                TaskFactory.enqueueDefaultTask();
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
    }




    /**
     * Stores the bind flag, then on success replaces "push_bind_token". A task is enqueued if the
     * new token differs from the old bound one, or else if it differs from the user's saved one;
     * only token equal to both skips it. When bind is true, token must be non-null.
     */
    public static void onBindResult(boolean bind, String token) {
        AppSettings.putBoolean("push_bind_flag", bind);
        if (bind) {
            // Read before the put below; afterwards it would always equal the new token.
            String oldToken = getPushToken(false);

            AppSettings.putString("push_bind_token", token);
            //只有和以前的不一样时才同步
            if (!token.equals(oldToken)) {
                TaskFactory.enqueueDefaultTask();
            } else {
                if (!token.equals(getSavedToken())) {
                    TaskFactory.enqueueDefaultTask();
                }
            }
        }
    }

    // 获取我的推送Token
    public static String getPushToken(boolean multi) {
        // With multi, the channel type is prefixed: channel 1 with token "abc" gives "1#abc", and
        // an empty token gives "" with no prefix.
        if (multi) {
            String token = AppSettings.getString("push_bind_token", "");
            if (StringUtils.isEmptySafe(token)) {
                return "";
            }
            return getPushChannelType() + "#" + token;
        } else {
            return AppSettings.getString("push_bind_token", "");
        }
    }





    /**
     * Uses the package's launch intent to find the activity that receives the push_in_data view
     * intent.
     */
    private static ComponentName getLaunchComponent(Context context) {
        Intent intent =
                context
                        .getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
        return intent.getComponent();
    }


    /**
     * 0 means not yet computed; every computed value is positive, so the checks run once per
     * process.
     */
    private static int pushChannelType = 0;
    /**
     * Checks run in order and the first match wins, giving 3, 4, 5 or 6, with 1 as the fallback.
     */
    public static int getPushChannelType() {
        if(pushChannelType > 0) {
            return pushChannelType;
        }
        if (StatusBarUtils.isMiui()) {
            pushChannelType = 3;
        } else if(StatusBarUtils.isEmui(true)) {
            pushChannelType = 4;
        } else if(StatusBarUtils.isFlyme()) {
            pushChannelType = 5;
        } else if(StatusBarUtils.isVivo()) {
            pushChannelType = 6;
        } else {
            pushChannelType = 1;
        }
        return pushChannelType;
    }

    /**
     * Returns mixed-push settings for channels 3, 4 and 6, and null for any other channel,
     * including 1 and 5.
     */
    public static VendorPushConfig getVendorConfig() {
        VendorPushConfig config = null;
        switch (getPushChannelType()) {
            case 3:
                config = new VendorPushConfig();
                config.xmAppId = "YOUR_XIAOMI_APP_ID";
                config.xmAppKey = "YOUR_XIAOMI_APP_KEY";
                config.xmCertificateName = "meiyueByXiaomi";
                break;
            case 4:
                config = new VendorPushConfig();
                config.hwCertificateName = "meiyueByHuawei";
                break;
            case 6:
                config = new VendorPushConfig();
                config.vivoCertificateName = "meiyueByVIVO";
                break;
            default:
                break;
        }

        return config;
    }
}
