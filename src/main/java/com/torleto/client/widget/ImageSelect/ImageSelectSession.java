package com.torleto.client.widget.ImageSelect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseArray;

import androidx.core.content.FileProvider;

import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.widget.ImageSelect.crop.CropImageOptions;
import com.torleto.client.widget.ImageSelect.model.FolderItem;
import com.torleto.client.widget.ImageSelect.util.FileProviderHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * State of one image pick, shared by the screen that asks for images and the picker screens
 * (grid, preview, crop), which find it by its instance id ("pick_instance_id"). It holds the
 * settings of the pick, the loaded folders and the ordered list of selected images.
 */
public class ImageSelectSession {

    /** Told whenever the selection changes. */
    public interface SessionListener {
        void updateButtons();
    }

    private static final SparseArray<ImageSelectSession> sessions = new SparseArray<>();
    private static int nextId = 1;

    private final int instanceId;
    private int selectLimit = 9;
    private boolean multiMode = true;
    private boolean crop = false;
    private boolean showCamera = false;
    private boolean showOrigin = false;
    private boolean takePhotoMode = false;
    private boolean origin = false;
    /** Largest size a picked image is compressed to before upload. */
    private int maxWidth = 1600;
    private int maxHeight = 1600;

    private final ArrayList<MediaInfo> selectedImages = new ArrayList<>();
    /** Local paths of the images marked selected; the list above keeps their order. */
    private final Set<String> selectedPaths = new HashSet<>();
    private final ArrayList<MediaInfo> newImages = new ArrayList<>();
    private int editedCount = 0;
    private List<FolderItem> folders;
    private int currentFolderIndex = 0;
    private File takeImageFile;
    private final CropImageOptions cropOptions = new CropImageOptions();
    private final List<SessionListener> listeners = new ArrayList<>();

    private ImageSelectSession(int instanceId) {
        this.instanceId = instanceId;
    }

    /** A new session, registered so the picker screens can find it by id. */
    static synchronized ImageSelectSession create() {
        ImageSelectSession session = new ImageSelectSession(nextId++);
        sessions.put(session.instanceId, session);
        return session;
    }

    /** The session with this id; an unknown id (e.g. after the process restarted) gets a new one. */
    public static synchronized ImageSelectSession getInstance(int instanceId) {
        ImageSelectSession session = sessions.get(instanceId);
        if (session == null) {
            session = new ImageSelectSession(instanceId);
            sessions.put(instanceId, session);
            nextId = Math.max(nextId, instanceId + 1);
        }
        return session;
    }

    public int getInstanceId() {
        return instanceId;
    }

    // settings

    public void setMaxCount(int limit) {
        selectLimit = limit;
    }

    public int getSelectLimit() {
        return selectLimit;
    }

    public void setMultiSelect(boolean multi) {
        multiMode = multi;
    }

    public boolean isMultiMode() {
        return multiMode;
    }

    public void setShowCamera(boolean show) {
        showCamera = show;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public boolean isCrop() {
        return crop;
    }

    public boolean isShowOrigin() {
        return showOrigin;
    }

    public boolean isTakePhotoMode() {
        return takePhotoMode;
    }

    public void setOrigin(boolean origin) {
        this.origin = origin;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public CropImageOptions getCropOptions() {
        return cropOptions;
    }

    // folders

    public void setFolders(List<FolderItem> folders) {
        this.folders = folders;
    }

    public void setCurrentFolderIndex(int index) {
        currentFolderIndex = index;
    }

    public int getCurrentFolderIndex() {
        return currentFolderIndex;
    }

    /** The images of the folder shown in the grid (empty before the folders have loaded). */
    public ArrayList<MediaInfo> getCurrentImages() {
        if (folders == null || currentFolderIndex >= folders.size()) return new ArrayList<>();
        return folders.get(currentFolderIndex).images;
    }

    // selection

    public ArrayList<MediaInfo> getSelectedImages() {
        return selectedImages;
    }

    public ArrayList<MediaInfo> getSelectedList() {
        return selectedImages;
    }

    public ArrayList<MediaInfo> getSelectedMedia() {
        return selectedImages;
    }

    public ArrayList<MediaInfo> getSelectedItems() {
        return selectedImages;
    }

    public ArrayList<MediaInfo> getSelected() {
        return selectedImages;
    }

    public int getSelectedCount() {
        return selectedImages.size();
    }

    public int getCount() {
        return getSelectedCount();
    }

    public boolean isSelected(MediaInfo item) {
        return item != null && selectedPaths.contains(item.localPath);
    }

    public int indexOfSelected(MediaInfo item) {
        return selectedImages.indexOf(item);
    }

    /** Adds the image to (or removes it from) the selection and tells the listeners. */
    public void selectImage(int position, MediaInfo item, boolean isAdd) {
        if (isAdd) {
            if (!isSelected(item)) selectedImages.add(item);
        } else {
            selectedImages.remove(item);
        }
        setItemSelected(item, isAdd);
        notifySelectionChanged();
    }

    /** Only marks the image; the caller keeps the ordered list (getSelectedImages) in step. */
    public void setItemSelected(MediaInfo item, boolean selected) {
        if (selected) selectedPaths.add(item.localPath);
        else selectedPaths.remove(item.localPath);
    }

    public void setImageSelected(MediaInfo item, boolean selected) {
        setItemSelected(item, selected);
    }

    /** Empties the selection, so the next pick starts from nothing. */
    public void clearSelectedImages() {
        selectedImages.clear();
        selectedPaths.clear();
    }

    public void clearSelected() {
        clearSelectedImages();
    }

    public void clearSelection() {
        clearSelectedImages();
    }

    public void clear() {
        clearSelectedImages();
    }

    public void prepare() {
        clearSelectedImages();
    }

    public void init() {
        clearSelectedImages();
    }

    public void addListener(SessionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SessionListener listener) {
        listeners.remove(listener);
    }

    public void addSelectionListener(SessionListener listener) {
        addListener(listener);
    }

    public void removeSelectionListener(SessionListener listener) {
        removeListener(listener);
    }

    public void notifySelectionChanged() {
        for (SessionListener listener : new ArrayList<>(listeners)) {
            listener.updateButtons();
        }
    }

    // images made during the pick (camera, crop)

    /** Keeps an image made during the pick, so the grid can show it; edited counts a crop. */
    public void addNewImage(MediaInfo info, boolean edited) {
        newImages.add(info);
        if (edited) editedCount++;
    }

    public int getNewImageCount() {
        return newImages.size();
    }

    public ArrayList<MediaInfo> getNewImages() {
        return newImages;
    }

    public void clearNewImages() {
        newImages.clear();
    }

    public int getEditedCount() {
        return editedCount;
    }

    // camera

    /** Opens the camera to take a photo into a new file of the pictures folder. */
    public void takePicture(Activity activity, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (dir == null || !(dir.exists() || dir.mkdirs())) {
            dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        takeImageFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Uri uri = FileProvider.getUriForFile(activity, FileProviderHelper.getAuthority(activity), takeImageFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    public File getTakeImageFile() {
        return takeImageFile;
    }

    /** Tells the media scanner about a new photo, so it shows in the gallery. */
    public static void refreshGallery(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        context.sendBroadcast(intent);
    }
}
