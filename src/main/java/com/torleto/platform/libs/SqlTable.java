/*
 * Offers insert, update, delete, raw SQL and structured query helpers over an SQLiteDatabase
 * obtained from getDatabase. Each helper calls isAvailable first and returns a failure value (-1,
 * null or false) when it is false. As shown, isAvailable returns false and getDatabase returns
 * null, so a subclass has to override both for any operation to reach a database. Writes ask for
 * getDatabase(false) and reads for getDatabase(true).
 */
package com.torleto.platform.libs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SqlTable {
    /**
     * When false, setTableName ignores new values, including the error messages recorded after
     * failed queries and statements.
     */
    public boolean editable = true;
    private String tableName;

    public void setTableName(String value) {
        if (this.editable)
            this.tableName = value;
    }

    /**
     * Calls isAvailable and discards its result, so an override that prepares the database there
     * can be triggered up front.
     */
    public void ensureAvailable() {
        isAvailable();
    }

    protected Boolean isAvailable() {
        return false;
    }

    /**
     * 向数据库中插入一条数据
     *
     * @return 增加的记录行号，失败返回-1
     */
    public long insertRow(String table, ContentValues insertValues) {
        // -1 here matches the value SQLiteDatabase.insert returns on failure, so callers check one
        // sentinel.
        if (!isAvailable())
            return -1;
        return getDatabase(false).insert(table, null, insertValues);
    }

    /**
     * 更新数据库表中指定记录的属性值
     *
     * @return 受影响的数据记录数
     */
    public int updateRows(String table, ContentValues updateValues, String strWhere, String[] whereValues) {
        // -1 when unavailable, distinct from 0 rows matched.
        if (!isAvailable())
            return -1;
        return getDatabase(false).update(table, updateValues, strWhere, whereValues);
    }

    /**
     * 删除记录
     */
    public int deleteRows(String table, String strWhere, String[] whereValues) {
        // Same -1 sentinel as updateRows.
        if (!isAvailable())
            return -1;
        return getDatabase(false).delete(table, strWhere, whereValues);
    }

    /**
     * 通过sql语句查询数据表(select/group指令)
     *
     * @param sqlWhere 查询条件(例如:select * from t_bookType where id='" + booktypeID + "');
     * @return 查询游标.
     */
    public Cursor rawQueryWithoutArgs(String sqlWhere) {
        return rawQuery(sqlWhere, null);
    }

    /**
     * 通过sql语句查询数据表(select/group指令)
     *
     * @param sqlWhere 查询条件(例如:select SQL = ? from t_bookType where id=?);
     * @return 查询游标.
     */
    public Cursor rawQuery(String sqlWhere, String[] sqlWhereValues) {
        // Delegates with no cursor factory and no edit table.
        return rawQueryWithFactory2(null, sqlWhere, sqlWhereValues, null);
    }

    /**
     * 通过sql语句查询数据表(select/group指令)
     *
     * @param sqlWhere 查询条件(例如:select SQL = ? from t_bookType where id=?);
     * @return 查询游标.
     */
    public Cursor rawQueryWithFactory2(SQLiteDatabase.CursorFactory factory, String sqlWhere, String[] sqlWhereValues, String editTable) {
        // Unlike queryWithFactory2, exceptions from the database are not caught here and reach the
        // caller.
        if (!isAvailable())
            return null;
        return getDatabase(true).rawQueryWithFactory(factory, sqlWhere, sqlWhereValues, editTable);
    }

    /**
     * 从数据库表中查询当前满足条件的sql结果集数据
     *
     * @return 满足条件的sql结果集数据
     */
    public Cursor query(String table, String[] targetFields, String strWhere, String[] whereValues) {
        // The query variants here all pass distinct false and no factory, differing only in which
        // of groupBy, having, orderby and limit they forward; the others are null.
        return queryWithFactory2(null, false, table, targetFields, strWhere, whereValues, null, null, null, null);
    }

    public Cursor queryOrdered(String table, String[] targetFields, String strWhere, String[] whereValues, String orderby) {
        return queryWithFactory2(null, false, table, targetFields, strWhere, whereValues, null, null, orderby, null);
    }

    /**
     * Forwards orderby and limit, with no groupBy or having.
     */
    public Cursor queryGrouped(String table, String[] targetFields, String strWhere, String[] whereValues, String orderby, String limit) {
        return queryWithFactory2(null, false, table, targetFields, strWhere, whereValues, null, null, orderby, limit);
    }

    /**
     * Forwards groupBy, having and orderby, with no limit.
     */
    public Cursor queryLimited(String table, String[] targetFields, String strWhere, String[] whereValues, String groupBy, String having, String orderby) {
        return queryWithFactory2(null, false, table, targetFields, strWhere, whereValues, groupBy, having, orderby, null);
    }

    public Cursor queryFull(String table, String[] targetFields, String strWhere, String[] whereValues, String groupBy, String having, String orderby, String limit) {
        return queryWithFactory2(null, false, table, targetFields, strWhere, whereValues, groupBy, having, orderby, limit);
    }

    /**
     * 从数据库表中查询当前满足条件的sql结果集数据
     *
     * @param factory      用于查询结果游标的工厂对象.
     * @param distinct     true: 查询结果不重复.
     * @param table        要查询的表.
     * @param targetFields 要获取的字段，null表示全部
     * @param strWhere     查询条件(例如:ID=? and NAME = ?)，null表示无需条件
     * @param whereValues  查询条件中的参数值(例如:{"01","name"})
     * @param groupBy      分组方式
     * @param having       对分组结果的过滤条件
     * @param orderby      排序方式
     * @param limit        分页查询限制
     */
    public Cursor queryWithFactory2(SQLiteDatabase.CursorFactory factory,
                                    boolean distinct, String table, String[] targetFields, String strWhere, String[] whereValues,
                                    String groupBy, String having, String orderby, String limit) {
        if (!isAvailable())
            return null;
        Cursor cursor = null;
        try {
            // A failure is caught, its message stored through setTableName, and null returned, the
            // same value as when unavailable.
            cursor = getDatabase(true).queryWithFactory(factory, distinct, table, targetFields, strWhere, whereValues, groupBy, having, orderby, limit);
        } catch (Exception e) {
            this.setTableName(e.getMessage());
        }
        return cursor;
    }

    /***
     * 执行相应的SQL语句
     */
    public Boolean executeSql(String sql) {
        if (!isAvailable())
            return false;
        // execSQL returns nothing, so true only means no exception was thrown; a failure's message
        // goes through setTableName.
        try {
            //数据库操作
            getDatabase(false).execSQL(sql);
            return true;
        } catch (Exception e) {
            this.setTableName(e.getMessage());
            return false;
        }
    }

    /**
     * Base version returns null; readOnly is false for insert, update, delete and execSQL and true
     * for queries.
     */
    public SQLiteDatabase getDatabase(boolean readOnly) {
        return null;
    }

    /**
     * 释放
     */
    public void release() {
    }
}
