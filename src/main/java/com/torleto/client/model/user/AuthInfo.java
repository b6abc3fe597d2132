/*
 * Keeps the user's own verification and binding state as numbered fields. parse updates only the
 * six status fields and authState from a pushed JSON object.
 */
package com.torleto.client.model.user;

import com.alibaba.fastjson.JSONObject;
import com.torleto.platform.libs.JsonUtils;

/**
 * 自己的认证与绑定状态，字段与 UserInfoDao 的列一一对应：
 * value2 身份证认证、value3 支付宝认证、value4 视频认证、value5 微信绑定、value6 微博绑定、
 * value7 视频认证时间、value9 语音签名认证、value10 手机绑定、value11 真人认证、value13 推广人、
 * value14 系统认证、value15 资金密码；data3 绑定手机、data4 绑定邮箱、data5 姓名、data6 身份证号、
 * data7 支付宝账号、data8 认证视频；updateTime 取得时间。-1 表示未知/不修改。
 */
public class AuthInfo {
    public int value2 = -1;
    public int value3 = -1;
    public int value4 = -1;
    public int value5;
    public int value6;
    public long value7;
    /**
     * value5, value6 and value10 start at 0 rather than -1, and parse never sets them.
     */
    public int value9 = -1;
    public int value10;
    public int value11 = -1;
    public String value13;
    public int value14 = -1;
    public int value15 = -1;
    public String data3;
    public String data4;
    public String data5;
    public String data6;
    public String data7;
    public String data8;
    public long updateTime;
    //服务器下发的综合认证状态
    public int authState;

    /**
     * 读取服务器推送的认证状态变更，缺少的项保持 -1(不修改)。至少有一项时返回 true。
     */
    public boolean parse(JSONObject json) {
        if (json == null) {
            return false;
        }
        // Each call overwrites all six status fields. A value set by an earlier parse drops back
        // to -1 when the new JSON lacks its key.
        value2 = JsonUtils.getIntegerOr(json, "idCardStatus", -1);
        value3 = JsonUtils.getIntegerOr(json, "aliAuthStatus", -1);
        value4 = JsonUtils.getIntegerOr(json, "videoAuthStatus", -1);
        value11 = JsonUtils.getIntegerOr(json, "realUserlStatus", -1);
        value14 = JsonUtils.getIntegerOr(json, "sysUserlStatus", -1);
        value15 = JsonUtils.getIntegerOr(json, "moneyCipherStatus", -1);
        // authState falls back to 0, not -1, and is left out of the return test. For example,
        // {"authState":2} alone sets it to 2 yet returns false, while {"aliAuthStatus":1} sets
        // value3 to 1 and returns true.
        authState = JsonUtils.getIntegerOr(json, "authState", 0);
        return value2 != -1 || value3 != -1 || value4 != -1 || value11 != -1 || value14 != -1 || value15 != -1;
    }
}
