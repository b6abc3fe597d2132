/*
 * Shows a grid of images picked for upload, with an add cell, and runs the round trip to the image
 * picker screen. The list behind the adapter is seeded with one MediaRequest whose forceRefresh
 * flag marks it as the add cell, and the removal paths here keep it. Tapping that cell, or an add
 * action from the adapter, opens the picker with a selection session. The host activity must pass
 * its result into onActivityResult so that the picks are merged back into the list. setActivity
 * and initAdapter must be called before the picker opens, because activity and selectedItems are
 * used there, and removals, clears and results all notify the listener with event 9102 and null
 * arguments.
 */
package com.torleto.client.widget.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Toast;

import com.torleto.client.model.media.MediaRequest;
import com.torleto.client.ui.activity.ImageSelect.ImageSelectGridActivity;
import com.torleto.client.ui.adapter.UploadImageAdapter;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.widget.ImageSelect.ImageSelectHelper;
import com.torleto.client.widget.ImageSelect.ImageSelectSession;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.events.TripleArgEventCallback;

import java.util.ArrayList;

public class UploadImageListLayout extends FrameLayout {

    private GridView gridView;
    private Context context;
    private UploadImageAdapter adapter;
    private int columnCount = 0;
    /**
     * Upper bound on picks, handed to the adapter and to a newly created selection session; the
     * default is 5.
     */
    private int maxCount = 5;

    TripleArgEventCallback listener = null;
    private Activity activity;
    private ArrayList<MediaRequest> selectedItems;

    private ImageSelectSession imageSelectState;

    public UploadImageListLayout(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public UploadImageListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public UploadImageListLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    public void setListener(TripleArgEventCallback listener) {
        this.listener = listener;
    }

    public TripleArgEventCallback getListener() {
        return listener;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        //根据图片大小和间距计算列数
        int columns = (ScreenAdapter.screenWidth / ScreenAdapter.dpToPxInt(106));
        if (columns < 3) {
            columnCount = 3;
        } else {
            columnCount = columns;
        }

    }

    private void initView() {

        gridView = new GridView(this.context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = ScreenAdapter.dpToPxInt(4);
        layoutParams.rightMargin = layoutParams.leftMargin;
        layoutParams.topMargin = layoutParams.leftMargin;
        gridView.setFadingEdgeLength(0);
        gridView.setSmoothScrollbarEnabled(true);
        gridView.setSoundEffectsEnabled(true);
        gridView.setCacheColorHint(0);
        gridView.setHorizontalSpacing(ScreenAdapter.dpToPxInt(6));
        gridView.setVerticalSpacing(ScreenAdapter.dpToPxInt(10));

        addView(gridView, layoutParams);
    }

    /**
     * Runs only once: later calls find a non-null adapter and return, so the list and its
     * placeholder are created a single time.
     */
    private void setupAdapter() {
        if (adapter == null) {
            selectedItems = new ArrayList<>(5);
            // forceRefresh marks this entry as the add cell; the count and list getters, the tap
            // handler and the removal paths all test it.
            MediaRequest addItem = new MediaRequest();
            addItem.forceRefresh = true;
            selectedItems.add(addItem);

            adapter = new UploadImageAdapter(context, selectedItems);
            gridView.setNumColumns(3);
            adapter.maxCount = maxCount;
            gridView.setAdapter(adapter);
            bindItemListeners();
        }
    }

    public int getSelectCount() {
        // The add cell is excluded from the count: a list of 4 entries reports 3 picks, and the
        // bare placeholder reports 0.
        if (selectedItems != null && selectedItems.size() > 1) {
            return selectedItems.size() - 1;
        }
        return 0;
    }

    public void setMaxCount(int count) {
        maxCount = count;
        if (adapter != null && adapter.maxCount != maxCount) {
            adapter.maxCount = maxCount;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null before initAdapter or when only the add cell remains; otherwise it returns the
     * live list the adapter displays, with the add cell included.
     */
    public ArrayList<MediaRequest> getUserSelectList() {
        if (selectedItems != null && selectedItems.size() > 0) {
            if (selectedItems.size() == 1 && selectedItems.get(0).forceRefresh) {
                return null;
            }
            return selectedItems;
        }
        return null;
    }

    public void clearUnselected() {
        if (selectedItems != null) {
            int size = selectedItems.size();
            // Removes every real pick and keeps the add cell. Stepping i and size back after each
            // removal re-examines the element that shifted into slot i, so [A, B, add] loses A and
            // then B.
            for (int i = 0; i < size; i++) {
                if (!selectedItems.get(i).forceRefresh) {
                    selectedItems.remove(i);
                    i--;
                    size--;
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        // The picker session is cleared along with the list, and the listener is told with 9102.
        if (imageSelectState != null) {
            imageSelectState.clear();
        }

        if (listener != null) {
            listener.onTripleEvent(9102, null, null, null);
        }
    }

    private void bindItemListeners() {

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the add cell reacts to a tap; taps on picked images do nothing here.
                MediaRequest uploadItem = adapter.getUploadItem(position);
                if (uploadItem.forceRefresh) {
                    openImageSelect();
                }
            }
        });
        adapter.setListener(new IntEventCallback() {
            @Override
            public void onIntEvent(int action, Object arg1) {
                switch (action) {
                    case 0: //增加
                        openImageSelect();
                        break;
                    case 1: //删除
                        // arg1 carries the adapter position as a boxed Integer, and the add cell
                        // is never removed.
                        int position = (int) arg1;
                        MediaRequest uploadItem = adapter.getUploadItem(position);
                        if (uploadItem != null) {
                            if (uploadItem.forceRefresh) {
                                return;
                            }
                            selectedItems.remove(position);
                            adapter.notifyDataSetChanged();
                            if (listener != null) {
                                listener.onTripleEvent(9102, null, null, null);
                            }
                        }
                        break;
                }
            }
        });
    }

    public void initAdapter() {
        setupAdapter();
    }


    public void openImageSelect() {
        if (imageSelectState == null) {
            // The session is created on the first open with the current maxCount and is kept in
            // the field for later opens.
            imageSelectState = ImageSelectHelper.createSession(maxCount);
            imageSelectState.init();
        } else if (imageSelectState.getSelectedCount() > 0) {
            ImageSelectHelper.applySelection(selectedItems, imageSelectState);
        }
        Intent gridIntent = new Intent(context, ImageSelectGridActivity.class);
        // The picker finds the session through this id, and request code 170 is the one
        // onActivityResult checks.
        gridIntent.putExtra("pick_instance_id", imageSelectState.getInstanceId());
        activity.startActivityForResult(gridIntent, 170);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1004 is handled; any other result code returns without any change.
        if (resultCode == 1004) {
            // A 1004 result with no Intent, or for a different request code, shows a short toast
            // and leaves the list unchanged.
            if (data == null || requestCode != 170) {
                Toast.makeText(activity, "没有数据", Toast.LENGTH_SHORT).show();
                return;
            }

            // The grid is refreshed only when mergeSelection reports a change, but the listener
            // hears 9102 either way.
            if (ImageSelectHelper.mergeSelection(selectedItems, imageSelectState)) {
                adapter.notifyDataSetChanged();
            }

            if (listener != null) {
                listener.onTripleEvent(9102, null, null, null);
            }
        }
    }
}
