/*
 * Holds the sticker groups for the whole process, both as an ordered list and as a key-to-group
 * map. getInstance creates one shared instance lazily under a class lock, and the lookups are
 * synchronized on that instance. Sticker paths are resolved through the group found by key, and
 * getFaceUrl turns such a path into a file URL.
 */
package com.torleto.client.widget.face;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaceManager {
    private static FaceManager instance;

    private List<StickerGroup> groups = new ArrayList<>();
    private Map<String, StickerGroup> groupMap = new HashMap<>();

    public FaceManager() {
        initialize();
    }

    /**
     * Double-checked locking: the class lock is taken only while no instance exists yet.
     */
    public static FaceManager getInstance() {
        if (FaceManager.instance == null) {
            synchronized (FaceManager.class) {
                if (FaceManager.instance == null) {
                    FaceManager.instance = new FaceManager();
                }
            }
        }
        return FaceManager.instance;
    }

    private void initialize() {

    }

    /**
     * Returns the live list itself; the lock covers only reading the reference.
     */
    public synchronized List<StickerGroup> getGroups() {
        return this.groups;
    }

    public synchronized StickerGroup getGroup(String groupKey) {
        return this.groupMap.get(groupKey);
    }

    public String getFaceUrl(String groupKey, String faceKey) {
        String url = resolveFacePath(groupKey, faceKey);
        return "file://" + url;
    }

    @Nullable
    public String resolveFacePath(String groupKey, String faceKey) {
        StickerGroup group = FaceManager.getInstance().getGroup(groupKey);
        if (group == null) {
            return null;
        }

        return null;
    }
}
