/*
 * A four-column grid of text options that works either as single choice or, in checkbox mode, as
 * multiple choice. The constructor reads normal and selected backgrounds and text colours from
 * styled attributes, and setItems builds a SelectTextViewAdapter with them. setIsCheckbox must be
 * called before setItems, because the mode picks the adapter constructor. Taps arrive in
 * itemListener, which can first ask checkSelectionAllowed whether the user may change the option
 * and open a VIP page instead. A single choice is kept in selectedItem; multiple choices are kept
 * in selectedItems and the adapter's selectedMap.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldedor.packet.R;
import com.torleto.client.constant.UserSession;
import com.torleto.client.model.user.CallSettings;
import com.torleto.client.tools.ShareRouter;
import com.torleto.client.ui.adapter.widget.SelectTextViewAdapter;
import com.torleto.client.vip.GuardPermission;
import com.torleto.platform.events.TripleArgEventCallback;
import com.torleto.platform.tools.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择框组布局
 */

public class SelectionBoxGroupLayout extends LinearLayout {

    private Context context;
    private RecyclerView recyclerView;
    private SelectTextViewAdapter adapter;
    private boolean checkboxMode =false;
    private int selectedItem =-1;
    private List<Integer> selectedItems = new ArrayList<>();

    private boolean selectionLimited = false;
    private int limitType = 0;    //限制类型 1-聊天模式 2-城市

    private Drawable normalBackground;
    private int normalTextColor;
    private Drawable selectedBackground;
    private int selectedTextColor;

    public SelectionBoxGroupLayout(Context context) {
        this(context, null);
    }

    public SelectionBoxGroupLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectionBoxGroupLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SelectionBoxGroupLayout, defStyleAttr, 0);
        // Attributes are read by indexes 0 to 3 in the order the styleable declares them. A
        // missing background falls back to a fully transparent colour, and a missing text colour
        // falls back to black.
        normalBackground = typedArray.getDrawable(0) != null ?
                typedArray.getDrawable(0) : getResources().getDrawable(com.torleto.jtycore.R.color.fulltransparent);
        normalTextColor = typedArray.getColor(1,getResources().getColor(com.torleto.jtycore.R.color.black));
        selectedBackground = typedArray.getDrawable(2) != null ?
                typedArray.getDrawable(2) : getResources().getDrawable(com.torleto.jtycore.R.color.fulltransparent);
        selectedTextColor = typedArray.getColor(3,getResources().getColor(com.torleto.jtycore.R.color.black));
        initRecyclerView();
    }

    private void initRecyclerView(){
        // 加载布局
        View view = LayoutInflater.from(context).inflate(R.layout.widget_image_nine, this);
        recyclerView = view.findViewById(R.id.drag_recycler);
        recyclerView.setNestedScrollingEnabled(false);
        // 创建4列的GridLayoutManager来管理RecyclerView
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 4);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    public void setIsCheckbox(boolean isCheckbox){
        this.checkboxMode = isCheckbox;
    }

    TripleArgEventCallback itemListener = new TripleArgEventCallback() {
        @Override
        public void onTripleEvent(int event, Object arg1, Object arg2, Object arg3) {
            // When a limit is set and the user is blocked, the tap changes nothing;
            // checkSelectionAllowed has already opened the VIP page.
            if(selectionLimited){
                if(!checkSelectionAllowed(limitType)){
                    return;
                }
            }

            if(checkboxMode) {
                int index= (int) arg1;
                // selectedMap drives the highlight and selectedItems is the list returned to
                // callers. Both are updated together so they agree.
                if(!adapter.selectedMap.get(index)){
                    adapter.selectedMap.put(index,true);
                    adapter.notifyItemChanged(index);
                    selectedItems.add(index);
                }else{
                    adapter.selectedMap.put(index,false);
                    adapter.notifyItemChanged(index);
                    // arg1 is an Object, so this removes the matching Integer value, not the
                    // element at that position: untapping item 5 removes the value 5 wherever it
                    // sits in the list.
                    selectedItems.remove(arg1);
                }
            } else {
                // In single choice the adapter moves the highlight, and selectedItem keeps the
                // same index for getSelectItem.
                selectedItem = (int) arg1;
                adapter.setSelectedIndex(selectedItem);
            }
        }
    };

    public void setItems(List<String> data) {
        if(checkboxMode) {
            adapter = new SelectTextViewAdapter(context, data, true);
        } else {
            adapter = new SelectTextViewAdapter(context,data);
        }
        adapter.setStyle(selectedBackground,selectedTextColor,normalBackground,normalTextColor);
        adapter.setEventListener(itemListener);
        recyclerView.setAdapter(adapter);
        // Single choice always starts with the first option selected; checkbox mode starts with
        // none.
        if(!checkboxMode) {
            selectedItem =0;
            adapter.setSelectedIndex(0);
        }
    }

    public void setSelectItem(int index) {
        if(index < 0) {
            selectedItem = 0;
        } else {
            selectedItem = index;
        }
        // A negative index falls back to 0, and an index past the end is stored but not shown.
        // Before setItems the value is only stored, and setItems later resets it to 0 in single
        // choice.
        if(adapter != null && selectedItem < adapter.getItemCount())
            adapter.setSelectedIndex(selectedItem);
    }

    /**
     * Marks each given index in both selectedMap and selectedItems, so setItems must have run
     * first. One full refresh then shows them all.
     */
    public void setSelectItem_list(List<Integer> index_list) {
        for (int index : index_list) {
            adapter.selectedMap.put(index, true);
            selectedItems.add(index);
        }
        adapter.notifyDataSetChanged();
    }

    public int getSelectItem(){
        return selectedItem;
    }

    public List<Integer> getSelectItem_list(){
        return selectedItems;
    }

    /**
     * 设置选中限制
     * @param selectionLimited 是否限制不让选
     * @param limitType 限制的类型
     */
    public void setSelectionLimit(boolean selectionLimited,int limitType){
        this.selectionLimited = selectionLimited;
        this.limitType = limitType;
    }

    private boolean checkSelectionAllowed(int limitType){
        // Each limit type reads a different state from the user settings: type 1 the mute state,
        // type 2 the mic state. Any other type leaves the state at 0 and allows the change.
        CallSettings userSettings = UserSession.getUserSettings(true);
        int enableState = 0; //0-可用
        String functionString = "";
        switch (limitType){
            case 1://聊天模式
                enableState = GuardPermission.getMuteState(userSettings);
                functionString = UiUtils.getString(R.string.user_screen_chat_type);
                break;
            case 2: //所在城市
                enableState = GuardPermission.getMicState(userSettings);
                functionString = UiUtils.getString(R.string.user_screen_city);
                break;
        }
        // A non-zero state opens the VIP page with that state as its type and the feature name as
        // extra, then returns false to block the tap.
        if(enableState != 0){
            ShareRouter.ShareState shareState = ShareRouter.getState(true);
            shareState.context = context;
            shareState.type = enableState;
            shareState.hasVip = true;
            shareState.extra = functionString;
            ShareRouter.openVip(null,shareState);
            return false;
        }else {
            return true;
        }
    }
}
