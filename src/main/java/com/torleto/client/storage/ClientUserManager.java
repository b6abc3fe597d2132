package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.torleto.client.model.user.ExtendedUserDetail;
import com.torleto.platform.libs.SessionCache;
import com.torleto.platform.libs.StringUtils;

/**
 * Logged-in accounts in the shared database, table dtable1_1, one row per user id (data1).
 * data2 account, data3 password, data4 login token, data5 IM token, data6 name, data7 birthday;
 * int2 charge flag, int3 member type, int4 login mode, int5 logged-out flag,
 * int6 locked, int7 muted, int8 time of the last save. The current user is the last one saved.
 */
public class ClientUserManager extends SessionCache {
    static final String TABLE = "dtable1_1";

    /**
     * Saves the user and makes it the current one. Returns 0 for a new account, 1 for a known one
     * and -1 when nothing was written.
     */
    public static int saveUser(ExtendedUserDetail user) {
        if (user == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("data2", user.roomName);
        values.put("data3", user.roomCover);
        values.put("data4", user.ownerNickname);
        values.put("data5", user.ownerAvatar);
        values.put("data6", user.name);
        values.put("data7", user.birthday);
        values.put("int2", user.chargeFlag);
        values.put("int3", user.memberType);
        values.put("int5", user.speakerEnabled ? 1 : 0);
        values.put("int6", user.locked ? 1 : 0);
        values.put("int7", user.muted ? 1 : 0);
        values.put("int8", System.currentTimeMillis());
        String[] key = new String[]{String.valueOf(user.userId)};
        if (getDefaultClient().updateRows(TABLE, values, "data1=?", key) > 0) {
            return 1;
        }
        values.put("data1", String.valueOf(user.userId));
        return getDefaultClient().insertRow(TABLE, values) > 0 ? 0 : -1;
    }

    /**
     * The account saved under that name, or the current one when the name is null.
     */
    public static ExtendedUserDetail load(String account) {
        Cursor cursor = account == null
                ? getDefaultClient().queryGrouped(TABLE, null, null, null, "int8 DESC", "1")
                : getDefaultClient().queryGrouped(TABLE, null, "data2=?", new String[]{account}, "int8 DESC", "1");
        ExtendedUserDetail user = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                user = new ExtendedUserDetail();
                user.userId = StringUtils.parseLongOr(cursor.getString(cursor.getColumnIndex("data1")), 0L);
                user.roomName = text(cursor, "data2");
                user.roomCover = text(cursor, "data3");
                user.ownerNickname = text(cursor, "data4");
                user.ownerAvatar = text(cursor, "data5");
                user.name = text(cursor, "data6");
                user.birthday = text(cursor, "data7");
                user.chargeFlag = cursor.getInt(cursor.getColumnIndex("int2"));
                user.memberType = cursor.getInt(cursor.getColumnIndex("int3"));
                user.speakerEnabled = cursor.getInt(cursor.getColumnIndex("int5")) != 0;
                user.locked = cursor.getInt(cursor.getColumnIndex("int6")) != 0;
                user.muted = cursor.getInt(cursor.getColumnIndex("int7")) != 0;
            }
            closeQuietly(cursor);
        }
        return user;
    }

    public static ExtendedUserDetail loadUserInfo(String account) {
        return load(account);
    }

    public static ExtendedUserDetail getLoggedInUser(String account) {
        return load(account);
    }

    public static ExtendedUserDetail getUserDetail(String account) {
        return load(account);
    }

    public static ExtendedUserDetail loadCachedUser(String account) {
        return load(account);
    }

    public static ExtendedUserDetail loadLastUser(String account) {
        return load(account);
    }

    static String text(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndex(column));
        return value == null ? "" : value;
    }

    /**
     * The current account name, which also names the per-user database.
     */
    public static String loadNickname() {
        ExtendedUserDetail user = load(null);
        return user == null ? "" : user.roomName;
    }

    public static String getBirthday(String account) {
        ExtendedUserDetail user = load(account);
        return user == null ? null : user.birthday;
    }

    static boolean updateCurrent(ContentValues values) {
        ExtendedUserDetail user = load(null);
        if (user == null) {
            return false;
        }
        return getDefaultClient().updateRows(TABLE, values, "data1=?", new String[]{String.valueOf(user.userId)}) > 0;
    }

    static boolean updateCurrent(String column, Object value) {
        ContentValues values = new ContentValues();
        values.put(column, String.valueOf(value));
        return updateCurrent(values);
    }

    public static boolean saveTokens(String token, String imToken) {
        ContentValues values = new ContentValues();
        values.put("data4", token);
        values.put("data5", imToken);
        return updateCurrent(values);
    }

    public static boolean saveSession(String token, String imToken) {
        return saveTokens(token, imToken);
    }

    public static boolean savePassword(String password) {
        return updateCurrent("data3", password);
    }

    public static boolean saveAvatarUrl(String password) {
        return savePassword(password);
    }

    public static boolean setLoginMode(int mode) {
        return updateCurrent("int4", mode);
    }

    public static boolean setUserStatus(int status) {
        return updateCurrent("int2", status);
    }

    /**
     * 0: the current user is logged in; any other value marks it logged out.
     */
    public static boolean setStatus(int status) {
        return updateCurrent("int5", status);
    }

    public static boolean releaseCacheLevel(int status) {
        return setStatus(status);
    }

    /**
     * Closes a database opened before the login or for another user (getSessionClient does), so
     * the next access opens the current user's own; that one stays open, as screens read it.
     */
    public static void clear() {
        getSessionClient();
    }

    public static void releaseCache() {
        clear();
    }
}
