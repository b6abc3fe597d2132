/*
 * Keeps one settings blob as a single row with sub-type 9 and the fixed key "1", so every save and
 * load addresses that same row. loadSettings turns the stored JSON back into a NoticeList with
 * ShopJsonParser.parseVipGrades.
 */
package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.config2.ShopJsonParser;
import com.torleto.client.model.asset.NoticeList;
import com.torleto.platform.tools.AppLogs;

public class SettingsCache extends DataTableStore {
    public static Boolean saveSettings(JSONObject vipGrades) {
        return saveSettings(vipGrades == null ? null : vipGrades.toString());
    }

    public static Boolean saveSettings(String payload) {
        ContentValues values = new ContentValues();
        if (payload != null) {
            values.put("blob1", payload);
        }
        return saveRecord(9, "1", values, payload);
    }

    /**
     * Returns null when there is no row, when blob1 yields no JSON, or when reading throws; the
     * exception is logged.
     */
    public static NoticeList loadSettings() {
        Cursor cursor = queryRecord(9, "1");
        NoticeList grades = null;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    JSONObject json = getJsonObject(cursor, "blob1");
                    if (json != null) {
                        grades = ShopJsonParser.parseVipGrades(json);
                    }
                }
                closeQuietly(cursor);
            } catch (Exception e) {
                AppLogs.logException(e);
                closeQuietly(cursor);
            }
        }
        return grades;
    }
}
