/*
 * Writes to Android logcat only while PlatformContext reports a logged-in user, and keeps a debug
 * level and type taken from app settings. loadLevels accepts the stored values only when a third
 * stored number matches a hash of the first two; otherwise resetLevels picks them from the login
 * state. The logging methods shown check the login state alone and do not read level or type. The
 * log file lives in MediaManager's Logs directory, and uploadLogFile sends it and removes it after
 * a successful response.
 */
package com.torleto.platform.tools;

import android.util.Log;

import com.torleto.client.api.ApiRequests;
import com.torleto.client.api.ApiResponse;
import com.torleto.client.config.AppSettings;
import com.torleto.client.constant.UserSession;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.libs.HashUtils;

import java.io.File;

public class AppLogs {
    static public enum LogsType {
        NONE(0),
        Socket_comm(1),
        Comm(2),
        AppInfo(3)
        ;

        private int code = 0;

        LogsType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
        public static LogsType valueOfDefault(int code)
        {
            // Linear scan of the constants; a code with no match maps to NONE.
            for(LogsType l : values())
            {
                if(l.getCode() == code)
                {
                    return l;
                }
            }

            return LogsType.NONE;
        }
    }

    static public enum LogsLevel {
        NONE(0),
        Program(1),
        Comm(2),
        UI(3),
        /**
         * Normal and All reuse Android's Log.INFO and Log.WARN values, which do not collide with
         * codes 0 to 3.
         */
        Normal(Log.INFO),
        All(Log.WARN)
        ;

        private int code = 0;

        LogsLevel(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Unknown codes fall back to NONE.
         */
        public static LogsLevel valueOfDefault(int code)
        {
            for(LogsLevel l : values())
            {
                if(l.getCode() == code)
                {
                    return l;
                }
            }

            return LogsLevel.NONE;
        }
    }

    static LogsLevel level = LogsLevel.NONE;
    static LogsType type = LogsType.NONE;

    static void resetLevels()
    {
        // Logged-in users get the widest settings, and everyone else gets none.
        if(PlatformContext.isLoggedIn())
        {
            level = LogsLevel.All;
            type = LogsType.AppInfo;
        }
        else
        {
            level = LogsLevel.NONE;
            type = LogsType.NONE;
        }
    }

    public static void loadLevels() {
        int l = AppSettings.getInt("debugL", 0);
        int t = AppSettings.getInt("debugT", 0);
        int k = AppSettings.getInt("debugK", 0);
        // The two numbers are joined as text before hashing, so level 5 with type 3 hashes the
        // string "53".
        int code = HashUtils.encodeClient(l + "" + t).hashCode();
        // Any mismatch discards the stored values, and resetLevels sets them instead.
        if(code == k) {
            level = LogsLevel.valueOfDefault(l);
            type = LogsType.valueOfDefault(t);
        }
        else
        {
            resetLevels();
        }
    }

    public static String getLogFilePath()
    {
        // The file name is fixed, so every call resolves the same file under the Logs directory.
        return MediaManager.getPathForFile(MediaManager.MediaModel.Logs, MediaManager.FileType.None , "debug.data");
    }

    public static void deleteLogFile()
    {
        try
        {
            // Failures are ignored, so a missing file is not an error.
            MediaManager.deleteFile(getLogFilePath());
        }
        catch (Exception exp)
        {

        }
    }

    public static void uploadLogFile()
    {
        try {
            File file = MediaManager.getExistingFile(getLogFilePath());
            if(file != null)
            {
                // 5 * 1024 * 1024L passes 5,242,880 as a long to uploadLog.
                ApiResponse response = ApiRequests.uploadLog(UserSession.nickname, file.getPath(), 5 * 1024 * 1024L);
                // The local file is deleted only when the response is both enabled and successful.
                // Any exception is swallowed and the file is left in place.
                if (response.enabled && response.isSuccess())
                {
                    deleteLogFile();
                }
            }
        }catch (Exception exp)
        {

        }
    }

    static public void logException(Exception exp) {
        // Stack traces go to the tag PlatformCodes, and only while a user is logged in.
        if(PlatformContext.isLoggedIn()) Log.e("PlatformCodes", Log.getStackTraceString(exp));
    }


    static public void logDefault(final String msg) {
        logAtLevel(Log.WARN, "PlatformCodes", msg);
    }

    static public void logWithTag(final String tag, final String msg) {
        logAtLevel(Log.WARN, tag, msg);
    }

    static public void logWithTagAndThrowable(final String tag, final String msg, final Throwable cause) {
        logAtLevelWithThrowable(Log.WARN, tag, msg, cause);
    }

    static public void logAtLevel(final int logLevel, final String tag, final String msg)
    {
        logAtLevelWithThrowable(logLevel, tag, msg, null);
    }

    static public void logAtLevelWithThrowable(final int logLevel, final String tag, final String msg, final Throwable cause) {
        if(PlatformContext.isLoggedIn())
        {
            // A null message is dropped, even when a throwable is supplied.
            if(msg == null)
                return;

            switch(logLevel)
            {
                case Log.DEBUG:
                    Log.d(tag, msg, cause);
                    break;
                case Log.ERROR:
                    Log.e(tag, msg, cause);
                    break;
                case Log.INFO:
                    Log.i(tag, msg, cause);
                    break;
                case Log.VERBOSE:
                    Log.v(tag, msg, cause);
                    break;
                case Log.WARN:
                    Log.w(tag, msg, cause);
                    break;
                // Levels without a case, such as Log.ASSERT, are written as warnings.
                default:
                    Log.w(tag, msg, cause);
                    break;
            }
        }
    }
}
