/*
 * Saves and loads a Stats record under type 10 in the shared data table. saveTagInfo writes the
 * full JSON to blob1, three counters to int columns, and the tag list as a compact JSON array to
 * blob5. loadTagInfo parses blob1 with PostJsonParser, then overlays the int columns and the blob5
 * array. The setter methods change a single column of an existing row.
 */
package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.config2.PostJsonParser;
import com.torleto.client.model.ListEntry;
import com.torleto.client.model.feed.Stats;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;

public class TagInfoStore extends DataTableStore {

    public static Boolean saveTagInfoJson(Stats info, JSONObject json)
    {
        return saveTagInfo(info, json == null ? null : json.toString());
    }

    /**
     * The row key is the text of info.createTime, so loaders must pass that value as id. Each tag
     * becomes {"count": index, "text": label}. A null tags list leaves blob5 unchanged. info must
     * be non-null.
     */
    public static Boolean saveTagInfo(Stats info, String json) {
        ContentValues attrValues = new ContentValues();
        attrValues.put("int3", info.level);
        attrValues.put("int4", info.rank);
        attrValues.put("int5", info.score);
        if (json != null)attrValues.put("blob1", json);
        if (info.tags != null)
        {
            JSONArray array = new JSONArray();
            for (ListEntry e : info.tags)
            {
                JSONObject obj1 = new JSONObject();
                obj1.put("count", e.index);
                obj1.put("text", e.label);
                array.add(obj1);
            }
            attrValues.put("blob5", array.toJSONString());
        }

        return saveRecord(10, String.valueOf(info.createTime), attrValues,json);
    }

    /**
     * Returns null for a missing row, missing JSON, or a false parse. count is read only from
     * int2, which only setInt2 writes.
     */
    public static Stats loadTagInfo(long id)
    {
        Stats ret = null;
        Cursor qRet = queryRecord(10, String.valueOf(id));
        if (qRet != null) {
            try {
                if (qRet.getCount() > 0 && qRet.moveToFirst()) {
                    JSONObject json = getJsonObject(qRet, "blob1");
                    if (json != null) {
                        Stats info = new Stats();
                        try {
                            boolean isOk = PostJsonParser.parsePostWithAddress(json, info);
                            if (isOk == true) {
                                // Stored columns override parsed values, with the parsed value
                                // passed as each fallback.
                                info.count = StringUtils.parseIntegerOr(qRet.getString(qRet.getColumnIndex("int2")), info.count);
                                info.score = StringUtils.parseIntegerOr(qRet.getString(qRet.getColumnIndex("int5")), info.score);
                                info.rank = StringUtils.parseIntegerOr(qRet.getString(qRet.getColumnIndex("int4")), info.rank);
                                info.level = StringUtils.parseIntegerOr(qRet.getString(qRet.getColumnIndex("int3")), info.level);
                                // The tag array saved in blob5, whether by saveTagInfo or by
                                // setTagsJson, is parsed here and handed to parseVoteList.
                                JSONArray jArray = JsonUtils.parseJsonArray(qRet.getString(qRet.getColumnIndex("blob5")));
                                PostJsonParser.parseVoteList(jArray, info);
                                ret = info;
                            }
                        } catch (Exception ex) {
                            // a partly read record is still handed back
                            AppLogs.logException(ex);
                            closeQuietly(qRet);
                            return info;
                        }
                    }
                }
                closeQuietly(qRet);
            } catch (Exception ex) {
                AppLogs.logException(ex);
                closeQuietly(qRet);
            }
        }

        return ret;
    }
    /**
     * Replaces blob5 with the given text, without checking that it is JSON. Like the setInt
     * methods, it only updates and returns false when no row exists.
     */
    public static boolean setTagsJson(long id,String json){
        ContentValues atls =new ContentValues();
        atls.put("blob5",json);
        return updateRecord(10,String.valueOf(id),atls);
    }
    public static boolean setInt2(long id,int count){
        return setIntColumn(id,"int2",count);
    }

    public static boolean setInt4(long id,int rank){
        return setIntColumn(id,"int4",rank);
    }
    public static boolean setInt5(long id,int score){
        return  setIntColumn(id,"int5",score);
    }
    /**
     * Also refreshes text1, through upsertRecord.
     */
    private static boolean setIntColumn(long id,String col,int val){
        ContentValues atls =new ContentValues();
        atls.put(col,val);
        return updateRecord(10,String.valueOf(id),atls);
    }
}
