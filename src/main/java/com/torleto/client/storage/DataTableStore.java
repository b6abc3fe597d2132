/*
 * Shared read and write helpers for the dtable1_4 table, used by stores that extend this class
 * with their own type numbers. saveRecord finds a row by type and key, then updates it or inserts
 * a new one. queryRecord hands back an open cursor that the caller must close. upsertRecord
 * updates a row or, when asked, inserts one.
 */
package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.torleto.platform.libs.SessionCache;
import com.torleto.platform.tools.AppLogs;

// Rows of "dtable1_4" are keyed by type ("int1") and key ("data1"); "text1" holds the last write time.
public class DataTableStore extends SessionCache {

    /**
     * Adds int1, text1 and blob1 to the caller's ContentValues, which is changed in place. The key
     * goes into data1 only on insert, since an update targets the row by its id. Returns whether a
     * row was changed or added.
     */
    protected static Boolean saveRecord( int type, String key, ContentValues attrValues,String blob){
        if (attrValues==null)attrValues=new ContentValues();
        attrValues.put("int1", type);
        attrValues.put("text1", System.currentTimeMillis());
        if (blob != null)attrValues.put("blob1", blob);
        Boolean ret;
        String[] args =new String[]{String.valueOf(type), key};
        Cursor qRet = getDefaultClient().query("dtable1_4",new String[]{"id"},
                "int1=? and data1=?", args);
        if (qRet != null && qRet.getCount() > 0 && qRet.moveToFirst()) {
            String id = qRet.getString(0);
            closeQuietly(qRet);
            ret = getDefaultClient().updateRows("dtable1_4",attrValues,"id=?",new String[]{id}) > 0;
        } else {
            closeQuietly(qRet);
            attrValues.put("data1", key);
            ret = getDefaultClient().insertRow("dtable1_4",attrValues) > 0;
        }
        return ret;
    }
    /**
     * On an exception the cursor is closed and null is returned, so callers see null for both a
     * failure and an empty query result.
     */
    protected static Cursor queryRecord( int type, String field1){
        Cursor cursor = null;
        try {
            cursor = getDefaultClient().query("dtable1_4",null,
                    "int1=? and data1=?", new String[]{String.valueOf(type), field1});
            return cursor;
        } catch (Exception ex) {
            AppLogs.logException(ex);
            closeQuietly(cursor);
        }
        return  null;
    }
    protected static boolean updateRecord( int type, String field1,ContentValues attrs){
        return  upsertRecord(type,field1,attrs, false);
    }
    /**
     * With add false this only updates, returning false when no row has the type and key. With add
     * true it first looks up the row id and inserts when none is found, filling int1 and data1.
     * attrs must be non-null, and it gains these entries.
     */
    protected static boolean upsertRecord( int type, String field1,ContentValues attrs,boolean add){
        if (add){
            Cursor qRet = getDefaultClient().query("dtable1_4",new String[]{"id"},
                    "int1=? and data1=?", new String[]{String.valueOf(type),field1});
            long nativeId =0;
            if (qRet != null && qRet.getCount() > 0 && qRet.moveToFirst()) {
                nativeId =qRet.getLong(0);
            }
            closeQuietly(qRet);
            if (nativeId<=0){
                attrs.put("int1",type);
                attrs.put("data1",field1);
                attrs.put("text1",System.currentTimeMillis());
                return getDefaultClient().insertRow("dtable1_4",attrs) > 0;
            }
        }
        attrs.put("text1",System.currentTimeMillis());
        return getDefaultClient().updateRows("dtable1_4",attrs,"int1=? and data1=? ", new String[]{String.valueOf(type), field1}) > 0;
    }



}
