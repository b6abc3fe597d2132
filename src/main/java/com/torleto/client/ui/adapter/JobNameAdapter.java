/*
 * Supplies ListView rows that show each AttachmentInfo title and highlight one selected row in
 * gray. getView reuses recycled row views through a ViewHolder stored as the view's tag.
 * setSelectedPosition only stores the index, so the caller must refresh the list for the highlight
 * to move.
 */
package com.torleto.client.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.AttachmentInfo;

import java.util.List;

public class JobNameAdapter extends BaseAdapter {
    private List<AttachmentInfo> jobs;
    /**
     * Holds only the holder of the row bound most recently, since each getView call overwrites it.
     */
    private ViewHolder holder;
    private Context context;
    /**
     * Defaults to 0, so the first row is highlighted until this is changed; an index outside the
     * list highlights no row.
     */
    private int selectedPosition = 0;

    public JobNameAdapter(Context context, List<AttachmentInfo> jobs) {
        this.context = context;
        this.jobs = jobs;
    }

    @Override
    public int getCount() {
        return this.jobs.size();
    }

    @Override
    public Object getItem(int pos) {
        return this.jobs.get(pos);
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    @SuppressLint("ResourceAsColor")
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(this.context, R.layout.adapter_job_name, null);
            this.holder = new ViewHolder(convertView);
            convertView.setTag(this.holder);
        } else {
            this.holder = (ViewHolder) convertView.getTag();
        }
        this.holder.nameView.setText(((AttachmentInfo) this.jobs.get(position)).title);
        // Reset to the default background first because a recycled row may still carry the gray of
        // an earlier selected position.
        this.holder.layout.setBackgroundColor(this.context.getResources().getColor(R.color.DCAppBlackColor));
        if (position == this.selectedPosition) {
            this.holder.layout.setBackgroundColor(this.context.getResources().getColor(R.color.DCCellGrayColor));
        }
        return convertView;
    }

    private static class ViewHolder {
        TextView nameView;
        LinearLayout layout;

        public ViewHolder(View convertView) {
            this.nameView = (TextView) convertView.findViewById(R.id.mainitem_txt);
            this.layout = (LinearLayout) convertView.findViewById(R.id.mainitem_layout);
        }
    }
}
