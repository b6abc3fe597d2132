/*
 * Stores per-user profile data in dtable1_6, where a user's row is found by int1 = "1" and data1 =
 * the user id. savePlayerInfo, savePlayerChanges and setFieldValue first query for that row, then
 * update it if found or insert it with the two key columns added. loadPlayerInfo fills only the
 * integer fields of an AuthInfo, while loadPlayerInfoFull also fills the text columns and the save
 * time. Methods without a uid parameter act on UserSession.userId, the current user.
 */
package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.torleto.client.constant.UserSession;
import com.torleto.client.model.user.AuthInfo;
import com.torleto.platform.libs.StringUtils;

public class UserInfoDao extends TableDao {
    /**
     * player is dereferenced right away, so it must not be null. The listed int columns are
     * written on every call. Text fields are written only when non-null, so a null field leaves
     * the stored value in place on update.
     */
    public static boolean savePlayerInfo(long uid, AuthInfo player) {
        long rst;
        ContentValues values = new ContentValues();
        values.put("int2", player.value2);
        values.put("int3", player.value3);
        values.put("int4", player.value4);
        values.put("int5", player.value5);
        values.put("int6", player.value6);
        values.put("int11", player.value11);
        values.put("int14", Integer.valueOf(player.value14));
        values.put("int10", Integer.valueOf(player.value10));
        if (player.data3 != null) {
            values.put("data3", player.data3);
        }
        if (player.data4 != null) {
            values.put("data4", player.data4);
        }
        if (player.data5 != null) {
            values.put("data5", player.data5);
        }
        if (player.data6 != null) {
            values.put("data6", player.data6);
        }
        if (player.data7 != null) {
            values.put("data7", player.data7);
        }
        // value7 is written only when positive; value9 and value15 only when above -1, so -1
        // leaves those columns untouched.
        if (player.value7 > 0) {
            values.put("int7", Long.valueOf(player.value7));
        }
        if (player.data8 != null) {
            values.put("data8", player.data8);
        }
        if (player.value9 > -1) {
            values.put("int9", Long.valueOf(player.value9));
        }
        if (player.value15 > -1) {
            values.put("int15", Integer.valueOf(player.value15));
        }
        // int12 is stamped with the current time on every save; loadPlayerInfoFull reads it back
        // as updateTime and getCurrentTimestamp returns it.
        values.put("int12", Long.valueOf(System.currentTimeMillis()));
        // value13 goes into int13 only when non-empty; readExtraFields turns a stored "0" into an
        // empty string.
        if (!StringUtils.isEmptySafe(player.value13)) {
            values.put("int13", player.value13);
        }
        // The data2 column is never read; the query only tests whether the user's row exists.
        Cursor cursor = getDefaultClient().query("dtable1_6", new String[]{
                        "data2"}, "int1=? and data1=?", 
                new String[]{"1", String.valueOf(uid)});
        // Only the row count decides between insert and update. The key columns int1 and data1 are
        // added just for the insert, since the update already matches on them.
        if (cursor == null || cursor.getCount() <= 0) {
            closeQuietly(cursor);
            values.put("int1", "1");
            values.put("data1", Long.valueOf(uid));
            rst = getDefaultClient().insertRow("dtable1_6", values);
        } else {
            closeQuietly(cursor);
            rst = getDefaultClient().updateRows("dtable1_6", values, 
                    "int1=? and data1=?", new String[]{"1", String.valueOf(uid)});
        }
        return rst > 0;
    }

