/*
 * Stores one wallet JSON per user as a row keyed by user id, and reads or patches single numeric
 * fields of the current user's wallet. Writes go through saveJson, which updates the row and
 * inserts it only when no row matched; reads go through loadJson, which returns the first matching
 * row's JSON or null. The balance, second-currency and profit accessors all go through getValue
 * and setValue, which act on UserSession.userId, so that id must be set before they are called.
 */
package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.config2.ShopJsonParser;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.asset.AmountInfo;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.SessionCache;

/**
 * The wallet of each user as the server sent it, in the shared database, table dtable1_10: data1
 * user id, text1 wallet JSON. Local spending updates the stored JSON: "goldBean" is the balance,
 * "goldValue" the second currency and "profitValue" the profit that can be drawn.
 */
public class AccountRepository extends SessionCache {
    static final String TABLE = "dtable1_10";

    public static boolean saveWallet(AmountInfo wallet, JSONObject json) {
        return saveJson(UserSession.userId, json);
    }

    static boolean saveJson(long uid, JSONObject json) {
        // Returns false and writes nothing when json is null.
        if (json == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("text1", json.toJSONString());
        String[] key = new String[]{String.valueOf(uid)};
        // An update that matches no row returns 0, which triggers the insert below; data1 is added
        // to values only for that insert, since the update already filters on it.
        if (getDefaultClient().updateRows(TABLE, values, "data1=?", key) > 0) {
            return true;
        }
        values.put("data1", String.valueOf(uid));
        return getDefaultClient().insertRow(TABLE, values) > 0;
    }

    static JSONObject loadJson(long uid) {
        Cursor cursor = getDefaultClient().query(TABLE, new String[]{"text1"}, "data1=?", new String[]{String.valueOf(uid)});
        JSONObject json = null;
        // The result stays null when the cursor is null or holds no row for uid; an existing
        // cursor is closed in both cases.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                json = getJsonObject(cursor, "text1");
            }
            closeQuietly(cursor);
        }
        return json;
    }

    public static AmountInfo loadWallet(long uid) {
        return ShopJsonParser.parseWallet(loadJson(uid));
    }

    public static AmountInfo loadAmountInfo(long uid) {
        return loadWallet(uid);
    }

    public static AmountInfo getAmountInfo(long uid) {
        return loadWallet(uid);
    }

    public static AmountInfo getAccount(long uid) {
        return loadWallet(uid);
    }

    static double getValue(String key) {
        return JsonUtils.getDoubleOr(loadJson(UserSession.userId), key, 0);
    }

    static boolean setValue(String key, double value) {
        // This is a read-modify-write, so the other wallet fields survive: the whole stored object
        // is loaded, one key is replaced and the object is saved back.
        JSONObject json = loadJson(UserSession.userId);
        if (json == null) {
            // With no stored wallet, a new object holding only this key is saved, e.g.
            // setValue("goldBean", 5) stores {"goldBean":5.0}.
            json = new JSONObject();
        }
        json.put(key, value);
        return saveJson(UserSession.userId, json);
    }

    public static double getBalance() {
        return getValue("goldBean");
    }

    public static boolean saveBalance(double balance) {
        return setValue("goldBean", balance);
    }

    public static boolean updateBalance(double balance) {
        return saveBalance(balance);
    }

    public static boolean adjustBalance(double balance) {
        return saveBalance(balance);
    }

    public static boolean saveAmount(double balance) {
        return saveBalance(balance);
    }

    public static boolean setGoldBalance(double goldValue) {
        return setValue("goldValue", goldValue);
    }

    public static boolean saveBeanCount(double goldValue) {
        return setGoldBalance(goldValue);
    }

    public static boolean updatePoints(double goldValue) {
        return setGoldBalance(goldValue);
    }

    public static double getAvailableProfit() {
        return getValue("profitValue");
    }

    public static boolean setAvailableProfit(double profit) {
        return setValue("profitValue", profit);
    }
}
