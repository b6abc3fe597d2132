/*
 * Parameters for posting an item: text, tags, the rewards inherited from the parent class,
 * location and flags. toTagsJson and toStringsJson turn the reward entries and the tag strings
 * into JSON array text for the request.
 */
package com.torleto.client.model.param;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.torleto.client.model.ListEntry;
import com.torleto.client.model.item.entity.ItemDetail;
import com.torleto.client.model.location.SearchPoi;
import com.torleto.platform.tools.AppLogs;

import java.util.ArrayList;
import java.util.List;

public class PollParamInfo extends ItemDetail
{
    public SearchPoi topic = null;

    public int maxCount = 0;

    public String keyword;

    //来源
    public String sourceTag = "";

    public PollParamInfo() {
        // tags is created here with room for three, so toStringsJson sees an empty list rather
        // than null unless the field is reassigned.
        tags = new ArrayList<String>(3);
    }

    public String toTagsJson() {
        JSONArray tagsArray = new JSONArray();
        // With no entries, the method returns the text of an empty array, [].
        if (rewards != null && rewards.size() > 0) {
            for (ListEntry entry : rewards) {
                try {
                    JSONObject tagInfo = new JSONObject();
                    // Each entry becomes an object with its label under text and its index under
                    // count; for example, label "fun" with index 2 gives {"text":"fun","count":2}.
                    tagInfo.put("text", entry.label);
                    tagInfo.put("count", entry.index);
                    tagsArray.add(tagInfo);
                } catch (JSONException e) {
                    AppLogs.logException(e);
                }
            }
        }
        return tagsArray.toJSONString();
    }

    public String toStringsJson() {
        JSONArray tagsArray = new JSONArray();
        if (tags != null && tags.size() > 0) {
            for (String tag : tags) {
                try {
                    tagsArray.add(tag);
                } catch (JSONException e) {
                    AppLogs.logException(e);
                }
            }
        }
        return tagsArray.toJSONString();
    }

    //投稿步骤 1:获取上传凭证 2:带图提交 3:纯文本提交
    public int step;
    public String content;
    public String userBirthday;
    //封面图片地址
    public List<String> tags;
    //没有定位对象时手填的坐标、位置和地址
    public double la;
    public double lo;
    public String locationKey;
    public String locationText;
    public String addressText;
    public int goRecomm;
    public int original;
}
