/*
 * Stores one location record per user in the shared table under key type 4, and reads it back.
 * saveLocation puts the first, second and time values into data2 to data4, plus the JSON text in
 * blob1 when one is given, and hands the row to upsertBlob. loadLocation reads the current user's
 * row and rebuilds an ActionResult from it. It returns null when there is no row or reading fails.
 */
package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.torleto.client.constant.UserSession;
import com.torleto.client.model.location.ActionResult;
import com.torleto.platform.libs.SessionCache;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;

/**
 * 数据库存储
 */
public class LocationTable extends BaseTableCache {

    /**
     * 经纬度
     *
     * @return Boolean
     */
    public static Boolean saveLocation(ActionResult action, String jsonStr) {
        ContentValues values = new ContentValues();

        values.put("data2", action.getFirstValue());
        values.put("data3", action.getSecondValue());
        values.put("data4", action.getTimeValue());
        // blob1 is only put when jsonStr is given. The same jsonStr, null or not, is also passed
        // to upsertBlob as its blob argument.
        if (jsonStr != null) {
            values.put("blob1", jsonStr);
        }
        // The row is keyed by type 4 and the user id text, and the Boolean from upsertBlob is
        // returned unchanged.
        Boolean bResult = upsertBlob(4,
                UserSession.getUserIdText(),
                values, jsonStr);
        return bResult;
    }

    /**
     * 取出经纬度
     *
     * @return ActionResult
     */
    public static ActionResult loadLocation() {
        Cursor cursor = queryByKey(4,
                String.valueOf(UserSession.userId));
        ActionResult location = null;
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        location = new ActionResult();
                        // Both coordinates are read as text and parsed, with 200.0 passed to
                        // parseDoubleOr as the value to use when parsing fails. The time column is
                        // read directly as a long.
                        location.setFirstValue(StringUtils.parseDoubleOr(
                                cursor.getString(cursor.getColumnIndex("data2")), 200.0));
                        location.setSecondValue(StringUtils.parseDoubleOr(
                                cursor.getString(cursor.getColumnIndex("data3")), 200.0));
                        location.setTimeValue(cursor.getLong(cursor.getColumnIndex("data4")));
                    }
                }
            }
        } catch (Exception e) {
            // Any read error is logged, and whatever location holds at that point is returned.
            // That is null unless a setter call threw after the object was created.
            AppLogs.logException(e);
        } finally {
            SessionCache.closeQuietly(cursor);
        }
        return location;
    }
}
