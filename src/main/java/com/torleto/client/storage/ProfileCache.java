/*
 * Persists chat session records under sub-type 1, keyed by session id, through DataTableStore's
 * record helpers. saveRecord writes status, category, mode and count into int2 to int5 alongside
 * the JSON payload in blob1. loadRecord rebuilds a ChatSessionInfo from that JSON with FeedParser,
 * then lays the int columns over the parsed fields. The setIntN helpers change one of those
 * columns through updateRecord.
 */
package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.config2.FeedParser;
import com.torleto.client.model.article.ChatSessionInfo;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;

public class ProfileCache extends DataTableStore {
    public static Boolean saveRecord(ChatSessionInfo session, JSONObject payload) {
        return saveRecord(session, payload == null ? null : payload.toString());
    }

    public static Boolean saveRecord(ChatSessionInfo session, String payload) {
        ContentValues values = new ContentValues();
        // This column mapping must match loadRecord: status to int2, category to int3, mode to
        // int4, count to int5. A null session throws on the first field access.
        values.put("int2", session.status);
        values.put("int3", session.category);
        values.put("int4", session.mode);
        values.put("int5", session.count);
        if (payload != null) {
            values.put("blob1", payload);
        }
        return saveRecord(1, String.valueOf(session.id), values, payload);
    }

    public static ChatSessionInfo loadRecord(long sessionId) {
        ChatSessionInfo session = null;
        Cursor cursor = queryRecord(1, String.valueOf(sessionId));
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    JSONObject json = getJsonObject(cursor, "blob1");
                    if (json != null) {
                        session = new ChatSessionInfo();
                        // When fillFeed reports failure, the partly filled object is dropped and
                        // null is returned.
                        if (FeedParser.fillFeed(json, session)) {
                            // Each stored column is applied over the field parsed from JSON, and
                            // the JSON value is passed to parseIntegerOr as its second argument.
                            session.status = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("int2")), session.status);
                            session.count = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("int5")), session.count);
                            session.mode = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("int4")), session.mode);
                            session.category = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("int3")), session.category);
                        } else {
                            session = null;
                        }
                    }
                }
                closeQuietly(cursor);
            } catch (Exception e) {
                AppLogs.logException(e);
                closeQuietly(cursor);
            }
        }
        return session;
    }

    public static boolean setInt2(long sessionId, int value) {
        return setIntColumn(sessionId, "int2", value);
    }

    public static boolean setInt4(long sessionId, int value) {
        return setIntColumn(sessionId, "int4", value);
    }

    public static boolean setInt5(long sessionId, int count) {
        return setIntColumn(sessionId, "int5", count);
    }

    /**
     * Changes one column of the session's sub-type 1 row through updateRecord.
     */
    private static boolean setIntColumn(long sessionId, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return updateRecord(1, String.valueOf(sessionId), values);
    }
}
