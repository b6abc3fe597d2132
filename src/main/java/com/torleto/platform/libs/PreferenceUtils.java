/*
 * Reads and writes single typed values in private SharedPreferences files named by the caller,
 * using the application Context from PlatformContext. Each writer opens the file, puts one key and
 * commits synchronously, returning commit's result, or false after logging an exception. Each
 * reader returns the caller's default unless the file name is non-empty and the key exists, so a
 * missing key and a failure look the same to callers. The class is abstract and holds only static
 * methods.
 */
package com.torleto.platform.libs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.torleto.platform.PlatformContext;
import com.torleto.platform.tools.AppLogs;

/**
 * SharePreference类型数据存储工具类
 */
public abstract class PreferenceUtils {
    /**
     * All file access uses the Context returned here, never one supplied by the caller.
     */
    public static Context getAppContext() {
        return PlatformContext.getApplication();
    }

    // 存储Boolean类型数据
    public static boolean saveBoolean(String fileName, String label,
                                      boolean value) {
        // Unlike saveLong, saveInt and saveFloat, there is no empty fileName check here; the name
        // goes straight to getSharedPreferences.
        boolean result = false;
        try {
            SharedPreferences pref = getAppContext().getSharedPreferences(
                    fileName, Context.MODE_PRIVATE);
            if (pref != null) {
                Editor editor = pref.edit();
                editor.putBoolean(label, value);
                // commit writes synchronously and reports whether the write succeeded, which
                // becomes the return value.
                result = editor.commit();
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return result;
    }

    // 获取Boolean数据并提供默认值
    public static boolean getBoolean(String fileName, String label,
                                     boolean defValue) {
        try {
            if (TextUtils.isEmpty(fileName))
                return defValue;
            SharedPreferences pref = getAppContext().getSharedPreferences(
                    fileName, Context.MODE_PRIVATE);
            // contains guards the lookup so an absent key returns defValue; a key holding another
            // type makes getBoolean throw ClassCastException, which is logged and also returns
            // defValue.
            if (pref != null && pref.contains(label))
                return pref.getBoolean(label, defValue);
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return defValue;
    }

    // 获取String数据并提供默认值
    public static String getString(String fileName, String label,
                                   String defValue) {
        try {
            if (TextUtils.isEmpty(fileName))
                return defValue;
            SharedPreferences pref = getAppContext().getSharedPreferences(
                    fileName, Context.MODE_PRIVATE);
            // Same contains guard and type-mismatch fallback as getBoolean.
            if (pref != null && pref.contains(label))
                return pref.getString(label, defValue);
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return defValue;
    }

    // 存储String类型数据
    public static boolean saveString(String fileName, String label,
                                     String value) {
        boolean result = false;
        try {
            // No empty-name check, as in saveBoolean; a null value given to putString removes the
            // key instead of storing it.
            SharedPreferences pref = getAppContext().getSharedPreferences(
                    fileName, Context.MODE_PRIVATE);
            if (pref != null) {
                Editor editor = pref.edit();
                editor.putString(label, value);
                result = editor.commit();
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return result;
    }

    // 存储Long类型数据
    public static boolean saveLong(String fileName, String label, long value) {
        boolean result = false;
        try {
            // An empty or null file name returns false before any file is opened.
            if (TextUtils.isEmpty(fileName))
                return false;
            SharedPreferences pref = getAppContext().getSharedPreferences(
                    fileName, Context.MODE_PRIVATE);
            if (pref != null) {
                Editor editor = pref.edit();
                editor.putLong(label, value);
                result = editor.commit();
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return result;
    }

    // 获取Long数据并提供默认值
    public static long getLong(String fileName, String label,
                               long defValue) {
        try {
            if (TextUtils.isEmpty(fileName))
                return defValue;
            SharedPreferences pref = getAppContext().getSharedPreferences(
                    fileName, Context.MODE_PRIVATE);
            // Same contains guard and type-mismatch fallback as getBoolean.
            if (pref != null && pref.contains(label))
                return pref.getLong(label, defValue);
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return defValue;
    }

    // 存储Int类型数据
    public static boolean saveInt(String fileName, String label, int value) {
        boolean result = false;
        try {
            // Empty-name guard as in saveLong.
            if (TextUtils.isEmpty(fileName))
                return false;
            SharedPreferences pref = getAppContext().getSharedPreferences(
                    fileName, Context.MODE_PRIVATE);
            if (pref != null) {
                Editor editor = pref.edit();
                editor.putInt(label, value);
                result = editor.commit();
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return result;
    }

    // 获取Int数据并提供默认值
    public static int getInt(String fileName, String label, int defValue) {
        try {
            if (TextUtils.isEmpty(fileName))
                return defValue;
            SharedPreferences pref = getAppContext().getSharedPreferences(
                    fileName, Context.MODE_PRIVATE);
            // Same contains guard and type-mismatch fallback as getBoolean.
            if (pref != null && pref.contains(label))
                return pref.getInt(label, defValue);
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return defValue;
    }

    // 存储Float类型数据
    public static boolean saveFloat(String fileName, String label, float value) {
        boolean result = false;
        try {
            // Empty-name guard as in saveLong.
            if (TextUtils.isEmpty(fileName))
                return false;
            SharedPreferences pref = getAppContext().getSharedPreferences(
                    fileName, Context.MODE_PRIVATE);
            if (pref != null) {
                Editor editor = pref.edit();
                editor.putFloat(label, value);
                result = editor.commit();
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return result;
    }

    // 获取Float数据并提供默认值
    public static float getFloat(String fileName, String label,
                                 float defValue) {
        try {
            if (TextUtils.isEmpty(fileName))
                return defValue;
            SharedPreferences pref = getAppContext().getSharedPreferences(
                    fileName, Context.MODE_PRIVATE);
            // Same contains guard and type-mismatch fallback as getBoolean.
            if (pref != null && pref.contains(label))
                return pref.getFloat(label, defValue);
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        return defValue;
    }

}
