// Stand-in for the NetEase NIM SDK (not served by any registry): an in-process replacement with only
// the members this app calls, written from the app's callers. See NimStandIn for how it works.
package com.netease.nimlib.sdk.msg.attachment;

import java.io.File;

public class VideoAttachment extends FileAttachment {
    private final int width;
    private final int height;
    private final long duration;

    public VideoAttachment(File file, int width, int height, long duration) {
        super(file);
        this.width = width;
        this.height = height;
        this.duration = duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getDuration() {
        return duration;
    }

    /** No server grabs a frame here: the thumbnail is the video itself. */
    public String getThumbUrl() {
        return url;
    }
}
