/*
 * Common media fields with a string type tag and a duration formatter. The set*Type methods write
 * the tag and the is*Type methods compare against the same literal strings, so a null tag fails
 * every check.
 */
package com.torleto.client.model.media;

import com.torleto.platform.libs.Validator;

import java.text.DecimalFormat;

public class MediaBase {
    public String url;
    public String mediaType;
    public String localPath;
    public long size;
    public int width;
    public int height;
    public long duration;

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getMediaType() {
        return mediaType;
    }

    public boolean isVideo() {
        return "video".equals(mediaType);
    }

    public boolean isSound() {
        return "sound".equals(mediaType);
    }

    public boolean isText() {
        return "text".equals(mediaType);
    }

    public void setImageType() {
        mediaType = "image";
    }

    public void setSoundType() {
        mediaType = "sound";
    }

    public void setVideoType() {
        mediaType = "video";
    }

    /**
     * Divides duration by 1000 for display. When Validator.isDecimal accepts the string form, the
     * "#.0" pattern keeps one decimal: 1500 gives "1.5" and 500 gives ".5". Otherwise integer
     * division drops the fraction, so 1500 gives "1". Zero or a negative value gives "0".
     */
    public String formatDuration() {
        if (duration > 0) {
            if (Validator.isDecimal(String.valueOf(duration))) {
                DecimalFormat format = new DecimalFormat("#.0");
                return format.format((double) (duration) / 1000d);
            } else {
                return String.valueOf(duration / 1000);
            }
        } else {
            return "0";
        }
    }
}
