/*
 * Stores one record per id in the dtable1_2 table of the session client, keyed by data1, with a
 * text label in data2, a score in int10 and integer columns for flags, a level and a counter. save
 * and insertRow go through saveValues, which inserts when no row matches and updates otherwise,
 * and load turns a row back into a FollowState. Each single-field setter first runs hasRow and
 * insertRow so a row exists, then putInt, putText or putDouble wraps one column in a ContentValues
 * for writeValues to update. Booleans are written as 1 or 0, and readers parse column text with
 * StringUtils fallbacks.
 */
package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.torleto.client.model.user.FollowState;
import com.torleto.platform.libs.SessionCache;
import com.torleto.platform.libs.StringUtils;

public class RecordDao extends SessionCache {

    /**
     * Writes the FollowState fields in one upsert: booleans become 1 or 0, score goes to int10 and
     * flag12 is stored as given. member must be non-null, since its fields are read before
     * saveValues runs.
     */
    public static Boolean save(long id, FollowState member) {
        ContentValues values = new ContentValues();
        values.put("data2", member.label);
        values.put("int10", member.score);
        values.put("int4", member.flag4 ? 1 : 0);
        values.put("int3", member.flag3 ? 1 : 0);
        values.put("int2", member.flag2 ? 1 : 0);
        values.put("int1", member.flag1 ? 1 : 0);
        values.put("int9", member.flag9 ? 1 : 0);
        values.put("int5", member.flag5 ? 1 : 0);
        values.put("int6", member.flag6 ? 1 : 0);
        values.put("int7", member.flag7 ? 1 : 0);
        values.put("int8", member.flag8 ? 1 : 0);
        values.put("int11", member.flag11 ? 1 : 0);
        values.put("int12", member.flag12);
        // ContentValues keeps only the last value put for a key, so int11 is written with the
        // level read back by getLevel (0 when the id has no row yet), replacing the flag11 value
        // put above.
        values.put("int11", getLevel(id));
        return saveValues(id, member, values);

    }

    /**
     * Creates a bare row holding only the id in data1; when a row for the id already exists,
     * saveValues updates data1 to the same value instead.
     */
    public static Boolean insertRow(long FriendId) {
        ContentValues values = new ContentValues();
        values.put("data1", FriendId);
        return saveValues(FriendId, null, values);
    }

    /**
     * Upsert keyed on data1: a lookup of the id picks insert or update. Returns true when the
     * insert yields a positive row id or the update touches at least one row.
     */
    static Boolean saveValues(long FriendId, FollowState member, ContentValues values) {
        boolean rst = true;
        Cursor cursor = getSessionClient().query("dtable1_2", new String[]{"data1"}, "data1=?", new String[]{String.valueOf(FriendId)});
        // A null cursor is handled like no match, so the code goes on to insert.
        if (null == cursor || cursor.getCount() <= 0) {
            closeQuietly(cursor);
            // data1 is added so the inserted row carries its key even when the caller's values
            // lack it, as with save.
            values.put("data1", FriendId);
            rst = getSessionClient().insertRow("dtable1_2", values) > 0;
        } else {
            closeQuietly(cursor);
            rst = getSessionClient().updateRows("dtable1_2", values, "data1=?", new String[]{String.valueOf(FriendId)}) > 0;
        }
        return rst;
    }

