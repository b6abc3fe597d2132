/*
 * Builds a rounded button from an inflated icon-and-text layout and handles its own touches. A
 * touch listener on the root swaps to the pressed icon and text color on ACTION_DOWN and restores
 * the normal ones on ACTION_UP or ACTION_CANCEL. It calls clickListener with event 0 only on
 * ACTION_UP. The icon and color resources are shared by the constructors, setContent, the touch
 * listener and setEnabled, and the enabled field decides whether touches have any effect.
 */
package com.torleto.client.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.Media.GrayscaleUtils;
import com.torleto.platform.tools.UiUtils;

public class FilletButtom extends LinearLayout {

	Context context = null;
	String text = null;
	View rootView;
	ImageView iconView;
	TextView textView;
	int normalIconRes = 0;
	int pressedIconRes= 0;
	int normalTextColorRes = R.color.info_tag_color;
	int pressedTextColorRes=R.color.white;
	
	/**
	 * Gates the touch listener; it is changed through setEnabled.
	 */
	boolean enabled = true;
	public IntEventCallback clickListener = null;
	/**
	 * When true, touches and enable changes leave the root background untouched.
	 */
	boolean keepBackground = false;
	
	public FilletButtom(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	/**
	 * Reads the text (index 2), the normal and pressed icons (0, 1) and the text colors (3, 4)
	 * from the ruond_buttom attributes before initViews, which then shows the text and the normal
	 * icon.
	 */
	public FilletButtom(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
		TypedArray typeArr = context.obtainStyledAttributes(attrs, R.styleable.ruond_buttom);
		CharSequence name = typeArr.getText(2);
		text = name == null ? "" : name.toString();
		normalIconRes = typeArr.getResourceId(0,
				0);
		pressedIconRes = typeArr.getResourceId(1,
				0);
		normalTextColorRes = typeArr.getResourceId(3, R.color.info_tag_color );
		pressedTextColorRes = typeArr.getResourceId(4, R.color.white );
		initViews();
	}

	private void initViews(){
		// Guard so that a second call never inflates the layout twice.
		if (rootView!=null){
			return;
		}
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.widget_fillet_button, this, true);
		// With attachToRoot true, inflate returns this view itself, so the background, gravity and
		// touch listener are set on the button as a whole.
		rootView.setBackgroundResource(R.drawable.fillet_bg);
		((LinearLayout)rootView).setGravity(Gravity.CENTER);
		textView = (TextView) rootView.findViewById(R.id.widget_fillet_button_text);
		iconView = (ImageView) rootView.findViewById(R.id.widget_fillet_button_ico);
		rootView.setOnTouchListener(touchListener);
		setContent(text == null ? "" : text, normalIconRes,pressedIconRes);
	}
	
	/**
	 * Returns true for every event so the button keeps the whole gesture. While disabled it still
	 * consumes events but changes nothing and fires no click.
	 */
	OnTouchListener touchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!enabled){
				return true;
			}
			switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            {
	            	if (!keepBackground)
	            		rootView.setBackgroundResource(R.drawable.fillet_bg);
	            	textView.setTextColor(UiUtils.getColor(pressedTextColorRes));
	            	iconView.setImageResource(pressedIconRes);
	                break;
	            }

	            case MotionEvent.ACTION_CANCEL:
	            case MotionEvent.ACTION_UP:
	            {
	            	if (!keepBackground)
	            		rootView.setBackgroundResource(R.drawable.fillet_bg);
	            	textView.setTextColor(UiUtils.getColor(normalTextColorRes));
	            	iconView.setImageResource(normalIconRes);
	            	// A cancelled gesture restores the look without a click. The click fires on
	            	// any ACTION_UP, wherever the finger is lifted.
	            	if (event.getAction()==MotionEvent.ACTION_UP){
		                if(clickListener!=null){
		                	clickListener.onIntEvent(0, FilletButtom.this);
		                }
	            	}
	                break;
	            }

	            default:
	                break;
	        }
			return true;
		}
	};
	
	/**
	 * Stores the icons as well as showing them, so later touches and setEnabled use the new pair.
	 * The pressed icon appears only on the next ACTION_DOWN.
	 */
	public void setContent(String content,int imgRes,int imgResPressed){
		iconView.setImageResource(imgRes);
		textView.setText(content);
		normalIconRes = imgRes;
		pressedIconRes = imgResPressed;
		text=content;
		
	}
	
	/**
	 * TextView.setTextSize(float) reads the value as sp.
	 */
	public void setTextSize(int sp){
		textView.setTextSize(sp);
	}

	@Override
	public void setEnabled(boolean isEnabled){
		enabled = isEnabled;
		if (enabled){
			if (!keepBackground)
				rootView.setBackgroundResource(R.drawable.fillet_bg);
			iconView.setImageResource(normalIconRes);
		}else{
			if (!keepBackground)
				rootView.setBackgroundResource(R.drawable.fillet_not_bg);
			iconView.setImageDrawable(GrayscaleUtils.grayscaleResource(normalIconRes));
		}
	}

	@Override
	public boolean isEnabled(){
		return enabled;
	}

}
