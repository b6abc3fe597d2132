/*
 * Renders a list of strings as centred TextView rows built in code, and gives the chosen rows the
 * selected background and text colour. In single-select mode the row whose position equals
 * selectedIndex is highlighted. In multi-select mode each position's flag in selectedMap decides.
 * A click only reports the position to the event listener with code 1. The adapter never changes
 * its own selection, so the listener must call setSelectedIndex, or update selectedMap and notify,
 * for the highlight to move.
 */
package com.torleto.client.ui.adapter.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raldedor.packet.R;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.events.TripleArgEventCallback;

import java.util.HashMap;
import java.util.List;

public class SelectTextViewAdapter extends RecyclerView.Adapter {
    
    private List<String> items;
    private boolean multiSelect = false;
    /**
     * Used only when multiSelect is true. The three-argument constructor fills it with one false
     * entry per item present at construction, and bindItem unboxes the flag for each position.
     */
    public HashMap<Integer, Boolean> selectedMap;//选中项集合
    /**
     * Must be set before any row is clicked, because the click handler calls it directly.
     */
    TripleArgEventCallback eventListener=null;
    /**
     * One params object is shared by every row, so replacing it affects rows only as they are next
     * bound.
     */
    private LinearLayout.LayoutParams itemParams;
    private Drawable selectedBackground;
    private Drawable normalBackground;
    private int selectedTextColor;
    private int normalTextColor;
    /**
     * Defaults to 0, so in single-select mode the first row shows as selected until
     * setSelectedIndex is called.
     */
    private int selectedIndex;
    private Context context;
    /**
     * Only chooses the row padding in bindItem; the row width comes from itemParams.
     */
    private boolean fillWidth = true;
    class TextViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        TextViewHolder(View view) {
            super(view);
            this.textView = (TextView) view;
        }
    }
    /**
     * This single-select constructor leaves selectedMap unset and multiSelect false. Both default
     * text colours come from the same resource, so selected and normal rows differ only by
     * background until setStyle is called.
     */
    public SelectTextViewAdapter(Context context, List<String> items) {
        this.context=context;
        this.items=items;
        itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        itemParams.setMargins(10, 0, 10, 0);
        selectedBackground = this.context.getResources().getDrawable(R.drawable.btn_super_shape_tag_violet);
        selectedTextColor = this.context.getResources().getColor(R.color.DCCellTextColor);
        normalBackground = this.context.getResources().getDrawable(R.drawable.btn_super_shape_tag_noselect);
        normalTextColor = this.context.getResources().getColor(R.color.DCCellTextColor);
    }

    /**
     * initCheckedStates reads items.size(), so it can only run after items is assigned.
     */
    public SelectTextViewAdapter(Context context, List<String> items,boolean multiSelect) {
        this.context=context;
        this.items=items;

        itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        itemParams.setMargins(10, 0, 10, 0);
        selectedBackground = this.context.getResources().getDrawable(R.drawable.btn_super_shape_tag_violet);
        selectedTextColor = this.context.getResources().getColor(R.color.DCCellTextColor);
        normalBackground = this.context.getResources().getDrawable(R.drawable.btn_super_shape_tag_noselect);
        normalTextColor = this.context.getResources().getColor(R.color.DCCellTextColor);
        this.multiSelect=multiSelect;
        initCheckedStates();
    }

    /**
     * Swaps in wrap-content params with the same 10 px side margins, whatever flag is passed; rows
     * already on screen keep their old params until they are rebound.
     */
    public void setFillWidth(boolean fillWidth) {
        this.fillWidth = fillWidth;
        itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        itemParams.setMargins(10, 0, 10, 0);
    }

    /**
     * Takes effect at the next bind, since no refresh is requested here.
     */
    public void setStyle(Drawable selectedBackground,int selectedTextColor,Drawable normalBackground,int normalTextColor){
        this.selectedBackground=selectedBackground;
        this.selectedTextColor=selectedTextColor;
        this.normalBackground=normalBackground;
        this.normalTextColor=normalTextColor;
    }

    public void setEventListener(TripleArgEventCallback listener){
        this.eventListener=listener;
    }

    public void setSelectedIndex(int index){
        this.selectedIndex=index;
        // Rebinds every row so that the old highlight is cleared and the new one is drawn.
        notifyDataSetChanged();
    }

    private void initCheckedStates() {
        selectedMap=new HashMap<>();
        for (int i = 0; i < items.size(); i++) {
            selectedMap.put(i, false);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((TextViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTextViewHolder(parent, viewType);
    }
    
    public TextViewHolder createTextViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        return new TextViewHolder(view);
    }
    
    /**
     * Every bind resets text size, text, params, padding, gravity, colours and click listener, so
     * a recycled view keeps nothing from its previous row.
     */
    public void bindItem(final TextViewHolder holder, final int position) {
        holder.textView.setTextSize(13);
        holder.textView.setText(items.get(position));

        holder.textView.setLayoutParams(itemParams);
        // Full-width rows get only 10 px of vertical padding; otherwise 15 dp, converted to
        // pixels, is added on the left and right.
        if(fillWidth){
            holder.textView.setPadding(0, 10, 0, 10);
        } else {
            holder.textView.setPadding(ScreenAdapter.dpToPxInt(15), 10, ScreenAdapter.dpToPxInt(15), 10);
        }
        holder.textView.setGravity(Gravity.CENTER);
        if (multiSelect) {
            if(selectedMap.get(position)){
                holder.textView.setTextColor(selectedTextColor);
                holder.textView.setBackground(selectedBackground);
            }else {
                holder.textView.setTextColor(normalTextColor);
                holder.textView.setBackground(normalBackground);
            }
        }else {
            if(selectedIndex==position){
                holder.textView.setTextColor(selectedTextColor);
                holder.textView.setBackground(selectedBackground);
            }else {
                holder.textView.setTextColor(normalTextColor);
                holder.textView.setBackground(normalBackground);
            }
        }

        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is the one captured when the row was bound; the listener receives
                // event code 1, that position and two null arguments.
                eventListener.onTripleEvent(1,position,null,null);
            }
        });

    }
    
    @Override
    public int getItemCount() {
        return items.size();
    }
}
