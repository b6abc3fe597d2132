/*
 * Posts and clears the app's system notifications for calls, pushed chat messages and new chat
 * messages, and starts foreground notifications for services. Call notifications use id 10 on the
 * call channel; chat notifications use id 5 on the chat channel unless a push supplies a positive
 * id. A static Handler drives a repeating call notification. Type 1 or 2 schedules message 1, and
 * its handling cancels id 10 and re-posts type 2. Type 2 then schedules itself again after 5
 * seconds, until the call ends or a cancel removes the pending message.
 */
package com.torleto.client.tools;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.torleto.client.AppConfig2;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.platform.im.PushMessageInfo;
import com.torleto.client.platform.p2pCall.CallManager;
import com.torleto.client.platform.push.PushManager;
import com.torleto.client.uiBase.ViewClassType;
import com.torleto.client.uiBase.ViewType;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.vip.CallStateManager;
import com.torleto.client.vip.ChatCache;
import com.torleto.jtycore.R;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

/**
 * 主要用于创建通知
 */
public class NotificationHelper {
    public static String chatChannelId = "101";
    public static String callChannelId = "102";

    public static android.app.NotificationManager getNotificationManager() {
        return (android.app.NotificationManager) PlatformContext.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    public static void cancelAllNotifications() {
        //直接取消，不再延迟
        handler.removeMessages(1);
        getNotificationManager().cancelAll();
    }

    public static void cancelNotification(int notifyId) {
        // Only the call id 10 has a pending refresh, so only cancelling it also removes message 1.
        // Otherwise the handler would bring the call notification back within 5 seconds.
        if (notifyId == 10) {
            //直接取消消息，不做处理
            handler.removeMessages(1);
        }
        getNotificationManager().cancel(notifyId);
    }

    static long lastCallTime = 0;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * first initializes this class. Message 1 re-shows the call notification as type 2, which
     * schedules the next refresh.
     */
    static Handler handler = new Handler() {
        public void dispatchMessage(Message msg) {
            if (msg.what == 1) {
                cancelNotification(10);
                showCallNotification(2);
            }

            super.dispatchMessage(msg);
        }
    };

    /**
     * type selects the text and the follow-up. 0 shows the first status text once. 1 shows the
     * second text and starts the refresh cycle at once. 2 shows the second text and refreshes
     * after 5 seconds. 3 shows the second text with the lights default only. Any other type posts
     * without content text.
     */
    public static void showCallNotification(int type) {
        Context context = PlatformContext.getApplication();
        CallManager callManager = CallManager.getOrCreate(false);
        // Returning here happens before anything is cancelled, so an existing call notification
        // stays.
        if (callManager == null) {
            return;
        }

        // Clearing the pending refresh and the old id 10 before the ended check means an ended
        // call leaves no call notification and stops the loop.
        handler.removeMessages(1);
        getNotificationManager().cancel(10); //取消当前的

        if (CallManager.isCallEnded()) {
            return;
        }

        Intent intent = null;
        intent = ViewNavigator.getInstance().createViewIntent(ViewType.ACallChating, context, IntentFactory.emptyUserInfoIntent());
        try {
            // With request code 0 and FLAG_UPDATE_CURRENT, an equivalent pending intent that
            // already exists has its extras replaced instead of a new one being made.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            android.app.NotificationManager manager = (android.app.NotificationManager) context.
                    getSystemService(android.content.Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder;
            // API 26 and later need a channel. Creating one whose id already exists does not
            // change its importance or behaviour, so the settings here only apply when the channel
            // does not exist yet.
            if (Build.VERSION.SDK_INT >= 26){
                NotificationChannel channel = new NotificationChannel(callChannelId, getDefaultChannelName(), android.app.NotificationManager.IMPORTANCE_HIGH);
                channel.setLightColor(Color.GREEN);
                channel.setBypassDnd(true);
                channel.canBypassDnd();
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                manager.createNotificationChannel(channel);
                builder = new NotificationCompat.Builder(context, callChannelId);
            }else{
                builder = new NotificationCompat.Builder(context);
            }
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);

            builder.setContentTitle(AppConfig2.titlePrefix + UiUtils.getString(R.string.calling_phone))
                    .setContentIntent(pIntent)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(PlatformContext.getInstance().callback.getItemCount());

            if (type == 0) {
                builder.setContentText(String.format(UiUtils.getString(R.string.calling_status_notice), callManager.extraData));
            } else if (type == 1 || type == 2 || type == 3) {
                builder.setContentText(String.format(UiUtils.getString(R.string.calling_status_notice2), callManager.extraData));
            }
            Notification notifyObj = builder.build();
            // The flags are OR-ed onto what the builder set, so the builder's own flags are kept.
            notifyObj.flags |= Notification.FLAG_ONGOING_EVENT;
            notifyObj.flags |= Notification.FLAG_NO_CLEAR;
            notifyObj.flags |= Notification.FLAG_AUTO_CANCEL;

            if (type == 3) {
                // Keeps only the lights default on the notification, dropping the sound and
                // vibration defaults that DEFAULT_ALL added.
                notifyObj.defaults = Notification.DEFAULT_LIGHTS;
            }

            getNotificationManager().notify(10, notifyObj);

            // Type 1 sends message 1 right away, so the handler cancels id 10 and re-posts it as
            // type 2, which starts the 5 second cycle.
            if (type == 1) {
                handler.sendEmptyMessage(1);
            }

            if (type == 2) { //延迟消息事件
                handler.sendEmptyMessageDelayed(1, 5000);
            }
        } catch (Exception e) {
            // A failure before the handler calls is only logged, and no refresh is scheduled.
            AppLogs.logException(e);
        }
    }


    //显示通知
    @SuppressLint("WrongConstant")
    public static void showChatNotification(Context context, PushMessageInfo pushMsg) {
        if (pushMsg == null) {
            return;
        }

        // A positive notifyId first clears an earlier notification with the same id. Zero or a
        // negative value falls back to id 5, the slot shared with showNewMsgNotification.
        if (pushMsg.notifyId > 0) {
            getNotificationManager().cancel(pushMsg.notifyId); //取消前面的
        }

        Intent intent = PushManager.buildPushIntent(context, pushMsg);
        // The push intent's target class is overridden, so a tap opens the main tab view class
        // supplied by the platform callback.
        intent.setClass(context, PlatformContext.getInstance().callback.getViewClass(ViewClassType.MainTabUI));
        try {
            intent.putExtra("", pushMsg.notifyId >0 ? pushMsg.notifyId : 5);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            android.app.NotificationManager manager = (android.app.NotificationManager) context.
                    getSystemService(android.content.Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= 26){
                NotificationChannel channel = new NotificationChannel(chatChannelId, getDefaultChannelName(), android.app.NotificationManager.IMPORTANCE_HIGH);
                channel.setLightColor(Color.GREEN);
                channel.setBypassDnd(true);
                channel.canBypassDnd();
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                manager.createNotificationChannel(channel);
                builder = new NotificationCompat.Builder(context, chatChannelId);
            }else{
                builder = new NotificationCompat.Builder(context);
            }
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);

            builder.setContentTitle(pushMsg.title)
                            .setContentText(pushMsg.content)
                            .setContentIntent(pIntent)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setSmallIcon(PlatformContext.getInstance().callback.getItemCount());
            Notification notifyObj = builder.build();

            // For example, notifyId 42 posts as 42, while notifyId 0 posts as 5 and replaces any
            // new-message notification.
            int cancelId = 5;
            if (pushMsg.notifyId > 0) {
                cancelId = pushMsg.notifyId;
            }
            notifyObj.flags |= Notification.FLAG_AUTO_CANCEL;
            getNotificationManager().notify(cancelId, notifyObj);
        } catch (Exception e) {
            AppLogs.logException(e);
        }
    }

