/*
 * Shows a list of SearchPoi addresses in a RecyclerView, each row with a title, an optional
 * address line and a mark. In mode 0 a row is checked when its type equals filterType, or, when
 * filterType is 0, when its coordinates equal the stored location. In mode 1 a single row, tracked
 * by selectedPosition, carries a radio mark. Tapping a row passes its SearchPoi to the PoiCallback
 * and, in mode 1, moves the selection and rebinds the old and new rows.
 */
package com.torleto.client.ui.adapter.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.LatLonPoint;
import com.raldedor.packet.R;
import com.torleto.client.model.location.SearchPoi;
import com.torleto.client.tools.location.PoiCallback;

import java.util.List;

/**
 * 地址列表的适配器
 */
public class AddressAdapter extends RecyclerView.Adapter {
	/**
	 * Caches the row's views once; the checkbox image serves mode 0 and the radio image serves
	 * mode 1, and binding makes exactly one of them visible.
	 */
	static class AddressViewHolder extends RecyclerView.ViewHolder{
		TextView titleView;
		TextView messageView;
		ImageView checkboxView;
		ImageView radioView;

		public AddressViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView)itemView.findViewById(R.id.tv_title);
			messageView = (TextView)itemView.findViewById(R.id.tv_message);
			checkboxView = (ImageView)itemView.findViewById(R.id.this_select_location);
			radioView = (ImageView)itemView.findViewById(R.id.this_select_location2);
		}
	}

	private Context context;
	private List<SearchPoi> addresses;
	private PoiCallback itemClickListener;

	/**
	 * 0 = 按类型或位置标记，1 = 单选
	 */
	public int mode = 0;
	/**
	 * Row index of the radio mark in mode 1: 0 when a non-empty list is given, -1 when the list is
	 * null or empty.
	 */
	private int selectedPosition = -1;
	/**
	 * 要标记的地址类型，为 0 时按位置匹配
	 */
	private int filterType = -1;
	private LatLonPoint location = null;

	public void setAddresses(List<SearchPoi> addresses) {
		if(addresses != null && addresses.size() > 0){
			selectedPosition = 0;
		}else{
			selectedPosition = -1;
		}
		this.addresses = addresses;
		notifyDataSetChanged();
	}

	/**
	 * Only stores the values; rows already on screen keep their marks until they are bound again.
	 */
	public void setLocation(int filterType,LatLonPoint location){
		this.filterType = filterType;
		this.location = location;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setOnItemClickListener(PoiCallback itemClickListener){
		this.itemClickListener = itemClickListener;
	}

	public AddressAdapter(Context context, List<SearchPoi> addresses) {
		super();
		this.context = context;
		this.addresses = addresses;
		if(addresses != null && addresses.size() > 0){
			selectedPosition = 0;
		}else{
			selectedPosition = -1;
		}
	}

	/**
	 * Returns null instead of throwing for a null list or an index outside 0..size-1, so
	 * getAddress(getSelectedPosition()) gives null while the selection is -1.
	 */
	public SearchPoi getAddress(int position) {
		if (addresses != null && position >= 0 && position < addresses.size()) {
			return addresses.get(position);
		}
		return null;
	}

	@Override
	public int getItemCount() {
		if (addresses == null) {
			return 0;
		}
		return addresses.size();
	}

	public AddressViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
		return new AddressViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_map_address_item_info, parent, false));
	}

	public void bindItem(AddressViewHolder viewHolder, final int position) {
		// The tag carries this binding's position so the click handler reads the row's current
		// index, even after the holder is recycled for another row.
		viewHolder.itemView.setTag(position);

		SearchPoi address = addresses.get(position);

		viewHolder.titleView.setText(address.getName());
		// Entries of type 1 or 2 show only their title.
		if(address.type == 1 || address.type == 2){
			viewHolder.messageView.setVisibility(View.GONE);
		}else{
			viewHolder.messageView.setVisibility(View.VISIBLE);
			viewHolder.messageView.setText(address.getAddress());
		}

		if (mode == 0) {
			viewHolder.checkboxView.setVisibility(View.VISIBLE);
			viewHolder.radioView.setVisibility(View.GONE);
			// With filterType 0, only type-0 entries are checked, and only when both coordinates
			// equal the stored location exactly as doubles.
			if (filterType == 0){
				if(address.type == 0
						&& location != null
						&& address.getPoi().getLatLonPoint() != null
						&& location.getLatitude() == address.getPoi().getLatLonPoint().getLatitude()
						&& location.getLongitude() == address.getPoi().getLatLonPoint().getLongitude()){
					viewHolder.checkboxView.setImageResource(R.drawable.btn_select_checkbox_yes);
				}else{
					// Resource 0 clears the image, so a recycled row does not keep a check left by
					// an earlier item.
					viewHolder.checkboxView.setImageResource(0);
				}
			}else if (address.type == filterType){
				viewHolder.checkboxView.setImageResource(R.drawable.btn_select_checkbox_yes);
			}else{
				viewHolder.checkboxView.setImageResource(0);
			}
		} else {
			viewHolder.checkboxView.setVisibility(View.GONE);
			viewHolder.radioView.setVisibility(View.VISIBLE);
			if (position == selectedPosition) {
				viewHolder.radioView.setImageResource(R.drawable.btn_select_checkbox_yes);
			} else {
				viewHolder.radioView.setImageResource(0);
			}
		}
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();

				if (itemClickListener != null) {
					itemClickListener.onPoiResult(addresses.get(position));
				}

				if (mode == 1) {
					// For example, with the selection at 0 and row 3 tapped, selectedPosition
					// becomes 3, row 3 rebinds with the mark and row 0 rebinds without it. An old
					// value of -1 means there is no previous row to refresh.
					int oldPosition = selectedPosition;
					selectedPosition = position;
					notifyItemChanged(selectedPosition);
					if (oldPosition > -1) {
						notifyItemChanged(oldPosition);
					}
				}
			}
		});
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((AddressViewHolder) holder,position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateViewHolder(parent,viewType);
	}
}
