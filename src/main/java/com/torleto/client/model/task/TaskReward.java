/*
 * Holds one task reward record: a type and name, experience and attribute values, three currency
 * amounts, a link with its button name, a creation timestamp and an animation int, all copied from
 * one JSON object by parse.
 */
package com.torleto.client.model.task;

import com.alibaba.fastjson.JSONObject;
import com.torleto.platform.libs.JsonUtils;

public class TaskReward {
    public int modelType;
    public String taskName;
    public float thisExpValue;
    public float nextExpValue;  // 下轮经验
    public float expValue;  // 经验
    public float charmValue;
    public float wealthValue;  // 财富值
    public float knowValue;  // 知识值
    public float activeValue;  // 活跃值
    public float goldBean;
    public float goldValue;
    public float profitValue;
    public String tagLink;
    public String btnName;
    public long createAt;
    public int animation;

    /**
     * A null object leaves every field unchanged; any absent key yields 0, 0.0, 0L or an empty
     * string, so all sixteen fields are overwritten on each non-null call.
     */
    public void parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            modelType = JsonUtils.getIntegerOr(jsonObject, "modelType", 0);
            taskName = JsonUtils.getStringOr(jsonObject, "taskName", "");
            thisExpValue = JsonUtils.getFloatOr(jsonObject, "thisExpValue", 0.0F);
            nextExpValue = JsonUtils.getFloatOr(jsonObject, "nextExpValue", 0.0F);
            expValue = JsonUtils.getFloatOr(jsonObject, "expValue", 0.0F);
            charmValue = JsonUtils.getFloatOr(jsonObject, "charmValue", 0.0F);
            wealthValue = JsonUtils.getFloatOr(jsonObject, "wealthValue", 0.0F);
            knowValue = JsonUtils.getFloatOr(jsonObject, "knowValue", 0.0F);
            activeValue = JsonUtils.getFloatOr(jsonObject, "activeValue", 0.0F);
            goldBean = JsonUtils.getFloatOr(jsonObject, "goldBean", 0.0F);
            goldValue = JsonUtils.getFloatOr(jsonObject, "goldValue", 0.0F);
            profitValue = JsonUtils.getFloatOr(jsonObject, "profitValue", 0.0F);
            // The tagLink field is read from the key spelled taglink, all lowercase, so the JSON
            // key and the field name differ in case.
            tagLink = JsonUtils.getStringOr(jsonObject, "taglink", "");
            btnName = JsonUtils.getStringOr(jsonObject, "btnName", "");
            createAt = JsonUtils.getLongOr(jsonObject, "createAt", 0L);
            animation = JsonUtils.getIntegerOr(jsonObject, "animation", 0);
        }
    }
}
