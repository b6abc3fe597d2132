/*
 * Binds a list of OrderInfo rows, each showing an icon loaded from its description and its
 * orderSign as the name, with a check mark only on the row whose orderId equals the id given at
 * construction. BaseQuickAdapter calls convert for each row, which casts the item and hands it to
 * bindItem.
 */
package com.torleto.client.ui.adapter.paper;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.model.classify.OrderInfo;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;

import java.util.List;

public class PaperClassifySelectAdapter extends BaseQuickAdapter {
    /**
     * Id of the row to mark with the check; only the constructor sets it here.
     */
    long selectedId = 0;
    public PaperClassifySelectAdapter(@Nullable List<OrderInfo> data, long selectedId) {
        super(R.layout.adapter_classify_select, data);
        this.selectedId = selectedId;
    }

    protected void bindItem(BaseViewHolder holder, OrderInfo item) {
        ImageView iv_item_ico = (ImageView) holder.getView(R.id.iv_topic_item_ico);

        ImageLoaderUtil.loadWithType(mContext, 1, iv_item_ico, item.description);
        holder.setText(R.id.tv_classify_name, item.orderSign);

        // Both branches set the visibility because row views are recycled; without the else branch
        // a reused row could keep a stale check mark.
        if (item.orderId == selectedId) {
            holder.getView(R.id.iv_selected).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.iv_selected).setVisibility(View.GONE);
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        bindItem(helper, (OrderInfo) item);
    }
}
