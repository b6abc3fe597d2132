/*
 * Holds the values a level reward carries, all copied from one JSON object by parse.
 */
package com.torleto.client.model.task;

import com.alibaba.fastjson.JSONObject;
import com.torleto.platform.libs.JsonUtils;

public class LevelReward {
    public int level;
    public float thisExpValue;
    public float nextExpValue;  // 下轮经验
    public float expValue;  // 经验
    public float charmValue;
    public float wealthValue;  // 财富值
    public float knowValue;  // 知识值
    public float activeValue;  // 活跃值
    public int goldBean;
    public int goldValue;
    public float profitMoney;
    public String link;
    public String btnName;

    /**
     * A null object leaves every field unchanged; otherwise each key falls back to 0, 0.0 or an
     * empty string when absent, so a reused instance is fully overwritten.
     */
    public void parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            level = JsonUtils.getIntegerOr(jsonObject, "level", 0);
            thisExpValue = JsonUtils.getFloatOr(jsonObject, "thisExpValue", 0.0F);
            nextExpValue = JsonUtils.getFloatOr(jsonObject, "nextExpValue", 0.0F);
            expValue = JsonUtils.getFloatOr(jsonObject, "expValue", 0.0F);
            charmValue = JsonUtils.getFloatOr(jsonObject, "charmValue", 0.0F);
            wealthValue = JsonUtils.getFloatOr(jsonObject, "wealthValue", 0.0F);
            knowValue = JsonUtils.getFloatOr(jsonObject, "knowValue", 0.0F);
            activeValue = JsonUtils.getFloatOr(jsonObject, "activeValue", 0.0F);
            // goldBean and goldValue are read as integers here, while TaskReward reads the same
            // keys as floats, so the field types differ between the two classes.
            goldBean = JsonUtils.getIntegerOr(jsonObject, "goldBean", 0);
            goldValue = JsonUtils.getIntegerOr(jsonObject, "goldValue", 0);
            profitMoney = JsonUtils.getFloatOr(jsonObject, "profitMoney", 0.0F);
            link = JsonUtils.getStringOr(jsonObject, "link", "");
            btnName = JsonUtils.getStringOr(jsonObject, "btnName", "");
        }
    }
}
