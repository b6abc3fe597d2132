/*
 * Shows a vertical list of read-only label and value rows built from ListOption items. setItems
 * rebuilds every row through addItem, which inflates one row per option, colors it, tags it with
 * the option's code and appends it. count then records the number of rows. Colors and linkEnabled
 * must be set before setItems to affect the rows.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.model.ListOption;
import com.torleto.client.tools.face.FaceHelper;
import com.torleto.platform.libs.StringUtils;

import java.util.ArrayList;

public class LabelTextViewGoup extends LinearLayout {

    private Context context;
 
    LayoutParams itemParams = null;
    
    LayoutInflater inflater = null;
    View itemView = null;
    /**
     * Set by setItems to the number of rows present after the rebuild.
     */
    public int count = 0;
    /**
     * When false, the link arrow is hidden on every row added afterwards.
     */
    public boolean linkEnabled = true;
    public LabelTextViewGoup(Context context) {
        super(context);
        this.context = context;
        this.setOrientation(LinearLayout.VERTICAL);
        
    }

    public LabelTextViewGoup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setOrientation(LinearLayout.VERTICAL);
    }

    public void setItems(ArrayList<ListOption> items){
    	// Clears the earlier rows, so repeated calls replace the list instead of appending to it.
    	removeAllViews();
    	if(items != null)
    		for(int i=0; i<items.size(); i++)
    		   addItem(items.get(i), true);
    	this.count = getChildCount();
    }
    
    public int getCount(){
    	return count;
    }

    int labelTextColor = 0;
    
    
	public void setLabelTextColor(int labelTextColor) {
		this.labelTextColor = labelTextColor;
	}

	int contentTextColor = 0;
	public void setContextColor(int contentColor){
		this.contentTextColor = contentColor;
	}
	private void addItem(ListOption item, boolean showLink)
    {
    	if(inflater == null)
    	{	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		itemParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            itemParams.setMargins(0,0,0,0);
    	}
    	// Inflated without a parent, so the layout params are supplied when the row is added.
    	itemView = inflater.inflate(R.layout.widget_label_textview, null);
    	TextView labelView = (TextView) itemView.findViewById(R.id.widget_label_tv_label);
    	TextView contentView = (TextView) itemView.findViewById(R.id.widget_label_tv_content);
    	ImageView linke = (ImageView) itemView.findViewById(R.id.widget_label_tv_linke);
    	if(!showLink || !this.linkEnabled)
    		linke.setVisibility(View.GONE);
    	// The label's tag holds iconRes and the row's tag holds the option code, so code holding a
    	// row can tell which option it shows.
    	labelView.setTag(item.iconRes);
    	
    	// A color of 0 keeps the color from the layout.
    	if (labelTextColor != 0){
    		labelView.setTextColor(labelTextColor);
    	}
    	if (contentTextColor != 0){
        	contentView.setTextColor(contentTextColor);
    	}
    	
    	itemView.setTag(item.code);
		labelView.setText(item.text);
		if (item.subText != null && !StringUtils.isEmptySafe(item.subText))
		{
			// An iconRes of 1 routes subText through FaceHelper.setDefaultText instead of plain
			// setText.
			if (item.iconRes == 1)
			{
				FaceHelper.setDefaultText(contentView, item.subText);
			}
			else
			{
				contentView.setText(item.subText);
			}
		}
		else
		{
			// A null or empty subText shows the placeholder string instead.
			contentView.setText(R.string.user_info_detail_empty);
		}
        
        addView(itemView, itemParams);
    }
   
}
