package com.torleto.client.storage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.client.config2.UserDetailParser;
import com.torleto.client.model.task.LevelInfo;
import com.torleto.platform.libs.JsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-user counters in the user's settings: the free message count of the day with the time it
 * was last reset, the level task list as the server sent it, and how often the task dialog was
 * closed.
 */
public class CallQuotaStore {

    public static long getLastCallTime() {
        return UserTipsPrefs.getLong("call_quota_time", 0);
    }

    public static boolean setLastCallTime(long time) {
        return UserTipsPrefs.putLong("call_quota_time", time);
    }

    public static boolean setCallCount(int count) {
        return UserTipsPrefs.putInt("call_quota_count", count);
    }

    public static int getQuota() {
        return UserTipsPrefs.getInt("call_quota_count", 0);
    }

    /** Keeps the task list JSON array. */
    public static boolean save(String taskListJson) {
        return UserTipsPrefs.putString("level_task_list", taskListJson);
    }

    public static List<LevelInfo> getTaskList() {
        List<LevelInfo> list = new ArrayList<>();
        JSONArray array = JsonUtils.parseJsonArray(UserTipsPrefs.getString("level_task_list", null));
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                LevelInfo info = new LevelInfo();
                if (UserDetailParser.fillTask(array.getJSONObject(i), info)) {
                    list.add(info);
                }
            }
        }
        return list;
    }

    /** Writes the progress of one task (its limits and current count) into the stored list. */
    public static boolean saveLevelInfo(LevelInfo info) {
        JSONArray array = JsonUtils.parseJsonArray(UserTipsPrefs.getString("level_task_list", null));
        if (array == null || info == null) {
            return false;
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject task = array.getJSONObject(i);
            if (JsonUtils.getIntegerOr(task, "id", 0) == info.getId()) {
                task.put("maxLimit", info.getMaxLimit());
                task.put("completeLimit", info.getCompleteLimit());
                task.put("current", info.getCurrent());
                return save(array.toJSONString());
            }
        }
        return false;
    }

    public static int getTaskDialogCount() {
        return UserTipsPrefs.getInt("level_task_dialog_count", 0);
    }

    public static boolean setTaskDialogCount(int count) {
        return UserTipsPrefs.putInt("level_task_dialog_count", count);
    }
}
