/*
 * Holds one activity entry read from a fastjson object: fromJson copies two integer fields and
 * seven string fields by their JSON key names. The getters expose the title, icon link, tag link,
 * button label and plain text to callers.
 */
package com.torleto.client.model.activity;

import com.alibaba.fastjson.JSONObject;
import com.torleto.platform.libs.JsonUtils;

public class ActivityDetail {
    private int uid;
    private int index;
    private String title;
    private String remark;
    private String icoUrl;
    private String giveIcoUrl;
    private String tagLink;
    private String btnName;
    private String plainText;

    public String getTitle() {
        return title;
    }

    public String getIcoUrl() {
        return icoUrl;
    }

    public String getTagLink() {
        return tagLink;
    }

    public String getBtnName() {
        return btnName;
    }

    public String getPlainText() {
        return plainText;
    }

    /**
     * A null object leaves every field as it was. A present object overwrites all nine fields, and
     * uid and index fall back to 0 when their keys are absent.
     */
    public void fromJson(JSONObject jsonObj) {
        if (jsonObj != null) {
            this.uid = JsonUtils.getIntegerOr(jsonObj, "uid",0);
            this.index = JsonUtils.getIntegerOr(jsonObj, "index",0);
            this.title = JsonUtils.getString(jsonObj, "title");
            this.remark = JsonUtils.getString(jsonObj, "remark");
            this.icoUrl = JsonUtils.getString(jsonObj, "icoUrl");
            this.giveIcoUrl = JsonUtils.getString(jsonObj, "giveIcoUrl");
            this.tagLink = JsonUtils.getString(jsonObj, "tagLink");
            this.btnName = JsonUtils.getString(jsonObj, "btnName");
            this.plainText = JsonUtils.getString(jsonObj, "plainText");
        }
    }
}
