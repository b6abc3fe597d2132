/*
 * Shows a grid of either fine-push categories (model 0) or topic tags (model 1) and preselects the
 * first entry once the list is loaded. setModel must be called after construction: it builds the
 * adapter for the chosen mode, then a deferred event loads the list from ListFileCache and posts
 * message 1 to the handler. The handler runs refreshData on the thread that created the view.
 * refreshData trims topics to two rows, selects the first item, reports it through the listener's
 * onRemoved, and installs a GridLayoutManager. Taps move the adapter's selection and report the
 * tapped item through onAdded.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.raldedor.packet.R;
import com.torleto.client.callback.ItemCallback;
import com.torleto.client.callback.SelectCallback;
import com.torleto.client.config.ListFileCache;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.classify.OrderInfo;
import com.torleto.client.model.item.entity.TopicInfo;
import com.torleto.client.ui.adapter.PaperCoterieCateGroupViewAdapter;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.client.widget.layout.SpacesItemDecoration;
import com.torleto.platform.events.EventCallback;
import com.torleto.platform.events.EventDispatcher;
import com.torleto.platform.events.EventMessage;

import java.util.ArrayList;

public class PaperCoterieCateGroupView extends LinearLayout{
    private Context context;
    private View rootView;
    private RecyclerView recyclerView;
    private PaperCoterieCateGroupViewAdapter adapter;
    private ArrayList<OrderInfo> cateList;
    private SelectCallback fineListener;
    /**
     * Column count in topic mode. It is set only by setupAdapter for model 1, and it also caps the
     * topic list at two rows (spanCount*2).
     */
    private int spanCount = 0;
    private ArrayList<TopicInfo> topicList;
    private ItemCallback topicListener;
    /**
     * 0 selects categories and 1 selects topics; setupAdapter builds an adapter only for these two
     * values.
     */
    private int model = 0;

    public PaperCoterieCateGroupView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView(){
        // Inflates the shared recycler layout into this view and hides its empty-guide view, so
        // only the list shows.
        rootView = View.inflate(context, R.layout.widget_recycler_view, this);
        findViewById(R.id.rv_list_empty_duide).setVisibility(GONE);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_list);
        recyclerView.setVisibility(VISIBLE);
    }

    /**
     * Picks the column count from the screen width in pixels: 4 up to 800, 5 up to 1242, and above
     * that one column per 64dp. For example, a width of 1440 with dpToPxInt(64) = 192 gives
     * 1440/192 = 7, using integer division.
     */
    private int calcSpanCount(){
        int width = ScreenAdapter.getScreenSize().width;
        int adapterWidth;
        if (width <= 800){//只显示4个话题标签
            adapterWidth = 4;
        } else if (width > 800 && width <= 1242){
            adapterWidth = 5;
        } else {
            adapterWidth = width/ScreenAdapter.dpToPxInt(64);
        }
        return adapterWidth;
    }

    private void setupAdapter(){
        if (model == 0){
            adapter = new PaperCoterieCateGroupViewAdapter(context, R.layout.adapter_paper_cate_select_item, model);
            adapter.openLoadAnimation();
            adapter.setOnItemClickListener(itemClickListener);
            recyclerView.setAdapter(adapter);
        }else if (model == 1){
            adapter = new PaperCoterieCateGroupViewAdapter(context, R.layout.adapter_topic_cate_select_item, model);
            spanCount = calcSpanCount();
            // Text length limit per tag: 4 for up to 5 columns, 5 for 6 or 7 columns, 6 for 8 or
            // more. For example, spanCount 7 gives 5.
            adapter.maxTextLength = spanCount>5 ? (spanCount>7 ? 6 : 5) : 4;
            adapter.setMaxCount(spanCount*2);
            adapter.openLoadAnimation();
            adapter.setOnItemClickListener(itemClickListener);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Each call builds a fresh adapter and schedules a fresh load, so no data appears until this
     * has been called.
     */
    public void setModel(int model){
        this.model = model;
        setupAdapter();

        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.setCallback(new EventCallback() {
            @Override
            public void onEvent(EventMessage msg) {
                // Reads the outer model field when the event fires, so the branch follows the
                // value current at that time.
                if (PaperCoterieCateGroupView.this.model == 0){//精品推送分类
                    cateList = ListFileCache.loadFinePushCategories();
                    // Posting to the handler moves refreshData onto the thread that created the
                    // view, where views may be touched.
                    handler.sendEmptyMessage(1);
                }else if (PaperCoterieCateGroupView.this.model == 1){//话题列表
                    boolean isOnline = UserSession.isLoggedIn();
                    if (isOnline == true || isOnline == false){
                        topicList = ListFileCache.loadCommTopicList();
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        });
        dispatcher.dispatchDeferred();
    }

    private void refreshData(){
        if (model == 0){
            // A null list leaves the grid as it was.
            if (cateList == null) {
            }else{
                if (cateList.size()>0){
                    // The first category becomes the default selection and is reported through
                    // onRemoved, while user taps report through onAdded.
                    adapter.setSelectedId(cateList.get(0).orderId, false);
                    fineListener.onRemoved(cateList.get(0));
                }
                adapter.setItems(cateList);
                // One column per category puts them all in a single row. Math.max keeps the span
                // at least 1 for an empty list, because GridLayoutManager needs a positive span
                // count.
                GridLayoutManager layoutManager = new GridLayoutManager(context, Math.max(1, cateList.size()));
                recyclerView.setLayoutManager(layoutManager);
            }
        }else if (model == 1){
            if (topicList == null){
            }else{
                if (topicList.size()>0){
                    // Removes items from the end until at most two full rows remain. For example,
                    // spanCount 5 with 13 topics drops the last 3 and leaves 10. This changes the
                    // list loaded from the cache in place.
                    if (topicList.size() > spanCount*2){
                        while (topicList.size() > (spanCount*2)){
                            topicList.remove(topicList.size()-1);
                        }
                    }
                    adapter.setSelectedId(topicList.get(0).id, false);
                    topicListener.onRemoved(topicList.get(0));
                }
                adapter.setItems(topicList);
                GridLayoutManager layoutManager = new GridLayoutManager(context, spanCount);
                SpacesItemDecoration divide = new SpacesItemDecoration();
                // Sets the top offset to start at position spanCount, which is the second row,
                // instead of applying it to all items; the offset is 12dp.
                divide.setTopOffsetFromPosition(spanCount);
                divide.setTopOffsetForAll(false);
                divide.setTopOffset(ScreenAdapter.dpToPxInt(12));
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.addItemDecoration(divide);
            }
        }
    }

    /**
     * The no-argument constructor binds the handler to the looper of the thread that creates the
     * view. Only what == 1 triggers a refresh.
     */
    Handler handler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            if (msg.what == 1){
                refreshData();
            }
            super.dispatchMessage(msg);
        }
    };

    /**
     * The position indexes cateList or topicList directly, which relies on the adapter holding the
     * same lists that refreshData passed to setItems.
     */
    private final BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            if (model == 0){
                PaperCoterieCateGroupView.this.adapter.setSelectedId(cateList.get(position).orderId, true);
                if (fineListener != null){
                    fineListener.onAdded(cateList.get(position));
                }
            }else if (model == 1){
                PaperCoterieCateGroupView.this.adapter.setSelectedId(topicList.get(position).id, true);
                if (topicListener != null){
                    topicListener.onAdded(topicList.get(position));
                }
            }
        }
    };

    public void setOnFinePushCateSelectListener(SelectCallback listener){
        fineListener = listener;
    }

    public void setOnTopicSelectListener(ItemCallback listener){
        topicListener = listener;
    }
}
