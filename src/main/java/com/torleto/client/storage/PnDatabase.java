/*
 * Keeps one process-wide handle to the SQLite file "pn.data" and unpacks it from the app assets
 * when it is not on disk. getInstance creates the instance under lock and calls ensureOpen, which
 * runs openDatabase only while no handle exists. openDatabase calls prepareDatabaseFile to put the
 * file in place and opens it read-write. The flags fileReady and opened record that progress.
 * release closes the handle and clears opened, so isAvailable reports false until the database is
 * opened again.
 */
package com.torleto.client.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.torleto.platform.PlatformContext;
import com.torleto.platform.libs.SqlTable;
import com.torleto.platform.libs.ZipUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.MediaManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PnDatabase extends SqlTable {
    private static PnDatabase instance;
    /**
     * Guards only the creation of the instance; the instance is returned outside the lock.
     */
    static Object lock = new Object();
    private SQLiteDatabase database = null;
    private String dbName = "";
    public Boolean dbReady = false;
    /**
     * Once set, prepareDatabaseFile returns at once without checking the disk.
     */
    boolean fileReady = false;
    boolean opened = false;
    @Override
    public SQLiteDatabase getDatabase(boolean isForUpdate) {
        return database;
    }

    @Override
    protected Boolean isAvailable() {
        return opened;
    }

    @Override
    public void release() {
        // Errors from close are ignored, and the fields are reset in every case.
        try {
            if (database != null) {
                database.close();
            }
        } catch (Exception e) {
        }
        database = null;
        opened = false;
    }
    public static PnDatabase getInstance() {
        synchronized(lock) {
            // A failed first open leaves the instance set with opened false, so later calls here
            // return it without trying to open it again.
            if (instance == null) {
                instance = new PnDatabase("pn.data");
                instance.ensureOpen();
            }
        }
        return instance;
    }

    public PnDatabase(String databaseName) {
        dbName = databaseName;
    }

    // Unpacks the bundled database from the assets when it is not on disk yet
    boolean prepareDatabaseFile()
    {
        if (fileReady)
            return true;
        // An existing regular file at the app-files path counts as ready, and nothing is unpacked.
        File file = MediaManager.toFile(MediaManager.getPath2(MediaManager.MediaModel.AppPathFile, dbName,false));
        if (file!=null && file.isFile() && file.exists()) {
            fileReady = true;
            return fileReady;
        }
        InputStream is = null;
        try {
            is = PlatformContext.getApplication().getAssets().open(MediaManager.getPath2(MediaManager.MediaModel.AppAssetFile, dbName,false));
            // The asset is unzipped into the app files directory. On failure, any partial file at
            // the database path is deleted, so a later call unpacks it again.
            if(ZipUtils.unzipStream(is,MediaManager.getDir(MediaManager.MediaModel.AppPathFile, MediaManager.FileType.None)))
            {
                is.close();
                fileReady = true;
            }else
            {
                fileReady = false;
                try {
                    MediaManager.deleteFile(MediaManager.getPath2(MediaManager.MediaModel.AppPathFile, dbName,false));
                }catch (Exception e)
                {
                    // Error messages are stored through setTableName as well as being logged.
                    setTableName(e.getMessage());
                    AppLogs.logException(e);
                }
            }
        }
        catch (Exception e)
        {
            fileReady = false;
            try {
                MediaManager.deleteFile(MediaManager.getPath2(MediaManager.MediaModel.AppPathFile, dbName,false));
            }catch (Exception er)
            {
                setTableName(er.getMessage());
                AppLogs.logException(er);
            }
        }
        finally {
            // Closes the stream on every path, including after a successful unzip has already
            // closed it.
            if (is !=null)
            {
                try {
                    is.close();
                } catch (IOException e) {
                    setTableName(e.getMessage());
                }
            }
        }
        return fileReady;
    }
    public boolean ensureOpen()
    {
        // Tries to open only when no handle exists; the result is whether the database is open
        // now.
        if (!opened)
        {
            if (database==null)
            {
                openDatabase();
            }
            if (!opened)
            {
                return false;
            }
        }
        return true;
    }
    // A file that fails to open is deleted, unpacked again and opened once more
    private void openDatabase() {
        // Clearing the flag makes prepareDatabaseFile check the disk again instead of trusting an
        // earlier result.
        fileReady = false;
        try {
            if (prepareDatabaseFile()) {
                this.database = SQLiteDatabase.openDatabase(MediaManager.getPath2(MediaManager.MediaModel.AppPathFile, dbName, false), null, SQLiteDatabase.OPEN_READWRITE);
                opened = true;
            }
        } catch (SQLiteException e) {
            setTableName(e.getMessage());
            AppLogs.logException(e);
            this.database = null;
            fileReady = false;
            opened = false;
            // Deleting the file first makes prepareDatabaseFile unpack a fresh copy instead of
            // finding the file that failed to open.
            MediaManager.deleteFile((MediaManager.getPath2(MediaManager.MediaModel.AppPathFile, dbName, false)));
            if (prepareDatabaseFile()) {
                try {
                    this.database = SQLiteDatabase.openDatabase(MediaManager.getPath2(MediaManager.MediaModel.AppPathFile, dbName, false), null, SQLiteDatabase.OPEN_READWRITE);
                    opened = true;
                } catch (SQLiteException ee) {
                    // If the second open fails too, the handle stays null and opened stays false,
                    // so ensureOpen returns false.
                    this.database = null;
                    fileReady = false;
                    opened = false;
                    AppLogs.logException(ee);
                    setTableName(ee.getMessage());
                }
            }
        }
    }
}
