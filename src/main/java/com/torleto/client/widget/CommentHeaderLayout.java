/*
 * Inflates a header with a title and two toggles, one for showing the main item and one for sort
 * order, and reports each toggle to a listener. On a click the handler first flips the state
 * field. It then fires event 0 with showMainStatus or event 1 with sortModel, passing the new
 * value, and finally updates the colour, icon or text. setSortModel and setShowMainStatus only
 * change the stored flag, and the views catch up on the next click.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;

import com.raldedor.packet.R;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.tools.UiUtils;

public class CommentHeaderLayout extends FrameLayout{
	TextView titleText;
	TextView mainText;
	TextView sortText;
	ImageView sortIcon;
	Context context;
	IntEventCallback listener = null;
	/**
	 * true shows the new-first icon and label, and false shows the old-first ones.
	 */
	boolean sortModel = true;
	boolean showMainStatus = false;
	public CommentHeaderLayout(Context context){
		super(context);
        initView(context, null, 0);		
	}

	public CommentHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
	}

	public CommentHeaderLayout(Context context, AttributeSet attrs,
			int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
	}

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        View root = View.inflate(context, R.layout.widget_comment_header_layout, this);
        this.titleText = (TextView)root.findViewById(R.id.widget_header_title);
        this.mainText = (TextView)root.findViewById(R.id.widget_show_main);
        this.sortText = (TextView)root.findViewById(R.id.widget_header_sort_text);
        this.sortIcon = (ImageView)root.findViewById(R.id.widget_header_sort_ico);
    }
    
    /**
     * Resolves the id through UiUtils.getString before setting the title.
     */
    public void setTitle(@IdRes int id){
    	this.setTitle(UiUtils.getString(id));
    }

    public void setTitle(String text){
        this.titleText.setText(text);
    }
    
    public void setSortModel(boolean isSort){
    	this.sortModel = isSort;
    }
    
    public boolean getSortModel(){
    	return this.sortModel;
    }

    public void setShowMainStatus(boolean showStatus){
    	this.showMainStatus = showStatus;
    }
    
    public boolean getShowMainStatus(){
    	return this.showMainStatus;
    }
    
    /**
     * Click handlers are attached only while no listener is set, so repeated calls just swap the
     * listener. The handler reads the field at click time, so the latest listener receives the
     * events. Passing null silences events and lets the next call attach the handlers again.
     */
    public void setListener(final IntEventCallback listener){
        if(this.listener == null){
        	OnClickListener onClickListener = new OnClickListener(){
                @Override
                public void onClick(View v){
                	switch(v.getId()){
                	case R.id.widget_show_main:
                		// Event 0 carries the state after the flip; the text turns pink when on
                		// and light gray when off.
                		showMainStatus = !showMainStatus;
                        if(CommentHeaderLayout.this.listener != null)
                        	CommentHeaderLayout.this.listener.onIntEvent(0, showMainStatus);
                        mainText.setTextColor(UiUtils.getColor(CommentHeaderLayout.this.showMainStatus ? R.color.DCPinkColor : R.color.DCLightGrayColor));
                        break;
                	case R.id.widget_header_sort_text:
                    // The text and the icon share one case, so tapping either flips the order.
                    case R.id.widget_header_sort_ico:
                    	sortModel = !sortModel;
                        if(CommentHeaderLayout.this.listener != null)
                        	CommentHeaderLayout.this.listener.onIntEvent(1, sortModel);
                        
                        if(sortModel){
                        	sortIcon.setImageResource(R.drawable.ico_inverted);
                        	sortText.setText(R.string.new_sort);
                        }
                        else{
                        	sortIcon.setImageResource(R.drawable.ico_sequence);
                        	sortText.setText(R.string.old_sort);
                        }                        
                        break;
                	}
                }
            };
            this.mainText.setOnClickListener(onClickListener);
            this.sortText.setOnClickListener(onClickListener);
            this.sortIcon.setOnClickListener(onClickListener);
        }
        this.listener = listener;
    }
}
