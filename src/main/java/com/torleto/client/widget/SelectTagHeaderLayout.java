/*
 * A header row with a horizontal, single-selection list of text tags and a "more" action that
 * opens the personality tag screen. setTagData builds a SelectTextViewAdapter over the strings and
 * selects index 0. Each tap in the adapter updates selectedItem, marks that index in the adapter
 * and forwards it to the item listener set through setItemListener.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldedor.packet.R;
import com.torleto.client.ui.adapter.widget.SelectTextViewAdapter;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.platform.events.TripleArgEventCallback;

import java.util.List;

/**
 * 标签选择头部布局
 */

public class SelectTagHeaderLayout extends LinearLayout {

    private Context context;
    private SelectTextViewAdapter tagAdapter;
    private RecyclerView tagRecyclerView;

    TripleArgEventCallback itemListener=null;

    private int selectedItem = -1;

    public SelectTagHeaderLayout(Context context) {
        super(context);
        initView(context);
    }

    public SelectTagHeaderLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SelectTagHeaderLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        // 加载布局
        View view = View.inflate(context, R.layout.widget_select_tag_header, this);
        tagRecyclerView = view.findViewById(R.id.rlv_tag_list);
        // Nested scrolling is turned off so the horizontal list takes no part in a scrolling
        // parent's nested scroll.
        tagRecyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        tagRecyclerView.setLayoutManager(linearLayoutManager);

        bindMoreAction();
    }

    private void bindMoreAction() {
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                int viewId = view.getId();
                if (viewId == R.id.bar_title_action_more) {
                    ViewNavigator.getInstance().startView(ViewType.VUserPersonalityTag,context, IntentFactory.modelMaxTagIntent(1, 15));
                }
            }
        };
        findViewById(R.id.bar_title_action_more).setOnClickListener(clickListener);
    }

    TripleArgEventCallback adapterListener=new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int event, Object arg1, Object arg2, Object arg3) {
            // arg1 carries the tapped index. It is stored first so getSelectItem matches the
            // highlight, then forwarded as event 1 with the other arguments null. itemListener
            // must be set before any tap, because it is called directly.
            selectedItem=(int)arg1;
            tagAdapter.setSelectedIndex(selectedItem);
            itemListener.onTripleEvent(1,arg1,null,null);
        }
    };

    /**
     * 填充数据
     */
    public void setTagData(List<String> data) {
        tagAdapter = new SelectTextViewAdapter(context,data);
        tagAdapter.setFillWidth(false);
        tagAdapter.setEventListener(adapterListener);
        tagRecyclerView.setAdapter(tagAdapter);
        //默认选中第一个
        selectedItem =0;
        tagAdapter.setSelectedIndex(selectedItem);

    }

    public void setItemListener(TripleArgEventCallback itemListener){

        this.itemListener=itemListener;

    }

    public int getSelectItem(){

        // Returns -1 until setTagData runs, and afterwards the last selected index.
        return selectedItem;
    }

}
