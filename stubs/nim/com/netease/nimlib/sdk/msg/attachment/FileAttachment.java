// Stand-in for the NetEase NIM SDK (not served by any registry): an in-process replacement with only
// the members this app calls, written from the app's callers. See NimStandIn for how it works.
package com.netease.nimlib.sdk.msg.attachment;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/** A file sent with a message. The stand-in "uploads" by handing out the local file as a file:// url. */
public class FileAttachment implements MsgAttachment {
    protected String path;
    protected String url;
    protected long size;
    protected String md5;
    protected String displayName;

    public FileAttachment() {
    }

    public FileAttachment(File file) {
        path = file.getAbsolutePath();
        displayName = file.getName();
        size = file.length();
        md5 = md5Of(file);
    }

    public String getPath() {
        return path;
    }

    /** Where a downloaded copy is kept: here the file itself. */
    public String getPathForSave() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public String getMd5() {
        return md5;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFileName() {
        return md5 == null ? displayName : md5 + (getExtension().isEmpty() ? "" : "." + getExtension());
    }

    public String getExtension() {
        int dot = displayName == null ? -1 : displayName.lastIndexOf('.');
        return dot < 0 ? "" : displayName.substring(dot + 1);
    }

    protected JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        json.put("path", path);
        json.put("url", url);
        json.put("size", size);
        json.put("md5", md5);
        json.put("name", displayName);
        return json;
    }

    @Override
    public String toJson(boolean send) {
        return toJsonObject().toJSONString();
    }

    static String md5Of(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
