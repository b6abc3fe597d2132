/*
 * Snapshot of one media item's paths, URLs, quality, selection flag and last update time.
 */
package com.torleto.client.model.media;

public class MediaState {
    public long lastUpdate = 0;
    public int quality = 0;
    public String localPath = null;
    public String remoteUrl = null;
    public String thumbUrl = null;
    public String originalName = null;
    public boolean selected = false;

    /**
     * A null source returns false and changes nothing. Otherwise all seven fields are overwritten,
     * with the strings shared by reference.
     */
    public boolean copyFrom(MediaState srcState) {
        if (srcState == null) return false;
        lastUpdate = srcState.lastUpdate;
        quality = srcState.quality;
        localPath = srcState.localPath;
        remoteUrl = srcState.remoteUrl;
        thumbUrl = srcState.thumbUrl;
        originalName = srcState.originalName;
        selected = srcState.selected;
        return true;
    }
}
