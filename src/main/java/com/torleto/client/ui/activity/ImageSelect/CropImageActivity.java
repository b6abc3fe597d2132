/*
 * Lets the user crop one image from a shared image-select session and puts the result back into
 * that session. onCreate finds the session by the pick_instance_id extra. It loads the image at
 * the index extra from the session's selected list into the crop view and wires the cancel,
 * confirm and two rotate buttons. The crop view reports back through the two listener methods,
 * which are attached in onStart and cleared in onStop. Confirming either returns the cropped
 * bitmap inline or saves it to a file; once saved, onCropImageComplete swaps the new file into the
 * selection and finishes with result code 1004.
 */
package com.torleto.client.ui.activity.ImageSelect;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.raldedor.packet.R;
import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.tools.StatusBarUtils;
import com.torleto.client.tools.UiUtils;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.ImageSelect.ImageSelectSession;
import com.torleto.client.widget.ImageSelect.crop.CropImageView;
import com.torleto.platform.libs.Media.BitmapUtils;
import com.torleto.platform.libs.Media.ImageType;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.MediaManager;

import java.io.File;
import java.util.ArrayList;

public class CropImageActivity extends BaseActivity implements CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener {
    /**
     * Position, in the session's selected-image list, of the image being cropped; read from the
     * index extra, defaulting to 0.
     */
    private int imageIndex = 0;
    private ImageSelectSession session;
    private CropImageView cropView;
    /**
     * Set on the first confirm so repeated taps do not start a second crop or save; nothing in
     * this activity resets it.
     */
    private boolean submitted = false;
    private Uri imageUri;
    /**
     * Selected images as returned by the session; the entry at imageIndex is replaced by the
     * cropped result on success.
     */
    private ArrayList<MediaInfo> images;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.applyDefaultStatusBar(this);

        setContentView(R.layout.activity_crop_image);
        session = ImageSelectSession.getInstance(getIntent().getIntExtra("pick_instance_id", 0));

        imageIndex = getIntent().getIntExtra("index", 0);


        images = session.getSelectedImages();
        // ArrayList.get throws if the list has fewer than imageIndex + 1 entries, so the image
        // must already be selected in the session before this activity starts.
        imageUri = Uri.fromFile(new File(images.get(imageIndex).localPath));
        cropView = findViewById(R.id.crop_image_edit_cropview);
        cropView.setCropImageOptions(session.getCropOptions());
        // Loading is asynchronous; the initial crop rect and rotation are applied in
        // onSetImageUriComplete once the image has been set.
        cropView.setImageUriAsync(imageUri);

