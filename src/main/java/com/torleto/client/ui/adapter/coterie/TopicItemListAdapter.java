/*
 * Shows a RecyclerView list of item names in which one selected row is marked by a check icon. The
 * selection is held by position in selectedPosition and changes only through setSelectedPosition,
 * which rebinds every row. A tap on a row's container reports event code 1 with the row position
 * to the listener. The tap does not change the selection itself.
 */
package com.torleto.client.ui.adapter.coterie;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raldedor.packet.R;
import com.torleto.client.model.item.entity.ItemEntry;
import com.torleto.platform.events.TripleArgEventCallback;

import java.util.List;

public class TopicItemListAdapter extends RecyclerView.Adapter {
    TripleArgEventCallback listener = null;
    private Context context;

    private List<ItemEntry> items;
    /**
     * -1 means no row is selected, since no position equals it.
     */
    private int selectedPosition = -1;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindItem((ItemViewHolder) holder, position);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemViewHolder(viewGroup, viewType);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout container;
        private TextView titleText;
        private ImageView checkIcon;

        ItemViewHolder(View itemView) {
            super(itemView);
            container = (RelativeLayout) itemView.findViewById(R.id.rll_layout);
            titleText = (TextView) itemView.findViewById(R.id.tv_content);
            checkIcon = (ImageView) itemView.findViewById(R.id.iv_selected);
        }
    }

    public TopicItemListAdapter(Context context, List<ItemEntry> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(TripleArgEventCallback listener) {
        this.listener = listener;
    }

    /**
     * Redraws the whole list so the old check icon is hidden and the new one is shown.
     */
    public void setSelectedPosition(int selected) {
        selectedPosition = selected;
        notifyDataSetChanged();
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so layout parameters on the layout file's root are not
        // applied against the RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_topic_select_list, null);
        return new ItemViewHolder(view);
    }

    public void bindItem(final ItemViewHolder itemHolder, final int position) {

        itemHolder.titleText.setText(items.get(position).name);
        if (selectedPosition == position) {
            itemHolder.checkIcon.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE keeps the icon's space, so titles stay aligned whether or not the row is
            // selected.
            itemHolder.checkIcon.setVisibility(View.INVISIBLE);
        }
        // A fresh listener is set on each bind so that the captured position matches the row
        // currently shown.
        itemHolder.container.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                listener.onTripleEvent(1, position, null, null);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
