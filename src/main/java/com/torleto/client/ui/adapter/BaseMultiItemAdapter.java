package com.torleto.client.ui.adapter;

import android.util.SparseIntArray;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public abstract class BaseMultiItemAdapter<T, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {

    public BaseMultiItemAdapter(List<T> data) {
        super(data);
    }

    @Override
    protected int getDefItemViewType(int position) {
        return resolveItemType(position);
    }

    @Override
    protected K onCreateDefViewHolder(ViewGroup parent, int viewType) {
        return createBaseViewHolder(parent, getLayoutResId(viewType));
    }

    /**
     * get the specific view layout id
     *
     * @param viewType view type
     * @return layout id
     */
    private int getLayoutResId(int viewType) {
        return this.viewTypes.get(viewType,-404);
    }

    /**
     * resolve current item type by the position
     *
     * @param position the position of the item
     * @return item type
     */
    protected abstract int resolveItemType(int position);

    /**
     * would set the layout resource according to the item type
     *
     * @param type type of the item
     * @param layoutResId layout resource id
     */
    protected void bindLayoutType(int type, @LayoutRes int layoutResId) {
        if (viewTypes == null) {
            viewTypes = new SparseIntArray();
        }
        viewTypes.put(type, layoutResId);
    }

    private SparseIntArray viewTypes;
}
