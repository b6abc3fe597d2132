/*
 * Lists photo albums, each row showing the album's cover, loaded through a BitmapLoader sized to
 * the screen, and a label made from the folder name and image count. Recycled rows reuse their
 * child views through a holder kept in the row's tag.
 */
package com.torleto.client.widget.imagepick.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.widget.ImageSelect.util.BitmapLoader;
import com.torleto.client.widget.imagepick.model.AlbumInfo;

import java.io.File;
import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<AlbumInfo> albums;
	private BitmapLoader loader = null;

	public AlbumAdapter(Context context,ArrayList<AlbumInfo> albums) {
		this.context = context;
		this.albums = albums;
		loader = new BitmapLoader(ScreenAdapter.screenWidth, ScreenAdapter.screenHeight);
	}

	@Override
	public int getCount() {
		return albums==null?0:albums.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AlbumViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_imagepick_album_item, null);
			holder = new AlbumViewHolder();
			holder.thumbView = convertView.findViewById(R.id.select_img_gridView_img);
			holder.nameView = convertView.findViewById(R.id.select_img_gridView_path);
			convertView.setTag(holder);
		} else {
			holder = (AlbumViewHolder) convertView.getTag();
		}

		String path=albums.get(position).getCoverPath();
		holder.thumbView.setTag(path);
		loader.display(4, path, holder.thumbView);

		String label=formatLabel(albums.get(position));
		holder.nameView.setText(label);
		return convertView;
	}

	/**
	 * Keeps the text after the last separator and appends the count, so /sdcard/DCIM/Camera with
	 * 12 images gives Camera(12). A path with no separator is used whole, since lastIndexOf
	 * returns -1 and the substring starts at 0.
	 */
	private String formatLabel(AlbumInfo info){
		String path=info.getFolderPath();
		String label = path.substring(path.lastIndexOf(File.separator)+1);
		return label+"("+info.getImageCount()+")";
	}

	private class AlbumViewHolder {
		ImageView thumbView;
		TextView nameView;
	}
}
