/*
 * Stores small integer flags per subject in table dtable1_2 through the session client. Each row
 * holds one flag key (int1) for one subject id (data1), with the value in data2 and the write time
 * in milliseconds in int2. Writers find the row with findRecordId, which may also remove a
 * duplicate, then update it by id or insert a new one; saveValue can leave a row younger than
 * three days alone. Readers either fetch one flag with getValue or pull a fixed set of keys with
 * queryFlags and copy them into an ItemSettings or FlagEntry, zeroing counters older than three
 * days.
 */
package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.torleto.client.cache.FlagEntry;
import com.torleto.client.cache.ItemSettings;
import com.torleto.platform.libs.SessionCache;
import com.torleto.platform.tools.AppLogs;

public class TimedFlagCache extends SessionCache {
    /**
     * 259200 seconds times 1000 is 259,200,000 ms, or 72 hours; isFresh compares row ages against
     * this.
     */
    private static final long THREE_DAYS_MILLIS = 259200L * 1000;

    // Returns -1 if no row matches, 0 if a fresh row matches while skipIfFresh is set, else the row id.
    // A second matching row is deleted.
    private static long findRecordId(int type, String uid, boolean skipIfFresh) {
        // Selects the id together with the write time so the freshness check needs no second
        // query.
        Cursor localCursor = getSessionClient().query("dtable1_2", new String[]{"id", "int2"}, "int1=? and data1=?", new String[]{String.valueOf(type), uid});
        // -1 remains when the cursor is null or empty, which saveValue and saveToggle read as
        // "insert".
        long bestId = -1;
        long dupId = 0;
        if (localCursor != null && localCursor.getCount() > 0 && localCursor.moveToFirst()) {
            do {
                // Once there is a positive candidate, the next row is a duplicate. The continue
                // jumps to the while test, where the now non-zero dupId ends the loop, so at most
                // one duplicate is removed per call. Example: rows 10, 11 and 12 give bestId 10;
                // row 11 is deleted and row 12 stays.
                if (bestId > 0) {
                    dupId = localCursor.getLong(0);
                    continue;
                }
                bestId = localCursor.getLong(0);
                // A fresh row under skipIfFresh becomes 0. Because 0 is not above 0, a following
                // row is examined as a new candidate instead of being counted as a duplicate.
                if (skipIfFresh && isFresh(localCursor.getLong(1))) {
                    bestId = 0;
                }
            } while (localCursor.moveToNext() && dupId == 0);
        }
        closeQuietly(localCursor);
        if (dupId > 0) {
            // A failed delete is only logged; the chosen id is still returned, so the caller's
            // write goes ahead.
            try {
                getSessionClient().deleteRows("dtable1_2", "id=?", new String[]{String.valueOf(dupId)});
            } catch (Exception e) {
                AppLogs.logException(e);
            }
        }
        return bestId;
    }

    private static boolean isFresh(long createdAt) {
        // A row written 48 hours ago is fresh (172,800,000 is at most 259,200,000); one written 80
        // hours ago is not. A timestamp in the future gives a negative age and counts as fresh.
        return System.currentTimeMillis() - createdAt <= THREE_DAYS_MILLIS;
    }

    public static boolean saveValue(int flagKey, long subjectId, int flagValue, boolean skipIfFresh) {
        // Turns the numeric subject id into its decimal text, which is the form stored in data1.
        return saveValue(flagKey, String.valueOf(subjectId), flagValue, skipIfFresh);
    }

    public static boolean saveValue(int flagKey, String subjectId, int flagValue, boolean skipIfFresh) {
        long recordId = findRecordId(flagKey, subjectId, skipIfFresh);
        // Under skipIfFresh, 0 means a row younger than three days exists, so the call reports
        // success without changing its value or timestamp. Example: a row saved one day ago keeps
        // its old value, while one saved four days ago is overwritten and restamped.
        if (skipIfFresh) {
            if (recordId == 0) {
                return true;
            }
        }
        ContentValues values = new ContentValues();
        values.put("data2", Integer.valueOf(flagValue));
        // Every write restamps int2 with the current time, which restarts the three-day window the
        // loaders check.
        values.put("int2", Long.valueOf(System.currentTimeMillis()));
        // -1 means there is no row. The key columns are added only here, because the update path
        // matches by id and leaves them unchanged.
        if (recordId == -1) {
            values.put("int1", Integer.valueOf(flagKey));
            values.put("data1", subjectId);
            return getSessionClient().insertRow("dtable1_2", values) > 0;
        }
        return getSessionClient().updateRows("dtable1_2", values, "id=?", new String[]{String.valueOf(recordId)}) > 0;
    }

