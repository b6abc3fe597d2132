/*
 * Keeps app settings in one row of the SQLite table "dtable1_8", reached through
 * getDefaultClient(). Each setting has a setter that updates one column of the row whose id is "1"
 * and returns true when at least one row changed. Each getter queries that column for the whole
 * table with no filter, reads whichever row comes first, closes the cursor and falls back to a
 * fixed default when there is no cursor, no row or no usable value. Setters only update and never
 * insert, so ensureRow must have created the row first or every setter returns false. Several
 * getters split a pipe-separated string and pick one field; setSettings also copies two of its
 * fields into their own columns.
 */
package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.model.page.ContentFilter;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.SessionCache;
import com.torleto.platform.libs.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Has only static members; all state lives in the database row, so values persist across calls and
 * instances.
 */
public class ConfigStore extends SessionCache {

    /**
     * Creates row id "1" when it is missing so the update-based setters have a row to change.
     * Returns false only when an exception is thrown; an existing row, a fresh insert and a null
     * cursor all give true.
     */
    public static boolean ensureRow() {
        Cursor cursor = null;
        try {
            cursor = getDefaultClient().query("dtable1_8", null, "id=? ", new String[]{"1"});
            // A null cursor returns true at once, without trying to insert.
            if (cursor == null) return true;
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                closeQuietly(cursor);
            } else {
                // The cursor is closed before the insert so it is not left open during the write.
                closeQuietly(cursor);
                ContentValues record = new ContentValues();
                record.put("id", "1");
                // The insert's return value is not checked; only an exception turns the result to
                // false.
                getDefaultClient().insertRow("dtable1_8", record);
            }
            return true;
        } catch (Exception err) {
            return false;
        }
    }

    /**
     * Stores the text unchanged in data2; getIdList expects it to be a JSON array of integers.
     * Returns false when row id "1" does not exist.
     */
    public static boolean setIdList(String list) {
        ContentValues values = new ContentValues();
        values.put("data2", list);
        return getDefaultClient().updateRows("dtable1_8", values, "id=?", new String[]{"1"}) > 0;
    }

    /**
     * Returns null, not an empty array, when there is no cursor, no row, or an empty value. For
     * example, "[3,7]" gives {3, 7}. There is no try block here, so a parsing exception propagates
     * to the caller.
     */
    public static Integer[] getIdList() {
        Cursor cursor = getDefaultClient().query("dtable1_8", new String[]{"data2"}, null, null);
        Integer[] result = null;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                String value = cursor.getString(0);
                if (!StringUtils.isEmptySafe(value)) {
                    result = JsonUtils.parseJsonArray(value).toArray(new Integer[0]);
                }
            }
            closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Stores the value in column int2, which getDelay reads back.
     */
    public static boolean setDelay(int minutes) {
        ContentValues values = new ContentValues();
        values.put("int2", minutes);
        return getDefaultClient().updateRows("dtable1_8", values, "id=?", new String[]{"1"}) > 0;
    }

    /**
     * Falls back to 540 only when there is no cursor or no row; an existing row returns whatever
     * getInt reads from int2.
     */
    public static int getDelay() {
        Cursor cursor = getDefaultClient().query("dtable1_8", new String[]{"int2"}, null, null);
        int result = 540;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Stores raw text in data3; getItemList expects a JSON array of objects with the keys cate,
     * title, style and hot.
     */
    public static boolean setItemList(String data) {
        ContentValues values = new ContentValues();
        values.put("data3", data);
        return getDefaultClient().updateRows("dtable1_8", values, "id=?", new String[]{"1"}) > 0;
    }

    /**
     * Maps each array element to a ContentFilter in order. Returns null when there is no cursor,
     * no row, an empty string, or an empty or null array, so callers must check for null rather
     * than for an empty list.
     */
    public static List<ContentFilter> getItemList() {
        Cursor cursor = getDefaultClient().query("dtable1_8", new String[]{"data3"}, null, null);
        List<ContentFilter> result = null;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                String json = cursor.getString(0);
                if (!StringUtils.isEmptySafe(json)) {
                    JSONArray list = JsonUtils.parseJsonArray(json);
                    if (list != null && list.size() > 0) {
                        result = new ArrayList<>();
                        ContentFilter it;
                        JSONObject obj;
                        for (int i = 0; i < list.size(); i++) {
                            it = new ContentFilter();
                            obj = JsonUtils.getJsonObjectAt(list, i);
                            it.type = obj.getString("cate");
                            it.label = obj.getString("title");
                            // The "style" value becomes pageSize through getInteger, so a missing
                            // key yields null rather than 0.
                            it.pageSize = obj.getInteger("style");
                            // With fastjson, getIntValue yields 0 for a missing key, so hasMore is
                            // true only when "hot" is exactly 1. For example,
                            // {"cate":"a","title":"B","style":10,"hot":1} gives type "a", label
                            // "B", pageSize 10 and hasMore true.
                            it.hasMore = (obj.getIntValue("hot") == 1);
                            result.add(it);
                        }
                    }
                }
            }
            closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Stores the value in int3, which getLimit reads.
     */
    public static boolean setLimit(int limit) {
        ContentValues values = new ContentValues();
        values.put("int3", limit);
        return getDefaultClient().updateRows("dtable1_8", values, "id=?", new String[]{"1"}) > 0;
    }

    /**
     * Returns 0 when there is no cursor or no row.
     */
    public static int getLimit() {
        Cursor cursor = getDefaultClient().query("dtable1_8", new String[]{"int3"}, null, null);
        int result = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Stores the value in int4, which getWindow reads.
     */
    public static boolean setWindow(int size) {
        ContentValues values = new ContentValues();
        values.put("int4", size);
        return getDefaultClient().updateRows("dtable1_8", values, "id=?", new String[]{"1"}) > 0;
    }

    /**
     * Same as getLimit but inside a try block. On an exception the cursor is still closed, and the
     * method returns whatever result held at that moment: 0, or the value already read.
     */
    public static int getWindow() {
        Cursor cursor = getDefaultClient().query("dtable1_8", new String[]{"int4"}, null, null);
        int result = 0;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
                closeQuietly(cursor);
            } catch (Exception err) {
                closeQuietly(cursor);
            }
        }
        return result;
    }

    /**
     * Stores text in data4; getPrimaryRule reads only its first pipe-separated field.
     */
    public static boolean setPrimaryRule(String value) {
        ContentValues values = new ContentValues();
        values.put("data4", value);
        return getDefaultClient().updateRows("dtable1_8", values, "id=?", new String[]{"1"}) > 0;
    }

    /**
     * Needs at least three pipe-separated fields before it uses the first one, and falls back to 6
     * otherwise. For example, "12|30|40" gives 12, while "12|30" gives 6.
     */
    public static int getPrimaryRule() {
        Cursor cursor = getDefaultClient().query("dtable1_8", new String[]{"data4"}, null, null);
        int result = 6;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    String value = cursor.getString(0);
                    if (!StringUtils.isEmptySafe(value)) {
                        // The pipe is escaped because split takes a regex. String.split also drops
                        // trailing empty fields, so "12||" splits to ["12"] and the default 6 is
                        // returned.
                        String[] pair = value.split("\\|");
                        if (pair.length > 2) {
                            // The cursor is closed before the early return, because that return
                            // skips the close that follows the if blocks.
                            closeQuietly(cursor);
                            return StringUtils.parseIntegerOr(pair[0], 6);
                        }
                    }
                }
                closeQuietly(cursor);
            } catch (Exception err) {
                closeQuietly(cursor);
            }
        }
        return result;
    }

    /**
     * Puts a pipe-separated string into the int5 column, which getSecondaryRule reads back as
     * text.
     */
    public static boolean setSecondaryRule(String value) {
        ContentValues values = new ContentValues();
        values.put("int5", value);
        return getDefaultClient().updateRows("dtable1_8", values, "id=?", new String[]{"1"}) > 0;
    }

    /**
     * Follows the same three-field rule as getPrimaryRule, with 5 as both the default and the
     * parse fallback. For example, "8|1|2" gives 8, and "8" alone gives 5.
     */
    public static int getSecondaryRule() {
        Cursor cursor = getDefaultClient().query("dtable1_8", new String[]{"int5"}, null, null);
        int result = 5;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    String value = cursor.getString(0);
                    if (!StringUtils.isEmptySafe(value)) {
                        String[] pair = value.split("\\|");
                        if (pair.length > 2) {
                            closeQuietly(cursor);
                            return StringUtils.parseIntegerOr(pair[0], 5);
                        }
                    }
                }
                closeQuietly(cursor);
            } catch (Exception err) {
                closeQuietly(cursor);
            }
        }
        return result;
    }

    /**
     * Stores text in data5 as at least three pipe-separated fields, one for each of types 0, 1 and
     * 2.
     */
    public static boolean setTypedRule(String value) {
        ContentValues values = new ContentValues();
        values.put("data5", value);
        return getDefaultClient().updateRows("dtable1_8", values, "id=?", new String[]{"1"}) > 0;
    }

    /**
     * Picks a default by type: 0 for type 0, 600 for type 1 and 1800 for type 2. With a stored
     * value of at least three fields, it returns field 0, 1 or 2 for that type, parsed with the
     * same default as its fallback. For example, "5|900|3600" with type 1 gives 900. Any other
     * type keeps 0 and never returns from the inner switch.
     */
    public static int getRuleForType(int type) {
        int preValue = 0;
        switch (type) {
            case 0:
                preValue = 0;
                break;
            case 1:
                preValue = 600;
                break;
            case 2:
                preValue = 1800;
                break;
        }
        Cursor cursor = getDefaultClient().query("dtable1_8", new String[]{"data5"}, null, null);
        int result = preValue;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    String value = cursor.getString(0);
                    if (!StringUtils.isEmptySafe(value)) {
                        String[] pair = value.split("\\|");
                        if (pair.length > 2) {
                            closeQuietly(cursor);
                            switch (type) {
                                case 0:
                                    return StringUtils.parseIntegerOr(pair[0], 0);
                                case 1:
                                    return StringUtils.parseIntegerOr(pair[1], 600);
                                case 2:
                                    return StringUtils.parseIntegerOr(pair[2], 1800);
                            }
                        }
                    }
                }
                // A type outside 0 to 2 with a valid stored value also reaches this close, after
                // the close inside the fields branch, and then the method returns 0.
                closeQuietly(cursor);
            } catch (Exception err) {
                closeQuietly(cursor);
            }
        }
        return result;
    }

    /**
     * Stores the value in data6, which getLabel reads back.
     */
    public static boolean setLabel(String value) {
        ContentValues values = new ContentValues();
        values.put("data6", value);
        return getDefaultClient().updateRows("dtable1_8", values, "id=?", new String[]{"1"}) > 0;
    }

    /**
     * Returns "" when there is no cursor, no row, a NULL column or an exception, so the result is
     * never null.
     */
    public static String getLabel() {
        Cursor cursor = getDefaultClient().query("dtable1_8", new String[]{"data6"}, null, null);
        String result = "";
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    result = cursor.getString(0);
                }
                closeQuietly(cursor);
            } catch (Exception err) {
                closeQuietly(cursor);
            }
        }
        return result == null ? "" : result;
    }

    /**
     * Stores text in data7; the four getConfigText getters each read one of its first four
     * pipe-separated fields.
     */
    public static boolean setConfigText(String value) {
        ContentValues values = new ContentValues();
        values.put("data7", value);
        return getDefaultClient().updateRows("dtable1_8", values, "id=?", new String[]{"1"}) > 0;
    }

    /**
     * All four getConfigText getters need at least four fields. This one returns field 1 and falls
     * back to 1. For example, "2|3|4|5" gives 3.
     */
    public static int getConfigTextSecond() {
        Cursor cursor = getDefaultClient().query("dtable1_8", new String[]{"data7"}, null, null);
        int result = 1;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    String value = cursor.getString(0);
                    if (!StringUtils.isEmptySafe(value)) {
                        String[] pair = value.split("\\|");
                        if (pair.length > 3) {
                            closeQuietly(cursor);
                            return StringUtils.parseIntegerOr(pair[1], 1);
                        }
                    }
                }
                closeQuietly(cursor);
            } catch (Exception err) {
                closeQuietly(cursor);
            }
        }
        return result;
    }

    /**
     * Returns field 0 of data7, with 1 as both the default and the parse fallback. For example,
     * "2|3|4|5" gives 2, and "2|3|4" gives 1.
     */
    public static int getConfigTextFirst() {
        Cursor cursor = getDefaultClient().query("dtable1_8", new String[]{"data7"}, null, null);
        int result = 1;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    String value = cursor.getString(0);
                    if (!StringUtils.isEmptySafe(value)) {
                        String[] pair = value.split("\\|");
                        if (pair.length > 3) {
                            closeQuietly(cursor);
                            return StringUtils.parseIntegerOr(pair[0], 1);
                        }
                    }
                }
                closeQuietly(cursor);
            } catch (Exception err) {
                closeQuietly(cursor);
            }
        }
        return result;
    }

    /**
     * Returns field 2. The default is 6 when there are fewer than four fields, but the parse
     * fallback is 1, so "2|3|x|5" may give 1 while "2|3|4" gives 6.
     */
    public static int getConfigTextThird() {
        Cursor cursor = getDefaultClient().query("dtable1_8", new String[]{"data7"}, null, null);
        int result = 6;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    String value = cursor.getString(0);
                    if (!StringUtils.isEmptySafe(value)) {
                        String[] pair = value.split("\\|");
                        if (pair.length > 3) {
                            closeQuietly(cursor);
                            return StringUtils.parseIntegerOr(pair[2], 1);
                        }
                    }
                }
                closeQuietly(cursor);
            } catch (Exception err) {
                closeQuietly(cursor);
            }
        }
        return result;
    }

    /**
     * Returns field 3, with the same split between the default 6 for too few fields and the parse
     * fallback 1. For example, "2|3|4|5" gives 5.
     */
    public static int getConfigTextFourth() {
        Cursor cursor = getDefaultClient().query("dtable1_8", new String[]{"data7"}, null, null);
        int result = 6;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    String value = cursor.getString(0);
                    if (!StringUtils.isEmptySafe(value)) {
                        String[] pair = value.split("\\|");
                        if (pair.length > 3) {
                            closeQuietly(cursor);
                            return StringUtils.parseIntegerOr(pair[3], 1);
                        }
                    }
                }
                closeQuietly(cursor);
            } catch (Exception err) {
                closeQuietly(cursor);
            }
        }
        return result;
    }

    /**
     * Stores the value in int7, which getMode reads.
     */
    public static boolean setMode(int mode) {
        ContentValues values = new ContentValues();
        values.put("int7", mode);
        return getDefaultClient().updateRows("dtable1_8", values, "id=?", new String[]{"1"}) > 0;
    }

    /**
     * Returns 0 when there is no cursor, no row or an exception.
     */
    public static int getMode() {
        Cursor cursor = getDefaultClient().query("dtable1_8", new String[]{"int7"}, null, null);
        int result = 0;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
                closeQuietly(cursor);
            } catch (Exception err) {
                closeQuietly(cursor);
            }
        }
        return result;
    }

    /**
     * Stores the value in int8, which getMaxCount reads.
     */
    public static boolean setMaxCount(int count) {
        ContentValues values = new ContentValues();
        values.put("int8", count);
        return getDefaultClient().updateRows("dtable1_8", values, "id=?", new String[]{"1"}) > 0;
    }

    /**
     * Returns 5 when there is no cursor or no row.
     */
    public static int getMaxCount() {
        Cursor cursor = getDefaultClient().query("dtable1_8", new String[]{"int8"}, null, null);
        int result = 5;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
                closeQuietly(cursor);
            } catch (Exception err) {
                closeQuietly(cursor);
            }
        }
        return result;
    }

    /**
     * Stores the value in data8, which getSecondaryText reads.
     */
    public static boolean setSecondaryText(String value) {
        ContentValues values = new ContentValues();
        values.put("data8", value);
        return getDefaultClient().updateRows("dtable1_8", values, "id=?", new String[]{"1"}) > 0;
    }

    /**
     * Like getLabel, never returns null: a missing row, a NULL column or an exception gives "".
     */
    public static String getSecondaryText() {
        Cursor cursor = getDefaultClient().query("dtable1_8", new String[]{"data8"}, null, null);
        String result = "";
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    result = cursor.getString(0);
                }
                closeQuietly(cursor);
            } catch (Exception err) {
                closeQuietly(cursor);
            }
        }
        return result == null ? "" : result;
    }

    /**
     * Stores the value in int9, which getLevel reads.
     */
    public static boolean setLevel(int value) {
        ContentValues values = new ContentValues();
        values.put("int9", value);
        return getDefaultClient().updateRows("dtable1_8", values, "id=?", new String[]{"1"}) > 0;
    }

    /**
     * The default 5 applies only when there is no cursor or no row. An existing row is read as a
     * string and parsed with fallback 0, so an unparsable value gives 0 rather than 5.
     */
    public static int getLevel() {
        Cursor cursor = getDefaultClient().query("dtable1_8", new String[]{"int9"}, null, null);
        int result = 5;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    result = StringUtils.parseIntegerOr(cursor.getString(0), 0);
                }
                closeQuietly(cursor);
            } catch (Exception err) {
                closeQuietly(cursor);
            }
        }
        return result;
    }

    /**
     * Stores the value in int10, which getTimeout reads.
     */
    public static boolean setTimeout(int value) {
        ContentValues values = new ContentValues();
        values.put("int10", value);
        return getDefaultClient().updateRows("dtable1_8", values, "id=?", new String[]{"1"}) > 0;
    }

    /**
     * Reads the column as a string and parses it. Both the default and the parse fallback are
     * 1000.
     */
    public static int getTimeout() {
        Cursor cursor = getDefaultClient().query("dtable1_8", new String[]{"int10"}, null, null);
        int result = 1000;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    result = StringUtils.parseIntegerOr(cursor.getString(0), 1000);
                }
                closeQuietly(cursor);
            } catch (Exception err) {
                closeQuietly(cursor);
            }
        }
        return result;
    }

    /**
     * Stores a string in the int11 column, which getBlob returns as text.
     */
    public static boolean setBlob(String value) {
        ContentValues values = new ContentValues();
        values.put("int11", value);
        return getDefaultClient().updateRows("dtable1_8", values, "id=?", new String[]{"1"}) > 0;
    }

    /**
     * Returns "" instead of null when there is no cursor, no row, a NULL column or an exception.
     */
    public static String getBlob() {
        Cursor cursor = getDefaultClient().query("dtable1_8", new String[]{"int11"}, null, null);
        String result = "";
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    result = cursor.getString(0);
                }
                closeQuietly(cursor);
            } catch (Exception err) {
                closeQuietly(cursor);
            }
        }
        return result == null ? "" : result;
    }

    /**
     * Stores the whole pipe-separated string in data9 and splits it right away, so a null value
     * throws before any update is made.
     */
    public static boolean setSettings(String value) {
        String[] pair = value.split("\\|");
        ContentValues values = new ContentValues();
        values.put("data9", value);
        // the sixth and seventh fields are also stored in their own columns
        if (pair.length > 6) {
            values.put("int12", StringUtils.parseIntegerOr(pair[5], 0));
            values.put("int13", StringUtils.parseIntegerOr(pair[6], 1));
        }
        return getDefaultClient().updateRows("dtable1_8", values, "id=?", new String[]{"1"}) > 0;
    }

    /**
     * Returns the full string stored by setSettings, or "" when nothing can be read.
     */
    public static String getSettingsRaw() {
        Cursor cursor = getDefaultClient().query("dtable1_8", new String[]{"data9"}, null, null);
        String result = "";
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    result = cursor.getString(0);
                }
                closeQuietly(cursor);
            } catch (Exception err) {
                closeQuietly(cursor);
            }
        }
        return result == null ? "" : result;
    }

    /**
     * Stores the value unchanged in data10.
     */
    public static boolean setExtra(String value) {
        ContentValues values = new ContentValues();
        values.put("data10", value);
        return getDefaultClient().updateRows("dtable1_8", values, "id=?", new String[]{"1"}) > 0;
    }

    /**
     * Reads int12, which only setSettings writes. Returns 0 when there is no row or the text does
     * not parse.
     */
    public static int getSettingsSixthValue() {
        Cursor cursor = getDefaultClient().query("dtable1_8", new String[]{"int12"}, null, null);
        int result = 0;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    result = StringUtils.parseIntegerOr(cursor.getString(0), 0);
                }
                closeQuietly(cursor);
            } catch (Exception err) {
                closeQuietly(cursor);
            }
        }
        return result;
    }

    /**
     * Reads int13, which setSettings fills from the seventh field. Returns 1 when there is no row
     * or the text does not parse.
     */
    public static int getSettingsSeventhValue() {
        Cursor cursor = getDefaultClient().query("dtable1_8", new String[]{"int13"}, null, null);
        int result = 1;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    result = StringUtils.parseIntegerOr(cursor.getString(0), 1);
                }
                closeQuietly(cursor);
            } catch (Exception err) {
                closeQuietly(cursor);
            }
        }
        return result;
    }

}
