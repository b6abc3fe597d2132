/*
 * Builds grid cells in code and shows the image list in them, with an optional camera cell in
 * front. All positions shift by offset(), which is 1 while the session shows the camera and 0
 * otherwise, so adapter position p maps to image p - offset(). Selection state lives in the
 * session, not the adapter: each bind reads isSelected, and each check-box click writes back
 * through selectImage after testing the session's count against its limit.
 */
package com.torleto.client.widget.ImageSelect.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.raldedor.packet.R;
import com.torleto.client.model.media.MediaInfo;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.widget.ImageSelect.ImageSelectSession;
import com.torleto.client.widget.ImageSelect.SuperCheckBox;
import com.torleto.client.widget.ImageSelect.util.ImageGridUtil;

import java.util.ArrayList;

/**
 * Square cells of the image grid. With the session's camera cell on, position 0 opens the camera
 * (request 1001). In multi mode each image has a check box that selects it up to the session's
 * limit; a tap on the image goes to the listener with its adapter position.
 */
public class ImageRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Told when an image cell is tapped. */
    public interface OnImageItemClickListener {
        void onImageItemClick(View view, MediaInfo item, int position);
    }

    private final Activity activity;
    private final ImageSelectSession session;
    /**
     * Never null: a null list from the constructor or refreshData becomes an empty list.
     */
    private ArrayList<MediaInfo> images;
    private OnImageItemClickListener listener;
    /**
     * Cell height in pixels, fixed at construction. It is also used as the load size for each
     * image, so thumbnails are decoded square.
     */
    private final int cellSize;

    public ImageRecyclerAdapter(Activity activity, ArrayList<MediaInfo> images, ImageSelectSession session) {
        this.activity = activity;
        this.session = session;
        this.images = images != null ? images : new ArrayList<MediaInfo>();
        this.cellSize = ImageGridUtil.getColumnWidth(activity);
    }

    public void refreshData(ArrayList<MediaInfo> images) {
        this.images = images != null ? images : new ArrayList<MediaInfo>();
        notifyDataSetChanged();
    }

    public void setOnImageItemClickListener(OnImageItemClickListener listener) {
        this.listener = listener;
    }

    private int offset() {
        // Read on every call rather than cached, so the camera cell follows the session as soon as
        // the adapter is refreshed.
        return session.isShowCamera() ? 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is the camera cell, which can only be position 0; type 1 is an image cell.
        // For example, with the camera shown, position 0 is type 0 and position 1 is type 1,
        // holding images[0].
        return position < offset() ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return images.size() + offset();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout cell = new FrameLayout(activity);
        // Width fills the grid column, and height is the computed column width, which gives square
        // cells.
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
        if (viewType == 0) {
            TextView camera = new TextView(activity);
            camera.setText(R.string.select_image_take_photo);
            camera.setGravity(Gravity.CENTER);
            camera.setTextColor(Color.WHITE);
            cell.setBackgroundColor(Color.DKGRAY);
            cell.addView(camera, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // onBindViewHolder finds the children by index, so the image view must stay at child 0
            // and the check box at child 1.
            SuperCheckBox check = new SuperCheckBox(activity);
            cell.addView(check, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        return new RecyclerView.ViewHolder(cell) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        FrameLayout cell = (FrameLayout) holder.itemView;
        if (getItemViewType(position) == 0) {
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request code 1001 is what the activity's result handler receives for the
                    // camera shot.
                    session.takePicture(activity, 1001);
                }
            });
            // The camera cell has no image, listener or check box to bind, so binding stops here.
            return;
        }
        final MediaInfo item = images.get(position - offset());
        ImageView image = (ImageView) cell.getChildAt(0);
        ImageLoaderUtil.loadObjectWithSize(activity, image, item.localPath, cellSize, cellSize);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at tap time, so it is the cell's current adapter
                // position, camera offset included, and not the position it was bound at.
                if (listener != null) listener.onImageItemClick(v, item, holder.getAdapterPosition());
            }
        });
        final SuperCheckBox check = (SuperCheckBox) cell.getChildAt(1);
        // Outside multi mode the box is GONE, so the cell only takes image taps.
        check.setVisibility(session.isMultiMode() ? View.VISIBLE : View.GONE);
        // Recycled cells carry the previous item's check state, so it is reset from the session on
        // every bind.
        check.setChecked(session.isSelected(item));
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int limit = session.getSelectLimit();
                // The box has already changed state when this runs. If it now reads checked while
                // the session already holds limit images, it is unchecked again and a toast names
                // the limit. For example, with limit 9 and 9 selected, a tenth tick is undone.
                // Unticking always reaches the else branch.
                if (check.isChecked() && session.getSelectedCount() >= limit) {
                    Toast.makeText(activity, activity.getString(R.string.select_image_limit, limit), Toast.LENGTH_SHORT).show();
                    check.setChecked(false);
                } else {
                    // The position passed is the adapter position, which includes the camera
                    // offset.
                    session.selectImage(holder.getAdapterPosition(), item, check.isChecked());
                }
            }
        });
    }
}
