/*
 * Drives a list of images picked for upload, where each MediaRequest is either a chosen image or
 * the add slot. Entries with forceRefresh set render as an add button, or are hidden entirely once
 * the list grows past maxCount. Other entries show the local image with a delete control. Taps go
 * to the IntEventCallback given through setListener: code 0 means add, and code 1 means delete,
 * with the tapped row's position as the argument.
 */
package com.torleto.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raldedor.packet.R;
import com.torleto.client.model.media.MediaRequest;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.widget.ImageSelect.util.BitmapLoader;
import com.torleto.platform.events.IntEventCallback;

import java.util.ArrayList;

public class UploadImageAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<MediaRequest> items = null;
    /**
     * Cap on the number of entries; at zero or below, getView skips the check. For example, with
     * maxCount 9 and ten entries, a forceRefresh slot is hidden instead of showing the add button.
     */
    public int maxCount = 0;

    IntEventCallback listener = null;



    public UploadImageAdapter(Context context, ArrayList<MediaRequest> data)
    {
        this.context = context;
        items = data;
    }

    public void setListener(IntEventCallback listener) {
        this.listener = listener;
    }

    public int getCount() {
        // A null list counts as zero rows.
        return  items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getUploadItem(position);
    }

    public MediaRequest getUploadItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final MediaRequest span = getUploadItem(position);

        UploadViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_upload_image_item, null);
            holder = new UploadViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.upload_item_img);
            holder.addButton = (ImageView) convertView.findViewById(R.id.upload_item_add);
            holder.deleteLayout = (LinearLayout) convertView.findViewById(R.id.upload_item_del);
            convertView.setTag(holder);

            // One listener serves both buttons and branches on the clicked view's id. It is built
            // only when a row view is first inflated, so recycled rows keep using it.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.upload_item_add:
                        {
                            listener.onIntEvent(0, null);
                        }
                        break;

                        case R.id.upload_item_del:
                        {
                            // Passes the Integer position stored on the delete layout as the event
                            // argument.
                            listener.onIntEvent(1, v.getTag());
                        }
                        break;
                    }
                }
            };
            holder.addButton.setOnClickListener(onClickListener);
            holder.deleteLayout.setOnClickListener(onClickListener);
        }
        else {
            holder = (UploadViewHolder) convertView.getTag();
        }

        // Set on every bind, recycled views included, because the shared click listener reads the
        // row position from this tag rather than from the position the view was created for.
        holder.deleteLayout.setTag(position);

        // Entries with forceRefresh set are drawn as the add slot, with no image and no delete
        // control.
        if (span.forceRefresh) {
            // The add slot is hidden too only when maxCount is positive and the list is already
            // over it. For example, maxCount 3 with 4 entries hides it, while 3 entries keep it
            // visible.
            if (maxCount > 0 && getCount() > maxCount) {
                holder.imageView.setVisibility(View.GONE);
                holder.deleteLayout.setVisibility(View.GONE);
                holder.addButton.setVisibility(View.GONE);
            }
            else {
                holder.imageView.setVisibility(View.GONE);
                holder.deleteLayout.setVisibility(View.GONE);
                holder.addButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.deleteLayout.setVisibility(View.VISIBLE);
            holder.addButton.setVisibility(View.GONE);

            // The local path is recorded on the view under BitmapLoader's tag id, then loaded with
            // zero width and height.
            holder.imageView.setTag(BitmapLoader.getLoaderTagId(), span.localPath);
            ImageLoaderUtil.loadObjectWithSize(context, holder.imageView, span.localPath, 0, 0);
        }

        return convertView;
    }

    private class UploadViewHolder {
        ImageView imageView;
        ImageView addButton;
        LinearLayout deleteLayout;
    }
}