    @SuppressLint("WrongConstant")
    public static void showNewMsgNotification(int countFull, ChatMessageData msg, boolean peopleNotify) {
        if (msg.retryCount != 0) {
            return;
        }
        // Id 5 is cleared before it is posted again, so at most one new-message notification is
        // present.
        cancelNotification(5); //取消前面的

        Intent intent = null;
        String title = "";
        String text = "";

        Long uid = msg.toUid;

        // The intent source is chosen in order: positive seqId, then positive lastAck, then the
        // message itself. Only the last branch fills title and text, so the first two post with
        // empty strings.
        if (msg.seqId > 0) {
            intent = IntentFactory.uidWithEmptyNameIntent(msg.seqId);
        } else if (msg.lastAck > 0) {
            intent = IntentFactory.uidWithEmptyNameIntent(msg.lastAck);
        } else {
            int unReadCount2 = CallStateManager.getPendingTotal();
            intent = IntentFactory.chatMessageIntent(msg);

            String fromName = "";
            UserDetail userInfo = ChatCache.getInstance().getUser(msg.toUid);
            // The sender name comes from the cached user when that user is not enabled. Otherwise
            // the message content is used if it is non-empty, and the name stays "" if it is
            // empty. getUser must return a non-null user here.
            if (!userInfo.isEnabled()) {
                fromName = userInfo.resolveDisplayName(false, "");
            } else {
                if (!StringUtils.isEmptySafe(msg.content)) {
                    fromName = msg.content;
                }
            }

            title = UiUtils.formatString(R.string.chating_notification_newmsg, fromName, getStatusText(msg));
            // The plural tip is chosen when the pending total is above 1: a total of 3 picks the
            // multi text, while 1 picks the single text.
            text = UiUtils.formatString(unReadCount2 > 1 ? R.string.chating_notification_tip_muit : R.string.chating_notification_tip);
        }
        intent.putExtra("", 5);

        ViewNavigator.getInstance().createViewIntent(ViewType.AChating, PlatformContext.getApplication(), intent);
        // Created outside the try, so an exception here reaches the caller instead of being
        // logged.
        PendingIntent pIntent = PendingIntent.getActivity(PlatformContext.getApplication(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            android.app.NotificationManager manager = (android.app.NotificationManager) PlatformContext.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= 26){
                NotificationChannel channel = new NotificationChannel(chatChannelId, getDefaultChannelName(), android.app.NotificationManager.IMPORTANCE_HIGH);
                channel.setLightColor(Color.GREEN);
                channel.setBypassDnd(true);
                channel.canBypassDnd();
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                manager.createNotificationChannel(channel);
                builder = new NotificationCompat.Builder(PlatformContext.getApplication(), chatChannelId);
            }else{
                builder = new NotificationCompat.Builder(PlatformContext.getApplication());
            }
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(pIntent)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(PlatformContext.getInstance().callback.getItemCount());
            Notification notifyObj = builder.build();
            notifyObj.flags |= Notification.FLAG_AUTO_CANCEL;

            // Always id 5, unlike showChatNotification, which may use an id supplied by the push.
            int cancelId = 5;
            getNotificationManager().notify(cancelId, notifyObj);
        } catch (Exception e) {
            AppLogs.logException(e);
        }
    }

