/*
 * Lists image albums to pick from: an optional "latest" entry followed by one entry per folder
 * that holds MediaStore jpg, jpeg or png images. Tapping an album starts PhotoWallActivity with
 * request code 1 and passes the current selection along. Its result replaces selectedPaths and,
 * when the "save" flag is set, confirms at once. confirmSelection returns a single file URI in
 * single mode or the path list otherwise. An empty selection, the back button or the back key all
 * end with RESULT_CANCELED.
 */
package com.torleto.client.ui.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.widget.imagepick.adapter.AlbumAdapter;
import com.torleto.client.widget.imagepick.model.AlbumInfo;
import com.torleto.platform.tools.MediaManager;
import com.torleto.platform.tools.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PhotoAlbumActivity extends Activity {
    /**
     * latestFirstImage and latestCount describe the "latest" entry; they come either from intent
     * extras or from loadLatestImage.
     */
    String latestFirstImage = "";
    int latestCount = 0;
    /**
     * The current selection, sent to the wall as "select" and replaced entirely by each result the
     * wall returns.
     */
    ArrayList<String> selectedPaths = new ArrayList<String>();
    Button okButton = null;
    boolean onlyOne = false;
    int maxCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagepick_album);

        // Without mounted external storage a tip is shown and onCreate stops, leaving the layout
        // with no list or listeners.
        if (!MediaManager.isExternalStorageMounted()) {
            DialogHelper.showTipById(this, R.string.sdcard_no_exits);
            return;
        }

        final Intent dataFromActivity = getIntent();
        maxCount = dataFromActivity.getIntExtra("max", 0);
        onlyOne = dataFromActivity.getBooleanExtra("only", false);

        // When the caller supplies "latest_count", its values are used and no query runs.
        // Otherwise loadLatestImage queries MediaStore, and a null cursor stops onCreate before
        // any view is wired.
        if (!dataFromActivity.hasExtra("latest_count")) {
            if (!loadLatestImage(100))
                return;
        }
        else {
            latestFirstImage = dataFromActivity.getStringExtra("latest_first_img");
            latestCount = dataFromActivity.getIntExtra("latest_count", 0);
        }

        TextView title = (TextView)findViewById(R.id.bar_title_text);
        title.setText(R.string.system_photo_select_album);
        View backButton = findViewById(R.id.bar_title_action_back);
        okButton = (Button) findViewById(R.id.bar_title_action_ok);
        updateOkButtonText();
        ListView listView = (ListView) findViewById(R.id.select_img_listView);
        final ArrayList<AlbumInfo> albums = new ArrayList<AlbumInfo>();
        // The latest entry is added only when latestCount > 0, which is why onItemClick treats
        // index 0 as "latest" only under the same condition.
        if (latestCount > 0)
            albums.add(new AlbumInfo(getResources().getString(R.string.system_photo_select_album_last),
                    latestCount, latestFirstImage));

        ArrayList<AlbumInfo> albumsInSystem = queryAlbums();
        if (albumsInSystem != null && albumsInSystem.size() > 0) {
            albums.addAll(albumsInSystem);
            albumsInSystem.clear();
        }
        AlbumAdapter adapter = new AlbumAdapter(this, albums);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                Intent intent = new Intent(PhotoAlbumActivity.this, PhotoWallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Example: with latestCount 5, index 0 sends code 200 (newest photos) and index 2
                // sends code 100 with albums.get(2)'s folder. With latestCount 0, index 0 is the
                // first real folder and gets code 100.
                if (index == 0 && PhotoAlbumActivity.this.latestCount > 0) {
                    intent.putExtra("code", 200);
                }
                else {
                    intent.putExtra("code", 100);
                    intent.putExtra("folderPath", albums.get(index).getFolderPath());
                }
                // The key is "oney" because that is the name PhotoWallActivity reads.
                intent.putExtra("oney", onlyOne);
                intent.putExtra("max", maxCount);
                intent.putStringArrayListExtra("select", selectedPaths);
                // Request code 1 is the only case onActivityResult handles.
                startActivityForResult(intent, 1);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                cancelSelection();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSelection();
            }
        });
    }

    /**
     * Builds the title_sure text followed by the count in brackets, e.g. "(3)" for three selected
     * paths.
     */
    private void updateOkButtonText() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(UiUtils.getString(R.string.title_sure)).append("(")
          .append(selectedPaths == null ? 0 : selectedPaths.size()).append(")");
        okButton.setText(buffer.toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or empty result leaves the current selection and button label unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case 1:
                // The returned list replaces the old one, and null becomes an empty list so later
                // size() calls stay valid.
                selectedPaths.clear();
                selectedPaths = data.getStringArrayListExtra("select");
                if (selectedPaths == null) {
                    selectedPaths = new ArrayList<String>();
                }
                // "save" is true when the wall's OK button was pressed, so this screen confirms
                // too instead of just updating the label.
                if (data.getBooleanExtra("save", false)) {
                    confirmSelection();
                    return;
                }
                updateOkButtonText();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void cancelSelection() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void confirmSelection() {
        // A null or empty selection is reported as a cancel, not as an empty OK result.
        if (selectedPaths == null || selectedPaths.size() <= 0) {
            cancelSelection();
            return;
        }

        Intent data = new Intent();
        // Single mode returns a file URI built from the first path via setData; multi mode returns
        // the whole list under "select".
        if (onlyOne) {
            data.setData(Uri.fromFile(new File(selectedPaths.get(0))));
        }
        else {
            data.putStringArrayListExtra("select", selectedPaths);
        }
        setResult(Activity.RESULT_OK, data);
        finish();
        overridePendingTransition(com.torleto.jtycore.R.anim.in_from_left, com.torleto.jtycore.R.anim.out_from_right);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelSelection();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * parentFile should be a readable directory; listFiles() returns null otherwise, giving 0.
     */
    private int countImagesIn(File parentFile) {
        // Counts only the direct children whose names MediaManager.isImageFile accepts with false;
        // subfolders are not searched, and an unreadable folder counts as 0.
        File[] files = parentFile.listFiles();
        int count = 0;
        if (files == null)
            return count;
        for (File file : files) {
            if (MediaManager.isImageFile(file.getName(), false))
                count ++;
        }
        return count;
    }

    private String findLatestImageIn(File parentFile) {
        File[] files = parentFile.listFiles();
        if (files == null)
            return null;
        // Walks the listing from its end and returns the first image-named entry found, i.e. the
        // last one in listFiles order, or null if there is none.
        for (int i = files.length - 1; i >= 0; i --) {
            File file = files[i];
            if (MediaManager.isImageFile(file.getName(), false))
                return file.getAbsolutePath();
        }
        return null;
    }

    private ArrayList<AlbumInfo> queryAlbums() {
        ArrayList<AlbumInfo> folderList = null;
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = getContentResolver();
        String[] columns = {MediaStore.Images.Media.DATA};
        StringBuilder buffer = new StringBuilder();
        // Builds "mime_type=? or mime_type=? or mime_type=?", whose three placeholders are bound
        // to the args array.
        buffer.append(MediaStore.Images.Media.MIME_TYPE).append("=? or ")
                .append(MediaStore.Images.Media.MIME_TYPE).append("=? or ")
                .append(MediaStore.Images.Media.MIME_TYPE).append("=?");
        String selection = buffer.toString();
        String []args = {"image/jpg", "image/jpeg", "image/png"};
        // Rows are sorted ascending by DATE_MODIFIED, so walking from the last row visits the
        // newest first, and folders are added in the order of their newest image.
        Cursor cursor = mContentResolver.query(imageUri, columns, selection, args, MediaStore.Images.Media.DATE_MODIFIED);
        if (cursor != null) {
            if (cursor.moveToLast()) {
                Set<String> folderPaths = new HashSet<String>();
                folderList = new ArrayList<AlbumInfo>();
                do {
                    // 获取图片的路径
                    String path = cursor.getString(0);
                    // 获取该图片的父路径名
                    File parentFile = new File(path).getParentFile();
                    String parentPath = parentFile.getAbsolutePath();
                    // The set stops a folder being added twice; its count and cover come from the
                    // disk listing, not from MediaStore.
                    if (!folderPaths.contains(parentPath)) {
                        AlbumInfo albumInfo = new AlbumInfo(parentPath, countImagesIn(parentFile), findLatestImageIn(parentFile));
                        folderList.add(albumInfo);
                        folderPaths.add(parentPath);
                    }
                } while (cursor.moveToPrevious());
            }
            cursor.close();
        }
        // Null when the cursor is null or has no rows; onCreate checks for both.
        return folderList;
    }

    /**
     * Sets latestFirstImage to the newest matching path and latestCount to the total number of
     * matching rows. Returns true whenever a cursor was obtained, even an empty one, in which case
     * both fields keep their defaults.
     */
    private boolean loadLatestImage(int count) {
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = getContentResolver();
        String[] columns = {MediaStore.Images.Media.DATA};
        StringBuilder buffer = new StringBuilder();
        buffer.append(MediaStore.Images.Media.MIME_TYPE).append("=? or ")
                .append(MediaStore.Images.Media.MIME_TYPE).append("=? or ")
                .append(MediaStore.Images.Media.MIME_TYPE).append("=?");
        String selection = buffer.toString();
        String []args = {"image/jpg", "image/jpeg", "image/png"};
        Cursor cursor = mContentResolver.query(imageUri, columns, selection, args, MediaStore.Images.Media.DATE_MODIFIED);
        if (cursor != null) {
            if (cursor.moveToLast()) {
                latestFirstImage = cursor.getString(0);
                latestCount = cursor.getCount();
            }
            cursor.close();
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Applies the left-slide transition when an existing instance receives a new intent.
        overridePendingTransition(com.torleto.jtycore.R.anim.in_from_left, com.torleto.jtycore.R.anim.out_from_right);
    }
}
