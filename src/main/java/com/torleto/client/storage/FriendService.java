package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.torleto.client.model.asset.RecordInfo;
import com.torleto.client.model.overt.PaymentChatInfo;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.SessionCache;

/**
 * The chat state kept for each peer, in the user's own database, table dtable1_11: data1 peer id,
 * int1 chat type (0 one-to-one, 1 group). int2 order status (1 the privilege record is stored,
 * 2 the order is paid), int3 greeting prompt written, int4 messages sent, int5 messages sent today,
 * int6 daily flag, int7 time of the last daily write, int8 session state, int9 payment prompt
 * shown, int10 chat started, int11 fee notice shown, int12 privilege asked by the peer, int13
 * privilege opened, int14 last reply order; text1 payment info JSON, text2 privilege record JSON.
 */
public class FriendService extends SessionCache {
    static final String TABLE = "dtable1_11";

    static String[] key(long id, int type) {
        return new String[]{String.valueOf(id), String.valueOf(type)};
    }

    static boolean save(long id, int type, ContentValues values) {
        if (getSessionClient().updateRows(TABLE, values, "data1=? and int1=?", key(id, type)) > 0) {
            return true;
        }
        values.put("data1", String.valueOf(id));
        values.put("int1", type);
        return getSessionClient().insertRow(TABLE, values) > 0;
    }

    static boolean put(long id, String column, long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return save(id, 0, values);
    }

    static boolean putText(long id, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return save(id, 0, values);
    }

    /** The column of the peer's row, or defValue when there is no row or the column is empty. */
    static long get(long id, int type, String column, long defValue) {
        long value = defValue;
        Cursor cursor = getSessionClient().query(TABLE, new String[]{column}, "data1=? and int1=?", key(id, type));
        if (cursor != null) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                value = cursor.getLong(0);
            }
            closeQuietly(cursor);
        }
        return value;
    }

    static String getText(long id, String column) {
        String value = null;
        Cursor cursor = getSessionClient().query(TABLE, new String[]{column}, "data1=? and int1=?", key(id, 0));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
            closeQuietly(cursor);
        }
        return value;
    }

    /** The daily columns count only when they were written today. */
    static boolean isToday(long id, int type) {
        return DateUtils.isSameDayInMillis(get(id, type, "int7", 0), System.currentTimeMillis());
    }

    public static boolean updateStatus(long id, int status) {
        return put(id, "int2", status);
    }

    public static int getFriendState(long id) {
        return (int) get(id, 0, "int2", 0);
    }

    public static int getRelation(long id) {
        return getFriendState(id);
    }

    public static boolean saveRecord(long id, RecordInfo record) {
        return putText(id, "text2", JsonUtils.toJsonString(record));
    }

    /** The privilege record stored by saveRecord, or null. */
    public static RecordInfo getPrivilegeInfo(long id) {
        return JsonUtils.parseObject(getText(id, "text2"), RecordInfo.class);
    }

    public static boolean setFriendFlag(long id, int flag) {
        return put(id, "int3", flag);
    }

    public static int getFriendLevel(long id) {
        return (int) get(id, 0, "int3", 0);
    }

    public static boolean increaseSentCount(long id) {
        return put(id, "int4", getPayCount(id, 0) + 1);
    }

    public static int getPayCount(long id, int defValue) {
        return (int) get(id, 0, "int4", defValue);
    }

    public static int getSendCount(long id, int type) {
        return isToday(id, type) ? (int) get(id, type, "int5", 0) : 0;
    }

    public static boolean incrementCount(long id) {
        boolean today = isToday(id, 0);
        ContentValues values = new ContentValues();
        values.put("int5", getSendCount(id, 0) + 1);
        if (!today) {
            values.put("int6", 0);
        }
        values.put("int7", System.currentTimeMillis());
        return save(id, 0, values);
    }

    public static boolean isDailyFlagSet(long id) {
        return isToday(id, 0) && get(id, 0, "int6", 0) != 0;
    }

    public static boolean setDailyFlag(long id, int flag) {
        boolean today = isToday(id, 0);
        ContentValues values = new ContentValues();
        values.put("int6", flag);
        if (!today) {
            values.put("int5", 0);
        }
        values.put("int7", System.currentTimeMillis());
        return save(id, 0, values);
    }

    public static boolean resetFriend(long id) {
        return put(id, "int8", 1);
    }

    public static int loadFriendState(long id, int defValue) {
        return (int) get(id, 0, "int8", defValue);
    }

    /** Marks the payment prompt as shown, so hasFriendFlag is true from now on. */
    public static boolean clearFriendState(long id) {
        return put(id, "int9", 1);
    }

    public static boolean hasFriendFlag(long id, int defValue) {
        return get(id, 0, "int9", defValue) != 0;
    }

    public static boolean setFirstChat(long id, int flag) {
        return put(id, "int10", flag);
    }

    public static boolean markChatStarted(long id) {
        return setFirstChat(id, 1);
    }

    public static boolean setLiveFeeNotified(long id, int flag) {
        return put(id, "int11", flag);
    }

    public static boolean setPrivilegeFlag(long id, int flag) {
        return put(id, "int12", flag);
    }

    public static boolean setPrivilegeOpened(long id, int flag) {
        return put(id, "int13", flag);
    }

    public static boolean saveReplayOrder(long id, long order) {
        return put(id, "int14", order);
    }

    public static long getLastReplayOrder(long id) {
        return get(id, 0, "int14", 0);
    }

    public static boolean savePaymentInfo(long id, PaymentChatInfo info) {
        return putText(id, "text1", info == null ? null : info.toString());
    }

    public static boolean applyPaymentInfo(long id, PaymentChatInfo info) {
        return savePaymentInfo(id, info);
    }

    /** The stored payment info, or an empty one. */
    public static PaymentChatInfo getPaymentInfo(long id) {
        PaymentChatInfo info = JsonUtils.parseObject(getText(id, "text1"), PaymentChatInfo.class);
        return info == null ? new PaymentChatInfo() : info;
    }

    /** The price per message the peer charges, from the stored payment info. */
    public static int getFriendValue(long id, int defValue) {
        PaymentChatInfo info = JsonUtils.parseObject(getText(id, "text1"), PaymentChatInfo.class);
        return info == null ? defValue : info.getChatChage();
    }
}