    /**
     * Takes the id as text because it goes straight in as the query argument; a null cursor, an
     * empty result or a failed move to the first row all give false.
     */
    public static boolean hasRow(String friendId) {
        Cursor cursor = getSessionClient().query("dtable1_2", null, "data1=?", new String[]{friendId});
        if (null != cursor) {
            if (cursor.getCount() <= 0 || !cursor.moveToFirst()) {
                closeQuietly(cursor);
                return false;
            } else {
                closeQuietly(cursor);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the cursor is null or no row matches; otherwise builds a FollowState from
     * the first matching row.
     */
    public static FollowState load(long FriendId) {
        FollowState rst = null;
        Cursor cursor = getSessionClient().query("dtable1_2", null, "data1=?", new String[]{String.valueOf(FriendId)});
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    rst = new FollowState();
                    rst.label = cursor.getString(cursor.getColumnIndex("data2"));
                    // Columns are read as text and parsed, so a null or unparseable score falls
                    // back to 0.0 and the integer fields to 0.
                    rst.score = StringUtils.parseDoubleOr(cursor.getString(cursor.getColumnIndex("int10")), 0.0);
                    rst.flag4 = StringUtils.parseBoolean(cursor.getString(cursor.getColumnIndex("int4")));
                    rst.flag3 = StringUtils.parseBoolean(cursor.getString(cursor.getColumnIndex("int3")));
                    rst.flag2 = StringUtils.parseBoolean(cursor.getString(cursor.getColumnIndex("int2")));
                    rst.flag1 = StringUtils.parseBoolean(cursor.getString(cursor.getColumnIndex("int1")));
                    rst.flag9 = StringUtils.parseBoolean(cursor.getString(cursor.getColumnIndex("int9")));
                    rst.flag5 = StringUtils.parseBoolean(cursor.getString(cursor.getColumnIndex("int5")));
                    rst.flag6 = StringUtils.parseBoolean(cursor.getString(cursor.getColumnIndex("int6")));
                    rst.flag7 = StringUtils.parseBoolean(cursor.getString(cursor.getColumnIndex("int7")));
                    rst.flag8 = StringUtils.parseBoolean(cursor.getString(cursor.getColumnIndex("int8")));
                    rst.flag11 = StringUtils.parseBoolean(cursor.getString(cursor.getColumnIndex("int11")));
                    rst.flag12 = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("int12")),0);
                    // The int11 column is parsed twice, once as the boolean flag11 above and once
                    // as the integer level.
                    rst.level = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("int11")),0);
                }
            }
            closeQuietly(cursor);
        }
        return rst;
    }


    /**
     * Setters share one pattern: make sure a row exists, then update a single column. If insertRow
     * fails, the update finds no row and the setter returns false.
     */
    public static boolean setLabel(long currentFriendId, final String label) {
        if (!hasRow(String.valueOf(currentFriendId))) {
            insertRow(currentFriendId);
        }
        return putText(currentFriendId, "data2", label);
    }

    public static boolean setScore(long currentFriendId, final double score) {
        if (!hasRow(String.valueOf(currentFriendId))) {
            insertRow(currentFriendId);
        }
        return putDouble(currentFriendId, "int10", score);
    }

    public static boolean setFlag4(long currentFriendId, final boolean isFlag4) {
        if (!hasRow(String.valueOf(currentFriendId))) {
            insertRow(currentFriendId);
        }
        return putInt(currentFriendId, "int4", isFlag4 ? 1 : 0);
    }

    public static boolean setFlag3(long currentFriendId, final boolean isFlag3) {
        if (!hasRow(String.valueOf(currentFriendId))) {
            insertRow(currentFriendId);
        }
        return putInt(currentFriendId, "int3", isFlag3 ? 1 : 0);
    }

    public static boolean setFlag2(long currentFriendId, final boolean isFlag2) {
        if (!hasRow(String.valueOf(currentFriendId))) {
            insertRow(currentFriendId);
        }
        return putInt(currentFriendId, "int2",  isFlag2 ? 1 : 0);
    }

    public static boolean setFlag11(long currentFriendId, final boolean isFlag1) {
        if (!hasRow(String.valueOf(currentFriendId))) {
            insertRow(currentFriendId);
        }
        return putInt(currentFriendId, "int11",  isFlag1 ? 1 : 0);
    }



    public static boolean setFlag1(long currentFriendId, final boolean isFlag1) {
        if (!hasRow(String.valueOf(currentFriendId))) {
            insertRow(currentFriendId);
        }
        return putInt(currentFriendId, "int1",  isFlag1 ? 1 : 0);
    }

    public static boolean setMode(long currentFriendId, final int mode) {
        // only mode 3 sets int1, every other mode clears it
        if (!hasRow(String.valueOf(currentFriendId))) {
            insertRow(currentFriendId);
        }
        switch (mode) {
            case 3:
                return putInt(currentFriendId, "int1",1);
            case 4:
                return putInt(currentFriendId, "int1", 0);
            default:
                return putInt(currentFriendId, "int1", 0);
        }
    }

    public static boolean setFlag9(long currentFriendId, final boolean isFlag) {
        if (!hasRow(String.valueOf(currentFriendId))) {
            insertRow(currentFriendId);
        }
        return putInt(currentFriendId, "int9",  isFlag ? 1 : 0);
    }

    public static boolean setFlag5(long currentFriendId, final boolean isFlag) {
        if (!hasRow(String.valueOf(currentFriendId))) {
            insertRow(currentFriendId);
        }
        return putInt(currentFriendId, "int5",  isFlag ? 1 : 0);
    }

    public static boolean setFlag6(long currentFriendId, final boolean isFlag) {
        if (!hasRow(String.valueOf(currentFriendId))) {
            insertRow(currentFriendId);
        }
        return putInt(currentFriendId, "int6",  isFlag ? 1 : 0);
    }

    public static boolean setFlag8(long currentFriendId, final boolean isFlag) {
        if (!hasRow(String.valueOf(currentFriendId))) {
            insertRow(currentFriendId);
        }
        return putInt(currentFriendId, "int8",  isFlag ? 1 : 0);
    }


    /**
     * putInt, putText and putDouble each wrap one column and value in a ContentValues for
     * writeValues; they never insert, so callers create the row first.
     */
    private static boolean putInt(long openId, String key, int value) {
        boolean rst;
        ContentValues values = new ContentValues();
        values.put(key, value);
        rst = writeValues(openId, values);
        return rst;
    }

    private static boolean putText(long openId, String key, String value) {
        boolean rst;
        ContentValues values = new ContentValues();
        values.put(key, value);
        rst = writeValues(openId, values);
        return rst;
    }

    private static boolean putDouble(long openId, String key, double value) {
        boolean rst;
        ContentValues values = new ContentValues();
        values.put(key, value);
        rst = writeValues(openId, values);
        return rst;
    }

    /**
     * Update-only write on the row whose data1 equals the id; returns false when no row matches.
     */
    private static boolean writeValues(long openId, ContentValues values) {
        boolean rst;
        rst = getSessionClient().updateRows("dtable1_2", values, "data1=?", new String[]{String.valueOf(openId)}) > 0;
        return rst;
    }

    public static boolean setLevel(long currentFriendId, int level) {
        if (!hasRow(String.valueOf(currentFriendId))) {
            insertRow(currentFriendId);
        }
        return putInt(currentFriendId, "int11", level);
    }
    /**
     * Returns 0 when the cursor is null, no row matches or the stored int11 text does not parse as
     * an integer.
     */
    public static int getLevel(long openId) {
        int rst = 0;
        Cursor cursor = getSessionClient().queryOrdered("dtable1_2", new String[]{"int11"}, "data1=?", new String[]{String.valueOf(openId)}, null);
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    rst = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("int11")), 0);
                }
            }
            closeQuietly(cursor);
        }
        return rst;
    }

    /**
     * Marks each comma-separated id in idsText with one flag chosen by type, set to 1: type 1 sets
     * int1, 2 sets int2, 3 sets int11, 4 sets int3 and 5 sets int9. For example, "12,0,34" with
     * type 4 sets int3 on ids 12 and 34 and skips 0. idsText must be non-null, since split is
     * called on it.
     */
    public static void applyToIds(final int type, String idsText) {
        for (String idText : idsText.split(",")) {
            long id = StringUtils.parseLong(idText);
            // Ids of zero or below are skipped, so no row is created for them.
            if (id > 0) {
                // A row is created for any positive id, so a type outside 1 to 5 still leaves a
                // bare row.
                if (!hasRow(idText)) {
                    insertRow(id);
                }
                switch (type) {
                    case 1:
                        setFlag1(id, true);
                        break;
                    case 2:
                        setFlag2(id, true);
                        break;
                    case 3:
                        setFlag11(id, true);
                        break;
                    case 4:
                        setFlag3(id, true);
                        break;
                    case 5:
                        setFlag9(id, true);
                        break;
                }
            }
        }
    }

    /**
     * Writes int12 as 1 or 0; isFlag12 reads it back as true only for 1, and load exposes it as
     * the integer flag12.
     */
    public static boolean setFlag12(long openId, boolean isFlag2) {
        if (!hasRow(String.valueOf(openId))) {
            insertRow(openId);
        }
        return putInt(openId, "int12",  isFlag2 ? 1 : 0);
    }

    /**
     * Returns false when the cursor is null, no row matches or int12 parses to anything other than
     * 1.
     */
    public static boolean isFlag12(final long openId) {
        boolean rst = false;
        Cursor cursor = getSessionClient().queryOrdered("dtable1_2", new String[]{"int12"}, "data1=?", new String[]{String.valueOf(openId)}, null);
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    rst = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("int12")), 0) == 1;
                }
            }
            closeQuietly(cursor);
        }
        return rst;
    }

    /** The chat screen's harassment counter for a peer, in int13. */
    public static boolean setHarassCount(long openId, int count) {
        // The stored count is replaced, not added to, so an increment must be computed by the
        // caller from getHarassCount.
        if (!hasRow(String.valueOf(openId))) {
            insertRow(openId);
        }
        return putInt(openId, "int13", count);
    }

    /**
     * Only int13 is projected, so column 0 holds it; an empty result makes moveToFirst return
     * false and the count stays 0.
     */
    public static int getHarassCount(long openId) {
        int rst = 0;
        Cursor cursor = getSessionClient().queryOrdered("dtable1_2", new String[]{"int13"}, "data1=?", new String[]{String.valueOf(openId)}, null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                rst = StringUtils.parseIntegerOr(cursor.getString(0), 0);
            }
            closeQuietly(cursor);
        }
        return rst;
    }
}
