/*
 * Keeps survey tasks as JSON strings in column "data2" of table "dtable1_9" through the inherited
 * default client, with "data1" as the key. loadSurveyTasks parses each row into SurveyOptions, and
 * the two delete methods remove either the rows matching one key or every row.
 */
package com.torleto.client.storage;

import android.database.Cursor;

import com.torleto.client.task.videoSurveyTask.SurveyOptions;
import com.torleto.platform.libs.SessionCache;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SurveyTaskCache extends SessionCache {

    /**
     * Returns null instead of an empty list when no row yields a usable task. Any exception also
     * gives null and drops tasks already parsed.
     */
    public static List<SurveyOptions> loadSurveyTasks() {
        List<SurveyOptions> results = new ArrayList<>();
        try {
            String table_task = "dtable1_9";
            Cursor c = getDefaultClient().queryOrdered(table_task, new String[] { "data2" }, null, null, null);

            if (c != null) {
                if (c.getCount() > 0 && c.moveToFirst()) {
                    do {
                        int columnDataIndex = c.getColumnIndex("data2");
                        String data2 = c.getString(columnDataIndex);
                        // A continue inside do-while still reaches the moveToNext condition, so
                        // skipped rows don't stop the loop.
                        if (StringUtils.isEmptySafe(data2))
                            continue;

                        SurveyOptions task = JsonUtils.parseObject(data2, SurveyOptions.class);
                        // Tasks that fail to parse or have an empty title or content are dropped.
                        if (task == null || StringUtils.isEmptySafe(task.title) || StringUtils.isEmptySafe(task.content))
                            continue;
                        results.add(task);
                    } while (c.moveToNext());
                }
                closeQuietly(c);
            }
        } catch (Exception e) {
            return null;
        }
        if (results.size() > 0) {
            return results;
        }
        return null;
    }

    public static boolean deleteSurveyTask(String sessionId) {
        // True only if at least one row matched; the same holds for deleteAllSurveyTasks, which
        // returns false on an empty table.
        int count = getDefaultClient().deleteRows("dtable1_9", "data1=?",
                new String[] { sessionId });
        return count > 0;
    }

    public static boolean deleteAllSurveyTasks() {
        String table_task = "dtable1_9";
        int count = getDefaultClient().deleteRows(table_task, null, null);
        return count > 0;
    }
}
