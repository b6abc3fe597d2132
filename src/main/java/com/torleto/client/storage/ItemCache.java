/*
 * Caches per-item data in dtable1_5 through KeyValueCache's default client. Sub-type 11 holds the
 * item's JSON body, 21 holds an on/off flag, and 1 is used for deletion and for the int2 column.
 * saveItem stores bodies as text and loadItem turns them back into an ItemList. The flag is stored
 * as 1 or 0 in blob1 and compared with "1" when read.
 */
package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.config2.CommentParser;
import com.torleto.client.model.album.ItemList;
import com.torleto.platform.tools.AppLogs;

public class ItemCache extends KeyValueCache {
    public static Boolean deleteItem(long itemId) {
        // Deletes only the sub-type 1 rows for this item; the sub-type 11 body row and the
        // sub-type 21 flag row are not touched.
        return deleteByKey(1, String.valueOf(itemId));
    }

    public static boolean setInt2(long itemId, int value) {
        return setIntColumn(itemId, "int2", value);
    }

    private static boolean setIntColumn(long itemId, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // upsert only updates, so this returns false when the item has no sub-type 1 row.
        return upsert(1, String.valueOf(itemId), values);
    }

    public static Boolean saveItem(long itemId, JSONObject payload) {
        return saveItem(itemId, payload == null ? null : payload.toString());
    }

    public static Boolean saveItem(long itemId, String bodyToPersist) {
        ContentValues values = new ContentValues();
        if (bodyToPersist != null) {
            values.put("blob1", bodyToPersist);
        }
        return upsertBlob(11, String.valueOf(itemId), values, bodyToPersist);
    }

    /**
     * Returns null when there is no row, when blob1 yields no JSON, or when reading throws; the
     * exception is logged and the cursor is closed on both paths.
     */
    public static ItemList loadItem(long itemId) {
        Cursor cursor = queryByKey(11, String.valueOf(itemId));
        ItemList itemList = null;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    JSONObject json = getJsonObject(cursor, "blob1");
                    if (json != null) {
                        itemList = CommentParser.parseCommentList(1, json, false);
                    }
                }
                closeQuietly(cursor);
            } catch (Exception e) {
                AppLogs.logException(e);
                closeQuietly(cursor);
            }
        }
        return itemList;
    }

    public static boolean isFlagSet(long itemId) {
        // setFlag stores the integer 1, which this string read gets back as "1". A stored 0, any
        // other value or a missing row all give false.
        if ("1".equals(getBlob(21, String.valueOf(itemId)))) {
            return true;
        }
        return false;
    }

    /**
     * Inserts when absent, else updates the item's row.
     */
    public static boolean setFlag(long itemId, boolean value) {
        ContentValues values = new ContentValues();
        values.put("blob1", value ? 1 : 0);
        return upsertIfAbsent(21, String.valueOf(itemId), values, true);
    }
}
