/*
 * Stores one JSON blob under slot 4 and key "0" of the inherited table store, and reads it back as
 * a GroupList. saveJson turns the object into a string and passes it to saveString, which writes
 * it into column "blob1". loadConfig queries the same slot and key and parses that column with
 * ResponseParser.parseGiftList.
 */
package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.config2.ResponseParser;
import com.torleto.client.model.asset.GroupList;
import com.torleto.platform.libs.SessionCache;
import com.torleto.platform.tools.AppLogs;

public class JsonBlobCache extends DataTableStore {

    public static Boolean saveJson(JSONObject jsonObject) {
        return saveString(jsonObject == null ? null : jsonObject.toString());
    }

    public static Boolean saveString(String payload) {
        ContentValues cv = new ContentValues();
        // A null payload leaves the values empty, with no "blob1" entry, but is still passed on to
        // saveRecord.
        if (payload != null) {
            cv.put("blob1", payload);
        }
        return saveRecord(4, "0", cv, payload);
    }

    public static GroupList loadConfig() {
        GroupList result = null;
        Cursor c = queryRecord(4, "0");
        if (c != null) {
            try {
                // Returns null when no row exists, the column holds no JSON, or parsing throws;
                // the cursor is closed on both paths.
                if (c.getCount() > 0 && c.moveToFirst()) {
                    JSONObject objJson = getJsonObject(c, "blob1");
                    if (objJson != null) {
                        result = ResponseParser.parseGiftList(objJson);
                    }
                }
                SessionCache.closeQuietly(c);
            } catch (Exception e) {
                AppLogs.logException(e);
                SessionCache.closeQuietly(c);
            }
        }
        return result;
    }
}
