package com.torleto.client.model.param;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.tools.SensitiveWordChecker;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;

/**
 * Login input; areaCode defaults to "+86", and the other strings start null or unset.
 */
public class LoginParam {
    public String method;
    public String openId;
    public String unionId;
    /**
     * 区号
     */
    public String areaCode = "+86";
    /**
     * 验证码
     */
    public String verifyCode = null;
    /**
     * 邮箱
     */
    public String email = null;
    /**
     * 手机号
     */
    public String phone = null;
    public int channel = 0;

    public long lastSendTime = 0;

    public String smsCode = null;

    /**
     * Empty phones and phones shorter than 2 characters are set to null as a side effect. A longer
     * phone is valid only if the sensitive-word check passes.
     */
    public boolean isValidPhone() {
        if (StringUtils.isEmptySafe(phone) || phone.length() < 2) {
            phone = null;
            return false;
        }
        return !SensitiveWordChecker.containsSensitiveWord(phone);
    }

    public String accessToken;
    public String deviceId = null;
    public long expireAt;

    /**
     * On JSONException the error is logged and the object is returned with only the keys put
     * before the failure.
     */
    public JSONObject toJson() {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("mothod", method);
            jsonObj.put("openId", openId);
            jsonObj.put("unionId", unionId);
            jsonObj.put("type", "openApp");
        } catch (JSONException e) {
            AppLogs.logException(e);
        }
        return jsonObj;
    }

    /**
     * Defaults to 999999 retries and no retry time.
     */
    public int maxRetry = 999999;
    public long retryAt = 0;

    public IntParamInfo paramInfo = null;

    //注册资料
    public String password;
    public String nickname;
    public String avatarUrl;
    public int sex;
    public String birthday;
    public long cityId;
    public String cityName;
    //邀请人
    public long invUid;
    //短信验证码
    public int code;
    //非空时为分步注册
    public String step;
    //第三方授权数据，非空时随注册提交
    public String thirdAuthData;
    public int memberType;
    //注册时附带的头像文件
    public String mediaPath;
}
