/*
 * Caches JSON payloads as text in a record store inherited from DataTableStore, keyed by a kind
 * number (5, 7 or 8) and a target id, and turns them back into model objects. Each Json saver
 * converts its object to a string and hands it to the matching Blob saver. The Blob saver puts
 * that string in the blob1 column and calls saveRecord. Each loader queries one record of its
 * kind, reads blob1 as JSON and passes it to a parser: UserApi for kinds 5 and 8,
 * CoterieJsonParser for kind 7.
 */
package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.config2.CoterieJsonParser;
import com.torleto.client.model.asset.Catalog;
import com.torleto.client.model.asset.GoodsList;
import com.torleto.client.model.item.ItemSet;
import com.torleto.client.service.UserApi;
import com.torleto.platform.libs.SessionCache;
import com.torleto.platform.tools.AppLogs;

public class ExtraDataDao extends DataTableStore {

    /**
     * A null object becomes null content, so the Blob saver leaves blob1 out of the values.
     */
    public static Boolean saveKind5Json(long targetId, JSONObject obj) {
        return saveKind5Blob(targetId, obj == null ? null : obj.toString());
    }

    public static Boolean saveKind5Blob(long targetId, String content) {
        ContentValues values = new ContentValues();
        // blob1 is set only for non-null content, and the content string itself is also passed to
        // saveRecord next to the values.
        if (content != null) {
            values.put("blob1", content);
        }
        return saveRecord(5, String.valueOf(targetId), values, content);
    }

    public static Catalog loadKind5Model(long targetId) {
        Cursor cursor = queryRecord(5, String.valueOf(targetId));
        if (cursor != null) {
            try {
                // The cursor is closed on every path: after parsing, when there is no row or blob1
                // gives no JSON, and in the catch block.
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    JSONObject obj = getJsonObject(cursor, "blob1");
                    if (obj != null) {
                        Catalog list = UserApi.parseGiftList(obj);
                        SessionCache.closeQuietly(cursor);
                        return list;
                    }
                }
                SessionCache.closeQuietly(cursor);
            } catch (Exception e) {
                AppLogs.logException(e);
                SessionCache.closeQuietly(cursor);
            }
        }
        // null covers a missing cursor, an empty result, no JSON in blob1 or a failure.
        return null;
    }

    public static Boolean saveKind7Json(long id, JSONObject obj) {
        return saveKind7Blob(id, obj == null ? null : obj.toString());
    }

    /**
     * Same shape as the kind 5 saver, keyed by kind 7 and the id.
     */
    public static Boolean saveKind7Blob(long id, String content) {
        ContentValues values = new ContentValues();
        if (content != null) {
            values.put("blob1", content);
        }
        return saveRecord(7, String.valueOf(id), values, content);
    }

    public static ItemSet loadKind7Model(long id) {
        Cursor cursor = queryRecord(7, String.valueOf(id));
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    JSONObject obj = getJsonObject(cursor, "blob1");
                    if (obj != null) {
                        ItemSet list = CoterieJsonParser.parseCoterieList(obj, false);
                        SessionCache.closeQuietly(cursor);
                        return list;
                    }
                }
                SessionCache.closeQuietly(cursor);
            } catch (Exception e) {
                AppLogs.logException(e);
                SessionCache.closeQuietly(cursor);
            }
        }
        return null;
    }

    public static boolean saveKind8Json(long targetId, JSONObject obj) {
        return saveKind8Blob(targetId, obj == null ? null : obj.toString());
    }

    public static boolean saveKind8Blob(long targetId, String content) {
        ContentValues values = new ContentValues();
        if (content != null) {
            values.put("blob1", content);
        }
        return saveRecord(8, String.valueOf(targetId), values, content);
    }

    /**
     * Same read path as kind 5, but blob1 is parsed by UserApi.parseDiscountList into a GoodsList.
     */
    public static GoodsList loadKind8Model(long targetId) {
        Cursor cursor = queryRecord(8, String.valueOf(targetId));
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    JSONObject obj = getJsonObject(cursor, "blob1");
                    if (obj != null) {
                        GoodsList list = UserApi.parseDiscountList(obj);
                        SessionCache.closeQuietly(cursor);
                        return list;
                    }
                }
                SessionCache.closeQuietly(cursor);
            } catch (Exception e) {
                AppLogs.logException(e);
                SessionCache.closeQuietly(cursor);
            }
        }
        return null;
    }
}
