/*
 * Keeps tag lists as JSON arrays in the shared data table under type 11, with the key in data1
 * choosing the list. Public tags live in blob5 of key "0", personality tags in blob5 of key "1",
 * and secondary tags in blob6. Each loader returns an empty list rather than null when the row or
 * array is missing.
 */
package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.config2.UserDetailParser;
import com.torleto.client.model.overt.UserPersonalityTagInfo;
import com.torleto.client.model.overt.UserPublicTagInfo;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.tools.AppLogs;

import java.util.ArrayList;
import java.util.List;

public class UserTagStore extends DataTableStore {
    /**
     * Always uses key "0". A null array leaves the stored blobs untouched but still refreshes the
     * row time.
     */
    public static Boolean savePublicTags(JSONArray tags){
        return saveTagsJson(tags == null?null:tags.toJSONString(),"0");
    }
    /**
     * The second parameter is the row key, not tag data: loadPublicTags reads key "0" and
     * loadPersonalityTags reads key "1". saveRecord also writes the JSON text to blob1.
     */
    public static Boolean saveTagsJson(String publicTag, String personalTag){
        ContentValues values =new ContentValues();
        if (publicTag != null)values.put("blob5", publicTag);
        return saveRecord(11,personalTag,values,publicTag);
    }
    /**
     * secondary is the row key. loadSecondaryTags reads only key "0", so lists saved under another
     * key are not found there. blob1 is also overwritten when publicTag is non-null.
     */
    public static Boolean saveSecondaryTagsJson(String publicTag,String secondary){
        ContentValues values =new ContentValues();
        if (publicTag != null)values.put("blob6", publicTag);
        return saveRecord(11, secondary, values,publicTag);
    }
    /**
     * Elements must be JSON objects. A non-object throws at the cast; the exception is logged and
     * the items read so far stay in the list.
     */
    public static List<UserPublicTagInfo> loadPublicTags(){
        List<UserPublicTagInfo> list =new ArrayList<>();
        Cursor qRet =queryRecord(11,"0");
        if (qRet != null) {
            try {
                if(qRet.getCount() > 0 && qRet.moveToFirst()) {
                    JSONArray tags =getJsonArray(qRet,"blob5");
                    if (tags!=null){
                        for (int i=0;i<tags.size();++i){
                            list.add(UserDetailParser.parseTagInfo((JSONObject) tags.get(i), null));
                        }

                    }
                }
                closeQuietly(qRet);
            } catch (Exception ex) {
                AppLogs.logException(ex);
                closeQuietly(qRet);
            }
        }
        return list;
    }
    /**
     * Fields are read one by one with defaults of 0 or an empty string, so a missing key gives
     * that default rather than an error. A non-object element stops the loop, as in
     * loadPublicTags.
     */
    public static List<UserPersonalityTagInfo> loadPersonalityTags(){
        List<UserPersonalityTagInfo> list =new ArrayList<>();
        Cursor qRet =queryRecord(11,"1");
        if (qRet != null) {
            try {
                if(qRet.getCount() > 0 && qRet.moveToFirst()) {
                    JSONArray tags =getJsonArray(qRet, "blob5");
                    if (tags!=null){
                        for (int i=0;i<tags.size();++i){
                            UserPersonalityTagInfo item =new UserPersonalityTagInfo();
                            item.m_id = JsonUtils.getLongOr((JSONObject)tags.get(i),"m_id",0L);
                            item.m_pid = JsonUtils.getLongOr((JSONObject)tags.get(i),"m_pid",0L);
                            item.m_name = JsonUtils.getStringOr((JSONObject)tags.get(i),"m_name","");
                            item.m_icoUrl = JsonUtils.getStringOr((JSONObject)tags.get(i),"m_icoUrl","");
                            item.m_recomm = JsonUtils.getIntegerOr((JSONObject)tags.get(i),"m_recomm",0);
                            item.m_reSort = JsonUtils.getIntegerOr((JSONObject)tags.get(i),"m_reSort",0);
                            list.add(item);
                        }

                    }
                }
                closeQuietly(qRet);
            } catch (Exception ex) {
                AppLogs.logException(ex);
                closeQuietly(qRet);
            }
        }
        return list;
    }
    /**
     * Reads blob6 from the same key "0" row that holds the public tags in blob5.
     */
    public static List<UserPublicTagInfo> loadSecondaryTags(){
        List<UserPublicTagInfo> list =new ArrayList<>();
        Cursor qRet =queryRecord(11,"0");
        if (qRet != null) {
            try {
                if(qRet.getCount() > 0 && qRet.moveToFirst()) {
                    JSONArray tags =getJsonArray(qRet,"blob6");
                    if (tags!=null){
                        for (int i=0;i<tags.size();++i){
                            list.add(UserDetailParser.parseTagInfo((JSONObject) tags.get(i), null));
                        }
                    }
                }
                closeQuietly(qRet);
            } catch (Exception ex) {
                AppLogs.logException(ex);
                closeQuietly(qRet);
            }
        }
        return list;
    }
}
