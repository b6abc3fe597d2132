package com.torleto.client.vip;

import android.content.Intent;

import com.torleto.client.model.comment.CallProgress;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.platform.im.ImMessageHelper;
import com.torleto.client.platform.im.MessageManager;
import com.torleto.client.storage.MessageDao;
import com.torleto.platform.events.piping.EventBus;

import java.util.ArrayList;

/**
 * 消息计数与会话状态: the unread counts that the message tabs and the main bar show, worked out
 * from the stored messages (pendingCount: unread greetings, tab 0; systemCount: praise and system
 * records, type 111, tab 2; missedCount: comment records, type 110, tab 3), the follow-ups of
 * sending and reading a chat, and the time texts of voice and call durations.
 */
public class CallStateManager {
    public static int pendingCount = 0;
    public static int systemCount = 0;
    public static int missedCount = 0;

    //region time texts
    /** Seconds as "mm:ss", or "h:mm:ss" from an hour on. */
    public static String formatSeconds(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        String ms = (m < 10 ? "0" + m : "" + m) + ":" + (s < 10 ? "0" + s : "" + s);
        return h > 0 ? h + ":" + ms : ms;
    }

    public static String formatSecondsTime(long seconds) {
        return formatSeconds(seconds);
    }

    public static String formatDuration(long seconds) {
        return formatSeconds(seconds);
    }

    /** Seconds as a short voice length, e.g. 5". */
    public static String formatDurationShort(int seconds) {
        return Math.max(seconds, 0) + "\"";
    }
    //endregion

    //region counts
    /** Counts again from the stored messages (off the UI thread). */
    public static void refreshCounts() {
        pendingCount = MessageDao.countUnreadSession();
        systemCount = MessageDao.countSessionMessages();
        missedCount = MessageDao.countType110();
    }

    public static void addPendingCount(int count) {
        pendingCount += count;
        broadcastCountChanged();
    }

    public static void addSystemCount(int count) {
        systemCount += count;
        broadcastCountChanged();
    }

    public static void addMissedCount(int count) {
        missedCount += count;
        broadcastCountChanged();
    }

    public static void clearPendingCount() {
        pendingCount = 0;
        broadcastCountChanged();
    }

    public static int getPendingTotal() {
        return pendingCount;
    }

    /** All unread: chat messages plus the system and comment records. */
    public static int getUnreadCount() {
        return MessageDao.countUnprocessed() + systemCount + missedCount;
    }

    /** Tells the message tabs (172/168) and the main bar (169/172) to show the counts again. */
    public static void broadcastCountChanged() {
        Intent tabs = new Intent();
        tabs.putExtra("nofince", 168);
        EventBus.getDefault().postTo(172, tabs);
        Intent bar = new Intent();
        bar.putExtra("nofince", 172);
        EventBus.getDefault().postTo(169, bar);
    }

    /** The unread messages (count) of a session are gone. */
    public static void removeByUid(long uid, int count) {
        removeByUidWithFlags(uid, count, true, true);
    }

    /**
     * The unread messages (count) of the session with uid are gone: recount counts again from
     * storage instead of subtracting from the greetings, notify tells the tabs.
     */
    public static void removeByUidWithFlags(long uid, int count, boolean recount, boolean notify) {
        if (recount) {
            refreshCounts();
        } else {
            pendingCount = Math.max(0, pendingCount - count);
        }
        if (notify) {
            broadcastCountChanged();
        }
    }

    /** A new unread chat message is stored: the counts changed. */
    public static void cacheRecord(CallProgress record, boolean notify) {
        if (notify) {
            broadcastCountChanged();
        }
    }

    /** A call record or gift came in from uid: an open call screen loads that user again (187/168). */
    public static void broadcastCallEnd(ChatMessageData msg) {
        Intent intent = new Intent();
        intent.putExtra("nofince", 168);
        intent.putExtra("uid", msg.toUid);
        EventBus.getDefault().postTo(187, intent);
    }
    //endregion

    //region chat
    /** Session key of a chat: type 0 channel, 1 private, 2 group. */
    public static String buildKey(int type, long id) {
        return type + "_" + id;
    }

    /** A group chat is open: its messages count as read. */
    public static void checkSession(long groupId) {
        MessageDao.updateStatusByChat(groupId, true);
        broadcastCountChanged();
    }

    /** A chat's messages were read. */
    public static void reportRead(int type, Long id, int count) {
        if (count > 0) {
            broadcastCountChanged();
        }
    }

    /** The message is the chat's first (no earlier stored message before it). */
    public static boolean needsIntroduce(ChatMessageData msg, long lastMessageId, long groupId) {
        return groupId <= 0 && MessageDao.countChatMessages(msg.toUid, lastMessageId) == 1;
    }

    /** A one-to-one chat whose unread messages from the peer have reached the limit. */
    public static boolean needsTip(long groupId, long limit, boolean systemChat, String text, long peerUid) {
        return groupId <= 0 && !systemChat && MessageDao.countValidMessages(peerUid) == limit;
    }

    /**
     * A failed message goes back to sending, with the IM message it goes out as; a message the IM
     * never took gets a new one, whose id the row keeps so that its send state finds the row.
     */
    public static void prepareResend(ChatMessageData msg) {
        ImMessageHelper.buildImMessage(msg);
        msg.sendStatus = 0;
        MessageDao.saveMessage(msg);
    }

    public static void resend(ChatMessageData msg) {
        MessageManager.getInstance().sendMessage2(msg);
    }

    /** The first message of a chat is stored: the session list shows the chat (178/173). */
    public static void onFirstMessageSent(ChatMessageData msg) {
        Intent intent = new Intent();
        intent.putExtra("nofince", 173);
        intent.putExtra("localID", msg.timestamp);
        EventBus.getDefault().postTo(178, intent);
    }

    /** Once the IM link is up, the messages that could not be sent go out again. */
    public static void syncUnsentMessages() {
        ArrayList<ChatMessageData> pending = MessageDao.loadPendingMessages();
        for (ChatMessageData msg : pending) {
            MessageManager.getInstance().sendMessage2(msg);
        }
    }
    //endregion
}
