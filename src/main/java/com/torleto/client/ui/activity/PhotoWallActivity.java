/*
 * Shows a grid of image paths for selection: either one folder's images (code 100) or up to 100 of
 * the newest MediaStore images (the default, code 200). Incoming selected paths that appear in the
 * grid are moved from selectedPaths into the adapter's checked positions. On exit,
 * collectCheckedPaths adds the still-checked paths back, and the merged list is returned as
 * "select" with RESULT_OK. "save" is true only for the OK button.
 */
package com.torleto.client.ui.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.widget.imagepick.adapter.PhotoWallAdapter;
import com.torleto.platform.tools.MediaManager;

import java.io.File;
import java.util.ArrayList;

public class PhotoWallActivity extends Activity {
    private GridView photoGrid;
    private TextView titleText;
    private PhotoWallAdapter photoAdapter;
    private ArrayList<String> photoPaths = new ArrayList<String>();
    /**
     * Holds the incoming selection minus whatever is currently shown and checked in the grid;
     * markSelectedItems moves those entries into the adapter.
     */
    private ArrayList<String> selectedPaths = null;

    boolean onlyOne = false;
    int maxCount = 0;
    private String currentFolder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acivity_imagepick_wall);
        titleText = (TextView)findViewById(R.id.bar_title_text);
        titleText.setText(R.string.system_photo_select_album_last);

        View cancelButton = findViewById(R.id.bar_title_action_back);
        Button okButton = (Button) findViewById(R.id.bar_title_action_ok);

        photoGrid = (GridView)findViewById(R.id.photo_wall_grid);
        photoAdapter = new PhotoWallAdapter(this, photoPaths);
        photoGrid.setAdapter(photoAdapter);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finishWithResult(true);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finishWithResult(false);
            }
        });

        Intent intent = getIntent();
        final int code = intent.getIntExtra("code", -1);
        onlyOne = intent.getBooleanExtra("oney", false);
        maxCount = intent.getIntExtra("max", 0);

        // Single mode forces a limit of 1 and turns off multi-select in the adapter.
        if (onlyOne)
            maxCount = 1;
        photoAdapter.multiSelect = !onlyOne;
        photoAdapter.maxSelect = maxCount;
        selectedPaths = intent.getStringArrayListExtra("select");

        // In single mode only the last incoming path is kept, e.g. [a, b, c] becomes [c].
        if (onlyOne && selectedPaths != null && selectedPaths.size() > 0) {
            String sel = selectedPaths.get(selectedPaths.size() - 1);
            selectedPaths.clear();
            selectedPaths.add(sel);
        }
        // Code 100 loads the folder when it is non-null and differs from currentFolder, which is
        // always null at this point. Any other case falls through to the newest photos.
        if (code == 100) {
            String folder = intent.getStringExtra("folderPath");
            if (folder != null && !folder.equals(currentFolder)) {
                currentFolder = folder;
                loadPhotos(100, currentFolder);
                return;
            }
        }
        loadPhotos(200, null); // 更新图片
    }

    private void finishWithResult(boolean save) {
        // The paths still checked in the grid are appended back onto the selection that remained
        // after markSelectedItems.
        ArrayList<String> result = collectCheckedPaths();
        if (result != null) {
            selectedPaths.addAll(result);
        }
        Intent data = new Intent();
        // "save" tells the album screen whether to confirm at once (OK) or only update its label
        // (cancel or back).
        data.putExtra("save", save);
        data.putStringArrayListExtra("select", selectedPaths);
        setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(com.torleto.jtycore.R.anim.in_from_left, com.torleto.jtycore.R.anim.out_from_right);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key also returns RESULT_OK, with save false, so the album screen still
            // receives the edited selection.
            finishWithResult(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void loadPhotos(int code, String folderPath) {
        // The list and the checked state are emptied and the grid is notified before reloading, so
        // stale positions never map onto new paths.
        photoPaths.clear();
        photoAdapter.clearSelection();
        photoAdapter.notifyDataSetChanged();
        if (code == 100) { // 文件夹照片浏览
            // The title is the last path segment, e.g. "/sdcard/DCIM/Camera" gives "Camera".
            int index = folderPath.lastIndexOf(File.separator);
            String title = folderPath.substring(index + 1);
            titleText.setText(title);
            ArrayList<String> paths = listImagesIn(folderPath);
            if (paths != null)
                photoPaths.addAll(paths);
        }
        else if (code == 200) { // 最新照片浏览
            titleText.setText(R.string.system_photo_select_album_last);
            ArrayList<String> paths = queryLatestPhotos(100);
            if (paths != null)
                photoPaths.addAll(paths);
        }
        markSelectedItems();
        photoAdapter.notifyDataSetChanged();
        if (photoPaths.size() > 0)
            photoGrid.smoothScrollToPosition(0);
    }

    /**
     * Example: selectedPaths [x, y] and grid [y, z]. Position 0 is checked and y is removed,
     * leaving [x]. If y is still checked on exit, finishWithResult adds it back, giving [x, y]
     * with no duplicate.
     */
    private void markSelectedItems() {
        if (photoPaths.size() > 0 && selectedPaths != null && selectedPaths.size() > 0) {
            int count = photoPaths.size();
            for (int i = 0; i < count; i ++) {
                String path = photoPaths.get(i);
                if (selectedPaths.contains(path)) {
                    photoAdapter.select(i);
                    selectedPaths.remove(photoPaths.get(i));
                }
            }
        }
    }

    /**
     * Lists the names in reverse order and keeps those that isImageFile accepts with true. Returns
     * null for an empty or unreadable folder.
     */
    private ArrayList<String> listImagesIn(String folerPath) {
        File parentFile = new File(folerPath);
        String[] children = parentFile.list();
        if (children == null || children.length == 0) {
            return null;
        }
        ArrayList<String> result = new ArrayList<String>();
        for (int i = children.length - 1; i >= 0; i --) {
            if (MediaManager.isImageFile(children[i],true)) {
                String path = folerPath + File.separator + children[i];
                result.add(path);
            }
        }
        return result;
    }

    private ArrayList<String> queryLatestPhotos(int limit) {
        ArrayList<String> result = null;
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = getContentResolver();
        String[] columns = {MediaStore.Images.Media.DATA};
        StringBuilder buffer = new StringBuilder();
        buffer.append(MediaStore.Images.Media.MIME_TYPE).append("=? or ")
                .append(MediaStore.Images.Media.MIME_TYPE).append("=? or ")
                .append(MediaStore.Images.Media.MIME_TYPE).append("=?");
        String selection = buffer.toString();
        String []args = {"image/jpg", "image/jpeg", "image/png"};
        // Rows are ascending by DATE_MODIFIED and are read from the last row backwards, so the
        // newest come first. Reading stops at limit: with 250 rows and limit 100, the 100 newest
        // are returned.
        Cursor cursor = mContentResolver.query(imageUri, columns, selection, args, MediaStore.Images.Media.DATE_MODIFIED);
        if (cursor != null) {
            if (cursor.moveToLast()) {
                result = new ArrayList<String>();
                do {
                    String path = cursor.getString(0);
                    result.add(path);
                } while (result.size() < limit && cursor.moveToPrevious());
            }
            cursor.close();
        }
        return result;
    }

    private ArrayList<String> collectCheckedPaths() {
        // Positions never marked read as false from the sparse array; a null result means nothing
        // is checked.
        SparseBooleanArray ary = photoAdapter.getSelected();
        int count = ary.size();
        if (count == 0)
            return null;
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < photoPaths.size(); i ++) {
            if (ary.get(i)) {
                result.add(photoPaths.get(i));
            }
        }
        return result;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Uses the right-slide transition, the reverse of the one used when leaving.
        overridePendingTransition(com.torleto.jtycore.R.anim.in_from_right, com.torleto.jtycore.R.anim.out_from_left);
    }
}
