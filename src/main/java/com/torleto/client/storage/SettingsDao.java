/*
 * Keeps settings in a single row of dtable1_7. Two writers each upsert their own set of columns
 * into that row: saveRecord fills int2, data2 and data3, and saveRecordDetails fills int3, data4,
 * data6, data7 and data5. Readers fetch one column from the first row. int2 and int3 are flags
 * that are true only for the value 1, and the data columns hold JSON array text returned as String
 * arrays. A read before any write finds no row and yields false or null.
 */
package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.SessionCache;
import com.torleto.platform.libs.StringUtils;

public class SettingsDao extends SessionCache {

    // The table keeps a single row: it is updated when present, inserted otherwise.
    public static Boolean saveRecord(int flag2, String data2, String data3) {
        long rst;
        ContentValues values = new ContentValues();
        values.put("int2", flag2);
        values.put("data2", data2);
        values.put("data3", data3);
        // No selection is given, so the first row returned supplies the id that the update
        // targets.
        Cursor cursor = getDefaultClient().query("dtable1_7", new String[]{"id"}, null, 
                null);
        // A null cursor, an empty result or a failed move to the first row all fall back to an
        // insert, and the cursor is closed before writing in both branches.
        if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()) {
            closeQuietly(cursor);
            rst = getDefaultClient().insertRow("dtable1_7", values);
        } else {
            // The id is read before the cursor is closed. Only the columns in values change, so
            // the other writer's columns survive the update.
            String id = cursor.getString(0);
            closeQuietly(cursor);
            rst = getDefaultClient().updateRows("dtable1_7", values, "id=?", 
                    new String[]{id});
        }
        // Either the insert or the update result counts as success only when it is above zero.
        if (rst > 0) {
            return true;
        }
        return false;
    }

    /**
     * Parameters and columns are offset: data6 goes to column data4, data7 to data6, data8 to
     * data7 and data5 to data5, so getData4List, getData6List and getData7List return what was
     * passed as data6, data7 and data8.
     */
    public static Boolean saveRecordDetails(int flag3, String data6, String data7, String data8, String data5) {
        long rst;
        ContentValues values = new ContentValues();
        values.put("int3", flag3);
        values.put("data4", data6);
        values.put("data6", data7);
        values.put("data7", data8);
        values.put("data5", data5);
        Cursor cursor = getDefaultClient().query("dtable1_7", new String[]{"id"}, null, 
                null);
        if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()) {
            closeQuietly(cursor);
            rst = getDefaultClient().insertRow("dtable1_7", values);
        } else {
            String id = cursor.getString(0);
            closeQuietly(cursor);
            rst = getDefaultClient().updateRows("dtable1_7", values, "id=?", 
                    new String[]{id});
        }
        if (rst > 0) {
            return true;
        }
        return false;
    }

    /**
     * status stays 0 for a null cursor or no row, so only a stored int2 that parses to 1 gives
     * true; 0, 2 or no row give false.
     */
    public static boolean isFlag2Set() {
        int status = 0;
        Cursor cursor = getDefaultClient().query("dtable1_7", new String[]{
                "int2"}, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                status = StringUtils.parseInteger(cursor.getString(0)).intValue();
            }
            closeQuietly(cursor);
        }
        if (status == 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when there is no row or the stored text is empty; otherwise the JSON array text
     * is parsed, so stored ["a","b"] comes back as a two-element array.
     */
    public static String[] getData2List() {
        String[] arr = null;
        Cursor cursor = getDefaultClient().query("dtable1_7", new String[]{
                "data2"}, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                String val = cursor.getString(0);
                if (!StringUtils.isEmptySafe(val)) {
                    arr = JsonUtils.parseJsonArray(val).toArray(new String[0]);
                }
            }
            closeQuietly(cursor);
        }
        return arr;
    }

    /**
     * Same read path as getData2List, over the data3 column written by saveRecord.
     */
    public static String[] getData3List() {
        String[] arr = null;
        Cursor cursor = getDefaultClient().query("dtable1_7", new String[]{
                "data3"}, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                String val = cursor.getString(0);
                if (!StringUtils.isEmptySafe(val)) {
                    arr = JsonUtils.parseJsonArray(val).toArray(new String[0]);
                }
            }
            closeQuietly(cursor);
        }
        return arr;
    }

    /**
     * Same rule as isFlag2Set, over the int3 column that saveRecordDetails writes.
     */
    public static boolean isFlag3Set() {
        int status = 0;
        Cursor cursor = getDefaultClient().query("dtable1_7", new String[]{
                "int3"}, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                status = StringUtils.parseInteger(cursor.getString(0)).intValue();
            }
            closeQuietly(cursor);
        }
        if (status == 1) {
            return true;
        }
        return false;
    }

    /**
     * Reads column data4, which saveRecordDetails fills from its data6 argument.
     */
    public static String[] getData4List() {
        String[] arr = null;
        Cursor cursor = getDefaultClient().query("dtable1_7", new String[]{
                "data4"}, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                String val = cursor.getString(0);
                if (!StringUtils.isEmptySafe(val)) {
                    arr = JsonUtils.parseJsonArray(val).toArray(new String[0]);
                }
            }
            closeQuietly(cursor);
        }
        return arr;
    }

    /**
     * Reads column data6, filled from the data7 argument of saveRecordDetails.
     */
    public static String[] getData6List() {
        String[] arr = null;
        Cursor cursor = getDefaultClient().query("dtable1_7", new String[]{
                "data6"}, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                String val = cursor.getString(0);
                if (!StringUtils.isEmptySafe(val)) {
                    arr = JsonUtils.parseJsonArray(val).toArray(new String[0]);
                }
            }
            closeQuietly(cursor);
        }
        return arr;
    }

    /**
     * Reads column data7, filled from the data8 argument of saveRecordDetails.
     */
    public static String[] getData7List() {
        String[] arr = null;
        Cursor cursor = getDefaultClient().query("dtable1_7", new String[]{
                "data7"}, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                String val = cursor.getString(0);
                if (!StringUtils.isEmptySafe(val)) {
                    arr = JsonUtils.parseJsonArray(val).toArray(new String[0]);
                }
            }
            closeQuietly(cursor);
        }
        return arr;
    }
}
