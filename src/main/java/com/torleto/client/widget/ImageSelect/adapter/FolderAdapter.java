/*
 * Adapts a list of folders to ListView rows built in code. Each row is a horizontal LinearLayout
 * of cover image, name text and check mark. It is created once, reused through convertView, and
 * filled by position. selectIndex starts from the session's current folder and decides which
 * single row shows the mark. Changing it or the folders redraws the list.
 */
package com.torleto.client.widget.ImageSelect.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.widget.ImageSelect.ImageSelectSession;
import com.torleto.client.widget.ImageSelect.model.FolderItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the folder list: cover, name with the image count, and a mark on the folder shown in
 * the grid.
 */
public class FolderAdapter extends BaseAdapter {
    private final Activity activity;
    private List<FolderItem> folders;
    private int selectIndex;

    public FolderAdapter(Activity activity, List<FolderItem> folders, ImageSelectSession session) {
        this.activity = activity;
        // A null list becomes an empty one, so getCount and getFolder never meet null.
        this.folders = folders != null ? folders : new ArrayList<FolderItem>();
        this.selectIndex = session.getCurrentFolderIndex();
    }

    public void setFolders(List<FolderItem> folders) {
        this.folders = folders != null ? folders : new ArrayList<FolderItem>();
        notifyDataSetChanged();
    }

    public int getSelectIndex() {
        return selectIndex;
    }

    public void setSelectIndex(int index) {
        // Setting the same index again causes no redraw.
        if (selectIndex == index) return;
        selectIndex = index;
        notifyDataSetChanged();
    }

    public FolderItem getFolder(int index) {
        // An index out of range gives null here, whereas getItem expects a valid position.
        return index >= 0 && index < folders.size() ? folders.get(index) : null;
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public FolderItem getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast relies on convertView being a row this adapter built earlier, which is always
        // this LinearLayout.
        LinearLayout row = (LinearLayout) convertView;
        // The 64dp cover size drives the rest of the row: the padding is an eighth of it and the
        // text indent a quarter. At 3x density that is a 192 px cover, 24 px padding and a 48 px
        // indent.
        int size = ScreenAdapter.dpToPxInt(64);
        if (row == null) {
            row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(size / 8, size / 8, size / 8, size / 8);
            row.setBackgroundColor(Color.WHITE);
            row.addView(new ImageView(activity), new LinearLayout.LayoutParams(size, size));
            TextView name = new TextView(activity);
            name.setTextColor(Color.BLACK);
            name.setPadding(size / 4, 0, 0, 0);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView mark = new TextView(activity);
            mark.setText("\u2713");
            mark.setTextColor(Color.rgb(0x1e, 0x88, 0xe5));
            row.addView(mark);
        }
        FolderItem folder = getItem(position);
        ImageView cover = (ImageView) row.getChildAt(0);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (folder.cover != null) {
            // The cover is loaded at exactly the size of its image view.
            ImageLoaderUtil.loadObjectWithSize(activity, cover, folder.cover.localPath, size, size);
        }
        ((TextView) row.getChildAt(1)).setText(folder.name + " (" + folder.images.size() + ")");
        // INVISIBLE rather than GONE keeps the mark's width in every row, so the names end at the
        // same place.
        row.getChildAt(2).setVisibility(position == selectIndex ? View.VISIBLE : View.INVISIBLE);
        return row;
    }
}
