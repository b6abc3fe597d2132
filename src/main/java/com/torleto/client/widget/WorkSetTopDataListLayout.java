/*
 * Shows a vertical list of pinned item rows, each inflated with a top flag and the item's title.
 * Added items are kept in an OrderedMap keyed by item id. addItem rejects any item without a
 * positive id or already in the map, otherwise puts it into the map at index 0 and appends its
 * row. addItems feeds the first maxCount entries of a list through addItem. One click listener
 * serves both the container and its rows: a row click sends code 1 with the cached item, and a
 * container click sends code 0 with null.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.article.FeedItem;
import com.torleto.client.model.item.entity.ItemDetail;
import com.torleto.client.model.item.entity.PaperListItem;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.OrderedMap;

import java.util.List;

public class WorkSetTopDataListLayout extends LinearLayout {

    Context context;
    private int physicSpace = ScreenAdapter.dpToPxInt(5);
    private int maxCount = 5;
    OrderedMap<Long, Object> itemCache = null;
    IntEventCallback clickListener = null;
    LayoutInflater inflater = null;

    public WorkSetTopDataListLayout(Context context) {
        super(context);
        init(context);
    }

    public WorkSetTopDataListLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context);
    }

    public WorkSetTopDataListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
        // The map is created with the maxCount in effect at construction, which is 5.
        itemCache = new OrderedMap<>(this.maxCount);

        setOnClickListener(itemClickListener);
    }

    private void setPhysicSpace(int space) {
        physicSpace = ScreenAdapter.dpToPxInt(space);
    }

    private View createItemView(final Object obj) {
        if (inflater == null)
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout listItem = (LinearLayout) inflater.inflate(R.layout.widget_topic_settop_paper_listitem, this, false);

        PaperTitleFlagList flagList = listItem.findViewById(R.id.tv_article_list_title_flag);
        flagList.showTopFlag();

        TextView title = listItem.findViewById(R.id.tv_article_list_title);
        // For object types other than ItemDetail and FeedItem, the title is left as inflated.
        if (obj instanceof ItemDetail) {
            title.setText(((ItemDetail) obj).title);
        } else if (obj instanceof FeedItem) {
            title.setText(((FeedItem) obj).title);
        }
        listItem.setId(obj.hashCode());
        listItem.setOnClickListener(itemClickListener);
        return listItem;
    }

    OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // addItem tags each row with its item id as a Long under R.id.image_loader_id. The
            // container has no such tag, which is how the two click sources are told apart.
            if (v.getTag(R.id.image_loader_id) != null) {//点击子项
                if (clickListener != null)
                    clickListener.onIntEvent(1, itemCache.get((Long) v.getTag(R.id.image_loader_id)));//载入子项
            } else {//点击控件
                if (clickListener != null)
                    clickListener.onIntEvent(0, null);//点击控件
            }

        }
    };

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int count) {
        // Values of 1 or less become 1. Items already added are not trimmed when the limit is
        // lowered.
        this.maxCount = count <= 1 ? 1 : count;
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        // Clearing the cache together with the rows lets the removed items be added again.
        itemCache.clear();
    }

    public boolean isItemAdded(long imgId) {
        return itemCache != null && itemCache.containsKey(imgId);
    }

    private long getItemId(Object obj) {
        if (obj instanceof PaperListItem) {
            return ((PaperListItem) obj).id;
        } else {
            if (obj instanceof FeedItem) {
                return ((FeedItem) obj).id;
            } else {
                return 0;
            }
        }

    }

    public void addItems(List<ItemDetail> imgList) {
        if (imgList != null && imgList.size() > 0) {
            // Example: with 8 items and maxCount 5, only the first 5 reach addItem. Some of those
            // can still be skipped as duplicates or for having a non-positive id.
            int count = imgList.size() > getMaxCount() ? getMaxCount() : imgList.size();
            for (int i = 0; i < count; i++) {
                ItemDetail item = imgList.get(i);
                addItem(item);
            }
        }
    }

    public void addItem(Object obj) {
        // Adding stops only once the cache holds more than maxCount. With maxCount 5, a sixth item
        // is still accepted and a seventh is refused.
        if (itemCache.size() > maxCount) return;
        long imgId = getItemId(obj);
        // getItemId returns 0 for any type it does not recognise, so such items are dropped here
        // along with any non-positive id.
        if (imgId <= 0) return;

        if (isItemAdded(imgId)) return;

        itemCache.putAt(0, imgId, obj);

        View imageView = createItemView(obj);
        // The tag holds the same id used as the map key, which lets the click listener look the
        // item up again.
        imageView.setTag(R.id.image_loader_id, imgId);
        addView(imageView);
    }

    public void setOnClickListener(IntEventCallback listener) {
        this.clickListener = listener;
    }

}
