/*
 * Caches an item detail list as JSON in the shared data table under type 3, keyed by the list id.
 * Saving stores the JSON text in blob1. Loading parses it back with CoterieJsonParser and marks
 * the result as having more entries.
 */
package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.config2.CoterieJsonParser;
import com.torleto.client.model.item.entity.ItemDetailList;
import com.torleto.platform.tools.AppLogs;

public class DetailStore extends DataTableStore {

    public static Boolean saveDetailJson(ItemDetailList info, JSONObject json)
    {
        return saveDetail(info, json == null ? null : json.toString());
    }

    /**
     * list must be non-null. A null json leaves any stored blob1 as it was, while the row's time
     * stamp is still refreshed.
     */
    public static Boolean saveDetail(ItemDetailList list, String json) {
        ContentValues attrValues =new ContentValues();
        if (json != null)attrValues.put("blob1", json);
        return saveRecord(3, String.valueOf(list.id), attrValues,json);
    }

    /**
     * Returns null when the row is missing, blob1 holds no JSON, or the parser reports false.
     */
    public static ItemDetailList loadDetail(long id) {
        ItemDetailList ret =null;
        Cursor qRet = queryRecord(3, String.valueOf(id));
        if (qRet != null) {
            try {
                if (qRet.getCount() > 0 && qRet.moveToFirst()) {
                    JSONObject json =getJsonObject(qRet,"blob1");
                    if (json != null) {
                        ItemDetailList list =new ItemDetailList();
                        try {
                            boolean isOk =CoterieJsonParser.parseCoterieDetail(json,list);
                            // hasMore is set only after a successful parse, so a cached list
                            // always claims more entries.
                            if (isOk == true) {
                                list.hasMore = true;
                                ret = list;
                            }
                        } catch (Exception ex) {
                            // a partly read list is still handed back
                            AppLogs.logException(ex);
                            closeQuietly(qRet);
                            return list;
                        }
                    }
                }
                closeQuietly(qRet);
            } catch (Exception ex) {
                AppLogs.logException(ex);
                closeQuietly(qRet);
            }
        }
        return  ret;
    }

}
