/*
 * Describes a voice clip and converts it to and from a JSON string. The body text travels under
 * the key m_body and is written or read only when the caller asks, so the same format can carry
 * the metadata alone.
 */
package com.torleto.client.model.user;

import com.alibaba.fastjson.JSONObject;
import com.torleto.platform.libs.JsonUtils;

public class VoiceMessage {
    public String body;
    public int size;
    public long duration;
    public String fileType;
    public String url;

    /**
     * fileType defaults to aac and body to an empty string, so an unparsed message still holds
     * non-null values for both.
     */
    public VoiceMessage() {
        this.body = "";
        this.size = 0;
        this.duration = 0;
        this.fileType = "aac";
        this.url = null;
    }

    /**
     * With withBody false, the output holds only size, duration, fileType and url.
     */
    public String toJson(boolean withBody) {
        JSONObject jsonDumps = new JSONObject();
        JsonUtils.putJsonValue(jsonDumps, "size", this.size);
        JsonUtils.putJsonValue(jsonDumps,"duration", this.duration);
        JsonUtils.putJsonValue(jsonDumps,"fileType", this.fileType);
        JsonUtils.putJsonValue(jsonDumps,"url", this.url);
        if (withBody) {
            JsonUtils.putJsonValue(jsonDumps,"m_body", this.body);
        }
        return jsonDumps.toString();
    }

    /**
     * Returns false and leaves every field unchanged when bodyJson does not parse to an object.
     * duration is read through getIntegerOr and widened to long. With parseBody false, body keeps
     * its previous value.
     */
    public boolean fromJson(String bodyJson, boolean parseBody) {
        JSONObject jsonObj = JsonUtils.parseJsonObject(bodyJson);
        if (jsonObj != null) {
            this.size = JsonUtils.getIntegerOr(jsonObj, "size",0);
            this.duration = JsonUtils.getIntegerOr(jsonObj, "duration",0);
            this.fileType = JsonUtils.getString(jsonObj, "fileType");
            this.url = JsonUtils.getString(jsonObj, "url");
            if (parseBody) {
                this.body = JsonUtils.getString(jsonObj, "m_body");
            }
            return true;
        }
        return false;
    }
}
