/*
 * Stores chat messages as rows of the SQLite table dtable1_4 and reads them back as
 * ChatMessageData, using only static methods on the session client inherited from SessionCache.
 * saveMessage, insertEmptyMessage and updateAmount write rows, fillMessageFull copies a positioned
 * cursor row back into an object, and the find, load and count methods build selection strings
 * around it. The update and delete methods rewrite status columns for one row, one chat or the
 * whole table. The column layout is shared by every method: int1 holds the chat id (toUid), int2
 * the send status, int4 the callState, int3 the bizType, data1 the sessionKey, and the row id
 * travels in the timestamp field. Many readers leave out rows whose int4 is 24, 28, 33 or one of
 * 100, 110, 111, 115, so writing those values changes what the list, history and count queries
 * return.
 */
package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.asset.GiftItem;
import com.torleto.client.model.comment.ChatMessageData;
import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.model.param.OrderParamInfo;
import com.torleto.client.platform.im.ImMessageHelper;
import com.torleto.client.config2.ResponseParser;
import com.torleto.client.tools.MessageTypes;
import com.torleto.client.vip.ChatCache;
import com.torleto.jtycore.R;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.SessionCache;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Holds no state of its own; it extends SessionCache only to reach getSessionClient and
 * closeQuietly, which every method calls unqualified.
 */