    /**
     * Returns null for a null cursor or no row; only the fields set in readBasicFields are filled,
     * and the rest keep AuthInfo's defaults.
     */
    public static AuthInfo loadPlayerInfo(long uid) {
        Cursor cursor = getDefaultClient().query("dtable1_6", null, 
                "int1=? and data1=?", new String[]{"1", String.valueOf(uid)});
        if (cursor != null) {
            AuthInfo player = null;
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                player = new AuthInfo();
                readBasicFields(cursor, player);
            }
            closeQuietly(cursor);
            return player;
        }
        return null;
    }

    public static AuthInfo loadPlayerInfoFull(long uid) {
        AuthInfo player = null;
        Cursor cursor = getDefaultClient().query("dtable1_6", null, 
                "int1=? and data1=?", new String[]{"1", String.valueOf(uid)});
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                player = new AuthInfo();
                readBasicFields(cursor, player);
                readExtraFields(cursor, player);
                // A missing or unparsable int12 gives an updateTime of 0.
                player.updateTime = StringUtils.parseLongOr(cursor.getString(cursor.getColumnIndex("int12")), 0L);
            }
            closeQuietly(cursor);
        }
        return player;
    }

    /**
     * Each column is read as text and parsed with a fallback of 0, so a null or non-numeric value
     * becomes 0; the method does nothing when either argument is null.
     */
    static void readBasicFields(Cursor cursor, AuthInfo player) {
        if (!(cursor == null || player == null)) {
            player.value2 = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex(
                    "int2")), 0).intValue();
            player.value3 = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex(
                    "int3")), 0).intValue();
            player.value4 = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex(
                    "int4")), 0).intValue();
            player.value5 = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex(
                    "int5")), 0).intValue();
            player.value6 = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex(
                    "int6")), 0).intValue();
            player.value2 = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex(
                    "int2")), 0).intValue();
            player.value11 = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex(
                    "int11")), 0);
            player.value14 = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex(
                    "int14")), 0);
        }
    }

    static void readExtraFields(Cursor cursor, AuthInfo player) {
        if (cursor != null && player != null) {
            // Text columns are copied as stored, so a column never written comes back as null.
            player.data3 = cursor.getString(cursor.getColumnIndex("data3"));
            player.data4 = cursor.getString(cursor.getColumnIndex("data4"));
            player.data5 = cursor.getString(cursor.getColumnIndex("data5"));
            player.data6 = cursor.getString(cursor.getColumnIndex("data6"));
            player.data7 = cursor.getString(cursor.getColumnIndex("data7"));
            player.data8 = cursor.getString(cursor.getColumnIndex("data8"));
            // value10 becomes 1 only when the stored text is exactly "1"; anything else, null
            // included, gives 0.
            player.value10 = "1".equals(cursor.getString(cursor.getColumnIndex("int10"))) ? 1 : 0;
            player.value7 = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("int7")), 0).intValue();
            player.value9 = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("int9")), 0).intValue();
            player.value11 = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("int11")), 0);
            player.value14 = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("int14")), 0);
            // value15 falls back to 0 here, not -1, so a player loaded this way and passed to
            // savePlayerChanges has int15 written.
            player.value15 = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("int15")), 0);
            String str13 = cursor.getString(cursor.getColumnIndex("int13"));
            // A stored "0" stands for no value.
            if ("0".equals(str13)) {
                player.value13 = "";
            } else {
                player.value13 = str13;
            }
        }
    }

    /**
     * Returns data3 of the current user's row, or null when there is no row or no cursor.
     */
    public static String getCurrentData3() {
        Cursor cursor = getDefaultClient().query("dtable1_6", new String[]{
                "data3"}, "int1=? and data1=?", 
                new String[]{"1", String.valueOf(UserSession.userId)});
        if (cursor != null) {
            String data3 = null;
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                data3 = cursor.getString(0);
            }
            closeQuietly(cursor);
            return data3;
        }
        return null;
    }

    // With hasNull set, -1 is returned when no record exists; otherwise 0.
    public static int getMoneyPwdState(boolean hasNull) {
        // -1 survives only when no record is found. A record whose int15 is empty or unparsable
        // yields 0.
        int status = -1;
        Cursor cursor = getDefaultClient().query("dtable1_6", new String[]{
                "int15"}, "int1=? and data1=?", 
                new String[]{"1", String.valueOf(UserSession.userId)});
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                // int15 is the only column projected, so its index is 0. Example: with no row,
                // hasNull true returns -1 and hasNull false returns 0.
                status = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("int15")), 0);
            }
            closeQuietly(cursor);
        }
        if (hasNull) {
            return status;
        }
        // A stored int15 of -1 also comes back as 0 in this branch.
        if (status == -1) {
            return 0;
        }
        return status;
    }

    /**
     * kind selects the column: 0 is int2, 1 is int11, 2 is int15 (the money password state that
     * savePlayerInfo keeps from value15) and 3 is int3. Any other kind
     * returns false without touching the table. A new record is inserted for the current user when
     * none exists.
     */
    public static boolean setFieldValue(int kind, int value) {
        int count;
        long rows;
        ContentValues values = new ContentValues();
        switch (kind) {
            case 0:
                values.put("int2", value);
                break;
            case 1:
                values.put("int11", value);
                break;
            case 2:
                values.put("int15", value);
                break;
            case 3:
                values.put("int3", value);
                break;
            default:
                return false;
        }
        // The lookup and the update match data1 against UserSession.getUserIdText(), while the
        // insert stores UserSession.userId itself.
        Cursor cursor = getDefaultClient().query("dtable1_6", new String[]{
                        "data2"}, "int1=? and data1=?", 
                new String[]{"1", UserSession.getUserIdText()});
        if (cursor == null || cursor.getCount() <= 0) {
            count = 0;
        } else {
            count = 1;
        }
        // The cursor is closed before writing whether or not a row was found. Example:
        // setFieldValue(1, 3) with an existing row changes only int11, to 3.
        closeQuietly(cursor);
        if (count > 0) {
            rows = getDefaultClient().updateRows("dtable1_6", values, 
                    "int1=? and data1=?", new String[]{"1", UserSession.getUserIdText()});
        } else {
            values.put("int1", "1");
            values.put("data1", UserSession.userId);
            rows = getDefaultClient().insertRow("dtable1_6", values);
        }
        if (rows > 0) {
            return true;
        }
        return false;
    }

    /**
     * Matches rows on data1 alone, without the int1 filter the other methods use, and never
     * inserts: with no matching row it returns false.
     */
    public static boolean setCurrentRecordTime(long updateTime) {
        ContentValues values = new ContentValues();
        values.put("int13", Long.valueOf(updateTime));
        if (getDefaultClient().updateRows("dtable1_6", values, "data1=?", 
                new String[]{String.valueOf(UserSession.userId)}) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns data5 of the current user's row, or null when there is no row or no cursor.
     */
    public static String getCurrentData5() {
        Cursor cursor = getDefaultClient().query("dtable1_6", new String[]{
                "data5"}, "int1=? and data1=?", 
                new String[]{"1", String.valueOf(UserSession.userId)});
        if (cursor != null) {
            String data5 = null;
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                data5 = cursor.getString(0);
            }
            closeQuietly(cursor);
            return data5;
        }
        return null;
    }

    /**
     * -1 in a field means leave it unchanged. Only value4, value2, value11 and value3 are checked
     * here, so a player with only value14 or value15 set is rejected without touching the table.
     * Example: value2 = 5 and the rest -1 writes just int2.
     */
    public static boolean savePlayerChanges(AuthInfo player) {
        if (player.value4 == -1 && player.value2 == -1 && player.value11 == -1 && player.value3 == -1) {
            return false;
        }
        long rst;
        ContentValues values = new ContentValues();
        if (player.value4 != -1) {
            values.put("int4", player.value4);
        }
        if (player.value2 != -1) {
            values.put("int2", player.value2);
        }
        if (player.value11 != -1) {
            values.put("int11", player.value11);
        }
        if (player.value14 != -1) {
            values.put("int14", player.value14);
        }
        if (player.value3 != -1) {
            values.put("int3", player.value3);
        }
        if (player.value15 != -1) {
            values.put("int15", player.value15);
        }
        Cursor cursor = getDefaultClient().query("dtable1_6", new String[]{
                        "data2"}, "int1=? and data1=?", 
                new String[]{"1", String.valueOf(UserSession.userId)});
        // With no row for the current user, a new one is inserted holding only the changed columns
        // plus the key columns.
        if (cursor == null || cursor.getCount() <= 0) {
            closeQuietly(cursor);
            values.put("int1", "1");
            values.put("data1", UserSession.userId);
            rst = getDefaultClient().insertRow("dtable1_6", values);
        } else {
            closeQuietly(cursor);
            rst = getDefaultClient().updateRows("dtable1_6", values, 
                    "int1=? and data1=?", new String[]{"1", String.valueOf(UserSession.userId)});
        }
        return rst > 0;
    }

    /**
     * Returns the int12 save time of the current user's row; a null cursor, no row or unparsable
     * text give 0.
     */
    public static long getCurrentTimestamp() {
        long stamp = 0;
        Cursor cursor = getDefaultClient().query("dtable1_6", new String[]{
                "int12"}, "int1=? and data1=?", 
                new String[]{"1", String.valueOf(UserSession.userId)});
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                stamp = StringUtils.parseLongOr(cursor.getString(cursor.getColumnIndex(
                        "int12")), 0L);
            }
            closeQuietly(cursor);
        }
        return stamp;
    }
}
