/*
 * Holds one notice and serializes it to a JSON string through toString.
 */
package com.torleto.client.model.notice;

import com.alibaba.fastjson.JSONObject;

public class Notice {
    public long id;
    public String title;
    public String content;
    public String coverUrl;
    public String link;
    public String btnName;
    public long createAt;

    /**
     * Null text fields are written as empty strings, so every key is present in the output even
     * for a freshly created notice. id and createAt are written as numbers.
     */
    @Override
    public String toString() {
        JSONObject root = new JSONObject();
        root.put("id", this.id);
        root.put("title", this.title == null ? "" : this.title);
        root.put("content", this.content == null ? "" : this.content);
        root.put("coverUrl", this.coverUrl == null ? "" : this.coverUrl);
        root.put("link", this.link == null ? "" : this.link);
        root.put("btnName", this.btnName == null ? "" : this.btnName);
        root.put("createAt", this.createAt);
        return root.toString();
    }
}
