/*
 * Shows map search results (PoiItem) in a RecyclerView, drawing the first occurrence of the search
 * keyword in each title in green. setPoiItems replaces the list and the keyword together and
 * rebinds every row. Binding builds the title and a region line made of province, city, district
 * and snippet. Tapping a row wraps its PoiItem in a new SearchPoi and hands it to the PoiCallback.
 */
package com.torleto.client.ui.adapter.map;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.PoiItem;
import com.raldedor.packet.R;
import com.torleto.client.model.location.SearchPoi;
import com.torleto.client.tools.location.PoiCallback;
import com.torleto.platform.tools.AppLogs;

import java.util.List;

/**
 * 搜索地址结果的适配器
 */
public class SearchAddressAdapter extends RecyclerView.Adapter {

    static class SearchAddressViewHolder extends RecyclerView.ViewHolder{
        TextView titleView;
        TextView messageView;

        public SearchAddressViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.tv_title);
            messageView = (TextView)itemView.findViewById(R.id.tv_message);
        }
    }

    private Context context;
    private List<PoiItem> poiItems;
    private PoiCallback itemClickListener;
    /**
     * An empty or null keyword makes every title plain text.
     */
    private String keyword = "";

    public void setPoiItems(List<PoiItem> poiItems,String keyword) {
        this.keyword = keyword;
        this.poiItems = poiItems;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(PoiCallback itemClickListener){
        this.itemClickListener = itemClickListener;
    }

    public SearchAddressAdapter(Context context, List<PoiItem> poiItems) {
        super();
        this.context = context;
        this.poiItems = poiItems;
    }

    @Override
    public int getItemCount() {
        if (poiItems == null) {
            return 0;
        }
        return poiItems.size();
    }

    public SearchAddressViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        return new SearchAddressViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_map_address_item_info, parent, false));
    }

    public void bindItem(SearchAddressViewHolder viewHolder, final int position) {
        // The tag holds the bound position for the click handler, which reads it instead of the
        // captured parameter.
        viewHolder.itemView.setTag(position);

        PoiItem poiItem = poiItems.get(position);
        String title = poiItem.getTitle();
        if(TextUtils.isEmpty(keyword)){
            viewHolder.titleView.setText(title);
        }else{
            try {
                if(title != null && title.contains(keyword)){
                    // Only the first occurrence is highlighted. For example, with title "Park Road
                    // 5" and keyword "Road", pos is 5 and len is 4, so s1 is "Park ", s2 wraps
                    // "Road" in the font tag and s3 is " 5".
                    int pos = title.indexOf(keyword);
                    int len = keyword.length();
                    // 高亮关键字，其余文本转义后再拼成 HTML
                    String s1 = TextUtils.htmlEncode(title.substring(0, pos));
                    String s2 = "<font color=#19ad19>" + TextUtils.htmlEncode(title.substring(pos, pos + len)) +"</font>";
                    String s3 = TextUtils.htmlEncode(title.substring(pos + len, title.length()));

                    Spanned spanned = Html.fromHtml(s1+s2+s3);
                    viewHolder.titleView.setText(spanned);
                }else{
                    viewHolder.titleView.setText(title);
                }
            } catch (Exception e) {
                // If building the highlighted text fails for any reason, the error is logged and
                // the row falls back to the plain title.
                AppLogs.logException(e);
                viewHolder.titleView.setText(title);
            }
        }

        // The four parts are joined with no separator, and by Java string concatenation a null
        // part appears as the text "null".
        viewHolder.messageView.setText(poiItem.getProvinceName() + poiItem.getCityName() + poiItem.getAdName() + poiItem.getSnippet());

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                if (itemClickListener != null) {
                    // A new SearchPoi is built on each tap rather than kept per row.
                    itemClickListener.onPoiResult(new SearchPoi(0,poiItems.get(position)));
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SearchAddressViewHolder) holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent,viewType);
    }
}
