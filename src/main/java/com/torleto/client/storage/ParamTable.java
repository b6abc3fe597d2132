/*
 * Keeps the current user's client parameters in one row of the shared table under key type 2, as
 * pairs of a version number (int2 to int20) and a JSON payload (data2 to data20), plus the raw
 * response in blob1 and a save time in text2. saveParam first loads the stored versions through
 * loadParam. Then, for each payload it was given, it stores that payload whole or, for the
 * even-numbered slots 4 to 20 whose version is unchanged, merges it into the stored list through
 * diffItem. loadItem parses one slot back into a SyncPayload, toSlotJson rebuilds a merged list as
 * JSON, and getTimestamp returns the last save time.
 */
package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.config.AppSettings;
import com.torleto.client.constant.UserSession;
import com.torleto.client.config2.ResponseParser;
import com.torleto.client.model.BatchSettings;
import com.torleto.client.model.ChangeSet;
import com.torleto.client.model.QueryParams;
import com.torleto.client.model.RetryPolicy;
import com.torleto.client.model.SyncPayload;
import com.torleto.client.model.param.ConfigParams;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.SessionCache;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;

/**
 * 数据库存储
 */
public class ParamTable extends BaseTableCache {
    /**
     * 客户端参数
     *
     * @return Boolean
     */
    public static Boolean saveParam(ConfigParams params, JSONObject jsonObject) {
        //获取数据库中的对象
        Cursor cursor = queryByKey(2,
                String.valueOf(UserSession.userId));
        // The stored parameters are needed only for their version numbers, which decide below
        // whether a slot is replaced or merged. A missing row, a failed query or any exception
        // falls back to a new ConfigParams, so the comparisons run against its default versions.
        ConfigParams data = null;
        try {
            if (cursor != null) {
                // loadParam runs its own query. This cursor only shows whether a query on the row
                // succeeded, and it is closed in the finally block.
                data = loadParam();
                if (data == null) {
                    data = new ConfigParams();
                }
            } else {
                // A null cursor means the row could not be queried, so every slot is compared
                // against a fresh object.
                data = new ConfigParams();
            }
        } catch (Exception e) {
            data = new ConfigParams();
            AppLogs.logException(e);
        } finally {
            SessionCache.closeQuietly(cursor);
        }
        ContentValues values = new ContentValues();
        // Each slot is written only when its payload is present, so slots the caller did not send
        // are not put into this update. The slot 2 payload is also handed as text to
        // AppSettings.setAppAdSplash.
        if (params.jsonValue2 != null) {
            values.put("int2", params.intValue2);
            values.put("data2", params.jsonValue2.toJSONString());
            AppSettings.setAppAdSplash(params.jsonValue2.toJSONString());
        }
        // Slot 3 and the other odd-numbered slots up to 19 are stored whole along with their
        // version, with no merge step.
        if (params.jsonValue3 != null) {
            values.put("int3", params.intValue3);
            values.put("data3", params.jsonValue3.toJSONString());
        }
        if (params.jsonValue4 != null) {
            // A changed version means a complete new list, so it is stored as it came. An equal
            // version means the payload is a change set against the stored list, so diffItem(3,
            // ...) reads data4 and merges into it. For example, stored int4 = 5 and incoming
            // intValue4 = 5 takes the merge path, while incoming 6 replaces data4 outright.
            values.put("int4", params.intValue4);
            //比较变化
            if (data.intValue4 != params.intValue4) {
                values.put("data4", params.jsonValue4.toJSONString());
            } else {
                // diffItem returns null when there is no stored row, the stored slot JSON is null,
                // or reading fails, and that null is what is put for data4.
                values.put("data4", diffItem(3,
                        params.jsonValue4));
            }
        }
        if (params.jsonValue5 != null) {
            values.put("int5", params.intValue5);
            values.put("data5", params.jsonValue5.toJSONString());
        }
        if (params.jsonValue6 != null) {
            // Same rule as slot 4. The id passed to diffItem is the slot number minus one, here 5
            // for data6.
            values.put("int6", params.intValue6);
            //比较变化
            if (data.intValue6 != params.intValue6) {
                values.put("data6", params.jsonValue6.toJSONString());
            } else {
                values.put("data6", diffItem(5,
                        params.jsonValue6));
            }
        }
        if (params.jsonValue7 != null) {
            values.put("int7", params.intValue7);
            values.put("data7", params.jsonValue7.toJSONString());
        }
        if (params.jsonValue8 != null) {
            // Merged like slot 4, with diffItem(7, ...) reading the stored data8.
            values.put("int8", params.intValue8);
            //比较变化
            if (data.intValue8 != params.intValue8) {
                values.put("data8", params.jsonValue8.toJSONString());
            } else {
                values.put("data8", diffItem(7,
                        params.jsonValue8));
            }
        }
        if (params.jsonValue9 != null) {
            values.put("int9", params.intValue9);
            values.put("data9", params.jsonValue9.toJSONString());
        }
        if (params.jsonValue10 != null) {
            // Merged like slot 4, with diffItem(9, ...) reading the stored data10.
            values.put("int10", params.intValue10);
            //比较变化
            if (data.intValue10 != params.intValue10) {
                values.put("data10", params.jsonValue10.toJSONString());
            } else {
                values.put("data10", diffItem(9,
                        params.jsonValue10));
            }
        }
        if (params.jsonValue11 != null) {
            values.put("int11", params.intValue11);
            values.put("data11", params.jsonValue11.toJSONString());
        }
        if (params.jsonValue12 != null) {
            // Merged like slot 4, with diffItem(11, ...) reading the stored data12.
            values.put("int12", params.intValue12);
            //比较变化
            if (data.intValue12 != params.intValue12) {
                values.put("data12", params.jsonValue12.toJSONString());
            } else {
                values.put("data12", diffItem(11,
                        params.jsonValue12));
            }
        }
        if (params.jsonValue13 != null) {
            values.put("int13", params.intValue13);
            values.put("data13", params.jsonValue13.toJSONString());
        }
        if (params.jsonValue14 != null) {
            // Merged like slot 4, with diffItem(13, ...) reading the stored data14.
            values.put("int14", params.intValue14);
            //比较变化
            if (data.intValue14 != params.intValue14) {
                values.put("data14", params.jsonValue14.toJSONString());
            } else {
                values.put("data14", diffItem(13,
                        params.jsonValue14));
            }
        }
        if (params.jsonValue15 != null) {
            values.put("int15", params.intValue15);
            values.put("data15", params.jsonValue15.toJSONString());
        }
        if (params.jsonValue16 != null) {
            // Merged like slot 4, with diffItem(15, ...) reading the stored data16.
            values.put("int16", params.intValue16);
            //比较变化
            if (data.intValue16 != params.intValue16) {
                values.put("data16", params.jsonValue16.toJSONString());
            } else {
                values.put("data16", diffItem(15,
                        params.jsonValue16));
            }
        }
        if (params.jsonValue17 != null) {
            values.put("int17", params.intValue17);
            values.put("data17", params.jsonValue17.toJSONString());
        }
        if (params.jsonValue18 != null) {
            // Merged like slot 4, with diffItem(17, ...) reading the stored data18.
            values.put("int18", params.intValue18);
            //比较变化
            if (data.intValue18 != params.intValue18) {
                values.put("data18", params.jsonValue18.toJSONString());
            } else {
                values.put("data18", diffItem(17,
                        params.jsonValue18));
            }
        }
        if (params.jsonValue19 != null) {
            values.put("int19", params.intValue19);
            values.put("data19", params.jsonValue19.toJSONString());
        }
        if (params.jsonValue20 != null) {
            // Merged like slot 4, with diffItem(19, ...) reading the stored data20.
            values.put("int20", params.intValue20);
            //比较变化
            if (data.intValue20 != params.intValue20) {
                values.put("data20", params.jsonValue20.toJSONString());
            } else {
                values.put("data20", diffItem(19,
                        params.jsonValue20));
            }
        }
        // The raw response goes into blob1 and is also passed as upsertBlob's blob argument. With
        // no response, blob1 is not put and upsertBlob receives null.
        if (jsonObject != null) {
            values.put("blob1", jsonObject == null ? null : jsonObject.toJSONString());
        }
        //同步时间
        values.put("text2", System.currentTimeMillis());

        // Before this call text2 is set to the save time in milliseconds, which getTimestamp
        // parses back. The row is keyed by type 2 and the user id text, and upsertBlob's result is
        // returned unchanged.
        Boolean bResult = upsertBlob(2,
                UserSession.getUserIdText(), values,
                jsonObject == null ? null : jsonObject.toJSONString());
        return bResult;
    }

