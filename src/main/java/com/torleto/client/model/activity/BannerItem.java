/*
 * Describes one banner entry with an id, a position index, a title, a remark and an icon link. It
 * is filled from a fastjson object through fromJson or set field by field with its setters.
 */
package com.torleto.client.model.activity;

import com.alibaba.fastjson.JSONObject;
import com.torleto.platform.libs.JsonUtils;

public class BannerItem {
    private long id;
    private int index;
    private String title;
    private String remark;
    private String icoUrl;

    public void setId(long id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getIcoUrl() {
        return icoUrl;
    }

    public void setIcoUrl(String icoUrl) {
        this.icoUrl = icoUrl;
    }

    /**
     * Writes the parsed values into info rather than into this object, so the caller passes the
     * target explicitly; SignInInfo.fillItems passes the same new instance it calls this on.
     * Returns false and touches nothing when jsonObj is null, and a missing id or index becomes 0.
     */
    public boolean fromJson(JSONObject jsonObj, BannerItem info) {
        if (jsonObj != null) {
            info.setId(JsonUtils.getLongOr(jsonObj, "id",0L));
            info.setIndex(JsonUtils.getIntegerOr(jsonObj, "index",0));
            info.setTitle(JsonUtils.getString(jsonObj, "title"));
            info.setRemark(JsonUtils.getString(jsonObj, "remark"));
            info.setIcoUrl(JsonUtils.getString(jsonObj, "icoUrl"));
            return true;
        }
        return false;
    }
}
