/*
 * Shows the device's images in a three-column grid grouped by folder, lets the user pick one or
 * several, and hands the picks back through the shared ImageSelectSession found by
 * pick_instance_id. In take-photo mode it opens the camera; otherwise it loads folders through
 * ImageDataSource once storage permission is held, and onImagesLoaded fills the grid and the
 * folder popup. In multi mode a tap opens the preview screen; in single mode it selects the image
 * directly and may open the crop screen. onActivityResult handles results by request code (1001
 * camera, 1002 crop, 1003 preview) and passes finished picks on with result code 1004. The
 * activity registers as a session listener in onCreate and removes itself in onDestroy.
 */
package com.torleto.client.ui.activity.ImageSelect;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldedor.packet.R;
import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.platform.device.PermissionManager;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.widget.ImageSelect.GridSpacingItemDecoration;
import com.torleto.client.widget.ImageSelect.ImageDataSource;
import com.torleto.client.widget.ImageSelect.SuperCheckBox;
import com.torleto.client.widget.ImageSelect.FolderPopupWindow;
import com.torleto.client.widget.ImageSelect.adapter.ImageRecyclerAdapter;
import com.torleto.client.widget.ImageSelect.adapter.FolderAdapter;
import com.torleto.client.widget.ImageSelect.ImageSelectSession;
import com.torleto.client.widget.ImageSelect.model.FolderItem;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

