/*
 * Stores per-item counters and a JSON summary under type 2 in the shared data table, keyed by the
 * item id. The JSON goes to blob1 and the counters go to int columns. Loading therefore parses the
 * summary first and then lets the stored columns override the parsed counts. The setInt methods
 * change one column of an existing row and never insert.
 */
package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.config2.CoterieJsonParser;
import com.torleto.client.model.item.entity.ItemDetail;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;

public class ExtraInfoStore extends DataTableStore {

    public static Boolean saveExtraInfoJson(ItemDetail ed, JSONObject json)
    {
        return saveExtraInfo(ed, json == null ? null : json.toString());
    }

    /**
     * ed must not be null. int3, int4 and int5 hold status, collectionNum and commentNum; int2 (praiseNum) is
     * written only by setInt2. A null json leaves the stored blob1 as it was.
     */
    public static Boolean saveExtraInfo(ItemDetail ed, String json)
    {
        ContentValues attrValues = new ContentValues();
        attrValues.put("int3", ed.status);
        attrValues.put("int4", ed.collectionNum);
        attrValues.put("int5", ed.commentNum);
        if (json != null)attrValues.put("blob1", json);
        return saveRecord(2,String.valueOf(ed.id), attrValues,json);
    }

    /**
     * Returns null when there is no row, no JSON in blob1, or the parser reports false. Otherwise
     * the counts come from the columns.
     */
    public static ItemDetail loadExtraInfo(long id)
    {
        ItemDetail ret = null;
        Cursor qRet = queryRecord(2,String.valueOf(id));
        if (qRet != null) {
            try {
                if (qRet.getCount() > 0 && qRet.moveToFirst()) {
                    JSONObject json = getJsonObject(qRet, "blob1");
                    if (json != null) {
                        ItemDetail ed = new ItemDetail();
                        try {
                            boolean isOk = CoterieJsonParser.parseTopicSummary(json, ed);
                            if (isOk == true)
                            {
                                // Column values win over the JSON ones, and the parsed value is
                                // passed as the fallback for each column read. praiseNum comes
                                // only from int2.
                                ed.praiseNum = StringUtils.parseIntegerOr(qRet.getString(qRet.getColumnIndex("int2")), ed.praiseNum);
                                ed.commentNum = StringUtils.parseIntegerOr(qRet.getString(qRet.getColumnIndex("int5")), ed.commentNum);
                                ed.collectionNum = StringUtils.parseIntegerOr(qRet.getString(qRet.getColumnIndex("int4")), ed.collectionNum);
                                ed.status = StringUtils.parseIntegerOr(qRet.getString(qRet.getColumnIndex("int3")), ed.status);
                                ret = ed;
                            }
                        } catch (Exception ex) {
                            // a partly read item is still handed back
                            AppLogs.logException(ex);
                            closeQuietly(qRet);
                            return ed;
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
     * Like setInt4 and setInt5, this only updates. It returns false when no row exists for the id,
     * since updateRecord never inserts.
     */
    public static boolean setInt2(long id,int state){
        return setIntColumn(id,"int2",state);
    }

    public static boolean setInt4(long id,int stock){
        return setIntColumn(id,"int4",stock);
    }
    public static boolean setInt5(long id,int sold){
        return  setIntColumn(id,"int5",sold);
    }
    /**
     * Each call also refreshes text1, through upsertRecord.
     */
    private static boolean setIntColumn(long id,String col,int val){
        ContentValues atls =new ContentValues();
        atls.put(col,val);
        return updateRecord(2,String.valueOf(id),atls);
    }
}
