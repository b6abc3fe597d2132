/*
 * Turns reward JSON into a list of RewardItem entries plus the labels and links of a reward box.
 * parseList maps an array of full reward entries, while parse reads one object and splits its
 * three amounts into separate single-amount items; both replace rewardItems, so whichever runs
 * last decides the list.
 */
package com.torleto.client.model.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.config.UserTipsPrefs;
import com.torleto.platform.libs.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class RewardBox {
    public int status = 0;
    public String tagLink1;
    public String btnName1;
    public String tagLink2;
    public String btnName2;
    public String title;
    public String remark;
    public List<RewardItem> rewardItems;

    /**
     * A null or empty array leaves rewardItems and every other field as they were.
     */
    public void parseList(JSONArray taskRewardList) {
        if (taskRewardList != null && taskRewardList.size() > 0) {
            rewardItems = new ArrayList<>();
            for (int i = 0; i < taskRewardList.size(); i++) {
                JSONObject taskObject = JsonUtils.getJsonObjectAt(taskRewardList, i);
                RewardItem rewardItem = new RewardItem();
                rewardItem.setTitle(JsonUtils.getString(taskObject, "title"));
                rewardItem.setContent(JsonUtils.getString(taskObject, "content"));
                rewardItem.setIcoUrl(JsonUtils.getString(taskObject, "icoUrl"));
                rewardItem.setLink(JsonUtils.getString(taskObject, "link"));
                rewardItem.setVipGrade(JsonUtils.getIntegerOr(taskObject, "vipGrade", 0));
                rewardItem.setDay(JsonUtils.getIntegerOr(taskObject, "day", 0));
                rewardItem.setGoldBeanValue(JsonUtils.getFloatOr(taskObject, "goldBean", 0.0F));
                rewardItem.setGoldValueAmount(JsonUtils.getFloatOr(taskObject, "goldValue", 0.0F));
                float profit = JsonUtils.getFloatOr(taskObject, "profitValue", 0.0F);
                rewardItem.setProfitAmount(profit);

                // Each entry with a positive profitValue sets the shared wallet flag in
                // UserTipsPrefs again; zero or negative values leave it alone, and parse never
                // sets it.
                if (profit > 0) {
                    UserTipsPrefs.setWalletNewStatus(true);
                }

                rewardItems.add(rewardItem);
            }
        }
    }

    public void parse(JSONObject jsonObject) {
        // status is set to 1 before any key is read, so every call marks the box this way whatever
        // the object holds.
        status = 1;
        tagLink1 = JsonUtils.getStringOr(jsonObject, "tagLink1", "");
        btnName1 = JsonUtils.getStringOr(jsonObject, "btnName1", "");
        tagLink2 = JsonUtils.getStringOr(jsonObject, "tagLink2", "");
        btnName2 = JsonUtils.getStringOr(jsonObject, "btnName2", "");
        title = JsonUtils.getStringOr(jsonObject, "title", "");
        remark = JsonUtils.getStringOr(jsonObject, "remark", "");
        // Amounts become items in the fixed order goldBean, goldValue, profitValue, skipping any
        // that is 0, negative or absent; for example goldBean 5, goldValue 0 and profitValue 1.5
        // give two items, the first with goldBeanValue 5, the second with profitAmount 1.5.
        rewardItems = new ArrayList<>();
        float gold = JsonUtils.getFloatOr(jsonObject, "goldBean", 0.0F);
        if (gold > 0) {
            RewardItem rewardItem = new RewardItem();
            rewardItem.setGoldBeanValue(gold);
            rewardItems.add(rewardItem);
        }
        float silver = JsonUtils.getFloatOr(jsonObject, "goldValue", 0.0F);
        if (silver > 0) {
            RewardItem rewardItem = new RewardItem();
            rewardItem.setGoldValueAmount(silver);
            rewardItems.add(rewardItem);
        }
        float rmb = JsonUtils.getFloatOr(jsonObject, "profitValue", 0.0F);
        if (rmb > 0) {
            RewardItem rewardItem = new RewardItem();
            rewardItem.setProfitAmount(rmb);
            rewardItems.add(rewardItem);
        }
    }
}