    public static boolean saveToggle(int flagKey, long subjectId, boolean flagValue) {
        return saveToggle(flagKey, String.valueOf(subjectId), flagValue);
    }

    public static boolean saveToggle(int flagKey, String subjectId, boolean flagValue) {
        // Fresh rows are never skipped here, and any id that is not positive (no row found) leads
        // to an insert.
        long recordId = findRecordId(flagKey, subjectId, false);
        ContentValues values = new ContentValues();
        // Stores 1 or 0, which the loaders turn back into a boolean by comparing with 1.
        values.put("data2", Integer.valueOf(flagValue ? 1 : 0));
        values.put("int2", Long.valueOf(System.currentTimeMillis()));
        if (recordId > 0) {
            return getSessionClient().updateRows("dtable1_2", values, "id=?", new String[]{String.valueOf(recordId)}) > 0;
        } else {
            values.put("int1", Integer.valueOf(flagKey));
            values.put("data1", subjectId);
            return getSessionClient().insertRow("dtable1_2", values) > 0;
        }
    }

    public static int getValue(int flagKey, long subjectId, int defaultValue) {
        return getValue(flagKey, String.valueOf(subjectId), defaultValue);
    }

    public static int getValue(int flagKey, String subjectId, int defaultValue) {
        int value = 0;
        // Reads data2 of the first matching row whatever its age; unlike the loaders, no freshness
        // check applies.
        Cursor cursor = getSessionClient().query("dtable1_2", new String[]{"data2"}, "int1=? and data1=?", new String[]{String.valueOf(flagKey), subjectId});
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            value = cursor.getInt(0);
        }
        closeQuietly(cursor);
        // Zero and negative values fall back to defaultValue, so a stored 0, such as a toggle
        // saved as false, reads the same as a missing row: getValue(k, id, 3) then returns 3.
        if (value <= 0) {
            return defaultValue;
        }
        return value;
    }

    public static boolean isSet(int flagKey, long subjectId) {
        return isSet(flagKey, String.valueOf(subjectId));
    }

    public static boolean isSet(int flagKey, String subjectId) {
        // True only for a positive stored value; 0, a negative value or no row all give false.
        return getValue(flagKey, subjectId, 0) > 0;
    }

    /**
     * flagKeys is pasted into the IN clause as text, so callers pass a comma-separated list of
     * integer literals such as "1,2,5,6". Returns a cursor already on its first row, which the
     * caller must close, or null. The column order int1, data2, int2 is what the loaders read as
     * indices 0, 1 and 2.
     */
    static Cursor queryFlags(String subjectId, String flagKeys) {
        if (subjectId == null) {
            // data1=null never matches a row
            return null;
        }
        Cursor cursor = getSessionClient().query("dtable1_2", new String[]{"int1", "data2", "int2"}, "data1=? and int1 in (" + flagKeys + ")", new String[]{subjectId});
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            return cursor;
        }
        // An empty cursor is closed here and null is returned, so the loaders' do-while never runs
        // against a cursor with no first row.
        closeQuietly(cursor);
        return null;
    }

    /**
     * Copies keys 1, 2, 5 and 6 for the subject into item; a field whose key has no row keeps its
     * old value. Returns true when at least one row was read.
     */
    public static boolean loadFlags(ItemSettings item, String subjectId) {
        if (item == null) {
            return false;
        }
        boolean success = false;
        Cursor localCursor = queryFlags(subjectId, "1,2,5,6");
        if (localCursor != null) {
            // The do-while reads before it advances, relying on queryFlags having put the cursor
            // on its first row.
            do {
                switch (localCursor.getInt(0)) {
                    case 1:
                        // Only a stored 1 sets active; 0 or any other number clears it.
                        item.active = localCursor.getInt(1) == 1;
                        break;
                    case 2:
                        // Counters expire: a row older than three days sets count to 0 even though
                        // the row still holds the value. For example, a count of 7 written four
                        // days ago loads as 0.
                        if (isFresh(localCursor.getLong(2))) {
                            item.count = localCursor.getInt(1);
                            break;
                        } else {
                            item.count = 0;
                            break;
                        }
                    case 5:
                        if (isFresh(localCursor.getLong(2))) {
                            item.level = localCursor.getInt(1);
                            break;
                        } else {
                            item.level = 0;
                            break;
                        }
                    case 6:
                        item.locked = localCursor.getInt(1) == 1;
                        break;
                }
                // If a key appears on several rows, the last one in cursor order wins.
                success = true;
            } while (localCursor.moveToNext());
        }
        closeQuietly(localCursor);
        return success;
    }

    /**
     * Same pattern as loadFlags for keys 7 and 8: key 7 sets enabled when its value is 1, and key
     * 8 gives value, which becomes 0 once its row is older than three days.
     */
    public static boolean loadSimpleFlags(FlagEntry entry, String subjectId) {
        if (entry == null) {
            return false;
        }
        boolean success = false;
        Cursor localCursor = queryFlags(subjectId, "7,8");
        if (localCursor != null) {
            do {
                switch (localCursor.getInt(0)) {
                    case 7:
                        entry.enabled = localCursor.getInt(1) == 1;
                        break;
                    case 8:
                        if (isFresh(localCursor.getLong(2))) {
                            entry.value = localCursor.getInt(1);
                            break;
                        } else {
                            entry.value = 0;
                            break;
                        }
                }
                success = true;
            } while (localCursor.moveToNext());
        }
        closeQuietly(localCursor);
        return success;
    }

    /**
     * Mirrors loadFlags with every key raised by 100 (101, 102, 105, 106), filling the same item
     * fields.
     */
    public static boolean loadFlags100(ItemSettings item, String subjectId) {
        if (item == null) {
            return false;
        }
        boolean success = false;
        Cursor localCursor = queryFlags(subjectId, "101,102,105,106");
        if (localCursor != null) {
            do {
                switch (localCursor.getInt(0)) {
                    case 101:
                        item.active = localCursor.getInt(1) == 1;
                        break;
                    case 102:
                        if (isFresh(localCursor.getLong(2))) {
                            item.count = localCursor.getInt(1);
                            break;
                        } else {
                            item.count = 0;
                            break;
                        }
                    case 105:
                        if (isFresh(localCursor.getLong(2))) {
                            item.level = localCursor.getInt(1);
                            break;
                        } else {
                            item.level = 0;
                            break;
                        }
                    case 106:
                        item.locked = localCursor.getInt(1) == 1;
                        break;
                }
                success = true;
            } while (localCursor.moveToNext());
        }
        closeQuietly(localCursor);
        return success;
    }

    /**
     * Keys 107 and 108 map as 7 and 8 do in loadSimpleFlags.
     */
    public static boolean loadSimpleFlags100(FlagEntry entry, String subjectId) {
        if (entry == null) {
            return false;
        }
        boolean success = false;
        Cursor localCursor = queryFlags(subjectId, "107,108");
        if (localCursor != null) {
            do {
                switch (localCursor.getInt(0)) {
                    case 107:
                        entry.enabled = localCursor.getInt(1) == 1;
                        break;
                    case 108:
                        if (isFresh(localCursor.getLong(2))) {
                            entry.value = localCursor.getInt(1);
                            break;
                        } else {
                            entry.value = 0;
                            break;
                        }
                }
                success = true;
            } while (localCursor.moveToNext());
        }
        closeQuietly(localCursor);
        return success;
    }

    /**
     * Keys 109 and 110 map onto enabled and the expiring value.
     */
    public static boolean loadSimpleFlags109(FlagEntry entry, String subjectId) {
        if (entry == null) {
            return false;
        }
        boolean success = false;
        Cursor localCursor = queryFlags(subjectId, "109,110");
        if (localCursor != null) {
            do {
                switch (localCursor.getInt(0)) {
                    case 109:
                        entry.enabled = localCursor.getInt(1) == 1;
                        break;
                    case 110:
                        if (isFresh(localCursor.getLong(2))) {
                            entry.value = localCursor.getInt(1);
                            break;
                        } else {
                            entry.value = 0;
                            break;
                        }
                }
                success = true;
            } while (localCursor.moveToNext());
        }
        closeQuietly(localCursor);
        return success;
    }

    /**
     * Reads only keys 201 and 202, so level and locked in item keep their previous values.
     */
    public static boolean loadFlags200(ItemSettings item, String subjectId) {
        if (item == null) {
            return false;
        }
        boolean success = false;
        Cursor localCursor = queryFlags(subjectId, "201,202");
        if (localCursor != null) {
            do {
                switch (localCursor.getInt(0)) {
                    case 201:
                        item.active = localCursor.getInt(1) == 1;
                        break;
                    case 202:
                        if (isFresh(localCursor.getLong(2))) {
                            item.count = localCursor.getInt(1);
                            break;
                        } else {
                            item.count = 0;
                            break;
                        }
                }
                success = true;
            } while (localCursor.moveToNext());
        }
        closeQuietly(localCursor);
        return success;
    }

    /**
     * Keys 203 and 204 fill enabled and the expiring value.
     */
    public static boolean loadSimpleFlags203(FlagEntry entry, String subjectId) {
        if (entry == null) {
            return false;
        }
        boolean success = false;
        Cursor localCursor = queryFlags(subjectId, "203,204");
        if (localCursor != null) {
            do {
                switch (localCursor.getInt(0)) {
                    case 203:
                        entry.enabled = localCursor.getInt(1) == 1;
                        break;
                    case 204:
                        if (isFresh(localCursor.getLong(2))) {
                            entry.value = localCursor.getInt(1);
                            break;
                        } else {
                            entry.value = 0;
                            break;
                        }
                }
                success = true;
            } while (localCursor.moveToNext());
        }
        closeQuietly(localCursor);
        return success;
    }

    /**
     * Keys 209 and 210 follow the same mapping.
     */
    public static boolean loadSimpleFlags209(FlagEntry entry, String subjectId) {
        if (entry == null) {
            return false;
        }
        boolean success = false;
        Cursor localCursor = queryFlags(subjectId, "209,210");
        if (localCursor != null) {
            do {
                switch (localCursor.getInt(0)) {
                    case 209:
                        entry.enabled = localCursor.getInt(1) == 1;
                        break;
                    case 210:
                        if (isFresh(localCursor.getLong(2))) {
                            entry.value = localCursor.getInt(1);
                            break;
                        } else {
                            entry.value = 0;
                            break;
                        }
                }
                success = true;
            } while (localCursor.moveToNext());
        }
        closeQuietly(localCursor);
        return success;
    }

    /**
     * Keys 301, 302, 305 and 306 map as 1, 2, 5 and 6 do in loadFlags.
     */
    public static boolean loadFlags300(ItemSettings item, String subjectId) {
        if (item == null) {
            return false;
        }
        boolean success = false;
        Cursor localCursor = queryFlags(subjectId, "301,302,305,306");
        if (localCursor != null) {
            do {
                switch (localCursor.getInt(0)) {
                    case 301:
                        item.active = localCursor.getInt(1) == 1;
                        break;
                    case 302:
                        if (isFresh(localCursor.getLong(2))) {
                            item.count = localCursor.getInt(1);
                            break;
                        } else {
                            item.count = 0;
                            break;
                        }
                    case 305:
                        if (isFresh(localCursor.getLong(2))) {
                            item.level = localCursor.getInt(1);
                            break;
                        } else {
                            item.level = 0;
                            break;
                        }
                    case 306:
                        item.locked = localCursor.getInt(1) == 1;
                        break;
                }
                success = true;
            } while (localCursor.moveToNext());
        }
        closeQuietly(localCursor);
        return success;
    }

    /**
     * Keys 307 and 308; returns false and leaves entry untouched when neither row exists.
     */
    public static boolean loadSimpleFlags307(FlagEntry entry, String subjectId) {
        if (entry == null) {
            return false;
        }
        boolean success = false;
        Cursor localCursor = queryFlags(subjectId, "307,308");
        if (localCursor != null) {
            do {
                switch (localCursor.getInt(0)) {
                    case 307:
                        entry.enabled = localCursor.getInt(1) == 1;
                        break;
                    case 308:
                        if (isFresh(localCursor.getLong(2))) {
                            entry.value = localCursor.getInt(1);
                            break;
                        } else {
                            entry.value = 0;
                            break;
                        }
                }
                success = true;
            } while (localCursor.moveToNext());
        }
        closeQuietly(localCursor);
        return success;
    }
}