public class MessageDao extends SessionCache {
    /**
     * Returns the row id on success and 0 when an update matched no row. Example: with an empty
     * title and timestamp 0 the row is inserted and timestamp becomes the new id; with title "k"
     * already present every row whose int16 is "k" is overwritten and the unchanged timestamp is
     * returned.
     */
    public static long saveMessage(ChatMessageData chatMessageData) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("data1", chatMessageData.sessionKey);
        contentValues.put("int1", chatMessageData.toUid);
        // content, replayProfit, mediaInfo, remoteExt and localExt are only put when present, so
        // on an update a null or zero value leaves the stored column as it was instead of clearing
        // it.
        if (chatMessageData.content != null)
            contentValues.put("data2", chatMessageData.content);
        contentValues.put("int2", chatMessageData.sendStatus);
        contentValues.put("int4", chatMessageData.callState);
        contentValues.put("int3", chatMessageData.bizType);
        contentValues.put("int5", chatMessageData.retryCount);
        contentValues.put("text1", chatMessageData.mediaUrl);
        // A negative or zero lastPosition is stored as 0.
        contentValues.put("data4", chatMessageData.lastPosition > 0 ? chatMessageData.lastPosition : 0L);
        // data3 falls back to the current time in seconds; fillMessageFull reads it back into
        // duration, and loadProfitList, loadRecentPlain and sortMessages treat it as a seconds
        // timestamp.
        contentValues.put("data3", chatMessageData.duration > 0 ? chatMessageData.duration : DateUtils.currentTimeSeconds());
        contentValues.put("int6", chatMessageData.unreadCount);
        contentValues.put("int7", chatMessageData.msgType.getValue());
        contentValues.put("int8", chatMessageData.sessionType.getValue());
        // A null extraText is stored as an empty string, so fillMessageFull returns "" for it, not
        // null.
        contentValues.put("blob3", chatMessageData.extraText == null ? "" : chatMessageData.extraText);
        contentValues.put("int9", chatMessageData.price);
        contentValues.put("int10", chatMessageData.blId);
        contentValues.put("int11", chatMessageData.blType);
        if (chatMessageData.replayProfit > 0)
            contentValues.put("text3", chatMessageData.replayProfit);
        contentValues.put("int15", chatMessageData.amount);
        contentValues.put("int16", chatMessageData.title);
        contentValues.put("text2", chatMessageData.subtitle);
        contentValues.put("int17", chatMessageData.errorCode);
        if (chatMessageData.mediaInfo != null)
            contentValues.put("blob1", chatMessageData.mediaInfo.toString());
        if (chatMessageData.remoteExt != null)
            contentValues.put("blob2", chatMessageData.toRemoteJson());
        if (chatMessageData.localExt != null)
            contentValues.put("blob4", chatMessageData.toLocalJson());
        // Without a title the row is addressed by its id, otherwise by the title column
        if (StringUtils.isEmptySafe(chatMessageData.title)) {
            // A positive timestamp is taken as an existing row id; when the update touches no row
            // the method returns 0 and does not fall back to inserting.
            if (chatMessageData.timestamp > 0) {
                if (getSessionClient().updateRows("dtable1_4", contentValues,
                        "id=?", new String[]{String.valueOf(chatMessageData.timestamp)}) > 0)
                    return chatMessageData.timestamp;
                return 0;
            }
            chatMessageData.timestamp = getSessionClient().insertRow("dtable1_4", contentValues);
            return chatMessageData.timestamp;
        }
        // All columns are fetched only to test whether a row with this title exists.
        Cursor cursor = getSessionClient().query("dtable1_4", (String[]) null,
                "int16=?", new String[]{chatMessageData.title});
        if (cursor != null && cursor.getCount() > 0) {
            // The cursor is closed before the update so it is not held open across the write.
            closeQuietly(cursor);
            if (getSessionClient().updateRows("dtable1_4", contentValues,
                    "int16=?", new String[]{chatMessageData.title}) > 0)
                return chatMessageData.timestamp;
            return 0;
        }
        closeQuietly(cursor);
        chatMessageData.timestamp = getSessionClient().insertRow("dtable1_4", contentValues);
        return chatMessageData.timestamp;
    }

    /**
     * Writes a placeholder row for chat chatId: int2 7, int4 28, empty text1, the current time in
     * data3 and a fresh random UUID as data1 so it cannot match an existing session key. Returns
     * the new row id. loadMessagesBefore, loadGiftList and loadProfitList skip int4 28, so the
     * placeholder keeps the chat in the session list without adding a history item.
     */
    public static long insertEmptyMessage(long chatId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("int2", 7);
        contentValues.put("int4", 28);
        contentValues.put("text1", "");
        contentValues.put("data3", DateUtils.currentTimeSeconds());
        // int7 is written as a string here; fillMessageFull reads int7 as a string and hands it to
        // ImMessageHelper.parseMsgType.
        contentValues.put("int7", "text");
        contentValues.put("int1", chatId);
        contentValues.put("int6", 0);
        contentValues.put("int3", 1);
        contentValues.put("data1", UUID.randomUUID().toString());
        return getSessionClient().insertRow("dtable1_4", contentValues);
    }

    /**
     * Writes content into data1, the column saveMessage fills from sessionKey and that
     * findChatIdByData, existsByCode and the data1 updates search on. Returns true when a row with
     * that id changed.
     */
    public static boolean updateContentById(long id, String content) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("data1", content);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("id");
        stringBuilder.append("=? ");
        boolean updated = getSessionClient().updateRows("dtable1_4", contentValues,
                stringBuilder.toString(), new String[]{String.valueOf(id)}) > 0;
        stringBuilder.setLength(0);
        return updated;
    }

    /**
     * Only a row with this id, int6 equal to 0 and a status different from sendStatus is changed,
     * so a repeated call with the same status returns false. data3 is refreshed only when
     * sendStatus is 1 and lastTimeStamp is positive; for example status 1 with 500 writes 500 into
     * data3, status 2 with 500 leaves data3 untouched.
     */
    public static boolean updateStatusAndTime(long id, int sendStatus, long lastTimeStamp) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("int2", sendStatus);
        if (sendStatus == 1 && lastTimeStamp > 0)
            contentValues.put("data3", lastTimeStamp);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("id");
        stringBuilder.append("=? and ");
        stringBuilder.append("int6");
        stringBuilder.append("=0 and ");
        stringBuilder.append("int2");
        stringBuilder.append("<>?");
        boolean updated = getSessionClient().updateRows("dtable1_4", contentValues, stringBuilder.toString(), new String[]{String.valueOf(id), String.valueOf(sendStatus)}) > 0;
        stringBuilder.setLength(0);
        return updated;
    }

    /**
     * The id argument is matched against int1 (the chat) and msgId against data1, among rows with
     * int6 0 and int2 other than 3. The row id found is kept in chatId; a row whose int4 is 34, 35
     * or 36 is deleted through deleteChat, any other is set to int2 3. Returns false when no such
     * row exists.
     */
    public static boolean updateTextToPrivateRead(long id, String msgId) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("int6");
        stringBuilder.append("=0 and ");
        stringBuilder.append("int2");
        stringBuilder.append("<>3 and ");
        stringBuilder.append("int1");
        stringBuilder.append("=? and ");
        stringBuilder.append("data1");
        stringBuilder.append("=?");
        Cursor cursor = getSessionClient().query("dtable1_4", new String[]{"id", "int4", "blob1"},
                stringBuilder.toString(), new String[]{String.valueOf(id), msgId});
        long chatId = 0;
        int chatType = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                chatId = cursor.getLong(0);
                // int4 is read as text and parsed with 0 as the default, so a NULL column counts
                // as type 0.
                chatType = StringUtils.parseIntegerOr(cursor.getString(1), 0);
            }
            closeQuietly(cursor);
        }
        if (chatId > 0) {
            if (chatType == 34 || chatType == 35
                    || chatType == 36) {
                MessageDao.deleteChat(chatId);
                return true;
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("int2", 3);
            // The same selection string and arguments are reused, which is why the builder is only
            // cleared after this update.
            boolean updated = getSessionClient().updateRows("dtable1_4", contentValues, stringBuilder.toString(), new String[]{String.valueOf(id), msgId}) > 0;
            stringBuilder.setLength(0);
            return updated;
        }
        return false;
    }

    /**
     * Same write as updateFlagById but without the int4 118 restriction.
     */
    public static boolean updateExtraFlagById(Long id, int flag) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("int5", flag);
        boolean updated = getSessionClient().updateRows("dtable1_4", contentValues,
                "id=?", new String[]{String.valueOf(id)}) > 0;
        return updated;
    }

    /**
     * Rewrites int3 on every row of the chat; loadSessionList splits chats on int3 greater than 0
     * or equal to 0, so this moves the chat between the loadChatList and loadRecentList results.
     */
    public static boolean updateFlag3ByChat(long id, int flag) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("int3", flag);
        boolean updated = getSessionClient().updateRows("dtable1_4", contentValues,
                "int1=?", new String[]{String.valueOf(id)}) > 0;
        return updated;
    }

    /**
     * ids is pasted into the in() list as given, for example "3,5,8" gives "id in(3,5,8)". Only
     * rows with int6 0 and int2 0 change. Null or empty ids returns false without touching the
     * table.
     */
    public static boolean updateStatusByIds(String ids, int status) {
        if (ids == null || "".equals(ids))
            return false;
        ContentValues contentValues = new ContentValues();
        contentValues.put("int2", status);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("int6");
        stringBuilder.append("=0 and ");
        stringBuilder.append("int2");
        stringBuilder.append("=0 and ");
        stringBuilder.append("id");
        stringBuilder.append(" in(").append(ids).append(")");
        boolean updated = getSessionClient().updateRows("dtable1_4", contentValues, stringBuilder.toString(), null) > 0;
        stringBuilder.setLength(0);
        return updated;
    }

    /**
     * Moves every row with int2 0 to int2 4, the status that loadPendingMessages and
     * loadRecentPlain select.
     */
    public static boolean markPendingAsFailed() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("int2", 4);
        return getSessionClient().updateRows("dtable1_4", contentValues,
                "int2=?", new String[]{"0"}) > 0;
    }

    /**
     * Sets int2 to 6 when sent is true and to 5 otherwise on all rows of the chat except int4 24.
     * Since the unread counts and loadSessionList's data_count count int2 5, passing false makes
     * every row count and true clears them; countValidMessages for the chat drops to 0 afterwards.
     */
    public static boolean updateStatusByChat(long chatId, boolean sent) {
        StringBuilder stringBuilder = new StringBuilder();
        if (chatId <= 0)
            return false;
        stringBuilder.append("int1").append("=? and ").append("int4").append("<>24");
        ContentValues contentValues = new ContentValues();
        contentValues.put("int2", sent ? 6 : 5);
        return getSessionClient().updateRows("dtable1_4", contentValues, stringBuilder.toString(), new String[]{String.valueOf(chatId)}) > 0;
    }

    /**
     * Type 0 overwrites blob1 with mediaInfo.toString(). Any other type reads the stored blob1,
     * copies only url and thumbUrl onto it and writes it back, so other stored media fields
     * survive; when there is no row or parseMedia yields null, the given mediaInfo is written
     * whole. The recursive call always passes 0, so it goes only one level deep.
     */
    public static boolean saveMessageExtra(long id, MediaInfo mediaInfo, int type) {
        if (type == 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("blob1", mediaInfo.toString());
            return getSessionClient().updateRows("dtable1_4", contentValues,
                    "id=?", new String[]{String.valueOf(id)}) > 0;
        }
        MediaInfo mediaInfoOld = null;
        Cursor cursor = getSessionClient().query("dtable1_4", new String[]{"blob1"},
                "id=?", new String[]{String.valueOf(id)});
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                mediaInfoOld = MediaInfo.parseMedia(cursor.getString(0));
            }
            closeQuietly(cursor);
        }
        if (mediaInfoOld != null) {
            mediaInfoOld.url = mediaInfo.url;
            mediaInfoOld.thumbUrl = mediaInfo.thumbUrl;
            return saveMessageExtra(id, mediaInfoOld, 0);
        }
        return saveMessageExtra(id, mediaInfo, 0);
    }


    /**
     * Deletes the single row with this id through deleteChatMessages and removeMessage with both
     * flags false.
     */
    public static boolean deleteChat(long id) {
        return deleteChatMessages(id, false);
    }

    public static boolean deleteChatMessages(long chatId, boolean keepAsEmpty) {
        return removeMessage(chatId, keepAsEmpty, false);
    }

    /**
     * With keepAsEmpty false the row is simply deleted. With keepAsEmpty true the row becomes a
     * placeholder in place: int2 7, empty text1, the current time, and int4 28, or 33 when
     * forceDelete is set; 33 rows are left out of loadSessionList, findLastHiddenMessage,
     * loadMessagesBefore and the gift and profit lists. Returns true when a row was deleted or
     * updated.
     */
    public static boolean removeMessage(long chatId, boolean keepAsEmpty, boolean forceDelete) {
        if (keepAsEmpty) {
            // A row that is already a 28 placeholder is deleted here, so the update below then
            // matches no row and the method returns false.
            if (!forceDelete)
                getSessionClient().deleteRows("dtable1_4", "id=? and int4=28", new String[]{String.valueOf(chatId)});
            ContentValues contentValues = new ContentValues();
            contentValues.put("int2", 7);
            contentValues.put("int4", forceDelete ? 33 : 28);
            contentValues.put("text1", "");
            contentValues.put("data3", DateUtils.currentTimeSeconds());
            return getSessionClient().updateRows("dtable1_4", contentValues,
                    "id=?", new String[]{String.valueOf(chatId)}) > 0;
        } else {
            return getSessionClient().deleteRows("dtable1_4",
                    "id=?", new String[]{String.valueOf(chatId)}) > 0;
        }
    }

    public static boolean deleteMessagesOfChat(long chatId) {
        return deleteMessagesOfChatLocal(chatId, false);
    }

    /**
     * Deletes every row of chat uid except int4 24 and can add a fresh placeholder afterwards; the
     * result reflects only the delete.
     */
    public static boolean deleteMessagesOfChatLocal(long uid, boolean insertEmpty) {
        boolean deleted = false;
        // 73 is the toUid that findLastHiddenMessage gives the combined entry for int3 0 chats, so
        // deleting "chat 73" removes all int3 0 rows except those of chat 70.
        if (uid == 73L) {
            deleted = getSessionClient().deleteRows("dtable1_4", "int3=0 and int1<>70", null) > 0;
            return deleted;
        }
        deleted = getSessionClient().deleteRows("dtable1_4", "int1=" + uid + " and int4<>24", null) > 0;
        if (insertEmpty)
            insertEmptyMessage(uid);
        return deleted;
    }

    /**
     * Removes every int4 24 row, the type that most readers here already exclude.
     */
    public static boolean deleteEmptyMessages() {
        return getSessionClient().deleteRows("dtable1_4", "int4=?", new String[]{"24"}) > 0;
    }

    /**
     * Fills everything but mediaInfo, which is left unset.
     */
    private static boolean fillMessage(ChatMessageData chatMessageData, Cursor cursor) {
        return fillMessageFull(chatMessageData, cursor, false);
    }

    /**
     * Needs a cursor positioned on a row that has every column, as the null projections and select
     * * queries here give, because each column is found by name. Returns false, and the caller
     * drops the row, when the id is 0 or below. The object must be new, since fields not read here
     * keep their earlier values.
     */
    private static boolean fillMessageFull(ChatMessageData chatMessageData, Cursor cursor, boolean fillCompletely) {
        chatMessageData.timestamp = cursor.getLong(cursor.getColumnIndex("id"));
        if (chatMessageData.timestamp <= 0)
            return false;
        chatMessageData.bizType = cursor.getInt(cursor.getColumnIndex("int3"));
        chatMessageData.sessionKey = cursor.getString(cursor.getColumnIndex("data1"));
        chatMessageData.content = cursor.getString(cursor.getColumnIndex("data2"));
        chatMessageData.toUid = cursor.getLong(cursor.getColumnIndex("int1"));
        chatMessageData.sendStatus = cursor.getInt(cursor.getColumnIndex("int2"));
        chatMessageData.mediaUrl = cursor.getString(cursor.getColumnIndex("text1"));
        chatMessageData.duration = cursor.getLong(cursor.getColumnIndex("data3"));
        chatMessageData.unreadCount = cursor.getInt(cursor.getColumnIndex("int6"));
        // int4 and int5 are parsed from text with a 0 default, so NULL columns become 0.
        chatMessageData.callState = StringUtils.parseIntegerOr(
                cursor.getString(cursor.getColumnIndex("int4")), 0);
        chatMessageData.retryCount = StringUtils.parseIntegerOr(
                cursor.getString(cursor.getColumnIndex("int5")), 0);
        chatMessageData.lastPosition = StringUtils.parseLong(
                cursor.getString(cursor.getColumnIndex("data4")));
        // data5 and data6 are read only for callState 34, 35 and 36, the same types
        // updateTextToPrivateRead deletes instead of marking.
        if (chatMessageData.callState == 34
                || chatMessageData.callState == 35
                || chatMessageData.callState == 36) {
            chatMessageData.uploadStatus = StringUtils.parseInteger(
                    cursor.getString(cursor.getColumnIndex("data5")));
            chatMessageData.downloadStatus = StringUtils.parseInteger(
                    cursor.getString(cursor.getColumnIndex("data6")));
        }
        if (chatMessageData.mediaUrl != null) {
            // For chats where UserSession.isSpecialUser is true, each CRLF pair in mediaUrl
            // becomes two newlines.
            if (UserSession.isSpecialUser(chatMessageData.toUid))
                chatMessageData.mediaUrl = chatMessageData.mediaUrl.replace("\r\n", "\n\n");
        }
        // displayMode starts as 1 for an int6 1 row in status 5; loadSessionList overwrites it
        // with the chat's count and loadChatList sets the combined entry's value from
        // countUnreadSession.
        if (chatMessageData.unreadCount == 1
                && chatMessageData.sendStatus == 5)
            chatMessageData.displayMode = 1;
        // blob1 is parsed only when asked, so the session and 111/110 list loaders return objects
        // without mediaInfo while the chat history, pending and gift loaders include it.
        if (fillCompletely)
            chatMessageData.mediaInfo = MediaInfo.parseMedia(
                    cursor.getString(cursor.getColumnIndex("blob1")));
        chatMessageData.parseRemoteExt(cursor.getString(cursor.getColumnIndex("blob2")));
        chatMessageData.parseLocalExt(cursor.getString(cursor.getColumnIndex("blob4")));
        chatMessageData.sessionType = SessionTypeEnum.typeOfValue(
                cursor.getInt(cursor.getColumnIndex("int8")));
        chatMessageData.msgType = ImMessageHelper.parseMsgType(
                cursor.getString(cursor.getColumnIndex("int7")));
        chatMessageData.extraText = cursor.getString(cursor.getColumnIndex("blob3"));
        chatMessageData.price = cursor.getInt(cursor.getColumnIndex("int9"));
        chatMessageData.replayProfit = StringUtils.parseFloatOr(cursor.getString(cursor.getColumnIndex("text3")), 0f);
        chatMessageData.amount = StringUtils.parseDoubleOr(cursor.getString(cursor.getColumnIndex("int15")), 0.0);
        chatMessageData.title = cursor.getString(cursor.getColumnIndex("int16"));
        chatMessageData.subtitle = cursor.getString(cursor.getColumnIndex("text2"));
        chatMessageData.errorCode = StringUtils.parseIntegerOr(
                cursor.getString(cursor.getColumnIndex("int17")), 0);
        // parseReplayInfo runs after every column has been copied into the object.
        chatMessageData.parseReplayInfo();
        return true;
    }

    public static ChatMessageData findMessage(long id) {
        return findMessageWithBlob(id, false);
    }

    /**
     * Returns null when no row has this id or its id is 0 or below; withMedia decides whether
     * blob1 is parsed.
     */
    public static ChatMessageData findMessageWithBlob(long id, boolean withMedia) {
        Cursor cursor = getSessionClient().query("dtable1_4", (String[]) null,
                "id=?", new String[]{String.valueOf(id)});
        ChatMessageData chatMessageData = null;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                ChatMessageData dataTemp = new ChatMessageData();
                if (fillMessageFull(dataTemp, cursor, withMedia))
                    chatMessageData = dataTemp;
            }
            closeQuietly(cursor);
        }
        return chatMessageData;
    }

    /**
     * Returns the row id of the first row whose data1 equals data, or 0 when none matches or the
     * cursor is null.
     */
    public static long findChatIdByData(String data) {
        Cursor cursor = getSessionClient().query("dtable1_4", new String[]{"id"},
                "data1=?", new String[]{data});
        long id = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst())
                id = cursor.getLong(0);
            closeQuietly(cursor);
        }
        return id;
    }

    public static boolean existsType114ByChat(long chatId, int status) {
        return existsByChatAndType(chatId, 114, status);
    }

    /**
     * msgType is matched against int4 and status against int5; true when the first matching row
     * has a positive id.
     */
    public static boolean existsByChatAndType(long chatId, int msgType, int status) {
        Cursor cursor = getSessionClient().query("dtable1_4", new String[]{"id"},
                "int1=? and int4=? and int5=?", new String[]{String.valueOf(chatId), String.valueOf(msgType),
                        String.valueOf(status)});
        long id = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst())
                id = cursor.getLong(0);
            closeQuietly(cursor);
        }
        return id > 0;
    }

    /**
     * Takes the int3 above 0 chats, adds one combined entry for all int3 0 rows whose displayMode
     * carries their status-5 count, then sorts everything with sortMessages.
     */
    public static ArrayList<ChatMessageData> loadChatList() {
        ArrayList<ChatMessageData> chatMessageDatas = loadSessionList(1);
        ChatMessageData chatMessageData = findLastHiddenMessage();
        if (chatMessageData != null) {
            chatMessageData.displayMode = countUnreadSession();
            chatMessageDatas.add(chatMessageData);
        }
        sortMessages(chatMessageDatas);
        return chatMessageDatas;
    }

    /**
     * Counts rows with int2 5 and int4 111; markClosedSessions resets these to 6, which brings
     * this count to 0.
     */
    public static int countSessionMessages() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("int2");
        stringBuilder.append("=");
        stringBuilder.append("5 and ");
        stringBuilder.append("int4");
        stringBuilder.append("=111");
        Cursor cursor = getSessionClient().queryLimited("dtable1_4", new String[]{"count(*)"},
                stringBuilder.toString(), null, null, null, null);
        int count = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst())
                count = cursor.getInt(0);
            closeQuietly(cursor);
        }
        stringBuilder.setLength(0);
        return count;
    }

    public static boolean markClosedSessions() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("int2", 6);
        boolean updated = getSessionClient().updateRows("dtable1_4", contentValues,
                "int4=?", new String[]{String.valueOf(111)}) > 0;
        return updated;
    }

    /**
     * Returns int4 111 rows newest first. A positive beforeId pages backwards with id below it; a
     * positive limit becomes the SQL limit "0,limit", and 0 returns every row. Example: beforeId
     * 500 and limit 20 give at most the 20 highest ids below 500.
     */
    public static ArrayList<ChatMessageData> loadHistoryType111(long beforeId, int limit) {
        ArrayList<ChatMessageData> chatMessageDatas = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("int4");
        stringBuilder.append("=?");
        if (beforeId > 0)
            stringBuilder.append(" and ").append("id").append("<").append(beforeId);
        Cursor cursor = getSessionClient().queryFull("dtable1_4", null,
                stringBuilder.toString(), new String[]{"111"}, null, null,
                "id DESC ", limit > 0 ? "0," + limit : null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    ChatMessageData chatMessageData = new ChatMessageData();
                    if (fillMessageFull(chatMessageData, cursor, false))
                        chatMessageDatas.add(chatMessageData);
                } while (cursor.moveToNext());
            }
            closeQuietly(cursor);
        }
        stringBuilder.setLength(0);
        return chatMessageDatas;
    }

    /**
     * Same paging as loadHistoryType111 for int4 110 rows, with orderId as the id bound.
     */
    public static ArrayList<ChatMessageData> loadHistoryType110(long orderId, int numbers) {
        ArrayList<ChatMessageData> chatMessageDatas = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("int4");
        stringBuilder.append("=?");
        if (orderId > 0)
            stringBuilder.append(" and ").append("id").append("<").append(orderId);
        Cursor cursor = getSessionClient().queryFull("dtable1_4", null,
                stringBuilder.toString(), new String[]{"110"}, null, null,
                "id DESC ", numbers > 0 ? "0," + numbers : null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    ChatMessageData chatMessageData = new ChatMessageData();
                    if (fillMessageFull(chatMessageData, cursor, false))
                        chatMessageDatas.add(chatMessageData);
                } while (cursor.moveToNext());
            }
            closeQuietly(cursor);
        }
        stringBuilder.setLength(0);
        return chatMessageDatas;
    }

    // Latest message of every chat, joined with the count of its messages in status 5
    public static ArrayList<ChatMessageData> loadSessionList(int sessionType) {
        // sessionType above 0 selects int3 above 0, otherwise int3 equal to 0. t_1 groups by int1
        // with max(id) as its only aggregate, and SQLite then takes the bare columns from the row
        // holding that maximum, giving one latest row per chat. t_2 counts each chat's int2 5
        // rows, and the LEFT JOIN keeps chats that have none.
        StringBuilder stringBuilder = new StringBuilder();
        ArrayList<ChatMessageData> result = new ArrayList<>();
        stringBuilder.append("select t_2.data_count,t_1.* from (SELECT max(");
        stringBuilder.append("id").append("),* FROM ").append("dtable1_4").append(" where ");
        if (sessionType > 0)
            stringBuilder.append("int3").append(">0 and ");
        else
            stringBuilder.append("int3").append("=0 and ");
        // A chat whose latest rows are all of the excluded types has no row in t_1 and drops out
        // of the list.
        stringBuilder.append("int4 not in(24,100,110,111,115) and ").append("int4").append("<>33 ");
        stringBuilder.append(" group by ").append("int1");
        stringBuilder.append(" order by '");
        stringBuilder.append("id").append("' DESC) as t_1 ");
        stringBuilder.append(" LEFT JOIN (select ").append("int1").append(",count(*) as data_count from ").append("dtable1_4").append(" where ");
        if (sessionType > 0)
            stringBuilder.append("int3").append(">0 and ");
        else
            stringBuilder.append("int3").append("=0 and ");
        // 115 is not excluded here, so updated 115 rows still add to a chat's count even though
        // they can never be the row shown.
        stringBuilder.append("int4 not in(24,100,110,111) and ")
                .append("int4").append("<>33 and ");
        stringBuilder.append("int2").append("=5 group by ").append("int1").append(") as t_2 on t_1.")
                .append("int1").append("=t_2.").append("int1");
        Cursor cursor = getSessionClient().rawQueryWithoutArgs(stringBuilder.toString());
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    ChatMessageData chatMessageData = new ChatMessageData();
                    if (fillMessage(chatMessageData, cursor)) {
                        // data_count is parsed with 0 as the default, covering chats that the LEFT
                        // JOIN left without a count.
                        chatMessageData.displayMode = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("data_count")), 0);
                        result.add(chatMessageData);
                    }
                } while (cursor.moveToNext());
            }
            closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Counts int2 5 rows across all chats, leaving out int4 24, 100, 110 and 111.
     */
    public static int countUnprocessed() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("int4").append(" not in(").append("24,100,110,111").append(") and ");
        stringBuilder.append("int2").append("=").append("5");
        Cursor cursor = getSessionClient().queryLimited("dtable1_4", new String[]{"count(*) as cc"},
                stringBuilder.toString(), null, null, null, null);
        int count = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst())
                count = cursor.getInt(0);
            closeQuietly(cursor);
        }
        stringBuilder.setLength(0);
        return count;
    }

    /**
     * Sorted int3 0 chats only, without the combined entry loadChatList adds.
     */
    public static ArrayList<ChatMessageData> loadRecentList() {
        ArrayList<ChatMessageData> chatMessageDatas = loadSessionList(0);
        sortMessages(chatMessageDatas);
        return chatMessageDatas;
    }

    /**
     * Finds the newest int3 0 row of any chat and turns it into one combined entry: the real chat
     * id moves into serverMsgId and toUid becomes 73. Returns null when no such row exists.
     */
    public static ChatMessageData findLastHiddenMessage() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("select * from ").append("dtable1_4").append(" where ");
        stringBuilder.append("int3").append("=").append(0).append(" and ");
        stringBuilder.append("int4 not in(24,33,110,111,115) ");
        stringBuilder.append(" order by ").append("id").append(" DESC limit 1");
        Cursor cursor = getSessionClient().rawQueryWithoutArgs(stringBuilder.toString());
        ChatMessageData chatMessageData = null;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                ChatMessageData data = new ChatMessageData();
                if (fillMessage(data, cursor)) {
                    data.serverMsgId = data.toUid;
                    data.toUid = 73L;
                    chatMessageData = data;
                }
            }
            closeQuietly(cursor);
        }
        stringBuilder.setLength(0);
        return chatMessageData;
    }

    /**
     * Returns the newest row of one chat outside the listed int4 types, or null when there is
     * none.
     */
    public static ChatMessageData findLatestMessageOfChat(long chatId) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("select * from ").append("dtable1_4").append(" where ");
        stringBuilder.append("int1").append("=").append(chatId).append(" and ");
        stringBuilder.append("int4 not in(24,33,110,111,115) ");
        stringBuilder.append(" order by ").append("id").append(" DESC limit 1");
        Cursor cursor = getSessionClient().rawQueryWithoutArgs(stringBuilder.toString());
        ChatMessageData chatMessageData = null;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                ChatMessageData data = new ChatMessageData();
                if (fillMessage(data, cursor)) {
                    data.toUid = chatId;
                    chatMessageData = data;
                }
            }
            closeQuietly(cursor);
        }
        stringBuilder.setLength(0);
        return chatMessageData;
    }

    /**
     * Sums int3 over the chat's rows whose int3 is above 0; -1 is returned only when no cursor row
     * came back.
     */
    public static int sumOrderCount(long uid) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("int1").append("=? and ");
        stringBuilder.append("int3").append(">?");
        Cursor cursor = getSessionClient().queryLimited("dtable1_4", new String[]{"sum(int3)"},
                stringBuilder.toString(), new String[]{String.valueOf(uid), "0"}, null, null, null);
        int count = -1;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst())
                count = cursor.getInt(0);
            closeQuietly(cursor);
        }
        stringBuilder.setLength(0);
        return count;
    }

    /**
     * Counts int2 5 rows among int3 0 chats, excluding int4 24; loadChatList stores this on the
     * combined entry.
     */
    public static int countUnreadSession() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("int2");
        stringBuilder.append("=").append("5 and ");
        stringBuilder.append("int4");
        stringBuilder.append("<>24 and ");
        stringBuilder.append("int3");
        stringBuilder.append("=").append(0);
        Cursor cursor = getSessionClient().queryLimited("dtable1_4", new String[]{"count(*)"}, stringBuilder.toString(), null, null, null, null);
        int count = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst())
                count = cursor.getInt(0);
            closeQuietly(cursor);
        }
        stringBuilder.setLength(0);
        return count;
    }

    /**
     * Counts int2 5 rows of int4 110; markType110Closed sets them to 6.
     */
    public static int countType110() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("int2");
        stringBuilder.append("=").append("5 and ");
        stringBuilder.append("int4");
        stringBuilder.append("=110");
        Cursor cursor = getSessionClient().queryLimited("dtable1_4", new String[]{"count(*)"}, stringBuilder.toString(), null, null, null, null);
        int count = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst())
                count = cursor.getInt(0);
            closeQuietly(cursor);
        }
        stringBuilder.setLength(0);
        return count;
    }

    public static boolean markType110Closed() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("int2", 6);
        boolean updated = getSessionClient().updateRows("dtable1_4", contentValues,
                "int4=?", new String[]{String.valueOf(110)}) > 0;
        return updated;
    }


    /**
     * Returns 0 without querying for a chatId of 0 or below; otherwise counts the chat's int2 5
     * rows except int4 24.
     */
    public static int countValidMessages(long chatId) {
        StringBuilder stringBuilder = new StringBuilder();
        if (chatId <= 0)
            return 0;
        stringBuilder.append("int1");
        stringBuilder.append("=").append(chatId).append(" and ");
        stringBuilder.append("int4");
        stringBuilder.append("<>24 and ");
        stringBuilder.append("int2");
        stringBuilder.append("=").append("5");
        Cursor cursor = getSessionClient().queryLimited("dtable1_4", new String[]{"count(*) as cc"}, stringBuilder.toString(), null, null, null, null);
        int count = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst())
                count = cursor.getInt(0);
            closeQuietly(cursor);
        }
        stringBuilder.setLength(0);
        return count;
    }

    /**
     * First page of a chat's history, with no id bound.
     */
    public static ArrayList<ChatMessageData> loadMessagesByChat(long chatId, int limit) {
        return loadMessagesBefore(chatId, 0L, limit);
    }

    /**
     * The query takes the newest limit rows below beforeId in id DESC order, and the loop walks
     * the cursor from last to first, so the list comes back oldest first. Example: ids 1 to 10
     * with limit 3 select 10, 9, 8 and return 8, 9, 10. Placeholder types 28 and 33 are left out,
     * and blob1 is parsed.
     */
    public static ArrayList<ChatMessageData> loadMessagesBefore(long chatId, long beforeId, int limit) {
        ArrayList<ChatMessageData> chatMessageDatas = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("int1");
        stringBuilder.append("='").append(chatId).append("' and ");
        stringBuilder.append("int4 not in(24,100,110,111) and ")
                .append("int4").append("<> 33 and ");
        stringBuilder.append("int4").append("<> 28 ");
        if (beforeId > 0)
            stringBuilder.append(" and ").append("id").append("<").append(beforeId);
        Cursor cursor = getSessionClient().queryFull("dtable1_4", null, stringBuilder.toString(), null, null, null, "id DESC ",
                limit > 0 ? "0," + limit : null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToLast()) {
                do {
                    ChatMessageData chatMessageData = new ChatMessageData();
                    if (fillMessageFull(chatMessageData, cursor, true))
                        chatMessageDatas.add(chatMessageData);
                } while (cursor.moveToPrevious());
            }
            closeQuietly(cursor);
        }
        stringBuilder.setLength(0);
        return chatMessageDatas;
    }

    /**
     * Returns true at once when the chat has an int4 31 row with int5 3 and sessionHasEnded is
     * set; such a row without sessionHasEnded, or a null cursor, gives false. With no such row it
     * counts int4 31 rows with int5 1, returns true when sessionHasEnded is set and that count is
     * positive, and otherwise compares the per-int6 message counts against a threshold.
     */
    public static boolean isPendingSession(long chatId, int isChannelType, boolean sessionHasEnded) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("int1").append("='").append(chatId).append("' and ");
        stringBuilder.append("int4").append("=31 and ");
        stringBuilder.append("int5").append("=3");
        Cursor cursor = getSessionClient().queryFull("dtable1_4", null, stringBuilder.toString(), null, null, null, null, null);
        boolean hasNoClose = false;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                hasNoClose = false;
                if (sessionHasEnded) {
                    closeQuietly(cursor);
                    stringBuilder.setLength(0);
                    return true;
                }

            } else
                hasNoClose = true;
        }
        closeQuietly(cursor);
        if (hasNoClose) {
            stringBuilder.setLength(0);
            stringBuilder.append("int1").append("='").append(chatId).append("' and ");
            stringBuilder.append("int4").append("=31 and ");
            stringBuilder.append("int5").append("=1");
            cursor = getSessionClient().queryFull("dtable1_4", null, stringBuilder.toString(), null, null, null, null, null);
            int count = 0;
            if (cursor != null)
                count = cursor.getCount();
            closeQuietly(cursor);
            if (sessionHasEnded && count > 0)
                return true;
            if (hasNoClose) {
                stringBuilder.setLength(0);
                stringBuilder.append("int1").append("='").append(chatId).append("' and ");
                stringBuilder.append("int4").append("<> 28 and ");
                stringBuilder.append("int4").append("<> 33 and ");
                stringBuilder.append("int4").append("<> 24 and ( ");
                stringBuilder.append("int6").append("=0 or ");
                stringBuilder.append("int6").append("=1)");
                // Groups the chat's rows by int6, keeping only int6 0 and 1, so the cursor holds
                // at most two count rows.
                cursor = getSessionClient().queryLimited("dtable1_4", new String[]{"count(*)"}, stringBuilder.toString(), null, "int6", null, null);
                // Both the int6=0 and the int6=1 groups must exceed the threshold
                if (cursor != null && cursor.getCount() >= 2 && cursor.moveToFirst()) {
                    int messageCountS = cursor.getInt(0);
                    // Example: isChannelType 3 with one int5 1 row gives a threshold of 3 * (1 +
                    // 1) = 6, so groups of 7 and 9 return true while 7 and 6 return false;
                    // isChannelType 0 only needs one row in each group. The test is the same for
                    // both groups, so their order in the cursor does not matter.
                    int messageCountR = isChannelType * (count + 1);
                    if (messageCountS > messageCountR && cursor.moveToNext() && cursor.getInt(0) > messageCountR)
                        hasNoClose = true;
                    else
                        hasNoClose = false;
                } else
                    hasNoClose = false;
                closeQuietly(cursor);
            }
        }
        stringBuilder.setLength(0);
        return hasNoClose;
    }

    /**
     * Returns true when the query ran and found no int4 31 row with int5 2 for the chat, and false
     * when such a row exists or the cursor is null.
     */
    public static boolean hasHistoryMarker(long chatId) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("int1").append("='").append(chatId).append("' and ");
        stringBuilder.append("int4").append("=31 and ");
        stringBuilder.append("int5").append("=2");
        Cursor cursor = getSessionClient().queryFull("dtable1_4", null, stringBuilder.toString(), null, null, null, null, null);
        boolean hasNoClose = cursor != null && cursor.getCount() <= 0;
        closeQuietly(cursor);
        stringBuilder.setLength(0);
        return hasNoClose;
    }

    /**
     * Loads every int2 4 row except int4 24 across all chats with mediaInfo, in the order the
     * query returns them.
     */
    public static ArrayList<ChatMessageData> loadPendingMessages() {
        ArrayList<ChatMessageData> pendingMessages = new ArrayList<>();
        String[] selectionArgs = null;
        Cursor cursor = getSessionClient().queryLimited("dtable1_4", null, "int4<>24 and int2=4", selectionArgs, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    ChatMessageData chatMessageData = new ChatMessageData();
                    if (fillMessageFull(chatMessageData, cursor, true))
                        pendingMessages.add(chatMessageData);
                } while (cursor.moveToNext());
            }
            closeQuietly(cursor);
        }
        return pendingMessages;
    }

    /**
     * Counts the chat's rows except int4 24 by fetching them and reading the cursor's row count; a
     * positive lastMessageId keeps only ids below it.
     */
    public static int countChatMessages(long chatId, long lastMessageId) {
        String selection = "int4<>24 and int1='" + chatId + "'";
        if (lastMessageId > 0)
            selection += " and id<" + lastMessageId;
        Cursor cursor = getSessionClient().queryFull("dtable1_4", null,
                selection, null, null, null, "id DESC ", null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            closeQuietly(cursor);
        }
        return count;
    }

    /**
     * True when any row has data1 equal to data; an exception from the query is caught and leaves
     * the result false.
     */
    public static boolean findByData(String data) {
        boolean result = false;
        Cursor cursor;
        try {
            cursor = getSessionClient().query("dtable1_4", new String[]{"id"},
                    "data1=?", new String[]{data});
            if (cursor.getCount() > 0 && cursor.moveToFirst())
                result = true;
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Sorts the list in place and returns true; an exception during the sort is logged and gives
     * false.
     */
    public static boolean sortMessages(ArrayList<ChatMessageData> data) {
        try {
            Collections.sort(data, new Comparator<ChatMessageData>() {
                @Override
                public int compare(ChatMessageData c1, ChatMessageData c2) {
                    // Chat 70 and the own chat come first, then by price and time, newest first
                    if (c1.seqId <= 0 && c1.lastAck <= 0) {
                        if (c1.toUid == 70L)
                            return -1;
                        else if (c1.toUid == ChatCache.getInstance().getSelfId() && c2.toUid != 70L)
                            return -1;
                    }
                    if (c2.seqId <= 0 && c2.lastAck <= 0) {
                        if (c2.toUid == 70L)
                            return 1;
                        else if (c2.toUid == ChatCache.getInstance().getSelfId() && c1.toUid != 70L)
                            return 1;
                    }
                    // Higher price sorts first: c1.price 5 against c2.price 3 gives r = 2 and -1,
                    // putting c1 ahead.
                    long r = c1.price - c2.price;
                    if (r > 0)
                        return -1;
                    else if (r < 0)
                        return 1;
                    // duration holds the data3 seconds value, so among equal prices the more
                    // recent entry comes first.
                    r = c1.duration - c2.duration;
                    if (r > 0)
                        return -1;
                    else if (r < 0)
                        return 1;
                    return 0;
                }
            });
            return true;
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return false;
    }

    /**
     * Reads int4 1 rows of chat uid with id above lastId when isFetchList is set, otherwise below
     * it; the ORDER BY and limit text are appended to the selection string itself. Only id, int1,
     * blob1 and blob2 are read, and rows that MessageTypes.isFiltered accepts after parsing blob2
     * are skipped. Returns null, not an empty list, when the cursor is null or empty, and also
     * when any row has an id of 0 or below.
     */
    public static ArrayList<ChatMessageData> loadMessagesAfter(long lastId, long uid, boolean isFetchList, int limit) {
        String direct = "";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("int4").append("=1 and ");
        stringBuilder.append("int1").append("=").append(uid).append(" and ");
        stringBuilder.append("id");
        if (isFetchList) {
            direct = ">";
            stringBuilder.append(direct).append("? ORDER BY '").append("id").append("' ASC ");
        } else {
            direct = "<";
            stringBuilder.append(direct).append("? ORDER BY '").append("id").append("' ASC ");
        }
        stringBuilder.append(" limit ").append(limit);
        Cursor cursor = getSessionClient().query("dtable1_4", new String[]{"id", "int1", "blob1", "blob2"},
                stringBuilder.toString(), new String[]{String.valueOf(lastId)});
        ArrayList<ChatMessageData> messages = null;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                messages = new ArrayList<>(cursor.getCount());
                do {
                    ChatMessageData chatMessageData = new ChatMessageData();
                    chatMessageData.timestamp = cursor.getLong(0);
                    if (chatMessageData.timestamp <= 0)
                        return null;
                    chatMessageData.parseRemoteExt(cursor.getString(cursor.getColumnIndex("blob2")));
                    if (!MessageTypes.isFiltered(chatMessageData)) {
                        chatMessageData.toUid = cursor.getLong(1);
                        chatMessageData.mediaInfo = MediaInfo.parseMedia(cursor.getString(2));
                        messages.add(chatMessageData);
                    }
                } while (cursor.moveToNext());
            }
            closeQuietly(cursor);
        }
        return messages;
    }

    /**
     * Walks the chat's int4 118 rows oldest first, since the id DESC cursor is read from last to
     * first. Each row's extraText JSON must hold a "result" object; rows within 12 hours whose
     * int5 is 0 become gift entries, and a row matching the first entry's giftId only raises that
     * entry's count and adds its id.
     */
    public static List<OrderParamInfo> loadGiftList(long chatId) {
        List<OrderParamInfo> orderParamInfoList = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("int1");
        stringBuilder.append("='").append(chatId).append("' and ");
        stringBuilder.append("int4").append(" in(").append("118").append(") and ");
        stringBuilder.append("int4").append("<> 33 and ");
        stringBuilder.append("int4").append("<> 28 ");
        Cursor cursor = getSessionClient().queryLimited("dtable1_4", null,
                stringBuilder.toString(), null, null, null, "id DESC");
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToLast()) {
                do {
                    ChatMessageData chatMessageData = new ChatMessageData();
                    if (fillMessageFull(chatMessageData, cursor, true)) {
                        JSONObject jsonObject = JsonUtils.parseJsonObject(chatMessageData.extraText);
                        if (jsonObject != null) {
                            jsonObject = JsonUtils.getJsonObject(jsonObject, "result");
                            // Both sides are in seconds; a missing createAt reads as 0, so the row
                            // counts as older than 12 hours and gets flag 2.
                            long currentTime = System.currentTimeMillis() / 1000;
                            // Gifts older than 12 hours are marked with flag 2 instead of being listed
                            if (currentTime - JsonUtils.getLongOr(jsonObject, "createAt", 0L) < 12 * 60 * 60) {
                                if (chatMessageData.retryCount == 0) {
                                    GiftItem giftItem = new GiftItem();
                                    OrderParamInfo orderParamInfo = new OrderParamInfo();
                                    ResponseParser.parseGiftItem(giftItem, JsonUtils.getJsonObject(jsonObject, "giftInfo"));
                                    // Only the first entry is compared: gifts A, B, A give A with
                                    // count 2 and B, while A, B, B give A, B and another B.
                                    if (orderParamInfoList.size() > 0) {
                                        if (orderParamInfoList.size() > 0) {
                                            if (orderParamInfoList.get(0).getProduct().giftId == giftItem.giftId) {
                                                // The prefix increment already stores the new value,
                                                // so the assignment adds one in total.
                                                orderParamInfoList.get(0).getProduct().giftCount = ++orderParamInfoList.get(0).getProduct().giftCount;
                                                orderParamInfoList.get(0).addId(chatMessageData.timestamp);
                                            } else {
                                                giftItem.giftType = 5;
                                                giftItem.giftCount = 1;
                                                orderParamInfo.setProduct(giftItem);
                                                orderParamInfo.setOrderId(JsonUtils.getLongOr(jsonObject, "ordid", 0L));
                                                orderParamInfo.addId(chatMessageData.timestamp);
                                                orderParamInfo.setPrice(JsonUtils.getFloatOr(jsonObject, "profitValue", 0.0F));
                                                orderParamInfoList.add(orderParamInfo);
                                            }
                                        }

                                    } else {
                                        giftItem.giftType = 5;
                                        giftItem.giftCount = 1;
                                        orderParamInfo.setProduct(giftItem);
                                        orderParamInfo.setOrderId(JsonUtils.getLongOr(jsonObject, "ordid", 0L));
                                        orderParamInfo.addId(chatMessageData.timestamp);
                                        orderParamInfo.setPrice(JsonUtils.getFloatOr(jsonObject, "profitValue", 0.0F));
                                        orderParamInfoList.add(orderParamInfo);
                                    }
                                }
                            } else
                                updateFlagById(chatMessageData.timestamp, 2);
                        }
                    }
                } while (cursor.moveToPrevious());
            }
            closeQuietly(cursor);
        }
        stringBuilder.setLength(0);
        return orderParamInfoList;
    }

    /**
     * Changes int5 only when the row with this id has int4 118, so other message types are never
     * touched.
     */
    public static boolean updateFlagById(long messageId, int flag) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("int5", flag);
        return getSessionClient().updateRows("dtable1_4", contentValues,
                "id=? and int4= 118", new String[]{String.valueOf(messageId)}) > 0;
    }

    /**
     * Walks the chat's int4 120 rows oldest first and adds the ones with int5 1 whose data3 time
     * is within 24 hours, carrying the "ordid" from the "result" object. The first row older than
     * 24 hours ends the scan and returns what was collected so far.
     */
    public static List<OrderParamInfo> loadProfitList(long chatId) {
        List<OrderParamInfo> orderParamInfoList = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("int1");
        stringBuilder.append("='").append(chatId).append("' and ");
        stringBuilder.append("int4").append(" in(").append("120").append(") and ");
        stringBuilder.append("int4").append("<> 33 and ");
        stringBuilder.append("int4").append("<> 28 ");
        Cursor cursor = getSessionClient().queryLimited("dtable1_4", null,
                stringBuilder.toString(), null, null, null, "id DESC");
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToLast()) {
                do {
                    ChatMessageData chatMessageData = new ChatMessageData();
                    if (fillMessageFull(chatMessageData, cursor, true)) {
                        JSONObject jsonObject = JsonUtils.parseJsonObject(chatMessageData.extraText);
                        if (jsonObject != null) {
                            jsonObject = JsonUtils.getJsonObject(jsonObject, "result");
                            long currentTime = System.currentTimeMillis() / 1000;
                            if (currentTime - chatMessageData.duration < 24 * 60 * 60) {
                                if (chatMessageData.retryCount == 1) {
                                    OrderParamInfo orderParamInfo = new OrderParamInfo();
                                    orderParamInfo.setOrderId(JsonUtils.getLongOr(jsonObject, "ordid", 0L));
                                    orderParamInfo.addId(chatMessageData.timestamp);
                                    orderParamInfoList.add(orderParamInfo);
                                }
                            } else {
                                closeQuietly(cursor);
                                stringBuilder.setLength(0);
                                return orderParamInfoList;
                            }
                        }
                    }
                } while (cursor.moveToPrevious());
            }
            closeQuietly(cursor);
        }
        stringBuilder.setLength(0);
        return orderParamInfoList;
    }

    /**
     * Deletes the row only when its int4 is 120.
     */
    public static boolean deleteProfitMessage(long messageId) {
        return getSessionClient().deleteRows("dtable1_4",
                "id=? and int4= 120", new String[]{String.valueOf(messageId)}) > 0;
    }

    /**
     * Sets text1 of every row with this data1 to the localized chat_private_read_msg string.
     */
    public static boolean updateTextByPrivateRead(String data) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("text1", UiUtils.getString(R.string.chat_private_read_msg));
        return getSessionClient().updateRows("dtable1_4", contentValues,
                "data1=?", new String[]{data}) > 0;
    }

    /**
     * Keeps the old mediaUrl in text2, writes the new text with int2 6, int4 115 and int5 100052,
     * and mirrors mediaUrl, callState and retryCount on the object. 115 rows are left out of the
     * session list and its preview but still show in loadMessagesBefore.
     */
    public static boolean updateMessageText(ChatMessageData chatMessageData, String text) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("text2", chatMessageData.mediaUrl);
        contentValues.put("int2", 6);
        contentValues.put("text1", text);
        contentValues.put("int4", 115);
        contentValues.put("int5", 100052);
        chatMessageData.mediaUrl = text;
        chatMessageData.callState = 115;
        chatMessageData.retryCount = 100052;
        boolean r = getSessionClient().updateRows("dtable1_4", contentValues,
                "data1=?", new String[]{chatMessageData.sessionKey}) > 0;
        return r;
    }

    /**
     * Same row rewrite as updateMessageText by data1, without saving the old text or changing an
     * object.
     */
    public static boolean updateTextByData(String data, String text) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("text1", text);
        contentValues.put("int2", 6);
        contentValues.put("int4", 115);
        contentValues.put("int5", 100052);
        boolean r = getSessionClient().updateRows("dtable1_4", contentValues,
                "data1=?", new String[]{data}) > 0;
        return r;
    }

    /**
     * Returns the first row with this data1 as a message without mediaInfo, or null.
     */
    public static ChatMessageData existsByCode(String data) {
        Cursor cursor = getSessionClient().query("dtable1_4", (String[]) null, "data1=?", new String[]{data});
        ChatMessageData chatMessageData = null;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                ChatMessageData dataTemp = new ChatMessageData();
                if (fillMessageFull(dataTemp, cursor, false))
                    chatMessageData = dataTemp;
            }
            closeQuietly(cursor);
        }
        return chatMessageData;
    }

    /**
     * Upserts text3 keyed on int16: existing rows get the new amount, otherwise a row holding only
     * int16 and text3 is inserted. Example: amount 2.5 for an absent key "k" inserts one row with
     * int16 "k" and returns true when the insert returns a positive id.
     */
    public static boolean updateAmount(String data, float amount) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("text3", amount);
        Cursor cursor = getSessionClient().query("dtable1_4", (String[]) null,
                "int16=?", new String[]{data});
        if (cursor != null && cursor.getCount() > 0) {
            closeQuietly(cursor);
            return getSessionClient().updateRows("dtable1_4", contentValues,
                    "int16=?", new String[]{data}) > 0;
        } else {
            closeQuietly(cursor);
            contentValues.put("int16", data);
            return getSessionClient().insertRow("dtable1_4", contentValues) > 0;
        }

    }

    /**
     * Reads the chat's int6 0, int2 4 rows newest first and keeps them while their data3 time is
     * within 20 minutes; the first older row stops the scan, since every row after it is older.
     */
    public static ArrayList<ChatMessageData> loadRecentPlain(long chatId) {
        ArrayList<ChatMessageData> chatMessageDatas = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("int1");
        stringBuilder.append("='").append(chatId).append("' and ");
        stringBuilder.append("int6").append("=0 and ");
        stringBuilder.append("int2").append("=4 and ");
        stringBuilder.append("int4").append("<>24");
        Cursor cursor = getSessionClient().queryLimited("dtable1_4", null, stringBuilder.toString(),
                null, null, null, "id DESC");
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    ChatMessageData chatMessageData = new ChatMessageData();
                    if (fillMessageFull(chatMessageData, cursor, true)) {
                        long currentTime = System.currentTimeMillis() / 1000;
                        if (currentTime - chatMessageData.duration < 20 * 60)
                            chatMessageDatas.add(chatMessageData);
                        else {
                            closeQuietly(cursor);
                            stringBuilder.setLength(0);
                            return chatMessageDatas;
                        }

                    }
                } while (cursor.moveToNext());
            }
            closeQuietly(cursor);
        }
        return chatMessageDatas;
    }

    /**
     * Matches msgType against int16, the column saveMessage fills from title; true when at least
     * one row has it.
     */
    public static boolean existsByType(String msgType) {
        boolean r = false;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("int16");
        stringBuilder.append("=?");
        Cursor cursor = getSessionClient().queryLimited("dtable1_4", new String[]{"count(*) as cc"},
                stringBuilder.toString(), new String[]{msgType}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst() && cursor.getInt(0) > 0)
                r = true;
            closeQuietly(cursor);
        }
        stringBuilder.setLength(0);
        return r;
    }

    /**
     * int9 is the column fillMessageFull reads into price, so this changes where the chat's
     * entries land in sortMessages.
     */
    public static boolean updateField9ByChat(long chatId, int blId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("int9", blId);
        return getSessionClient().updateRows("dtable1_4", contentValues,
                "int1=?", new String[]{String.valueOf(chatId)}) > 0;
    }

    /**
     * Returns 0 for a chatId of 0 or below; otherwise counts rows with int6 equal to status,
     * leaving out int4 24 and int5 100029.
     */
    public static int countByChatAndFlag(long chatId, int status) {
        StringBuilder stringBuilder = new StringBuilder();
        if (chatId <= 0)
            return 0;
        stringBuilder.append("int1");
        stringBuilder.append("=").append(chatId).append(" and ");
        stringBuilder.append("int4").append("<>24 and ");
        stringBuilder.append("int5").append("<>100029 and ");
        stringBuilder.append("int6").append("=").append(status);
        Cursor cursor = getSessionClient().queryLimited("dtable1_4", new String[]{"count(*) as cc"},
                stringBuilder.toString(), null, null, null, null);
        int count = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst())
                count = cursor.getInt(0);
            closeQuietly(cursor);
        }
        stringBuilder.setLength(0);
        return count;
    }

    /**
     * Counts the int5 100029 rows with int6 1 that countByChatAndFlag leaves out; 0 for a chatId
     * of 0 or below.
     */
    public static int countLimitedMessages(long chatId) {
        StringBuilder stringBuilder = new StringBuilder();
        if (chatId <= 0)
            return 0;
        stringBuilder.append("int1");
        stringBuilder.append("=").append(chatId).append(" and ");
        stringBuilder.append("int5").append("=100029 and ");
        stringBuilder.append("int6").append("=").append("1");
        Cursor cursor = getSessionClient().queryLimited("dtable1_4", new String[]{"count(*) as cc"},
                stringBuilder.toString(), null, null, null, null);
        int count = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst())
                count = cursor.getInt(0);
            closeQuietly(cursor);
        }
        stringBuilder.setLength(0);
        return count;
    }

    /**
     * int10 and int11 are the columns saveMessage fills from blId and blType; true when any row of
     * the chat outside int4 24 has both values.
     */
    public static boolean hasBothFlags(long chatId, int field10, int field11) {
        boolean r = false;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("int1").append("=").append(chatId).append(" and ");
        stringBuilder.append("int4").append("<>24 and ");
        stringBuilder.append("int10").append("=").append(field10).append(" and ").append("int11").append("=").append(field11);
        Cursor cursor = getSessionClient().queryLimited("dtable1_4", new String[]{"count(*) as cc"}, stringBuilder.toString(), null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst() && cursor.getInt(0) > 0)
                r = true;
            closeQuietly(cursor);
        }
        stringBuilder.setLength(0);
        return r;
    }
}
