/*
 * The constructor starts loading at once on its own thread. load queries the media store and
 * builds one MediaInfo per row. Each image is filed both into the all-images folder and into a
 * folder keyed by its parent directory. The finished list is posted back to the main looper.
 */
package com.torleto.client.widget.ImageSelect;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.raldedor.packet.R;
import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.widget.ImageSelect.model.FolderItem;
import com.torleto.platform.tools.AppLogs;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's images from the media store on a worker thread, newest first, and hands them
 * to the listener on the main thread grouped into folders: first one folder with all images, then
 * one per directory. A path limits the query to that directory.
 */
public class ImageDataSource {

    /** Receives the folders once they are loaded. */
    public interface OnImagesLoadedListener {
        void onImagesLoaded(List<FolderItem> folders);
    }

    /**
     * The order matters: load reads the cursor by index, from 0 for the file path to 6 for the
     * date added.
     */
    private static final String[] COLUMNS = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.SIZE, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATE_ADDED};

    public ImageDataSource(ImageSelectSession session, final Activity activity, final String path, final OnImagesLoadedListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // This string is read on the calling thread, before the worker starts.
        final String allName = activity.getString(R.string.select_image_all_folder);
        new Thread("ImageDataSource") {
            @Override
            public void run() {
                final List<FolderItem> folders = load(activity, path, allName);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is finishing when the result arrives, the folders are
                        // dropped and the listener is never called.
                        if (!activity.isFinishing()) listener.onImagesLoaded(folders);
                    }
                });
            }
        }.start();
    }

    private List<FolderItem> load(Activity activity, String path, String allName) {
        List<FolderItem> result = new ArrayList<>();
        Map<String, FolderItem> byDir = new LinkedHashMap<>();
        FolderItem all = new FolderItem();
        all.name = allName;
        all.path = "/";
        // A path becomes a LIKE prefix, e.g. "/sdcard/DCIM" matches every image whose file path
        // begins with it, including subdirectories. A null path queries all images.
        String selection = path == null ? null : MediaStore.Images.Media.DATA + " like ?";
        String[] args = path == null ? null : new String[]{path + "%"};
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                COLUMNS, selection, args, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            // When the query returns a null cursor, the loop does not run and the result stays
            // empty.
            while (cursor != null && cursor.moveToNext()) {
                MediaInfo image = new MediaInfo();
                image.localPath = cursor.getString(0);
                // A row without a path is skipped, since both the folder key and the directory are
                // taken from it.
                if (image.localPath == null) continue;
                image.fileName = cursor.getString(1);
                image.size = cursor.getLong(2);
                image.width = cursor.getInt(3);
                image.height = cursor.getInt(4);
                image.fileExt = cursor.getString(5);
                image.fileTime = cursor.getLong(6);
                image.setImageType();
                File dir = new File(image.localPath).getParentFile();
                String dirPath = dir == null ? "/" : dir.getAbsolutePath();
                FolderItem folder = byDir.get(dirPath);
                if (folder == null) {
                    folder = new FolderItem();
                    folder.name = dir == null ? dirPath : dir.getName();
                    folder.path = dirPath;
                    // Rows arrive newest first, so a folder's cover is its newest image. The
                    // LinkedHashMap keeps the folders in the order in which their newest image
                    // appears.
                    folder.cover = image;
                    byDir.put(dirPath, folder);
                }
                folder.images.add(image);
                all.images.add(image);
            }
        } catch (Exception e) {
            // A failure while querying is logged, and the images read up to that point are still
            // returned.
            AppLogs.logException(e);
        }
        // With no images the list stays empty; there is not even an all-images folder.
        if (all.images.size() > 0) {
            all.cover = all.images.get(0);
            result.add(all);
            result.addAll(byDir.values());
        }
        return result;
    }
}
