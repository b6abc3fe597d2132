/*
 * Keeps keyed rows in table dtable1_5 through the session client. Each row is found by sub-type
 * (int1) and key (data1), and holds a body string in blob1 and the last write time in milliseconds
 * in text1. upsertBlob and upsertIfAbsent both look up the row id first and then insert or update.
 * queryByKey hands back the matching rows for the caller to read and close.
 */
package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.torleto.platform.libs.SessionCache;
import com.torleto.platform.tools.AppLogs;

public class BaseTableCache extends SessionCache {
    /**
     * Finds the row id by sub-type and key, then inserts (adding data1) when there is no row, or
     * else updates that single id. The ContentValues passed in is changed in place. A null body
     * leaves blob1 as the caller set it. A result above 0 from the insert or update counts as
     * success.
     */
    protected static Boolean upsertBlob(int subType, String key, ContentValues values, String body) {
        if (values == null) {
            values = new ContentValues();
        }
        values.put("int1", subType);
        values.put("text1", System.currentTimeMillis());
        if (body != null) {
            values.put("blob1", body);
        }
        Cursor cursor = getSessionClient().query("dtable1_5", new String[]{"id"}, "int1=? and data1=?", new String[]{String.valueOf(subType), key});
        if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()) {
            closeQuietly(cursor);
            values.put("data1", key);
            if (getSessionClient().insertRow("dtable1_5", values) > 0) {
                return true;
            }
            return false;
        }
        String id = cursor.getString(0);
        closeQuietly(cursor);
        if (getSessionClient().updateRows("dtable1_5", values, "id=?", new String[]{id}) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns every column of all matching rows, or null when the query throws; the caller must
     * close the cursor.
     */
    protected static Cursor queryByKey(int subType, String key) {
        try {
            return getSessionClient().query("dtable1_5", null, "int1=? and data1=?", new String[]{String.valueOf(subType), key});
        } catch (Exception e) {
            AppLogs.logException(e);
            closeQuietly(null);
            return null;
        }
    }

    /**
     * Without insertIfMissing this only updates and returns false when no row matches. With it,
     * a row is inserted when none exists for subType and key.
     */
    protected static boolean upsertIfAbsent(int subType, String key, ContentValues values, boolean insertIfMissing) {
        if (insertIfMissing) {
            Cursor cursor = getSessionClient().query("dtable1_5", new String[]{"id"}, "int1=? and data1=?", new String[]{String.valueOf(subType), key});
            long existingKey = cursor != null && cursor.getCount() > 0 && cursor.moveToFirst() ? cursor.getLong(0) : 0;
            closeQuietly(cursor);
            if (existingKey <= 0) {
                values.put("int1", subType);
                values.put("data1", key);
                values.put("text1", System.currentTimeMillis());
                return getSessionClient().insertRow("dtable1_5", values) > 0;
            }
        }
        // The update path adds only the timestamp, not int1 or data1, because the WHERE clause
        // already fixes both.
        values.put("text1", System.currentTimeMillis());
        return getSessionClient().updateRows("dtable1_5", values, "int1=? and data1=? ", new String[]{String.valueOf(subType), key}) > 0;
    }
}
