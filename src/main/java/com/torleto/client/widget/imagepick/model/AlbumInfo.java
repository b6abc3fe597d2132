package com.torleto.client.widget.imagepick.model;

/**
 * One image folder in the album list: its path (or a label for the latest-images row), how many
 * images it holds and the path of the image shown as its cover.
 */
public class AlbumInfo {
    private String folderPath;
    private int imageCount;
    private String coverPath;

    public AlbumInfo(String folderPath, int imageCount, String coverPath) {
        this.folderPath = folderPath;
        this.imageCount = imageCount;
        this.coverPath = coverPath;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public int getImageCount() {
        return imageCount;
    }

    public String getCoverPath() {
        return coverPath;
    }
}
