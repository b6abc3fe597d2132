/*
 * Full-screen pager that previews images from an image-picking session and lets the user check or
 * uncheck each one before going back to the picker. onCreate reads the start position, a show-all
 * flag and a session id from the launching Intent. It then pages either the session's selected
 * list or its current list through an ImagePageAdapter. In show-all mode, unchecks are only
 * recorded in selectedImages and are applied to the session when OK is pressed; otherwise each
 * check change is written straight to the session and its listeners are notified. OK returns
 * result code 1004 and back returns 1005, both carrying the original-size flag, while the edit
 * button hands the chosen image to CropImageActivity.
 */
package com.torleto.client.ui.activity.ImageSelect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.raldedor.packet.R;
import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.tools.StatusBarUtils;
import com.torleto.client.widget.ImageSelect.SuperCheckBox;
import com.torleto.client.widget.ImageSelect.adapter.ImagePageAdapter;
import com.torleto.client.widget.ImageSelect.adapter.ViewPagerFixed;
import com.torleto.client.widget.ImageSelect.ImageSelectSession;
import com.torleto.client.widget.ImageSelect.util.SoftKeyboardWatcher;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;

public class ImageSelectPreviewActivity extends ImageSelectBaseActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, ImageSelectSession.SessionListener {

    protected ViewPagerFixed viewPager;
    protected ImagePageAdapter pageAdapter;

    protected View titleBar;
    private View bottomBar;
    protected View content;

    private SuperCheckBox checkBox;
    private Button okButton;
    private SuperCheckBox originCheckBox;

    protected TextView titleText;

    /**
     * Shared selection state looked up by the id in the Intent; this activity registers as its
     * listener in onCreate and unregisters in onDestroy.
     */
    protected ImageSelectSession pickInstance;
    private boolean originChecked;

    protected int currentPosition = 0;
    /**
     * images holds what getSelectedImages returned; selectedImages is filled only in show-all
     * mode, with items the user has unchecked that OK will drop from the session.
     */
    protected ArrayList<MediaInfo> images, selectedImages;
    /**
     * Page total shown in the title, fixed at creation from whichever list the pager shows.
     */
    private int imageCount = 0;
    private boolean showAll = true;

