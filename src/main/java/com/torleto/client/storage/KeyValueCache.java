/*
 * Keyed-row store over dtable1_5 in which every call goes through the default client. Rows are
 * addressed by sub-type (int1) and key (data1), and hold a text body in blob1 and a millisecond
 * write time in text1. Writers either look up the id and then insert or update (upsertBlob, and
 * upsertIfAbsent with insertIfMissing), or only update by sub-type and key (upsert). Readers get a
 * raw cursor or the blob1 text, and deleteByKey removes all rows for a key.
 */
package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.torleto.platform.libs.SessionCache;
import com.torleto.platform.tools.AppLogs;

public class KeyValueCache extends SessionCache {
    /**
     * Looks up the id first; with no row it inserts and adds data1, otherwise it updates that one
     * id. The caller's ContentValues gains int1, text1 and blob1 in place.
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
        Cursor cursor = getDefaultClient().query("dtable1_5", new String[]{"id"}, "int1=? and data1=?", new String[]{String.valueOf(subType), key});
        if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()) {
            closeQuietly(cursor);
            values.put("data1", key);
            if (getDefaultClient().insertRow("dtable1_5", values) > 0) {
                return true;
            }
            return false;
        }
        String id = cursor.getString(0);
        closeQuietly(cursor);
        if (getDefaultClient().updateRows("dtable1_5", values, "id=?", new String[]{id}) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Callers must close the returned cursor and must handle null, which is returned when the
     * query throws.
     */
    public static Cursor queryByKey(int subType, String key) {
        try {
            return getDefaultClient().query("dtable1_5", null, "int1=? and data1=?", new String[]{String.valueOf(subType), key});
        } catch (Exception e) {
            AppLogs.logException(e);
            closeQuietly(null);
            return null;
        }
    }

    /**
     * Update only: returns false when no row matches, because nothing is inserted.
     */
    protected static boolean upsert(int subType, String key, ContentValues values) {
        return upsertIfAbsent(subType, key, values, false);
    }

    /**
     * Presence is judged by the row id, so any existing row for subType and key is updated. The
     * update matches by subType and key, so it reaches every matching row.
     */
    protected static boolean upsertIfAbsent(int subType, String key, ContentValues values, boolean insertIfMissing) {
        if (insertIfMissing) {
            Cursor cursor = getDefaultClient().query("dtable1_5", new String[]{"id"}, "int1=? and data1=?", new String[]{String.valueOf(subType), key});
            long existingKey = cursor != null && cursor.getCount() > 0 && cursor.moveToFirst() ? cursor.getLong(0) : 0;
            closeQuietly(cursor);
            if (existingKey <= 0) {
                // int1 and data1 are added only on insert; the update below relies on its WHERE
                // clause for them.
                values.put("int1", subType);
                values.put("data1", key);
                values.put("text1", System.currentTimeMillis());
                return getDefaultClient().insertRow("dtable1_5", values) > 0;
            }
        }
        values.put("text1", System.currentTimeMillis());
        return getDefaultClient().updateRows("dtable1_5", values, "int1=? and data1=? ", new String[]{String.valueOf(subType), key}) > 0;
    }

    protected static boolean deleteByKey(int subType, String key) {
        // Removes every row for the sub-type and key; returns true when at least one row was
        // removed.
        return getDefaultClient().deleteRows("dtable1_5", "int1=? and data1=? ", new String[]{String.valueOf(subType), key}) > 0;
    }

    /**
     * Returns blob1 of the first matching row as text, or null when no row matches.
     */
    protected static String getBlob(int subType, String key) {
        String data = null;
        Cursor cursor = getDefaultClient().query("dtable1_5", new String[]{"blob1"}, "int1=? and data1=?", new String[]{String.valueOf(subType), key});
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            data = cursor.getString(0);
        }
        closeQuietly(cursor);
        return data;
    }
}
