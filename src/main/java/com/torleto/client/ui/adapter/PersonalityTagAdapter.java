/*
 * Feeds a list-style view with one row per UserPersonalityTagInfo, showing each entry's m_name on
 * a fixed background color. Rows are inflated once and then recycled. The first call for a row
 * builds a TagViewHolder and stores it in the view's tag. Later calls read the holder back instead
 * of searching the layout again.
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
import com.torleto.client.model.overt.UserPersonalityTagInfo;

import java.util.List;

/**
 * 标签适配器
 */
public class PersonalityTagAdapter extends BaseAdapter {

    private Context context;
    private List<UserPersonalityTagInfo> tags;
    /**
     * Holds the row most recently bound. It is reassigned on every getView call, so it carries no
     * state from one row to the next.
     */
    private TagViewHolder holder;

    public PersonalityTagAdapter(Context context, List<UserPersonalityTagInfo> tags){
        this.context = context;
        this.tags = tags;
    }

    @Override
    public int getCount() {
        return this.tags.size();
    }

    @Override
    public Object getItem(int position) {
        return this.tags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null){
            convertView = View.inflate(this.context, R.layout.adapter_job_name, null);
            holder = new TagViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (TagViewHolder)convertView.getTag();
        }
        // The text is set on every call, whether the row is new or recycled, so a reused row never
        // keeps the previous row's name.
        holder.tagText.setText(this.tags.get(position).m_name);
        holder.tagLayout.setBackgroundColor(context.getResources().getColor(R.color.DCAppBlackColor));
        return convertView;
    }

    private static class TagViewHolder {
        TextView tagText;
        LinearLayout tagLayout;

        public TagViewHolder(View view){
            tagText = (TextView)view.findViewById(R.id.mainitem_txt);
            tagLayout = (LinearLayout) view.findViewById(R.id.mainitem_layout);
        }
    }
}