        findViewById(R.id.crop_image_edit_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCrop();
            }
        });

        findViewById(R.id.crop_image_edit_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveCroppedImage();
            }
        });

        ((ImageButton) findViewById(R.id.crop_image_edit_rotate_right)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rotation step comes from the crop options; the left button below passes the
                // same step negated, e.g. a step of 90 rotates by -90.
                rotateImage(session.getCropOptions().rotationDegrees);
            }
        });

        ((ImageButton) findViewById(R.id.crop_image_edit_rotate_left)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rotateImage(-session.getCropOptions().rotationDegrees);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This activity is registered with the crop view only between onStart and onStop.
        cropView.setOnSetImageUriCompleteListener(this);
        cropView.setOnCropImageCompleteListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        cropView.setOnSetImageUriCompleteListener(null);
        cropView.setOnCropImageCompleteListener(null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sets RESULT_CANCELED and finishes after the default back handling has run.
        cancelCrop();
    }

    // Cancel cropping and finish this activity
    protected void cancelCrop() {
        setResult(RESULT_CANCELED);
        finish();
    }

    // Called when the image has loaded; applies the initial crop rect and rotation.
    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        if (error == null) {
            if (session.getCropOptions().initialCropRect != null) {
                cropView.setCropRect(session.getCropOptions().initialCropRect);
            }

            // An initialRotation of -1 or less means no rotation is requested; 0 or more is passed
            // to setRotatedDegrees.
            if (session.getCropOptions().initialRotation > -1) {
                cropView.setRotatedDegrees(session.getCropOptions().initialRotation);
            }

        } else {
            showLoadError();
        }
    }

    // Crop image setOnCropImageCompleteListener
    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        if (result.isSuccessful()) {
            // Builds a MediaInfo for the saved crop file; width and height come from the crop
            // rect, e.g. left 10 and right 310 give a width of 300, and they keep the MediaInfo
            // defaults when the result has no rect.
            MediaInfo info = new MediaInfo();
            info.localPath = result.getUri().getPath();
            if (result.getCropRect() != null) {
                info.width = result.getCropRect().right - result.getCropRect().left;
                info.height = result.getCropRect().bottom - result.getCropRect().top;
            }
            // The new image is registered with the session, the original is deselected, and the
            // cropped one takes its slot in the list and is marked selected, so the caller sees
            // the cropped file in place of the original.
            session.addNewImage(info, true);
            session.setImageSelected(images.get(imageIndex), false);
            images.set(imageIndex, info);
            session.setImageSelected(info, true);
            Intent intent = new Intent();
            // The grid screen reacts to result 1004 on its crop request by handling new images,
            // passing the result on and finishing.
            setResult(1004, intent);
            finish();

            cropView.clearImage();
        } else {
            showLoadError();
        }
    }

    protected void saveCroppedImage() {
        if (submitted)
            return;

        submitted = true;

        // Inline mode crops at once and returns the bitmap in the data extra with action
        // inline-data. File mode hands the save to the crop view, whose completion arrives in
        // onCropImageComplete.
        if (session.getCropOptions().returnInlineBitmap) {
            Bitmap cropped = cropView.getCroppedImage();
            if (!BitmapUtils.isNullOrRecycled(cropped)) {
                // Return the cropped bitmap inline to the caller
                Bundle extras = new Bundle();
                extras.putParcelable("data", cropped);
                Intent intent = new Intent().setAction("inline-data").putExtras(extras);
                setResult(RESULT_OK, intent);
                finish();
                BitmapUtils.recycleBitmap(cropped);
            } else {
                showLoadError();
            }
        } else {
            Uri outputUri = getOutputUri();
            // A null uri means the output file could not be created, so the error toast is shown
            // and the activity closes.
            if (outputUri == null) {
                showLoadError();
                return;
            }
            cropView.saveCroppedImageAsync(outputUri, session.getCropOptions().outputFormat, session.getCropOptions().outputQuality,
                    session.getCropOptions().outputWidth, session.getCropOptions().outputHeight,
                    session.getCropOptions().outputSizeOption);
        }
    }

    protected void rotateImage(int degrees) {
        cropView.rotateImage(degrees);
    }

    /**
     * Uses the configured outputUri unless it equals Uri.EMPTY, in which case it builds a file
     * whose type matches outputFormat.
     */
    protected Uri getOutputUri() {
        Uri outputUri = session.getCropOptions().outputUri;

        // If no output uri is set, create one in the media folder or the cache dir
        if (outputUri.equals(Uri.EMPTY)) {
            try {
                // Defaults to jpg, so a format not covered by the switch still gets a jpg type.
                ImageType type = ImageType.jpg;
                switch (session.getCropOptions().outputFormat) {
                    case JPEG:
                        type = ImageType.jpg;
                        break;
                    case PNG:
                        type = ImageType.png;
                        break;
                    case WEBP:
                        type = ImageType.webp;
                        break;
                }
                String path = MediaManager.getImagePath(MediaManager.MediaModel.USER, type);
                // With no media path, a temp file named ImageSelectCrop plus a random part is made
                // in the app cache dir, its suffix being the enum name, e.g. .png for PNG.
                if (StringUtils.isEmptySafe(path))
                    outputUri = Uri.fromFile(File.createTempFile("ImageSelectCrop", "." + type.name(), getCacheDir()));
                else
                    outputUri = Uri.fromFile(new File(path));
            } catch (Exception ex) {
                // Any failure while building the file yields null, which saveCroppedImage treats
                // as an error.
                outputUri = null;
            }
        }

        return outputUri;
    }
    // Show error message and finish activity
    void showLoadError() {
        UiUtils.showToastById(this, R.string.load_image_error);
        // The activity finishes after a 400 ms delay rather than at once.
        finishDelayed(400L);
    }
}