public class ImageSelectGridActivity extends ImageSelectBaseActivity implements View.OnClickListener
        , CompoundButton.OnCheckedChangeListener, ImageDataSource.OnImagesLoadedListener, ImageRecyclerAdapter.OnImageItemClickListener,
        ImageSelectSession.SessionListener {

    private View footerBar;
    private View dirView;
    private TextView dirText;
    private List<FolderItem> images;
    private RecyclerView recyclerView;
    private ImageRecyclerAdapter imageAdapter;
    private Button okButton;
    private FolderAdapter folderAdapter;

    private FolderPopupWindow folderPopup;
    private ImageSelectSession session;
    private TextView previewText;
    /**
     * Whether the user asked for original-size images; sent to the preview screen and with the
     * camera result, and updated from preview results.
     */
    private boolean origin = false;

    private SuperCheckBox originCheckBox;

    /**
     * True when this screen was opened to take a photo; kept in the instance state under TAKE so a
     * restored activity still closes when the camera returns nothing usable.
     */
    private boolean takePhoto = false;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so the restored value replaces the one taken from the intent,
        // but openCamera has already used the intent's value.
        takePhoto = savedInstanceState.getBoolean("TAKE", false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("TAKE", takePhoto);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        session = ImageSelectSession.getInstance(intent.getIntExtra("pick_instance_id", 0));
        session.addListener(this);

        // The session's take-photo mode wins; otherwise the TAKE extra decides, defaulting to
        // false.
        if (session.isTakePhotoMode())
            takePhoto = true;
        else if (intent != null && intent.getExtras() != null)
            takePhoto = intent.getBooleanExtra("TAKE", false);

        // In take-photo mode the camera is requested before the layout is set; that branch of
        // openCamera uses only the session and permissions, not the views.
        if (takePhoto)
            openCamera();

        setContentView(R.layout.activity_select_image);
        originCheckBox = findViewById(R.id.cb_origin);
        originCheckBox.setText(getString(R.string.select_image_origin));
        originCheckBox.setOnCheckedChangeListener(this);
        originCheckBox.setChecked(origin);
        // INVISIBLE rather than GONE keeps the checkbox's space in the footer when original size
        // is not offered.
        originCheckBox.setVisibility(session.isShowOrigin() ? View.VISIBLE : View.INVISIBLE);

        recyclerView = findViewById(R.id.recycler);

        findViewById(R.id.bar_title_action_back).setOnClickListener(this);
        okButton = findViewById(R.id.bar_title_action_ok);
        okButton.setOnClickListener(this);
        previewText = findViewById(R.id.btn_preview);
        previewText.setOnClickListener(this);
        footerBar = findViewById(R.id.footer_bar);
        dirView = findViewById(R.id.ll_dir);
        dirView.setOnClickListener(this);
        dirText = findViewById(R.id.tv_dir);
        // Single mode hides ok and preview because a tap on an image ends the pick directly.
        if (!session.isMultiMode()) {
            okButton.setVisibility(View.GONE);
            previewText.setVisibility(View.GONE);
        } else {
            okButton.setVisibility(View.VISIBLE);
            previewText.setVisibility(View.VISIBLE);
        }
        folderAdapter = new FolderAdapter(this, null, session);
        imageAdapter = new ImageRecyclerAdapter(this, null, session);
        // updateButtons reads okButton and previewText, so it must run after both are found.
        updateButtons();
        // When not taking a photo, openCamera falls through to loadImages, so the grid is only
        // filled after all views exist.
        if (!takePhoto)
            openCamera();

        if (originCheckBox.getVisibility() == View.VISIBLE) {
            // This replaces the listener set above. From then on, toggling calls
            // session.setOrigin and updates the origin field.
            originCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    origin = b;
                    session.setOrigin(b);
                }
            });
        }
    }

    // Opens the camera in take-photo mode, otherwise loads the image list
    private void openCamera() {
        // The camera needs both camera and storage permission; if either is missing, a request is
        // made, the picture is taken when the listener reports code 1, and a tip dialog is shown
        // for any other code.
        PermissionManager permissionManager = PermissionManager.from(this);
        if (takePhoto) {
            if (!permissionManager.withCamera().withStorage().hasAllPermissions()) {
                permissionManager.setListener(new TripleArgEventCallback() {
                    @Override
                    public void onTripleEvent(int code, Object arg1, Object arg2, Object arg3) {
                        if (code == 1) {
                            // Request code 1001 marks the camera result in onActivityResult.
                            session.takePicture(ImageSelectGridActivity.this, 1001);
                        } else {
                            DialogHelper.showTip(ImageSelectGridActivity.this, "你禁用了部分权限，无法打开相机");
                        }
                    }
                }).request();
            }
            else
                session.takePicture(this, 1001);
        } else
            loadImages();
    }

    private void loadImages() {
        PermissionManager permissionManager = PermissionManager.from(this);
        // Creating an ImageDataSource starts the load with this activity passed in, and results
        // arrive in onImagesLoaded; if storage permission is refused, no images are loaded.
        if (!permissionManager.withStorage().hasAllPermissions()) {
            permissionManager.setListener(new TripleArgEventCallback() {
                @Override
                public void onTripleEvent(int code, Object arg1, Object arg2, Object arg3) {
                    if (code == 1)
                        new ImageDataSource(session, ImageSelectGridActivity.this, null, ImageSelectGridActivity.this);
                }
            }).request();
        }
        else {
            new ImageDataSource(session, this, null, this);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the session stops calling back into this
        // activity.
        session.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bar_title_action_ok) {
            // Multi-mode confirm: the selections already live in the session, so only result code
            // 1004 is returned.
            setResult(1004, new Intent());
            finish();
        } else if (id == R.id.ll_dir) {
            // images stays null until onImagesLoaded has run.
            if (images == null) {
                AppLogs.logDefault("您的手机没有图片");
                return;
            }
            // Builds the popup, feeds it the loaded folders, then toggles it above the footer bar.
            showFolderPopup();
            folderAdapter.setFolders(images);
            if (folderPopup.isShowing()) {
                folderPopup.dismiss();
            } else {
                folderPopup.showAtLocation(footerBar, Gravity.NO_GRAVITY, 0, 0);
                int index = folderAdapter.getSelectIndex();
                // The popup selection is set one before the selected folder index, e.g. 3 becomes
                // 2, while 0 stays 0.
                if (index != 0) index = index - 1;
                folderPopup.setSelection(index);
            }
        } else if (id == R.id.btn_preview) {
            // Previews all selected images from position 0; the result comes back under request
            // 1003.
            Intent intent = new Intent(this, ImageSelectPreviewActivity.class);
            intent.putExtra("selected_image_position", 0);
            intent.putExtra("extra_result_origin", origin);
            intent.putExtra("selected_image_all", true);
            intent.putExtra("pick_instance_id", session.getInstanceId());
            startActivityForResult(intent, 1003);
        } else if (id == R.id.bar_title_action_back) {
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        // Serves while the checkbox is hidden; when it is visible, onCreate replaces this
        // listener. Unchecking also resets the label text.
        if (view.getId() == R.id.cb_origin) {
            if (isChecked) {
                origin = true;
            } else {
                origin = false;
                originCheckBox.setText(getString(R.string.select_image_origin));
            }
        }
    }

    private void showFolderPopup() {
        folderPopup = new FolderPopupWindow(this, folderAdapter);
        folderPopup.setOnFolderSelectListener(new FolderPopupWindow.FolderSelectListener() {
            @Override
            public void onFolderSelected(AdapterView<?> adapterView, View view, int position, long id) {
                folderAdapter.setSelectIndex(position);
                // Updating the session's current folder too means a later onImagesLoaded reopens
                // this same folder.
                session.setCurrentFolderIndex(position);
                folderPopup.dismiss();
                FolderItem item = (FolderItem) adapterView.getAdapter().getItem(position);
                if (null != item) {
                    imageAdapter.refreshData(item.images);
                    dirText.setText(item.name);
                }
            }
        });
        // Uses the footer's current height as the popup margin.
        folderPopup.setMargin(footerBar.getHeight());
    }

    @Override
    public void onImagesLoaded(List<FolderItem> result) {
        images = result;
        session.setFolders(images);

        // Shows the session's current folder if it still exists, else folder 0; e.g. with 2
        // folders and current index 5, folder 0 is shown. An empty result clears the grid.
        if (result.size() == 0) {
            imageAdapter.refreshData(null);
        } else if (result.size() > session.getCurrentFolderIndex()) {
            imageAdapter.refreshData(result.get(session.getCurrentFolderIndex()).images);
            dirText.setText(result.get(session.getCurrentFolderIndex()).name);
        } else {
            imageAdapter.refreshData(result.get(0).images);
            dirText.setText(result.get(0).name);
        }
        imageAdapter.setOnImageItemClickListener(this);
        // Three columns with 2 dp spacing, matching the span count given to the decoration.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, ScreenAdapter.dpToPxInt(2), false));
        recyclerView.setAdapter(imageAdapter);
        folderAdapter.setFolders(result);
    }

    @Override
    public void onImageItemClick(View v, MediaInfo item, int index) {
        // Adapter positions count the camera tile when it is shown, so one is subtracted to index
        // the folder's images, e.g. a tap at 4 becomes image 3.
        if (session.isShowCamera()) --index;
        if (session.isMultiMode()) {
            Intent intent = new Intent(this, ImageSelectPreviewActivity.class);
            intent.putExtra("selected_image_position", index);
            intent.putExtra("extra_result_origin", origin);
            intent.putExtra("selected_image_all", false);
            intent.putExtra("pick_instance_id", session.getInstanceId());
            startActivityForResult(intent, 1003);
        } else {
            // Single mode: the old selection is cleared and the tapped image becomes the only one,
            // which sits at selected index 0 for the crop screen opened under request 1002;
            // without crop the pick ends with 1004.
            session.clearSelectedImages();
            session.selectImage(index, (MediaInfo) session.getCurrentImages().get(index), true);
            if (session.isCrop()) {
                Intent intent = new Intent(this, CropImageActivity.class);
                intent.putExtra("index", 0);
                intent.putExtra("pick_instance_id", session.getInstanceId());
                startActivityForResult(intent, 1002);
            } else {
                setResult(1004, new Intent());
                finish();
            }

        }
    }

    @SuppressLint("StringFormatMatches")
    @Override
    public void updateButtons() {
        // With a selection, the ok text shows the selected count against the limit, e.g. 2 of 9;
        // with none selected both buttons are disabled and greyed.
        if (session.getSelectedCount() > 0) {
            okButton.setText(getString(R.string.select_image_complete_count, session.getSelectedCount(), session.getSelectLimit()));
            okButton.setEnabled(true);
            previewText.setEnabled(true);
            previewText.setText(getResources().getString(R.string.select_image_preview_count, session.getSelectedCount()));
            previewText.setTextColor(UiUtils.getColor(R.color.white));
            okButton.setTextColor(UiUtils.getColor(R.color.white));
        } else {
            okButton.setText(getString(R.string.select_image_complete));
            okButton.setEnabled(false);
            previewText.setEnabled(false);
            previewText.setText(getResources().getString(R.string.select_image_preview));
            previewText.setTextColor(UiUtils.getColor(com.torleto.jtycore.R.color.light_gray));
            okButton.setTextColor(UiUtils.getColor(com.torleto.jtycore.R.color.light_gray));
        }
    }

    // Inserts newly created images at the top of the current folder
    private void handlePreviewResult(Intent data) {
        // isSectModel defaults to true when the result sets no such extra.
        boolean isSectModel = data.getBooleanExtra("isSectModel", true);
        // Images added to the session, such as crop results, are put at the top of the selected
        // folder so the grid shows them first. The session's new-image list is then emptied so
        // they are not added twice.
        if (session.getNewImageCount() > 0) {
            int i = folderAdapter.getSelectIndex();
            if (i > -1) {
                FolderItem f = folderAdapter.getFolder(i);
                if (f != null && f.images != null) {
                    f.images.addAll(0, session.getNewImages());
                    imageAdapter.notifyDataSetChanged();
                }
            }
            session.clearNewImages();
        }

        // Outside the mode flagged by isSectModel, the grid is redrawn so its selection marks
        // match the session.
        if (!isSectModel && session.getSelectedCount() > 0)
            imageAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result with extras is handled first: 1005 from the preview updates the origin state
        // and new images, while any other code is passed on as 1004 and this screen closes.
        if (data != null && data.getExtras() != null) {
            // 原图
            if (resultCode == 1005) {
                origin = data.getBooleanExtra("extra_result_origin", false);
                // When the checkbox is visible and its state changes, this also runs the listener
                // installed in onCreate, so session.setOrigin receives the value.
                originCheckBox.setChecked(origin);
                handlePreviewResult(data);
            } else {
                setResult(1004, data);
                finish();
            }
        } else if (resultCode == RESULT_OK && requestCode == 1001) {
            // A successful camera result with no extras: the photo is added to the gallery and
            // selected at index 0, then either cropped under request 1002 or returned with the
            // origin flag.
            ImageSelectSession.refreshGallery(this, session.getTakeImageFile());
            String filePath = session.getTakeImageFile().getAbsolutePath();
            MediaInfo item = new MediaInfo();
            item.localPath = filePath;
            session.selectImage(0, item, true);
            if (session.isCrop()) {

                Intent intent = new Intent(this, CropImageActivity.class);
                intent.putExtra("index", 0);
                intent.putExtra("pick_instance_id", session.getInstanceId());
                startActivityForResult(intent, 1002);
            } else {
                Intent intent = new Intent();
                intent.putExtra("extra_result_origin", origin);
                setResult(1004, intent);
                finish();
            }
        } else if (resultCode == 1004 && requestCode == 1002) {
            // A crop that finished with 1004 and no extras: new images are merged into the folder,
            // then the result is passed on and this screen closes.
            handlePreviewResult(data);
            setResult(1004, data);
            finish();
        } else if (takePhoto)
            finish();
    }
}
