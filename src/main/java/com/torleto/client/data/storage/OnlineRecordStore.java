package com.torleto.client.data.storage;

import com.alibaba.fastjson.JSONArray;
import com.torleto.client.config.AppSettings;
import com.torleto.client.constant.UserSession;
import com.torleto.platform.libs.JsonUtils;

/**
 * The online segments of the current user that are not reported yet, and the time (in seconds)
 * they were last cleared, kept in the app settings per user.
 */
public class OnlineRecordStore {

    static String key(String name) {
        return name + "_" + UserSession.userId;
    }

    public static JSONArray getRecords() {
        return JsonUtils.parseJsonArray(AppSettings.getString(key("online_records"), null));
    }

    public static boolean saveRecords(String json) {
        return AppSettings.putString(key("online_records"), json);
    }

    public static long getLastTime() {
        return AppSettings.getLong(key("online_records_time"), 0);
    }

    public static boolean clearRecords() {
        AppSettings.putLong(key("online_records_time"), System.currentTimeMillis() / 1000);
        return AppSettings.putString(key("online_records"), null);
    }
}
