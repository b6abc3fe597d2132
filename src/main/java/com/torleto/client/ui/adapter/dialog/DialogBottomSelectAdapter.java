/*
 * Shows a list of strings as tappable buttons. Tapping a row reports event code 1 and that row's
 * position through the IntEventCallback. The click handler calls the listener directly, so
 * setOnSelectListener must be called before any row can be tapped.
 */
package com.torleto.client.ui.adapter.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raldedor.packet.R;
import com.torleto.platform.events.IntEventCallback;

import java.util.List;

public class DialogBottomSelectAdapter extends RecyclerView.Adapter {
    private Context context;
    List<String> items;
    IntEventCallback listener = null;

    public DialogBottomSelectAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    /******************************************************
     * 功能实现方法
     ******************************************************/
    public void setOnSelectListener(IntEventCallback listener) {
        this.listener = listener;
    }

    /******************************************************
     * adapter虚函数
     ******************************************************/
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because createHolder always produces a BottomSelectViewHolder.
        bindHolder((BottomSelectViewHolder) viewHolder, i);
    }

    public BottomSelectViewHolder createHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_dialog_bottom_select, viewGroup, false);
        return new BottomSelectViewHolder(view);
    }

    public void bindHolder(final BottomSelectViewHolder holder, final int position) {
        holder.text.setText(items.get(position));
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is the one captured at bind time; it is reported as the second
                // argument, with 1 always as the first.
                listener.onIntEvent(1, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // items must be non-null; the constructor stores whatever list it is given.
        return items.size();
    }

    class BottomSelectViewHolder extends RecyclerView.ViewHolder {
        private TextView text;

        BottomSelectViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.tv_btn);
        }
    }
}
