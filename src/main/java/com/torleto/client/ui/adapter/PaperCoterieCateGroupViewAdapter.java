/*
 * Generic BaseQuickAdapter that binds one of two item kinds, chosen by the viewType passed in.
 * Type 0 renders OrderInfo entries and tints the one matching selectedId; type 1 renders TopicInfo
 * entries with an optional title length limit. The viewType also decides whether getItemCount caps
 * the row count at maxCount. Items must match the chosen viewType, since convert casts without
 * checking.
 */
package com.torleto.client.ui.adapter;

import android.content.Context;
import android.text.InputFilter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.model.classify.OrderInfo;
import com.torleto.client.model.item.entity.TopicInfo;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.widget.CircleImageView;
import com.torleto.platform.tools.UiUtils;

import java.util.List;

public class PaperCoterieCateGroupViewAdapter<T> extends BaseQuickAdapter<T, BaseViewHolder> {

    private int viewType;

    /**
     * Compared with OrderInfo.orderId only in viewType 0; the default 0 matches an order whose id
     * is 0.
     */
    private long selectedId = 0;
    private int maxCount = 0;

    private List<T> items;
    private Context context;
    public int maxTextLength = 0;
    public PaperCoterieCateGroupViewAdapter(Context context, @LayoutRes int layoutResId, int viewType) {
        super(layoutResId );
        this.context = context;
        this.viewType = viewType;

    }

    public void setMaxCount(int maxCount){
        this.maxCount = maxCount;
    }

    /**
     * Does nothing when the id is unchanged; with refresh false, the new id shows only on the next
     * rebind.
     */
    public void setSelectedId(long selectedId, boolean refresh){
        if(this.selectedId == selectedId){
            return;
        }
        this.selectedId = selectedId;
        if(refresh){
            notifyDataSetChanged();
        }
    }

    public void setItems(List<T> items) {
        // When switching to a different list, the previous one is cleared under its own lock, so
        // anyone still holding the old list sees it empty.
        if (this.items != null && this.items != items) {
            synchronized (this.items) {
                this.items.clear();
                this.items = items;
            }
        } else
            this.items = items;
        this.setNewData((List)this.items);
    }

    @Override
    protected void convert(BaseViewHolder helper, T item) {
        if (viewType == 0) {
            OrderInfo orderInfo = (OrderInfo) item;
            helper.setText(R.id.classify_name, orderInfo.orderSign);
            if (selectedId == orderInfo.orderId) {
                helper.setTextColor(R.id.classify_name, UiUtils.getColor(R.color.DCPinkColor));
            } else {
                helper.setTextColor(R.id.classify_name, UiUtils.getColor(R.color.DCCellTextColor));
            }
            ImageLoaderUtil.loadWithType(mContext, 0, (ImageView) helper.getView(R.id.classify_image), orderInfo.description);

        } else if (viewType == 1) {
            TopicInfo topicInfo = (TopicInfo) item;
            TextView tv = helper.getView(R.id.classify_name);
            // The filter is installed before setText because TextView applies its filters to text
            // set afterwards, so titles longer than maxTextLength are cut.
            limitTextLength(tv);

            helper.setText(R.id.classify_name, topicInfo.title);
            ImageLoaderUtil.loadUrl(mContext, (CircleImageView)helper.getView(R.id.classify_image), topicInfo.icoUrl);
        }
    }

    private void limitTextLength(TextView tv){
        if(this.maxTextLength > 0){
            tv.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.maxTextLength)});
        }
    }


    /**
     * Only viewType 1 with a positive maxCount trims the count: with maxCount 8, 12 items report 8
     * and 5 items report 5.
     */
    @Override
    public int getItemCount() {
        int res = super.getItemCount();
        if (maxCount <= 0) {
            return res;
        }
        if(res <= 0){
            return res;
        }

        if(this.viewType == 0){
            return res;
        }

        if (this.viewType == 1) {
            if (res > maxCount) {
                return maxCount;
            }
            return res;
        }

        return res;
    }
}
