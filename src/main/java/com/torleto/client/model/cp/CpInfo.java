/*
 * Holds the media links and two status codes shared by CP and gift lists, and moves them to and
 * from a flat JSON object. toJson writes each field under a key with a cp prefix, and parseJson
 * reads back those same keys, so a string made by toJson restores the same values.
 */
package com.torleto.client.model.cp;

import com.alibaba.fastjson.JSONObject;
import com.torleto.platform.libs.JsonUtils;

//cp列表和收礼物列表都有的属性
public class CpInfo {
    //封面地址
    public String coverUrl;
    //视频地址
    public String videoUrl;
    //音频地址
    public String soundUrl;
    //审核状态
    public int examineStatus;
    //cp状态
    public int status;

    /**
     * 转换成json字符串
     */
    public String toJson() {
        JSONObject result = new JSONObject();
        JsonUtils.putJsonValue(result, "cpCoverUrl", coverUrl);
        JsonUtils.putJsonValue(result, "cpVideoUrl", videoUrl);
        JsonUtils.putJsonValue(result, "cpSoundUrl", soundUrl);
        JsonUtils.putJsonValue(result, "cpExamineStatus", examineStatus);
        JsonUtils.putJsonValue(result, "cpStatus", status);
        return result.toString();
    }

    /**
     * 从json数据中生成对象数据
     * @param json json字符串
     */
    public boolean parseJson(String json)
    {
        // When the text does not parse to an object, the method returns false and leaves every
        // field as it was.
        JSONObject objValue = JsonUtils.parseJsonObject(json);
        if (objValue == null) return false;

        coverUrl = JsonUtils.getString(objValue, "cpCoverUrl");
        videoUrl = JsonUtils.getString(objValue, "cpVideoUrl");
        soundUrl = JsonUtils.getString(objValue, "cpSoundUrl");
        // A missing status key falls back to 0.
        examineStatus = JsonUtils.getIntegerOr(objValue, "cpExamineStatus", 0);
        status = JsonUtils.getIntegerOr(objValue, "cpStatus", 0);

        return true;
    }
}
