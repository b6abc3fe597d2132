/*
 * Keeps one settings row per user in dtable1_2 of the default client, keyed by the user id in
 * data1. createRow inserts a row with default values and ensureRow creates it only when the lookup
 * finds none. The other getters and setters target the row whose data1 matches
 * UserSession.getUserIdText(). Setters only update one column and return false when that row is
 * absent, so ensureRow must run with the current user's id first. Getters start from a default,
 * mostly the value createRow writes, and keep it when the cursor is null, no row matches or the
 * stored text is empty.
 */
package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.torleto.client.constant.UserSession;
import com.torleto.platform.libs.SessionCache;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.UiUtils;

public class UserSettingsDao extends SessionCache {

    /**
     * Inserts a row with defaults: data2, data4, data7, data8 and data10 set to 1, data3 to 3,
     * data11 to 0, data12 to 0.5, data13 to 5, data14 to "none" and data15 to 1. data5, data6 and
     * data9 are left out of the insert. Any exception, or an insert returning a non-positive row
     * id, gives false.
     */
    public static boolean createRow(long id) {
        try {
            ContentValues values = new ContentValues();
            values.put("data1", id);
            values.put("data2", 1);
            values.put("data3", 3);
            values.put("data7", 1);
            values.put("data4", 1);
            values.put("data8", 1);
            values.put("data10", 1);
            values.put("data11", 0);
            values.put("data12", 0.5);
            values.put("data13", 5);
            values.put("data15", 1f);
            values.put("data14", "none");
            return getDefaultClient().insertRow("dtable1_2", values) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true whenever the lookup runs without throwing, including when the cursor is null;
     * the result of createRow is not checked. Only an exception gives false.
     */
    public static boolean ensureRow(long id) {
        boolean rst;
        try {
            Cursor cursor = getDefaultClient().query("dtable1_2", null, "data1=? ", new String[]{String.valueOf(id)});
            if (null != cursor) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    closeQuietly(cursor);
                } else {
                    closeQuietly(cursor);
                    createRow(id);
                }
            }
            rst = true;
        } catch (Exception e) {
            rst = false;
        }
        return rst;
    }

