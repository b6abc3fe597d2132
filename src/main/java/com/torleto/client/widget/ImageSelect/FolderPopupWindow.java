/*
 * Builds the popup's whole layout in code as a vertical column: a flexible empty space on top, the
 * folder list below it, and a spacer of fixed height at the bottom. The caller sets the listener
 * that receives row taps, scrolls the list with setSelection, and sizes the bottom spacer with
 * setMargin.
 */
package com.torleto.client.widget.ImageSelect;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.torleto.client.widget.ImageSelect.adapter.FolderAdapter;

/**
 * Folder list that opens over the image grid. It fills the window above a bottom margin (the
 * footer bar), and a tap on the dimmed part closes it.
 */
public class FolderPopupWindow extends PopupWindow {

    public interface FolderSelectListener {
        void onFolderSelected(AdapterView<?> adapterView, View view, int position, long id);
    }

    private final ListView listView;
    private final View margin;
    private FolderSelectListener listener;

    public FolderPopupWindow(Activity activity, FolderAdapter adapter) {
        super(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0x80000000);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        View top = new View(activity);
        // Weight 1 against the list's 3: once the bottom spacer has its height, the list gets
        // three quarters of what is left and the empty top gets one quarter.
        content.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        listView = new ListView(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tapped before any listener is set does nothing.
                if (listener != null) listener.onFolderSelected(parent, view, position, id);
            }
        });
        content.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 3));
        margin = new View(activity);
        // The height is 0 until setMargin is called, so by default the top space and the list
        // share the whole window.
        content.addView(margin, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // The background is fully transparent, so the dimming comes only from the content's own
        // half-black color.
        setBackgroundDrawable(new ColorDrawable(0));
    }

    public void setOnFolderSelectListener(FolderSelectListener listener) {
        this.listener = listener;
    }

    public void setSelection(int position) {
        listView.setSelection(position);
    }

    /** Keeps this much room free at the bottom, so the footer bar stays visible. */
    public void setMargin(int bottomMargin) {
        // This works because the constructor gave the spacer its layout params. requestLayout
        // makes the column measure again with the new height.
        margin.getLayoutParams().height = bottomMargin;
        margin.requestLayout();
    }
}
