package com.torleto.client.widget.ImageSelect;

import android.graphics.BitmapFactory;

import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.model.media.MediaRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts image picks and carries their selection to and from the lists the screens keep.
 * A session made without a count picks one image (a tap returns it); with a count it picks up to
 * that many, confirmed with the OK button.
 */
public class ImageSelectHelper {

    /** A session for one image. */
    public static ImageSelectSession createSession() {
        ImageSelectSession session = ImageSelectSession.create();
        session.setMultiSelect(false);
        session.setMaxCount(1);
        return session;
    }

    /** A session for up to maxCount images. */
    public static ImageSelectSession createSession(int maxCount) {
        ImageSelectSession session = ImageSelectSession.create();
        session.setMultiSelect(true);
        session.setMaxCount(maxCount);
        return session;
    }

    public static ImageSelectSession obtainSession() {
        return createSession();
    }

    public static ImageSelectSession obtainSession(int maxCount) {
        return createSession(maxCount);
    }

    public static ImageSelectSession getSession() {
        return createSession();
    }

    public static ImageSelectSession getSession(int maxCount) {
        return createSession(maxCount);
    }

    public static ImageSelectSession create(int maxCount) {
        return createSession(maxCount);
    }

    /**
     * Makes the session's selection equal to the screen's list, so images the screen has dropped
     * since the last pick are no longer checked when the picker opens again.
     */
    public static void restoreSelection(List<? extends MediaInfo> items, ImageSelectSession session) {
        session.clearSelectedImages();
        int index = 0;
        for (int i = 0; i < items.size(); i++) {
            // a list's "add" entry (forceRefresh) is no image
            if (!(items.get(i) instanceof MediaRequest && ((MediaRequest) items.get(i)).forceRefresh)) {
                session.selectImage(index++, items.get(i), true);
            }
        }
    }

    public static void fillSession(List<? extends MediaInfo> items, ImageSelectSession session) {
        restoreSelection(items, session);
    }

    public static void applySelection(List<? extends MediaInfo> items, ImageSelectSession session) {
        restoreSelection(items, session);
    }

    /**
     * Copies the session's selection into the screen's list, in selection order, with each image's
     * size read from the file where the picker did not know it. A list's "add" entry (forceRefresh)
     * stays where it was, first or last. Returns whether the list changed.
     */
    public static boolean collectSelection(List<MediaRequest> out, ImageSelectSession session) {
        if (session == null) return false;
        List<MediaInfo> selected = session.getSelectedImages();
        List<MediaRequest> adders = new ArrayList<>();
        List<MediaRequest> images = new ArrayList<>();
        for (MediaRequest m : out) {
            (m.forceRefresh ? adders : images).add(m);
        }
        boolean addFirst = !out.isEmpty() && out.get(0).forceRefresh;
        boolean changed = selected.size() != images.size();
        for (int i = 0; !changed && i < selected.size(); i++) {
            changed = !String.valueOf(selected.get(i).localPath).equals(images.get(i).localPath);
        }
        if (!changed) return false;
        out.clear();
        if (addFirst) out.addAll(adders);
        for (MediaInfo media : selected) {
            MediaRequest request = new MediaRequest();
            request.copyFrom(media);
            request.url = media.url;
            request.mediaType = media.mediaType;
            if ((request.width <= 0 || request.height <= 0) && request.localPath != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(request.localPath, options);
                request.width = options.outWidth;
                request.height = options.outHeight;
            }
            out.add(request);
        }
        if (!addFirst) out.addAll(adders);
        return true;
    }

    public static boolean syncSelection(List<MediaRequest> out, ImageSelectSession session) {
        return collectSelection(out, session);
    }

    public static boolean extractResult(List<MediaRequest> out, ImageSelectSession session) {
        return collectSelection(out, session);
    }

    public static boolean isValidResult(List<MediaRequest> out, ImageSelectSession session) {
        return collectSelection(out, session);
    }

    public static boolean readSession(List<MediaRequest> out, ImageSelectSession session) {
        return collectSelection(out, session);
    }

    public static boolean handleResult(List<MediaRequest> out, ImageSelectSession session) {
        return collectSelection(out, session);
    }

    public static boolean collectResult(List<MediaRequest> out, ImageSelectSession session) {
        return collectSelection(out, session);
    }

    public static boolean saveSelection(List<MediaRequest> out, ImageSelectSession session) {
        return collectSelection(out, session);
    }

    public static boolean mergeSelection(List<MediaRequest> out, ImageSelectSession session) {
        return collectSelection(out, session);
    }
}