    /**
     * Defaults to true, and parseIntegerOr falls back to 1 for empty or unparseable text, so only
     * a stored value that parses to 0 returns false.
     */
    public static Boolean getFlag4() {
        Boolean rst = true;
        Cursor cursor = getDefaultClient().query("dtable1_2", new String[]{"data4"}, "data1=?", new String[]{UserSession.getUserIdText()});
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    rst = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("data4")), 1) != 0;
                }
            }
            closeQuietly(cursor);
        }
        return rst;
    }

    /**
     * Stores 1 or 0 in data2 for the current user; a null argument throws when the Boolean is
     * unboxed for the ternary.
     */
    public static Boolean setFlag2(Boolean isFlag2) {
        boolean rst;
        ContentValues values = new ContentValues();
        values.put("data2", isFlag2 ? 1 : 0);
        rst = getDefaultClient().updateRows("dtable1_2", values, "data1=?", new String[]{UserSession.getUserIdText()}) > 0;
        return rst;
    }

    public static boolean isFlag2() {
        boolean rst = true;
        Cursor cursor = getDefaultClient().query("dtable1_2", new String[]{"data2"}, "data1=?", new String[]{UserSession.getUserIdText()});
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // The projection holds only data2, so column 0 and getColumnIndex("data2")
                    // name the same value; only non-empty text replaces the default true.
                    if (!StringUtils.isEmptySafe(cursor.getString(0))) {
                        rst = (cursor.getInt(cursor.getColumnIndex("data2")) != 0);
                    }
                }
            }
            closeQuietly(cursor);
        }
        return rst;
    }

    /**
     * Any int is stored as given; getCount3 returns it unchanged and uses 3 when the row is
     * missing or data3 is empty.
     */
    public static boolean setCount3(int i) {
        boolean rst;
        ContentValues values = new ContentValues();
        values.put("data3", i);
        rst = getDefaultClient().updateRows("dtable1_2", values, "data1=?", new String[]{UserSession.getUserIdText()}) > 0;
        return rst;
    }

    public static int getCount3(int defaultOn) {
        int rst = 3;
        Cursor cursor = getDefaultClient().query("dtable1_2", new String[]{"data3"}, "data1=?", new String[]{String.valueOf(UserSession.getUserIdText())});
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    if (!StringUtils.isEmptySafe(cursor.getString(0))) {
                        if (UiUtils.isTrueString(cursor.getString(0))) {
                            rst = cursor.getInt(0);
                        } else {
                            rst = cursor.getInt(0);
                        }
                    }
                }
            }
            closeQuietly(cursor);
        }
        return rst;
    }

    /**
     * Defaults to false and returns true only when data5 parses to exactly 1, so a stored 2 reads
     * as false.
     */
    public static Boolean getFlag5() {
        Boolean rst = false;
        Cursor cursor = getDefaultClient().query("dtable1_2", new String[]{"data5"}, "data1=?", new String[]{UserSession.getUserIdText()});
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    rst = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("data5")), 0) == 1;
                }
            }
            closeQuietly(cursor);
        }
        return rst;
    }

    public static boolean setFlag5(boolean isFlag) {
        boolean rst;
        ContentValues values = new ContentValues();
        values.put("data5", isFlag ? 1 : 0);
        rst = getDefaultClient().updateRows("dtable1_2", values, "data1=?", new String[]{UserSession.getUserIdText()}) > 0;
        return rst;
    }

    /**
     * Same rule as getFlag5, applied to data6: false unless the stored value parses to exactly 1.
     */
    public static boolean isFlag6() {
        boolean rst = false;
        Cursor cursor = getDefaultClient().query("dtable1_2", new String[]{"data6"}, "data1=?", new String[]{UserSession.getUserIdText()});
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    rst = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("data6")), 0) == 1;
                }
            }
            closeQuietly(cursor);
        }
        return rst;
    }

    public static Boolean setFlag6(boolean isFlag) {
        boolean rst;
        ContentValues values = new ContentValues();
        values.put("data6", isFlag ? 1 : 0);
        rst = getDefaultClient().updateRows("dtable1_2", values, "data1=?", new String[]{UserSession.getUserIdText()}) > 0;
        return rst;
    }

    /**
     * With no row the result is false, but a row whose data7 text is empty or unparseable makes
     * parseIntegerOr fall back to 1, which reads as true; otherwise true only for 1.
     */
    public static boolean isFlag7() {
        boolean rst = false;
        Cursor cursor = getDefaultClient().query("dtable1_2", new String[]{"data7"}, "data1=?", new String[]{UserSession.getUserIdText()});
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    rst = StringUtils.parseIntegerOr(cursor.getString(0), 1) == 1;
                }
            }
            closeQuietly(cursor);
        }
        return rst;
    }

    /**
     * Same rule as isFlag7, applied to data8.
     */
    public static boolean isFlag8() {
        boolean rst = false;
        Cursor cursor = getDefaultClient().query("dtable1_2", new String[]{"data8"}, "data1=?", new String[]{UserSession.getUserIdText()});
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    rst = StringUtils.parseIntegerOr(cursor.getString(0), 1) == 1;
                }
            }
            closeQuietly(cursor);
        }
        return rst;
    }

    public static Boolean setFlag8(boolean isFlag) {
        boolean rst;
        ContentValues values = new ContentValues();
        values.put("data8", isFlag ? 1 : 0);
        rst = getDefaultClient().updateRows("dtable1_2", values, "data1=?", new String[]{UserSession.getUserIdText()}) > 0;
        return rst;
    }

    /**
     * Same rule as isFlag7, applied to data9.
     */
    public static boolean isFlag9() {
        boolean rst = false;
        Cursor cursor = getDefaultClient().query("dtable1_2", new String[]{"data9"}, "data1=?", new String[]{UserSession.getUserIdText()});
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    rst = StringUtils.parseIntegerOr(cursor.getString(0), 1) == 1;
                }
            }
            closeQuietly(cursor);
        }
        return rst;
    }

    public static Boolean setFlag9(boolean isFlag) {
        boolean rst;
        ContentValues values = new ContentValues();
        values.put("data9", isFlag ? 1 : 0);
        rst = getDefaultClient().updateRows("dtable1_2", values, "data1=?", new String[]{UserSession.getUserIdText()}) > 0;
        return rst;
    }

    /**
     * A null argument throws when the Boolean is unboxed for the ternary; setFlag11 behaves the
     * same way.
     */
    public static Boolean setFlag10(Boolean isFlag) {
        boolean rst;
        ContentValues values = new ContentValues();
        values.put("data10", isFlag ? 1 : 0);
        rst = getDefaultClient().updateRows("dtable1_2", values, "data1=?", new String[]{UserSession.getUserIdText()}) > 0;
        return rst;
    }

    /**
     * Defaults to true; a non-empty stored value is read as an int and any nonzero number counts
     * as true, so 2 returns true.
     */
    public static boolean isFlag10() {
        boolean rst = true;
        Cursor cursor = getDefaultClient().query("dtable1_2", new String[]{"data10"}, "data1=?", new String[]{UserSession.getUserIdText()});
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    if (!StringUtils.isEmptySafe(cursor.getString(0))) {
                        rst = cursor.getInt(cursor.getColumnIndex("data10")) != 0;
                    }
                }
            }
            closeQuietly(cursor);
        }
        return rst;
    }

    public static Boolean setFlag11(Boolean isFlag) {
        ContentValues values = new ContentValues();
        values.put("data11", isFlag ? 1 : 0);
        return getDefaultClient().updateRows("dtable1_2", values, "data1=?", new String[]{UserSession.getUserIdText()}) > 0;
    }

    /**
     * Only a stored 1 returns true: 0 skips the assignment and leaves false, and any other value,
     * such as 2, makes val == 1 false.
     */
    public static boolean isFlag11() {
        boolean rst = false;
        Cursor cursor = getDefaultClient().query("dtable1_2", new String[]{"data11"}, "data1=?", new String[]{UserSession.getUserIdText()});
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    if (!StringUtils.isEmptySafe(cursor.getString(0))) {
                        int val = cursor.getInt(cursor.getColumnIndex("data11"));
                        if (val != 0)
                            rst = (val == 1);
                    }
                }
            }
            closeQuietly(cursor);
        }
        return rst;
    }

    /**
     * getValue12 falls back to 0.5, the value createRow writes, when the row is missing or data12
     * is empty.
     */
    public static Boolean setValue12(float val) {
        ContentValues values = new ContentValues();
        values.put("data12", val);
        return getDefaultClient().updateRows("dtable1_2", values, "data1=?", new String[]{UserSession.getUserIdText()}) > 0;
    }

    public static float getValue12() {
        float rst = 0.5f;
        Cursor cursor = getDefaultClient().query("dtable1_2", new String[]{"data12"}, "data1=?", new String[]{UserSession.getUserIdText()});
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    if (!StringUtils.isEmptySafe(cursor.getString(0))) {
                        rst = cursor.getFloat(cursor.getColumnIndex("data12"));
                    }
                }
            }
            closeQuietly(cursor);
        }
        return rst;
    }

    /**
     * getLevel13 reads this back and falls back to 5, the value createRow writes, when the row is
     * missing or data13 is empty.
     */
    public static Boolean setLevel13(int level) {
        ContentValues values = new ContentValues();
        values.put("data13", level);
        return getDefaultClient().updateRows("dtable1_2", values, "data1=?", new String[]{UserSession.getUserIdText()}) > 0;
    }

    public static int getLevel13() {
        int rst = 5;
        Cursor cursor = getDefaultClient().query("dtable1_2", new String[]{"data13"}, "data1=?", new String[]{UserSession.getUserIdText()});
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst())
                    if (!StringUtils.isEmptySafe(cursor.getString(0))) {
                        rst = cursor.getInt(cursor.getColumnIndex("data13"));
                    }
            }
            closeQuietly(cursor);
        }
        return rst;
    }

    /**
     * getText14 returns "none", the value createRow writes, when no row matches or the stored text
     * is empty.
     */
    public static Boolean setText14(String none) {
        ContentValues values = new ContentValues();
        values.put("data14", none);
        return getDefaultClient().updateRows("dtable1_2", values, "data1=?", new String[]{UserSession.getUserIdText()}) > 0;
    }

    public static String getText14() {
        String rst = "none";
        Cursor cursor = getDefaultClient().query("dtable1_2", new String[]{"data14"}, "data1=?", new String[]{UserSession.getUserIdText()});
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst())
                    if (!StringUtils.isEmptySafe(cursor.getString(0))) {
                        rst = cursor.getString(cursor.getColumnIndex("data14"));
                    }
            }
            closeQuietly(cursor);
        }
        return rst;
    }

    /**
     * getValue15 falls back to 1.0, the value createRow writes, when the row is missing or data15
     * is empty.
     */
    public static Boolean setValue15(float val) {
        ContentValues values = new ContentValues();
        values.put("data15", val);
        return getDefaultClient().updateRows("dtable1_2", values, "data1=?", new String[]{UserSession.getUserIdText()}) > 0;
    }

    public static float getValue15() {
        float rst = 1.0f;
        Cursor cursor = getDefaultClient().query("dtable1_2", new String[]{"data15"}, "data1=?", new String[]{UserSession.getUserIdText()});
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    if (!StringUtils.isEmptySafe(cursor.getString(0))) {
                        rst = cursor.getFloat(cursor.getColumnIndex("data15"));
                    }
                }
            }
            closeQuietly(cursor);
        }
        return rst;
    }

}
