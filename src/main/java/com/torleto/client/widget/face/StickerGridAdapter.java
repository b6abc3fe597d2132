/*
 * Feeds one page of a sticker group to a grid, starting at a fixed offset and holding at most the
 * per-page sticker count, with no delete cell. Cell and icon sizes are fixed in the constructor
 * from the given layout size. Views are recycled through a ViewHolder, so a reused cell only
 * reloads its image. Each image is fetched with the image loader from the URL that FaceManager
 * builds for the sticker.
 */
package com.torleto.client.widget.face;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raldedor.packet.R;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.uiBase.ScreenAdapter;

import java.util.List;

public class StickerGridAdapter extends BaseAdapter {
    private StickerGroup group = null;
    private Context context;
    private int offset = 0;
    private int width, height;
    private float itemWidth, itemHeight, itemSize;

    public StickerGridAdapter(Context context, StickerGroup group, int width, int height, int offset) {
        this.context = context;
        this.group = group;
        this.offset = offset;
        this.width = width;
        // As in the face grid, 111 dp is taken off the height before it is split into rows; icons
        // here use 80% of the smaller cell side.
        this.height = height - ScreenAdapter.dpToPxInt(111);
        itemWidth = this.width * 1f / EmojiFaceLayout.getStickerFaceColums();
        itemHeight =  this.height * 1f / EmojiFaceLayout.getStickerFaceRows();
        itemSize = Math.min(itemWidth * 0.8f, itemHeight * 0.8f);
    }

    public int getCount() {
        // For example, with 25 stickers, 8 per page and offset 24 this gives min(1, 8) = 1 cell.
        return Math.min(this.group.getStickers().size() - this.offset, EmojiFaceLayout.getStickerPerPage());
    }

    public Object getItem(int position) {
        List<StickerItem> items = this.group.getStickers();
        // Uses the absolute index, so offset + position must fall within the sticker list.
        return items.get(this.offset + position);
    }

    @Override
    public long getItemId(int position) {
        return this.offset + position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Only a new cell gets the placeholder icon and its sizes; a recycled cell keeps its
        // layout and reaches its ImageView through the holder in its tag.
        if (convertView == null) {
            RelativeLayout root = new RelativeLayout(context);
            root.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)itemHeight));
            ImageView icon = new ImageView(context);
            icon.setImageResource(R.drawable.ico_face_tab_emoji);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.width = (int)itemSize;
            lp.height = (int)itemSize;
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            icon.setLayoutParams(lp);
            root.addView(icon);

            convertView = root;

            holder = new StickerGridAdapter.ViewHolder();
            holder.icon = icon;
            convertView.setTag(holder);
        } else {
            holder = (StickerGridAdapter.ViewHolder) convertView.getTag();
        }

        int index = this.offset + position;
        // Out-of-range or null entries return the cell without loading an image.
        if(index >= group.getStickers().size()) {
            return convertView;
        }

        StickerItem item = group.getStickers().get(index);
        if(item == null) {
            return convertView;
        }

        String imgUrl = FaceManager.getInstance().getFaceUrl(item.getGroupKey(), item.getFaceName());
        ImageLoaderUtil.loadObjectWithSize(context, holder.icon, imgUrl, 0, 0);

        return convertView;
    }

    /**
     * Caches the cell's image view on the root view's tag.
     */
    class ViewHolder {
        public ImageView icon;
    }
}
