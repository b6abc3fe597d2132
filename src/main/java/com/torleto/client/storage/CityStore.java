/*
 * Reads a city hierarchy from the "citys" table of PnDatabase into TimeRange objects, each row
 * giving an id, a parent id, a name and a mius flag. List queries go through readCities and
 * single-row lookups use the same fillCity mapping, so a column change only needs fillCity. Every
 * method closes its cursor with SessionCache.closeQuietly before returning. A null cursor yields
 * an empty list, null or an empty name.
 */
package com.torleto.client.storage;

import android.database.Cursor;

import com.torleto.client.model.TimeRange;
import com.torleto.platform.libs.SessionCache;
import com.torleto.platform.libs.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CityStore {

    /**
     * Walks every row from the first and maps each through fillCity. The cursor is closed here, so
     * callers must not reuse it.
     */
    private static List<TimeRange> readCities(Cursor cursor){
        List<TimeRange> cities =new ArrayList<>();
        if (cursor!=null){
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    TimeRange item =new TimeRange();
                    fillCity(cursor,item);
                    cities.add(item);
                }while (cursor.moveToNext());
            }
            SessionCache.closeQuietly(cursor);
        }
        return  cities;
    }

    /**
     * TimeRange fields are reused for city data: startTime holds _id, endTime holds pid, label
     * holds the name and selected holds the parsed mius value. It returns true in all cases.
     */
    private static boolean fillCity(Cursor cursor,TimeRange item){
        item.startTime =cursor.getLong(cursor.getColumnIndex("_id"));
        item.endTime=cursor.getLong(cursor.getColumnIndex("pid"));
        item.label =cursor.getString(cursor.getColumnIndex("name"));
        item.selected =StringUtils.parseBoolean(cursor.getString(cursor.getColumnIndex("mius")));
        return true;
    }
    /**
     * Rows whose parent is 1 are taken as provinces. The last argument names an ascending order on
     * piny.
     */
    public static List<TimeRange> getProvinces(){
        PnDatabase pn = PnDatabase.getInstance();
        Cursor cursor = pn.queryLimited("citys", null, "pid=?", new String[]{"1"},
                null, null, "piny  asc");
        return readCities(cursor);
    }
    public static List<TimeRange> getCitiesByParent(String pid){
        PnDatabase pn = PnDatabase.getInstance();
        Cursor cursor = pn.queryLimited("citys", null, "pid=?", new String[]{pid},
                null, null, "piny  asc");
        return readCities(cursor);
    }
    public static TimeRange getCityById(String id){
        Cursor cursor = PnDatabase.getInstance().query("citys", null, "_id=?", new String[]{id});
        TimeRange ret =null;
        if (cursor!=null){
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                ret =new TimeRange();
                fillCity(cursor,ret);
            }
            SessionCache.closeQuietly(cursor);
        }
        return  ret;
    }

    /**
     * Returns only the first row whose name starts with the given text and whose pid lies in 2..35
     * or is at least 3550. It returns null when none match.
     */
    public static TimeRange findCityByName(String name){
        // quotes are doubled so the name stays inside the SQL string literal
        String pattern = name == null ? null : name.replace("'", "''");
        String sql ="select * from  citys where name like '"+pattern+"%' and ((pid>1 and pid<36) or pid>=3550)";
        Cursor cursor = PnDatabase.getInstance().rawQueryWithoutArgs(sql);
        TimeRange ret =null;
        if (cursor!=null){
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                ret =new TimeRange();
                fillCity(cursor,ret);
            }
            SessionCache.closeQuietly(cursor);
        }
        return  ret;
    }

    /**
     * Makes two lookups: the city's own row for its pid, then that parent's row for its name. An
     * empty string comes back when the city is absent, its pid is 0, 34 or 35, or the parent row
     * is missing. For example, a city whose pid is 12 yields the name stored in row 12.
     */
    public static String getParentCityName(long cityId){
        String cityName ="";
        Cursor qRet = PnDatabase.getInstance().query("citys", null, "_id=?", new String[]{String.valueOf(cityId)});
        if (qRet!=null){
            if (qRet.getCount()>0 && qRet.moveToFirst()){
                long pid =qRet.getLong(qRet.getColumnIndex("pid"));
                if (pid!=0){
                    // This early return closes qRet itself, because it skips the close at the end
                    // of the method.
                    if (pid==35L||pid==34L){
                        SessionCache.closeQuietly(qRet);
                        return  cityName;
                    }
                    Cursor cRet = PnDatabase.getInstance().query("citys", null, "_id=?", new String[]{String.valueOf(pid)});
                    if (cRet!=null){
                        if (cRet.getCount()>0 && cRet.moveToFirst())
                            cityName =cRet.getString(cRet.getColumnIndex("name"));
                        SessionCache.closeQuietly(cRet);
                    }
                }
            }
            SessionCache.closeQuietly(qRet);
        }
        return  cityName;
    }
}
