/*
 * Feeds a list of AttachmentInfo entries as selectable type rows. Each row shows the title and a
 * rounded color badge whose text is the entry's url field and whose color is parsed from its
 * imagePath field. The selected row gets a gray background. Selection is a stored index that the
 * caller reads back with getSelectedPosition, and the caller must refresh the list after changing
 * it.
 */
package com.torleto.client.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.AttachmentInfo;
import com.torleto.platform.graphics.DrawableColors;

import java.util.List;

/**
 * 类型选择
 */
public class JobTypeAdapter extends BaseAdapter {

    private List<AttachmentInfo> items;
    private ViewHolder holder;
    private Context context;
    /**
     * Starts at 0, so the first entry counts as selected before any call to setSelectedPosition.
     */
    private int selectedPosition = 0;

    public JobTypeAdapter(Context context, List<AttachmentInfo> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int pos) {
        return this.items.get(pos);
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    @SuppressLint("ResourceAsColor")
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(this.context, R.layout.adapter_job_type, null);
            this.holder = new ViewHolder(convertView);
            convertView.setTag(this.holder);
        } else {
            // Overwritten on every getView call; it holds no per-row state.
            this.holder = (ViewHolder) convertView.getTag();
        }
        this.holder.textView.setText(this.items.get(position).title);
        this.holder.imageTextView.setText(this.items.get(position).url);
        //字符串转颜色：
        // ===================圆角方块的实现
        GradientDrawable GbgDrawable = new GradientDrawable();
        // A fresh drawable is built on each bind with a 10 pixel corner radius; stroke and fill
        // use the same parsed color, so the 1 pixel border blends into the fill.
        GbgDrawable.setCornerRadius(10);
        GbgDrawable.setStroke(1, DrawableColors.parseColor(this.items.get(position).imagePath));
        GbgDrawable.setColor(DrawableColors.parseColor(this.items.get(position).imagePath));
        this.holder.imageTextView.setBackgroundDrawable(GbgDrawable);

        // Set on every bind, not only for the selected row, since recycled rows keep their last
        // background.
        this.holder.layout.setBackgroundColor(this.context.getResources().getColor(R.color.DCAppBlackColor));
        if (position == this.selectedPosition) {

            this.holder.layout.setBackgroundColor(this.context.getResources().getColor(R.color.DCCellGrayColor));
        }
        return convertView;
    }

    private static class ViewHolder {
        TextView imageTextView;
        TextView textView;
        LinearLayout layout;

        public ViewHolder(View convertView) {
            this.imageTextView = (TextView) convertView.findViewById(R.id.mainitem_txtimg);
            this.textView = (TextView) convertView.findViewById(R.id.mainitem_txt);
            this.layout = (LinearLayout) convertView.findViewById(R.id.mainitem_layout);
        }
    }
}