    private View marginBottom;
    private View editButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_image_preview);

        // Position and mode come from the caller; if the extras are absent, paging starts at 0 in
        // current-list mode.
        currentPosition = getIntent().getIntExtra("selected_image_position", 0);
        showAll = getIntent().getBooleanExtra("selected_image_all", false);

        pickInstance = ImageSelectSession.getInstance(getIntent().getIntExtra("pick_instance_id", 0));
        images = pickInstance.getSelectedImages();
        // Starts empty, so updateButtons and the limit check subtract nothing until the user
        // unchecks an item in show-all mode.
        selectedImages = new ArrayList(3);

        content = findViewById(R.id.content);
        titleText = (TextView) findViewById(R.id.bar_title_text);

        viewPager = (ViewPagerFixed) findViewById(R.id.viewpager);

        // With nothing selected there is nothing to page in show-all mode, so it falls back to the
        // current list; this also keeps images.get(currentPosition) below from reading an empty
        // list.
        if(showAll && images.size() <= 0){
            showAll = false;
        }

        if(showAll) {
            showAll = true;
            imageCount =  images.size();
            pageAdapter = new ImagePageAdapter(this, images, pickInstance);
        } else {
            showAll = false;
            imageCount = pickInstance.getCurrentImages().size();
            pageAdapter = new ImagePageAdapter(this, pickInstance.getCurrentImages(),pickInstance);
        }

        pageAdapter.setOnPhotoTapListener(new ImagePageAdapter.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float v, float v1) {
                toggleBars();
            }
        });
        viewPager.setAdapter(pageAdapter);
        // The two-argument form with false jumps straight to the page without a scroll animation.
        if(showAll)
            viewPager.setCurrentItem(currentPosition,false);
        else
            viewPager.setCurrentItem(currentPosition);

        // The title shows a 1-based position, so page 0 of 5 passes the arguments 1 and 5.
        titleText.setText(getString(R.string.preview_image_count,currentPosition + 1, imageCount));
        originChecked = getIntent().getBooleanExtra(
                "extra_result_origin", false);
        // Registered here and removed in onDestroy, so session changes reach updateButtons only
        // while this screen exists.
        pickInstance.addSelectionListener(this);

        okButton = (Button) findViewById(R.id.bar_title_action_ok);
        okButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(this);
        findViewById(R.id.bar_title_action_back).setOnClickListener(this);
        editButton = findViewById(R.id.btn_edit);
        editButton.setOnClickListener(this);

        titleBar = findViewById(R.id.bar_title_layout);
        titleBar.setVisibility(View.VISIBLE);

        bottomBar = findViewById(R.id.bottom_bar);
        bottomBar.setVisibility(View.VISIBLE);

        checkBox = (SuperCheckBox) findViewById(R.id.cb_check);
        originCheckBox = (SuperCheckBox) findViewById(R.id.cb_origin);

        marginBottom = findViewById(R.id.margin_bottom);

        originCheckBox.setText(getString(R.string.select_image_origin));
        originCheckBox.setOnCheckedChangeListener(this);
        // The listener is attached before setChecked, so the callback runs and stores the starting
        // value in originChecked.
        originCheckBox.setChecked(originChecked);
        originCheckBox.setVisibility(pickInstance.isShowOrigin() ? View.VISIBLE : View
                .INVISIBLE);

        // Runs after okButton is bound, because updateButtons writes to it.
        updateButtons();

        boolean isChecked = false;

        // Sets the check mark for the first page; later pages get theirs from the page-change
        // listener below.
        if(showAll) {
            MediaInfo imageItem = images.get(currentPosition);
            isChecked = pickInstance.isSelected(imageItem);
        } else {
            isChecked = pickInstance.isSelected(getImageAt(currentPosition));
        }

        checkBox.setChecked(isChecked);
        ViewPager.SimpleOnPageChangeListener mOnPageChangeListener = new ViewPager
                .SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {


                // currentPosition must be updated before getImageAt, because getImageAt reads the
                // field rather than its argument.
                currentPosition = position;
                MediaInfo imageItem = getImageAt(position);
                boolean isSelected = pickInstance.isSelected(imageItem);
                checkBox.setChecked(isSelected);
                titleText.setText(getString(R.string.preview_image_count,currentPosition + 1, imageCount));
            }
        };


        viewPager.addOnPageChangeListener(mOnPageChangeListener);
        // A click listener is used instead of a checked-change listener, so the setChecked calls
        // made on page changes never reach toggleSelection; after the click, isChecked already
        // holds the new state.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaInfo imageItem = getImageAt(currentPosition);
                toggleSelection(imageItem, checkBox.isChecked());
            }
        });
        // The first watcher reserves space at the bottom while the keyboard is up, sizing the
        // spacer to the navigation bar height the first time only, when its height is still 0.
        SoftKeyboardWatcher keyboardWatcher = SoftKeyboardWatcher.attachTo(this);
        keyboardWatcher.setKeyboardListener(new SoftKeyboardWatcher.KeyboardListener() {
            @Override
            public void onKeyboardShown(int keyboardHeight, int rightPadding) {
                marginBottom.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams lp = marginBottom.getLayoutParams();
                if(lp.height == 0){
                    lp.height = StatusBarUtils.getNavigationBarHeight((Context) ImageSelectPreviewActivity.this);
                    marginBottom.requestLayout();
                }
            }

            @Override
            public void onKeyboardHidden(int rightPadding) {
                marginBottom.setVisibility(View.GONE);
            }
        });

        // The second watcher shifts both bars' content left by the reported right padding while
        // the keyboard is shown and clears the padding when it hides.
        SoftKeyboardWatcher watcher = SoftKeyboardWatcher.attachToActivity(this, 2);
        watcher.setKeyboardListener(new SoftKeyboardWatcher.KeyboardListener() {
            @Override
            public void onKeyboardShown(int keyboardHeight, int rightPadding) {
                titleBar.setPadding(0,0,rightPadding,0);
                bottomBar.setPadding(0,0,rightPadding,0);
            }

            @Override
            public void onKeyboardHidden(int rightPadding) {
                titleBar.setPadding(0,0,0,0);
                bottomBar.setPadding(0,0,0,0);
            }
        });
    }

    /**
     * Applies one check-box change and returns false when an add would exceed the session limit;
     * in that case it unticks the box so the UI matches the unchanged selection.
     */
    private boolean toggleSelection(MediaInfo imageItem, boolean isAdd) {
        int limit = pickInstance.getSelectLimit();
        // Counts the items that stay selected. For example, with limit 9, 9 selected and 1 pending
        // removal, 8 < 9, so re-checking is allowed.
        if(isAdd
                && (images.size() - selectedImages.size())>= limit) {
            Toast.makeText(this,
                    getString(R.string.select_image_limit, limit),
                    Toast.LENGTH_SHORT).show();
            checkBox.setChecked(false);
            return false;
        }
        // In show-all mode, checking cancels a pending removal and unchecking records one; nothing
        // reaches the session until OK.
        if(showAll) {
            if (isAdd)
                selectedImages.remove(imageItem);
            else
                selectedImages.add(imageItem);
        } else {
            // In current-list mode, the change goes into images and the session at once, and
            // notifySelectionChanged tells registered listeners.
            if(isAdd) {
                images.add(imageItem);
                pickInstance.setItemSelected(imageItem, true);
            } else {
                images.remove(imageItem);
                pickInstance.setItemSelected(imageItem,false);
            }
            pickInstance.notifySelectionChanged();
        }

        updateButtons();
        return true;
    }

    @Override
    public void updateButtons() {
        // Pending removals are subtracted so the button reflects what OK will keep. For example, 5
        // selected with 2 unchecked shows 3 against the limit, and 0 disables the button.
        int count = pickInstance.getSelectedCount() - (selectedImages == null ? 0 : selectedImages.size());
        if (count > 0) {
            // enable
            okButton.setEnabled(true);

            okButton.setText(getString(R.string.select_image_complete_count,
                    count, pickInstance.getSelectLimit()));
            okButton.setTextColor(UiUtils.getColor(R.color.white));
        } else {
            // disable
            okButton.setEnabled(false);
            okButton.setText(getString(R.string.select_image_complete));
            okButton.setTextColor(UiUtils.getColor(com.torleto.jtycore.R.color.light_gray));
        }
    }

    /**
     * Reads from the same list the pager was built on, so the result matches the page on screen.
     */
    private MediaInfo getImageAt(int pos){
        return showAll ? images.get(currentPosition) :
                pickInstance.getCurrentImages().get(currentPosition);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bar_title_action_ok) {
            // Pending unchecks are applied to the session only here, so backing out discards them.
            if(selectedImages != null && selectedImages.size() > 0){
                for (MediaInfo mediaInfo :
                        selectedImages) {
                    images.remove(mediaInfo);
                    pickInstance.setItemSelected(mediaInfo, false);
                }
                pickInstance.notifySelectionChanged();
            }
            Intent intent = new Intent();
            intent.putExtra("extra_result_origin", originChecked);
            setResult(1004, intent);
            finish();
        } else if (id == R.id.bar_title_action_back) {
            Intent intent = new Intent();
            intent.putExtra("extra_result_origin", originChecked);
            // The back result also reports which mode was used, which onBackPressed does not
            // include.
            intent.putExtra("isSectModel", showAll);
            setResult(1005, intent);
            finish();
        } else if (id== R.id.btn_edit){
            MediaInfo mediaInfo = null;
            // In current-list mode the image on screen must be selected before cropping, so it is
            // added first if needed; a refusal from the limit shows a tip and stops.
            if(!showAll){
                mediaInfo = getImageAt(currentPosition);
                if(mediaInfo == null)
                    return;
                if(!images.contains(mediaInfo)){
                    if(!toggleSelection(mediaInfo, true)){
                        DialogHelper.showTip(getBaseContext(), getResources().getString(R.string.select_one_image));
                        return;
                    }
                }
            }
            int count = pickInstance.getSelectedCount();
            if(count > 0){
                Intent intent = new Intent(this, CropImageActivity.class);
                // In show-all mode the pager shows the selected list, so the page position is
                // already the index the crop screen needs; otherwise the index is looked up in the
                // session's selected list.
                if(showAll)
                    intent.putExtra("index", currentPosition);
                else{
                    if(mediaInfo == null)
                        return;
                    int index = pickInstance.indexOfSelected(mediaInfo);
                    if(index == -1)
                        return;
                    intent.putExtra("index", index);
                }

                intent.putExtra("pick_instance_id", pickInstance.getInstanceId());
                // The crop screen finds the same session by id; a 1004 result from it is handled
                // in onActivityResult.
                startActivityForResult(intent, 1002);
            } else {
                DialogHelper.showTip(getBaseContext(), getResources().getString(R.string.select_one_image));
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("extra_result_origin", originChecked);
        // Sends the same result as the back button but without the mode extra; any pending
        // unchecks are dropped.
        setResult(1005, intent);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        int id = view.getId();
        // Only the original-size box routes here; unchecking also restores its default label.
        if (id == R.id.cb_origin) {
            if (isChecked) {
                originChecked = true;
            } else {
                originChecked = false;
                originCheckBox.setText(getString(R.string.select_image_origin));
            }
        }
    }

    @Override
    protected void onDestroy() {
        pickInstance.removeSelectionListener(this);
        super.onDestroy();


    }

    /**
     * 切换标题栏与底部栏显示状态
     *
     *
     */
    public void toggleBars() {
        // The title bar's visibility stands for both bars, and both are always switched together
        // with matching in and out animations.
        if (titleBar.getVisibility() == View.VISIBLE) {
            titleBar.setAnimation(AnimationUtils.loadAnimation(this, com.torleto.jtycore.R.anim.top_out));
            bottomBar.setAnimation(AnimationUtils.loadAnimation(this,com.torleto.jtycore.R.anim.fade_out));
            titleBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);

        } else {
            titleBar.setAnimation(AnimationUtils.loadAnimation(this, com.torleto.jtycore.R.anim.top_in));
            bottomBar.setAnimation(AnimationUtils.loadAnimation(this,com.torleto.jtycore.R.anim.fade_in));
            titleBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pages are redrawn and listeners notified only when the crop screen returned 1004 and
        // the session reports at least one edited image.
        if(resultCode == 1004){
            if(pickInstance.getEditedCount() > 0){
                pageAdapter.notifyDataSetChanged();
                pickInstance.notifySelectionChanged();
            }
        }
    }
}
