/*
 * Extends media info with a session key, name, save time, start time and a flag, and keeps a token
 * in the inherited url field. isValid decides whether a saved session can be reused, hasToken
 * tests the token, and hasCoins tests the server id.
 */
package com.torleto.client.model.param;

import android.text.TextUtils;

import com.torleto.client.model.media.MediaInfo;
import com.torleto.platform.libs.StringUtils;

public class SessionParam extends MediaInfo {
    public String key;
    public long savedTime;
    public String name;
    public long validSeconds = 2 * 60 * 60;
    public long lastCheck = 0;

    /**
     * Requires a non-empty key and name, then compares the milliseconds since savedTime with
     * 7000000. A session saved 6000000 ms ago passes and one saved 8000000 ms ago fails. A
     * savedTime of 0 gives a huge age, so the check fails.
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        long nowTime = System.currentTimeMillis() - savedTime;
        return nowTime <= 7000000;
    }

    boolean flag = false;

    /**
     * True only when getServerId() is above zero.
     */
    public boolean hasCoins() {
        return !(getServerId() <= 0);
    }

    public long getStartTime() {
        return startTime;
    }

    protected long startTime;

    public void setName(String username) {
        this.name = username;
    }

    public void setStartTime(long time) {
        this.startTime = time;
    }

    public void setFlag(boolean f) {
        flag = f;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * The token shares storage with url, so setToken overwrites any media url, and setting url
     * changes the token.
     */
    public String getToken() {
        return url;
    }

    public void setToken(String url) {
        this.url = url;
    }

    public boolean hasToken() {
        return !StringUtils.isEmptySafe(url);
    }

    //上传方式
    public int authType;
}
