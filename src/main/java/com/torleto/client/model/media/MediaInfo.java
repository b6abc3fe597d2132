/*
 * Describes one media file, local and remote, on top of MediaBase. It serializes to compact
 * short-key JSON in toString and is rebuilt through parseMedia and loadFromJson, which read the
 * same keys. Path helpers choose between localPath and an optional custom path. customPathSet is
 * true once setCustomPath has been called, and it then overrides localPath in resolvePath.
 */
package com.torleto.client.model.media;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.tools.AppLogs;

import java.io.File;

/**
 * 媒体信息
 */
public class MediaInfo extends MediaBase {
    public String mediaId;
    public long serverId;
    public long folderId;
    public String originalName;
    public String fileName;
    public String fileExt;
    public String thumbUrl;
    public long fileTime;
    public int messageMode = 0;
    public int mediaStatus;
    public boolean customPathSet = false;
    public String customPath;

    public boolean verified = false;
    public boolean uploaded = false;

    public long getServerId() {
        return serverId;
    }

    public void setCustomPath(String path) {
        customPath = path;
        customPathSet = true;
    }

    public boolean isCustomPathSet() {
        return customPathSet;
    }

    /**
     * Once setCustomPath has been called, customPath wins even if it was set to null or "".
     * Otherwise localPath is returned when defaultLocal is true, and "" when it is false.
     */
    public String resolvePath(boolean defaultLocal) {
        if (customPathSet) {
            return customPath;
        } else if (defaultLocal) {
            return localPath;
        } else {
            return "";
        }
    }

    /**
     * Copies only the local file properties. Ids, URLs, mediaType, duration and the custom path
     * stay as they were. other must be non-null.
     */
    public void copyFrom(MediaInfo other) {
        localPath = other.localPath;
        originalName = other.originalName;
        fileExt = other.fileExt;
        size = other.size;
        width = other.width;
        height = other.height;
        fileTime = other.fileTime;
    }


    /**
     * Always uses localPath and ignores any custom path.
     */
    public File getFile() {
        return resolveFile(false);
    }

    /**
     * customPath is used only when requested and non-empty. A null chosen path makes the File
     * constructor throw NullPointerException, which is caught and logged, and null is returned.
     */
    public File resolveFile(boolean useCustom) {
        try {
            File file;
            if (!useCustom || TextUtils.isEmpty(customPath)) {
                file = new File(localPath);
            } else {
                file = new File(customPath);
            }
            return file;
        } catch (Exception e) {
            AppLogs.logException(e);
            return null;
        }
    }

    /**
     * Two MediaInfo objects match when their local paths are equal ignoring case and their
     * fileTime values are equal. localPath must be non-null on this object. Any other type falls
     * back to the equals inherited through MediaBase, which is reference equality.
     */
    public boolean isSameMedia(Object mediaObj) {
        if (mediaObj instanceof MediaInfo) {
            MediaInfo otherMedia = (MediaInfo) mediaObj;
            return localPath.equalsIgnoreCase(otherMedia.localPath) && fileTime == otherMedia.fileTime;
        } else {
            return super.equals(mediaObj);
        }
    }

    @Override
    public String toString() {
        // fileTime, mediaStatus, the custom path, verified and uploaded are not written, so they
        // do not survive a round trip through loadFromJson.
        JSONObject object = new JSONObject();
        object.put("id", mediaId);
        object.put("sid", serverId);
        object.put("mm", messageMode);
        object.put("mt", mediaType);
        object.put("fid", folderId);
        object.put("url", url);
        object.put("lf", localPath);
        object.put("fn", fileName);
        object.put("orig", originalName);
        object.put("fe", fileExt);
        object.put("size", size);
        object.put("w", width);
        object.put("h", height);
        object.put("du", duration);
        object.put("turl", thumbUrl);
        return object.toString();
    }

    public static MediaInfo parseMedia(String jsonString) {
        if (!TextUtils.isEmpty(jsonString)) {
            MediaInfo mediaInfo = new MediaInfo();
            if (mediaInfo.loadFromJson(jsonString)) {
                return mediaInfo;
            }
        }
        return null;
    }

    /**
     * Empty input returns true without changing anything, so parseMedia is what rejects an empty
     * string. Only unparseable JSON returns false.
     */
    public boolean loadFromJson(String jsonString) {
        if (!TextUtils.isEmpty(jsonString)) {
            JSONObject object = JsonUtils.parseJsonObject(jsonString);
            if (object == null) return false;
            messageMode = JsonUtils.getIntegerOr(object, "mm", 0);
            mediaId = JsonUtils.getString(object, "id");
            // serverId is read only when "mm" is 0; for example, {"mm":1,"sid":9} leaves serverId
            // at its current value.
            if (messageMode == 0) {
                serverId = JsonUtils.getLongOr(object, "sid", 0);
            }
            mediaType = JsonUtils.getString(object, "mt");
            folderId = JsonUtils.getLongOr(object, "fid", 0);
            url = JsonUtils.getString(object, "url");
            localPath = JsonUtils.getString(object, "lf");
            fileName = JsonUtils.getString(object, "fn");
            originalName = JsonUtils.getString(object, "orig");
            fileExt = JsonUtils.getString(object, "fe");
            thumbUrl = JsonUtils.getString(object, "turl");
            // size is read as an int, so a stored value outside the int range does not load as
            // written.
            size = JsonUtils.getIntegerOr(object, "size", 0);
            width = JsonUtils.getIntegerOr(object, "w", 0);
            height = JsonUtils.getIntegerOr(object, "h", 0);
            duration = JsonUtils.getLongOr(object, "du", 0);
            return true;
        } else {
            return true;
        }
    }
}
