/*
 * Binds Notice entries as privilege rows in one of two layouts picked at construction. layoutType
 * 0 shows an icon, title and content, and any other value shows an icon, title and optional grade
 * label. The icon comes from a local resource when iconRes is positive, otherwise from icoUrl.
 */
package com.torleto.client.ui.adapter.user;

import android.content.Context;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.raldedor.packet.R;
import com.torleto.client.model.asset.Notice;
import com.torleto.client.tools.ImageLoader.ImageLoaderUtil;
import com.torleto.client.vip.VipHelper;

import java.util.List;

public class VipPrivilegeListAdapter extends BaseQuickAdapter {

    private Context context;
    private int layoutType = 0;

    @Override
    protected void convert(BaseViewHolder helper, Object v) {
        Notice item = (Notice) v;
        bindPrivilege(helper, item);
    }


    public VipPrivilegeListAdapter(Context context, int layoutType) {
        // The layout is chosen once here, and layoutType is kept so bindPrivilege writes only
        // views that the chosen layout contains.
        super(layoutType == 0 ? R.layout.adapter_vip_privilege_item : R.layout.adapter_vip_privilege_item2);
        this.context = context;
        this.layoutType = layoutType;
    }

    protected void bindPrivilege(BaseViewHolder holder, Notice item) {

        if (item.iconRes > 0) {
            holder.setImageResource(R.id.item_ico, item.iconRes);
        } else {
            ImageLoaderUtil.loadImageIntoTarget(context, ((ImageView) holder.getView(R.id.item_ico)), item.icoUrl);
        }
        holder.setText(R.id.item_title, item.title);
        if (layoutType == 0) {
            holder.setText(R.id.item_content, item.content);
        } else if (item.vipGrade > 2) {
            holder.setText(R.id.tv_item_vip, VipHelper.getGradeName(item.vipGrade, true));
            holder.setVisible(R.id.tv_item_vip, true);
        } else {
            holder.setVisible(R.id.tv_item_vip, false);
        }
    }

    /**
     * Returns 0 when the base adapter holds no list.
     */
    public int getPrivilegeCount() {
        List<Notice> mlist = getData();
        if (mlist != null)
            return mlist.size();
        return 0;
    }

}
