/*
 * Opens an SQLite file through SQLiteOpenHelper and keeps one readable and one writable handle for
 * the SqlTable base class. isAvailable creates the helper lazily and opens both handles.
 * getDatabase only returns what was cached, so it yields null until isAvailable has succeeded, and
 * again after release. When the database is first created, the helper builds 25 identical wide
 * tables, dtable1_1 to dtable1_25, inside one transaction.
 */
package com.torleto.client.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torleto.platform.libs.SqlTable;
import com.torleto.platform.tools.AppLogs;

public class SqliteManager extends SqlTable{

    public String dbName = null;
    SQLiteDatabase readDb = null;
    SQLiteDatabase writeDb = null;
    SchemaHelper helper = null;
    /**
     * Passed to the helper as the schema version. Raising it makes SQLiteOpenHelper call
     * onUpgrade, which creates no tables.
     */
    public int version = 1;
    private Context context = null;
    private String fileName;


    /**
     * A shared manager uses the file "share" and leaves dbName null. Otherwise the file is
     * "private_" plus dbName, so dbName "cache" opens "private_cache".
     */
    public SqliteManager(Context context, boolean bShare, String dbName)
    {
        this.context = context;
        if(bShare == true)
        {
            fileName = "share";
        }
        else
        {
            this.dbName = dbName;
            fileName = "private_" + dbName;
        }
    }

    public SqliteManager(Context context, String dbName) { this(context, false, dbName); }

    @Override
    public SQLiteDatabase getDatabase(boolean readable)
    {
        if (readable) {
            return readDb;
        } else {
            return writeDb;
        }
    }

    @Override
    public void ensureAvailable() {
        isAvailable();
    }

    /**
     * Opens both handles again whenever either is null. On failure it records "Sqlite helper
     * error" through setTableName and returns false.
     */
    @Override
    protected Boolean isAvailable() {
        if (helper==null) {
            helper =new SchemaHelper(context.getApplicationContext(),fileName,null,version);
        }
        if (helper != null && (writeDb == null || readDb == null)) {
            writeDb = helper.getWritableDatabase();
            readDb = helper.getReadableDatabase();
        }
        if (writeDb!=null && readDb!=null) {
            return true;
        }
        setTableName("Sqlite helper error");
        return false;
    }

    /**
     * Closing the helper closes its database. The handles are then cleared so the next isAvailable
     * call reopens them.
     */
    @Override
    public void release() {
        if (writeDb!=null && writeDb.isOpen()) {
            helper.close();
        }
        if (readDb!=null && readDb.isOpen()) {
            helper.close();
        }
        writeDb = null;
        readDb = null;
    }

    public class SchemaHelper extends SQLiteOpenHelper {
        private Context appContext = null;
        boolean shared = false;

        /**
         * shared is true only for the file named "share".
         */
        public SchemaHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            if (name.equals("share"))
                shared = true;
            else
                shared = false;
            this.appContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            AppLogs.logWithTag("db","onCreate");
            ensureSchema(db, true, 0, 0);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            AppLogs.logWithTag("db","onUpgrade");
            ensureSchema(db, false, oldVersion, newVersion);
        }

        /**
         * A read-only db is swapped for the writable one when that can be obtained; errors are
         * logged and the original db is kept. Only a new database gets tables, so an upgrade
         * leaves the schema as it is.
         */
        private void ensureSchema(SQLiteDatabase db, boolean isNewTable, int oldVersion, int newVersion)
        {
            if (db.isReadOnly())
            {
                AppLogs.logWithTag("db","isReadOnly");
                try
                {
                    AppLogs.logWithTag("db","db is read");
                    SQLiteDatabase tdb = getWritableDatabase();
                    if(tdb!=null) {
                        AppLogs.logWithTag("db","getwritedb");
                        db = tdb;
                    }

                } catch (Exception ex) {
                    AppLogs.logException(ex);
                }
            }
            if(isNewTable)
            {
                AppLogs.logWithTag("db","isNew");
                createTables(db, 1,25);
            }
        }

        /**
         * Each table gets its own CREATE statement, built from one prefix and the shared column
         * list. All statements run in a single transaction. A failure logs, skips
         * setTransactionSuccessful, rolls back every table and returns false.
         */
        private boolean createTables(SQLiteDatabase db, int version,int nCunt)
        {
            StringBuilder fieldString =buildColumnDefinitions();

            StringBuffer sql = new StringBuffer();
            try {
                db.beginTransaction();
                for (int i=1;i<=nCunt;++i){
                    sql.append(tableSql(version,i)).append(fieldString);
                    db.execSQL(sql.toString());
                    // Clears the buffer so the next table's statement starts fresh.
                    sql.setLength(0);
                }
                db.setTransactionSuccessful();
                return true;
            } catch (Exception ex) {
                AppLogs.logException(ex);
            } finally {
                try {
                    db.endTransaction();
                    sql.setLength(0);
                    fieldString.setLength(0);
                } catch (Exception ex) {
                    AppLogs.logException(ex);
                }
            }
            return false;
        }
        /**
         * With v=1 and i=4 this gives "CREATE TABLE IF NOT EXISTS dtable1_4 (", the table the data
         * stores use.
         */
        private  String tableSql(int v,int i){
            return  "CREATE TABLE IF NOT EXISTS dtable"+v+"_"+i+" (";
        }

        /**
         * Builds 106 columns and then closes the statement. They are id, data1-30 as varchar(400),
         * int1-20, real1-5, text1-20, blob1-10, and ext1-20 as varchar(1300). ext reuses
         * largeCount, so it always matches the int count.
         */
        private StringBuilder buildColumnDefinitions() {
            StringBuilder fieldString =new StringBuilder();
            fieldString.append("id");
            fieldString.append(" INTEGER PRIMARY KEY AUTOINCREMENT COLLATE BINARY,");
            final int dataCount =30;
            for (int i=1; i<=dataCount; ++i)
                fieldString.append("data"+String.valueOf(i)).append(" varchar(400),");
            final int largeCount =20;
            for (int i=1; i<= largeCount; ++i)
                fieldString.append("int"+String.valueOf(i)).append(" INTEGER,");
            final int realCount =5;
            for (int i=1; i<=realCount; ++i)
                fieldString.append("real"+String.valueOf(i)).append(" REAL,");
            final int textCount =20;
            for (int i=1; i<=textCount; ++i)
                fieldString.append("text"+String.valueOf(i)).append(" TEXT,");
            final int blobCount =10;
            for (int i=1; i<=blobCount; ++i)
                fieldString.append("blob"+String.valueOf(i)).append(" blob,");
            // The last ext column has no trailing comma, because ");" follows it.
            for (int i=1; i<= largeCount; ++i) {
                fieldString.append("ext"+String.valueOf(i)).append(" varchar(1300)");
                if (i < largeCount){
                    fieldString.append(",");
                }
            }
            fieldString.append(");");
            return fieldString;
        }
    }

}
