/*
 * Holds a user id, server and token plus the time they were issued, with a JSON round-trip.
 * toString writes the keys "id", "server", "token" and "t", and readFields reads the same keys
 * back. isValid needs both strings present and the token still inside its lifetime.
 */
package com.torleto.client.model.media;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.torleto.platform.libs.JsonUtils;

public class AuthToken {
    public long userId;
    public String server;
    public String token;
    public long issueTime;

    /**
     * Both strings must be non-empty. The age check uses <=, so at issueTime + 7,000,000 ms the
     * token is still valid and one millisecond later it is not. An issueTime of 0 after parsing
     * makes the age huge, so the token is invalid.
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(server)) {
            return false;
        }
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        // valid for 7,000,000 ms after issue
        return System.currentTimeMillis() - issueTime <= 7 * 1000000L;
    }

    @Override
    public String toString() {
        // Null strings are written as "" so that the JSON always carries every key that readFields
        // expects.
        JSONObject object = new JSONObject();
        object.put("id", userId);
        object.put("server", server == null ? "" : server);
        object.put("token", token == null ? "" : token);
        object.put("t", issueTime);
        return object.toString();
    }

    /**
     * Returns null for empty input or when loading fails, so a non-null result always had its
     * fields read.
     */
    public static AuthToken parse(String jsonString) {
        if (!TextUtils.isEmpty(jsonString)) {
            AuthToken auth = new AuthToken();
            if (auth.loadFromString(jsonString)) {
                return auth;
            }
        }
        return null;
    }

    /**
     * Returns false only for empty input or when parseJsonObject gives null; otherwise readFields
     * decides.
     */
    public boolean loadFromString(String jsonString) {
        if (!TextUtils.isEmpty(jsonString)) {
            JSONObject object = JsonUtils.parseJsonObject(jsonString);
            return readFields(object);
        }
        return false;
    }

    /**
     * Missing keys fall back to 0 or "", so a JSON object without a "token" key still returns true
     * but later fails isValid.
     */
    public boolean readFields(JSONObject object) {
        if (object != null) {
            userId = JsonUtils.getLongOr(object, "id", 0);
            server = JsonUtils.getStringOr(object, "server", "");
            token = JsonUtils.getStringOr(object, "token", "");
            issueTime = JsonUtils.getLongOr(object, "t", 0);
            return true;
        } else {
            return false;
        }
    }
}