    static String getStatusText(ChatMessageData msg) {
        switch (msg.callState) {
            case 1:
                return "";
            case 3:
                return "";
            case 7:
                return "";
        }

        return "";
    }


    //start service with id
    public static void startForegroundNotification(int id, final Service service) {
        // Below API 26 nothing is done, and the service is not moved to the foreground. The
        // channel id is the numeric id as text, so each id gets its own channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(String.valueOf(id), getAppChannelName(), android.app.NotificationManager.IMPORTANCE_HIGH);
            android.app.NotificationManager manager = (android.app.NotificationManager) service.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(service, String.valueOf(id)).build();
            service.startForeground(id, notification);
        }
    }

    //获取app值
    public static String getAppChannelName() {
        return AppConfig2.titlePrefix + "";
    }

    public static String getDefaultChannelName() {
        return AppConfig2.titlePrefix + "";
    }

    public static boolean areNotificationsEnabled2(Context mContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the app counts as enabled unless its overall importance is
            // IMPORTANCE_NONE; earlier versions use the compat enabled check.
            return NotificationManagerCompat.from(mContext).getImportance() != NotificationManager.IMPORTANCE_NONE; // 8.0手机以上

        } else {
            return NotificationManagerCompat.from(mContext).areNotificationsEnabled(); // 8.0以下
        }
    }

}