    /**
     * 取出参数对象
     *
     * @return ConfigParams
     */
    public static ConfigParams loadParam() {
        // Reads only the version numbers int3 to int20. int2 and all the payloads are left unread,
        // so the result serves version comparisons like those in saveParam and nothing more.
        Cursor cursor = queryByKey(2,
                String.valueOf(UserSession.userId));
        ConfigParams params = null;
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        params = new ConfigParams();
                        // Each version is read as text and parsed, with 0 passed to parseIntegerOr
                        // as the value to use when parsing fails.
                        params.intValue3 = StringUtils.parseIntegerOr(
                                cursor.getString(cursor.getColumnIndex("int3")), 0);
                        params.intValue4 = StringUtils.parseIntegerOr(
                                cursor.getString(cursor.getColumnIndex("int4")), 0);
                        params.intValue5 = StringUtils.parseIntegerOr(
                                cursor.getString(cursor.getColumnIndex("int5")), 0);
                        params.intValue6 = StringUtils.parseIntegerOr(
                                cursor.getString(cursor.getColumnIndex("int6")), 0);
                        params.intValue7 = StringUtils.parseIntegerOr(
                                cursor.getString(cursor.getColumnIndex("int7")), 0);
                        params.intValue8 = StringUtils.parseIntegerOr(
                                cursor.getString(cursor.getColumnIndex("int8")), 0);
                        params.intValue9 = StringUtils.parseIntegerOr(
                                cursor.getString(cursor.getColumnIndex("int9")), 0);
                        params.intValue10 = StringUtils.parseIntegerOr(
                                cursor.getString(cursor.getColumnIndex("int10")), 0);
                        params.intValue11 = StringUtils.parseIntegerOr(
                                cursor.getString(cursor.getColumnIndex("int11")), 0);
                        params.intValue12 = StringUtils.parseIntegerOr(
                                cursor.getString(cursor.getColumnIndex("int12")), 0);
                        params.intValue13 = StringUtils.parseIntegerOr(
                                cursor.getString(cursor.getColumnIndex("int13")), 0);
                        params.intValue14 = StringUtils.parseIntegerOr(
                                cursor.getString(cursor.getColumnIndex("int14")), 0);
                        params.intValue15 = StringUtils.parseIntegerOr(
                                cursor.getString(cursor.getColumnIndex("int15")), 0);
                        params.intValue16 = StringUtils.parseIntegerOr(
                                cursor.getString(cursor.getColumnIndex("int16")), 0);
                        params.intValue17 = StringUtils.parseIntegerOr(
                                cursor.getString(cursor.getColumnIndex("int17")), 0);
                        params.intValue18 = StringUtils.parseIntegerOr(
                                cursor.getString(cursor.getColumnIndex("int18")), 0);
                        params.intValue19 = StringUtils.parseIntegerOr(
                                cursor.getString(cursor.getColumnIndex("int19")), 0);
                        params.intValue20 = StringUtils.parseIntegerOr(
                                cursor.getString(cursor.getColumnIndex("int20")), 0);
                    }
                }
            }
        } catch (Exception e) {
            // On any read error the partly filled object is dropped, so callers get either every
            // version or null.
            params = null;
            AppLogs.logException(e);
        } finally {
            SessionCache.closeQuietly(cursor);
        }
        return params;
    }

    /**
     * 取出参数
     */
    public static SyncPayload loadItem(int id) {
        // Item ids 1 to 19 map to columns data2 to data20, so id n reads data(n+1). Any other id
        // leaves dataField null.
        String dataField = null;
        switch (id) {
            case 1:
                dataField = "data2";
                break;
            case 2:
                dataField = "data3";
                break;
            case 3:
                dataField = "data4";
                break;
            case 4:
                dataField = "data5";
                break;
            case 5:
                dataField = "data6";
                break;
            case 6:
                dataField = "data7";
                break;
            case 7:
                dataField = "data8";
                break;
            case 8:
                dataField = "data9";
                break;
            case 9:
                dataField = "data10";
                break;
            case 10:
                dataField = "data11";
                break;
            case 11:
                dataField = "data12";
                break;
            case 12:
                dataField = "data13";
                break;
            case 13:
                dataField = "data14";
                break;
            case 14:
                dataField = "data15";
                break;
            case 15:
                dataField = "data16";
                break;
            case 16:
                dataField = "data17";
                break;
            case 17:
                dataField = "data18";
                break;
            case 18:
                dataField = "data19";
                break;
            case 19:
                dataField = "data20";
                break;
        }

        Cursor cursor = queryByKey(2,
                String.valueOf(UserSession.userId));
        SyncPayload data = null;
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        // The parser is chosen by id. Id 1 is parsed into a RetryPolicy with
                        // parseUpgrade, even ids 2 to 18 into BatchSettings with parseAd, and odd
                        // ids 3 to 19 into a ChangeSet with parseBannerList. A null stored object
                        // gives a null result.
                        JSONObject result = getJsonObject(cursor, dataField);
                        if (result == null) {
                            data = null;
                        } else {
                            switch (id) {
                                case 1:
                                    data = new SyncPayload();
                                    data.retry = new RetryPolicy();
                                    ResponseParser.parseUpgrade(result, data.retry);
                                    break;
                                case 2:
                                case 4:
                                case 6:
                                case 8:
                                case 10:
                                case 12:
                                case 14:
                                case 16:
                                case 18:
                                    data = new SyncPayload();
                                    data.settings = new BatchSettings();
                                    ResponseParser.parseAd(result, data.settings);
                                    break;
                                case 3:
                                case 5:
                                case 7:
                                case 9:
                                case 11:
                                case 13:
                                case 15:
                                case 17:
                                case 19:
                                    data = new SyncPayload();
                                    data.changes = new ChangeSet();
                                    ResponseParser.parseBannerList(result, data.changes);
                                    break;
                                default:
                                    // Reached only for ids outside 1 to 19.
                                    data = null;
                                    break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged, and whatever data holds at that point is returned. That is null
            // unless a parser threw after the payload object was created, in which case the partly
            // filled payload comes back.
            AppLogs.logException(e);
        } finally {
            SessionCache.closeQuietly(cursor);
        }
        return data;
    }

    /**
     * 将新数据与数据库中的数据合并
     */
    public static String diffItem(int id, JSONObject jsonObject) {
        // Only id 1 and the odd ids 3 to 19 are mapped, the same id-to-column scheme as loadItem.
        // saveParam calls this only with the odd ids, which are the list slots.
        String dataField = null;
        switch (id) {
            case 1:
                dataField = "data2";
                break;
            case 13:
                dataField = "data14";
                break;
            case 3:
                dataField = "data4";
                break;
            case 5:
                dataField = "data6";
                break;
            case 7:
                dataField = "data8";
                break;
            case 9:
                dataField = "data10";
                break;
            case 11:
                dataField = "data12";
                break;
            case 15:
                dataField = "data16";
                break;
            case 17:
                dataField = "data18";
                break;
            case 19:
                dataField = "data20";
                break;
        }

        Cursor cursor = queryByKey(2,
                String.valueOf(UserSession.userId));
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        // The stored slot is read from the same row that saveParam is about to
                        // overwrite, so the merge is against the list as it was before this save.
                        JSONObject result = getJsonObject(cursor, dataField);
                        if (result == null) {
                            return null;
                        } else {
                            // Only list slots are merged. Id 1 reaches the default branch and the
                            // method returns null.
                            switch (id) {
                                case 13:
                                case 3:
                                case 5:
                                case 7:
                                case 9:
                                case 11:
                                case 15:
                                case 17:
                                case 19:
                                    //数据库
                                    SyncPayload data = new SyncPayload();
                                    // Both the stored and the incoming JSON are parsed into
                                    // ChangeSet lists of QueryParams, so items can be matched by
                                    // getId.
                                    data.changes = new ChangeSet();
                                    ResponseParser.parseBannerList(result, data.changes);
                                    //新增
                                    SyncPayload dataAdd = new SyncPayload();
                                    dataAdd.changes = new ChangeSet();
                                    ResponseParser.parseBannerList(jsonObject, dataAdd.changes);
                                    //合并
                                    SyncPayload dataMerger = new SyncPayload();
                                    // dataMerger holds the same stored items as data. The loops
                                    // edit this copy while iterating over the unmodified data
                                    // list, removing an item by itself, not by its place in data.
                                    dataMerger.changes = new ChangeSet();
                                    dataMerger.changes.items.addAll(data.changes.items);
                                    //数据处理
                                    if (dataAdd.changes.items != null &&
                                            dataAdd.changes.items.size() > 0) {
                                        // With no stored items there is nothing to merge into, so
                                        // the incoming JSON is stored as it came, whatever change
                                        // type it reports.
                                        if (data.changes.items != null &&
                                                data.changes.items.size() > 0) {
                                            // Only the first of add, update and delete that the
                                            // change set reports is applied, checked in that
                                            // order. A list that reports none of them falls
                                            // through and is stored as it came.
                                            if (dataAdd.changes.isAdd()) {
                                                //新增
                                                for (int i = 0; i < dataAdd.changes.items.size(); i++) {
                                                    // An incoming item is appended only when the inner
                                                    // loop reaches the last stored item without an id
                                                    // match; a match breaks out first. For example,
                                                    // stored ids [a, b] and incoming [b, c] give [a, b,
                                                    // c]. Matching is against the stored list only, so
                                                    // two incoming items sharing a new id are both
                                                    // appended.
                                                    for (int j = 0; j < data.changes.items.size(); j++) {
                                                        if (dataAdd.changes.items.get(i).getId()
                                                                .equals(data.changes.items.get(j).getId())) {
                                                            break;
                                                        } else if (j == data.changes.items.size() - 1) {
                                                            //与所有都不同 新增
                                                            dataMerger.changes.items.add(dataAdd.changes.items.get(i));
                                                        }
                                                    }
                                                }
                                                // The merged list is written with the version number
                                                // of the incoming slot.
                                                return toSlotJson(jsonObject, dataMerger.changes);
                                            } else if (dataAdd.changes.isUpdate()) {
                                                //更新
                                                for (int i = 0; i < dataAdd.changes.items.size(); i++) {
                                                    // Each incoming item whose id matches a stored one
                                                    // replaces it. The stored item is removed and the
                                                    // incoming one is appended at the end, so updated
                                                    // items move to the end of the list. For example,
                                                    // stored [a, b, c] with update [a'] gives [b, c,
                                                    // a']. Incoming items with no match are dropped.
                                                    for (int j = 0; j < data.changes.items.size(); j++) {
                                                        if (dataAdd.changes.items.get(i).getId()
                                                                .equals(data.changes.items.get(j).getId())) {
                                                            //相同 更新
                                                            dataMerger.changes.items.remove(data.changes.items.get(j));
                                                            dataMerger.changes.items.add(dataAdd.changes.items.get(i));
                                                        }
                                                    }
                                                }
                                                return toSlotJson(jsonObject, dataMerger.changes);
                                            } else if (dataAdd.changes.isDelete()) {
                                                //删除
                                                for (int i = 0; i < dataAdd.changes.items.size(); i++) {
                                                    // Stored items are removed by matching id, and
                                                    // incoming ids not found in the stored list are
                                                    // ignored. For example, stored [a, b, c] with delete
                                                    // [b, x] gives [a, c].
                                                    for (int j = 0; j < data.changes.items.size(); j++) {
                                                        if (dataAdd.changes.items.get(i).getId()
                                                                .equals(data.changes.items.get(j).getId())) {
                                                            //相同 删除
                                                            dataMerger.changes.items.remove(data.changes.items.get(j));
                                                        }
                                                    }
                                                }
                                                return toSlotJson(jsonObject, dataMerger.changes);
                                            }
                                        } else {
                                            //返回新的内容
                                            return JsonUtils.toJsonString(jsonObject);
                                        }
                                    } else {
                                        //返回新的内容
                                        return JsonUtils.toJsonString(jsonObject);
                                    }
                                    // Reached only when no change type matched: the incoming
                                    // list is stored whole, as one of a new version is.
                                    return JsonUtils.toJsonString(jsonObject);
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading or merging is logged and leads to the null return below,
            // which saveParam then puts as that slot's value.
            AppLogs.logException(e);
        } finally {
            SessionCache.closeQuietly(cursor);
        }
        return null;
    }

    /**
     * The merged list in the form the slot is sent and stored in, which loadItem reads back.
     */
    private static String toSlotJson(JSONObject slot, ChangeSet changes) {
        // Each QueryParams item is written as an object with the keys id, imgUrl, link, height,
        // width and show, filled in order from getId, getQuery, getOrderBy, getPageSize, getOffset
        // and getPageNo.
        JSONArray list = new JSONArray();
        for (QueryParams banner : changes.items) {
            JSONObject item = new JSONObject();
            item.put("id", banner.getId());
            item.put("imgUrl", banner.getQuery());
            item.put("link", banner.getOrderBy());
            item.put("height", banner.getPageSize());
            item.put("width", banner.getOffset());
            item.put("show", banner.getPageNo());
            list.add(item);
        }
        JSONObject result = new JSONObject();
        // The version comes from the incoming slot, with 0 passed to getIntegerOr as the value to
        // use when it is absent. Items keep the order of the merged list.
        result.put("version", JsonUtils.getIntegerOr(slot, "version", 0));
        result.put("list", list);
        return result.toJSONString();
    }

    /**
     * 获取数据库时间
     */
    public static long getTimestamp() {
        // Returns 0 when there is no row or the read fails, and otherwise the save time that
        // saveParam wrote into text2.
        long dt = 0;
        Cursor cursor = queryByKey(2,
                UserSession.getUserIdText());
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        dt = StringUtils.parseLong(
                                cursor.getString(cursor.getColumnIndex("text2")));
                    }
                }
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        // The cursor is closed after the try block, which both the normal path and the
        // caught-exception path reach.
        SessionCache.closeQuietly(cursor);
        return dt;
    }
}
