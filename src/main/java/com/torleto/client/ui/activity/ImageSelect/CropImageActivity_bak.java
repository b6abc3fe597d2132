/*
 * Defines a crop screen whose onCreate only applies the status bar and the crop layout, along with
 * crop settings fields and a Handler that drives the screen. Handler message 0 marks the screen
 * finished and closes it. Message 1, unless finished is set, applies a fixed aspect ratio of
 * minWidth to minHeight when fixedSize is true, shows bitmap in the crop view and swaps the
 * progress bar for the content layout. finish is overridden so that closing through it recycles
 * and clears bitmap first.
 */
package com.torleto.client.ui.activity.ImageSelect;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.raldedor.packet.R;
import com.torleto.client.tools.StatusBarUtils;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.client.widget.ImageSelect.crop.CropImageView;
import com.torleto.client.widget.MyProcessBar;
import com.torleto.platform.libs.Media.BitmapUtils;

public class CropImageActivity_bak extends BaseActivity {

    private int minWidth = 10;
    private int minHeight = 10;
    private boolean keepAspect = true;
    private boolean saved = false;
    private boolean loaded = false;
    private boolean cancelled = false;
    private boolean autoRotate = true;
    private int rotation = 0;
    private String outputPath = "";
    private int quality = 100;

    CropImageView cropView = null;
    MyProcessBar progressBar;
    Bitmap bitmap;
    LinearLayout contentLayout;
    boolean ready2 = true;
    boolean finished = false;
    boolean fixedSize = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the activity.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Set before finish so that a later message 1 leaves the views of the closing
                    // activity alone.
                    finished = true;
                    finish();
                    return;
                case 1:
                    if (!finished) {
                        if (fixedSize)
                            cropView.setAspectRatio(minWidth, minHeight);
                        cropView.setImageBitmap(bitmap);
                        progressBar.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.applyDefaultStatusBar(this);

        setContentView(R.layout.activity_crop_image);
    }

    @Override
    public void finish() {
        // Recycles the bitmap before the normal finish and drops the reference to it.
        BitmapUtils.recycleBitmap(bitmap);
        bitmap = null;
        super.finish();
    }

}
