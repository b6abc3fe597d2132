/*
 * Backs a grid of photo file paths with a checkbox overlay, tracking selected positions in a
 * SparseBooleanArray. In single-select mode a tap clears everything, toggles the tapped photo and
 * redraws the grid. In multi-select mode a tap toggles that photo in place, capped by maxSelect
 * when it is positive. getView stores the position, path and status view in tags on the photo
 * view, and the click listener reads them back.
 */
package com.torleto.client.widget.imagepick.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.raldedor.packet.R;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.widget.ImageSelect.util.BitmapLoader;

import java.util.ArrayList;

public class PhotoWallAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<String> paths = null;// 所有图片列表
	private BitmapLoader imageLoader = null;
	private SparseBooleanArray selected;// 相片选中情况

	/**
	 * Set by the caller; a maxSelect of 0 or less means no limit in multi-select mode.
	 */
	public boolean multiSelect = false;
	public int maxSelect = 0;
	public PhotoWallAdapter(Context context, ArrayList<String> paths) {
		this.context = context;
		this.paths = paths;
		imageLoader = new BitmapLoader(ScreenAdapter.screenWidth, ScreenAdapter.screenHeight);

		selected = new SparseBooleanArray();
	}

	@Override
	public int getCount() {
		return paths == null ? 0 : paths.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String path = (String) getItem(position);
		PhotoWallHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_imagepick_wall_item, null);
			holder = new PhotoWallHolder();
			holder.photoView = convertView.findViewById(R.id.photo_wall_item_photo);
			holder.statusView = convertView.findViewById(R.id.photo_wall_item_status);
			// Made once per inflated view, so it takes the position from the tag rather than the
			// getView argument, because the view is recycled for other positions.
			holder.photoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					boolean s = !selected.get(position);

					if (!multiSelect) {
						selected.clear();
						// Tapping the already selected photo leaves the selection empty.
						if (s)
							selected.put(position, s);

						notifyDataSetChanged();
					} else {
						if (s) {
							// For example, with maxSelect 3 and 2 selected, a third tap is
							// accepted and a fourth shows the limit tip. Deselection deletes
							// entries, so size equals the number selected.
							if (maxSelect <= 0 || selected.size() + 1 <= maxSelect) {
								selected.put(position, s);
								((ImageView) v.getTag(R.layout.adapter_imagepick_wall_item)).setImageResource(R.drawable.btn_select_checkbox_yes);
								((ImageView) v).setColorFilter(context.getResources().getColor(R.color.image_select_filter_color));
							} else {
								DialogHelper.showTipById(context, R.string.system_photo_select_album_max);
							}

						} else {
							selected.delete(position);
							((ImageView) v.getTag(R.layout.adapter_imagepick_wall_item)).setImageResource(R.drawable.checkbox_app);
							((ImageView) v).setColorFilter(null);
						}
					}

				}
			});
			convertView.setTag(holder);
		} else {
			holder = (PhotoWallHolder) convertView.getTag();
		}
		// Tags are rewritten on every call because a recycled view still carries its previous
		// position and path.
		holder.photoView.setTag(position);
		holder.photoView.setTag(BitmapLoader.getLoaderTagId(), path);
		holder.photoView.setTag(R.layout.adapter_imagepick_wall_item, holder.statusView);
		holder.statusView.setImageResource(selected.get(position) ? R.drawable.btn_select_checkbox_yes : R.drawable.btn_select_checkbox_no);
		if (selected.get(position))
			holder.photoView.setColorFilter(context.getResources().getColor(R.color.image_select_filter_color));
		else
			holder.photoView.setColorFilter(null);
		imageLoader.display(4, path, holder.photoView);
		return convertView;
	}

	/**
	 * Returns the live array, so changes made by the caller affect what the grid draws next.
	 */
	public SparseBooleanArray getSelected() {
		return selected;
	}

	/**
	 * Marks a position without redrawing and without checking maxSelect.
	 */
	public void select(int position) {
		selected.put(position, true);
	}

	public void clearSelection() {
		selected.clear();
	}

	private class PhotoWallHolder {
		ImageView photoView;
		ImageView statusView;
	}
}
