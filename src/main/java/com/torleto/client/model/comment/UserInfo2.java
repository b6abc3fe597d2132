/*
 * Builds a user/notice entry from a JSON object with per-key defaults. updateQuota then adjusts a
 * stored per-user counter according to the entry's status and posts an event so listeners can
 * react to the change.
 */
package com.torleto.client.model.comment;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.torleto.client.constant.UserSession;
import com.torleto.client.storage.UserProfileDao;
import com.torleto.platform.events.piping.EventBus;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.StringUtils;

public class UserInfo2 {
    public String nickName;
    public int sex;
    public String message;
    public long uid;
    public String headerUrl;
    public int status;
    public long createTime;
    public String link;
    public String btnName;

    /**
     * A null object leaves every field at its Java default: null strings and 0 numbers. Otherwise
     * each missing key gets "" or 0.
     */
    public UserInfo2(JSONObject object) {
        if (object != null) {
            sex = JsonUtils.getIntegerOr(object, "sex", 0);
            nickName = JsonUtils.getStringOr(object, "nickName", "");
            message = JsonUtils.getStringOr(object, "msg", "");
            uid = JsonUtils.getLongOr(object, "uid", 0);
            headerUrl = JsonUtils.getStringOr(object, "headerUrl", "");
            // headerUrl falls back to the "icoUrl" key when "headerUrl" is missing or empty.
            if (StringUtils.isEmptySafe(headerUrl)) {
                headerUrl = JsonUtils.getStringOr(object, "icoUrl", "");
            }
            status = JsonUtils.getIntegerOr(object, "status", 0);
            createTime = JsonUtils.getLongOr(object, "createAt", 0);
            link = JsonUtils.getStringOr(object, "link", "");
            btnName = JsonUtils.getStringOr(object, "btnName", "");
        }
    }

    /**
     * Does nothing and returns false unless the stored count is positive. Status 1 adds one and
     * any other status subtracts one, floored at 0; for example, 3 with status 1 becomes 4, and 1
     * with status 0 becomes 0. The new value is saved under UserSession.userId and then an event
     * is posted.
     */
    public boolean updateQuota() {
        int quota = UserProfileDao.loadInt3();
        if (quota > 0) {
            if (status == 1) {
                quota += 1;
            } else {
                quota--;
                if (quota < 0) {
                    quota = 0;
                }
            }
            UserProfileDao.updateInt3(UserSession.userId, quota);
            Intent intent = new Intent();
            intent.putExtra("nofince", 172);
            EventBus.getDefault().postTo(175, intent);
            return true;
        }
        return false;
    }
}
