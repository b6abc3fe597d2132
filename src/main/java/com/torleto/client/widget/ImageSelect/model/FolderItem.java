package com.torleto.client.widget.ImageSelect.model;

import com.torleto.client.model.media.MediaInfo;

import java.util.ArrayList;

/**
 * One folder of the image picker: its name and path, the image shown as its cover and the images
 * it holds, newest first.
 */
public class FolderItem {
    public String name;
    public String path;
    public MediaInfo cover;
    public ArrayList<MediaInfo> images = new ArrayList<>();
}
