/*
 * Feeds one page of built-in faces to a grid. The cells cover the faces from offset onward plus
 * one trailing delete cell, and every cell gets a fresh view sized from the face layout's current
 * dimensions. Cell and icon sizes are computed on construction and again on every
 * notifyDataSetChanged.
 */
package com.torleto.client.widget.face;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raldedor.packet.R;
import com.torleto.client.tools.face.FaceGroup;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.client.uiBase.ScreenAdapter;

public class FaceGridAdapter extends BaseAdapter {
    FaceGroup category = null;
    private int offset;

    private float itemWidth, itemHeight, itemSize;
    EmojiFaceLayout faceLayout = null;

    public FaceGridAdapter(FaceGroup category, EmojiFaceLayout faceLayout, int offset) {
        this.faceLayout = faceLayout;
        this.offset = offset;
        this.category = category;
        calculateSizes();
    }

    /**
     * Splits the layout into columns and into rows after taking 111 dp off the height, then sizes
     * the icon at 60% of the smaller cell side; for example, a 1080 px wide layout with 7 columns
     * gives cells about 154 px wide, so the icon is at most about 92 px.
     */
    private void calculateSizes() {
        int width = faceLayout.getLayoutWidth();
        int height = faceLayout.getLayoutHeight() - ScreenAdapter.dpToPxInt(111);
        itemWidth = width * 1f / EmojiFaceLayout.getDefaultFaceColums();
        itemHeight = height * 1f / EmojiFaceLayout.getDefaultFaceRows();
        itemSize = Math.min(itemWidth * 0.6f, itemHeight * 0.6f);
    }

    public void notifyDataSetChanged() {
        // Sizes are recomputed first so rebuilt cells pick up any change in the layout's
        // dimensions.
        calculateSizes();
        super.notifyDataSetChanged();
    }

    public int getCount() {
        // The extra cell is the delete key; with 45 faces, 20 per page and offset 40 this gives
        // min(6, 21) = 6 cells, faces 40 to 44 plus delete, while a full page gives perPage + 1.
        return Math.min(this.category.getCount() - this.offset + 1, EmojiFaceLayout.getDefaultPerPage() + 1);
    }

    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Absolute face index, matching the index the pager's click listener computes.
        return this.offset + position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is built for every cell; convertView is not reused.
        RelativeLayout root = new RelativeLayout(faceLayout.getContext());
        root.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)itemHeight));
        ImageView icon = new ImageView(faceLayout.getContext());
        int index = this.offset + position;
        // Uses the same delete-cell test as the pager's face click listener, so the icon shown and
        // the action taken agree.
        if (position == EmojiFaceLayout.getDefaultPerPage() || index == category.getCount()) {
            icon.setBackgroundResource(R.drawable.ic_emoji_del);
        }
        else if(index < category.getCount()){
            icon.setBackground(FaceHelper.getDrawableFromGroup(category, category.getName(index)));
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.width = (int)itemSize;
        lp.height = (int)itemSize;

        icon.setLayoutParams(lp);
        root.setGravity(Gravity.CENTER);
        root.addView(icon);

        return root;
    }
}
