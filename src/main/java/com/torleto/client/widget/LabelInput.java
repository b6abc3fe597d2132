/*
 * Builds a labelled form field whose content is inflated by setType. setType must run before any
 * method that touches labelView, inputEdit or the checkboxes. Each type picks a layout and an
 * input behaviour: plain and multi-line text are edited in place, date and time open a picker
 * through showSelector, location and no-keyboard fields pass taps to the DataCallBack with
 * inputKey, and the sex type uses two mutually exclusive checkboxes. getTextValue and setText turn
 * each type's state into a string and back, so callers read and fill every field the same way.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.client.tools.DateTimePicker;
import com.torleto.client.tools.DialogHelper;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.platform.events.IntEventCallback;

public class LabelInput extends LinearLayout {

    private Context context;

    public LabelInput(Context context) {
        super(context);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
    }

    public LabelInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
    }

    LayoutInflater inflater = null;
    View contentView = null;
    TextView labelView = null;
    EditText inputEdit = null;
    Button deleteButton = null;
    TextView allowNumberView = null;
    
    CheckBox womanCheck = null;
    CheckBox manCheck = null;
    
    String inputKey = null;
    
    public LinearLayout sexLayout = null;

    /**
     * Receives the field's inputKey, a flag and a payload; location and no-keyboard fields pass
     * flag 0 and null data.
     */
    public static interface DataCallBack {
        public void onResult(String key, int flag, Object data);
    }

    /**
     * Number of characters allowed; 0 or less means no limit and no counter updates.
     */
    protected int maxLength = 0;
    int type = 0;
    boolean showDivider = true;
    /**
     * Records that applyLengthLimit installed a LengthFilter, so a later call with no limit
     * replaces the filters only once.
     */
    boolean lengthFilterActive = false;
    /**
     * When true, the multi-text field shows deleteButton while it is focused and not empty; when
     * false, the button's visibility is left alone.
     */
    boolean showClearButton = false;

    public final static int TYPE_DEFAULT = 0;
    public final static int TYPE_DATE = 1;
    public final static int TYPE_TIME = 2;
    public final static int TYPE_LOCATION = 3;
    public final static int TYPE_MULTI_TEXT = 4;
    public final static int TYPE_SEX = 5;
    public final static int TYPE_NO_KEYBOARD = 6;

    public void setInputKey(String key) {
        this.inputKey = key;
    }
    
    DataCallBack dataCallBack = null;

    public void setDataCallBack(DataCallBack dataCallBack) {
        this.dataCallBack = dataCallBack;
    }

    /**
     * Stores the type first, so later getters and setters branch on it, then inflates the matching
     * layout into this view; unknown values store the type but inflate nothing.
     */
    public void setType(int type) {
        this.type = type;
        switch (type) {
            case TYPE_DEFAULT:
                initDefault();
                break;
            case TYPE_DATE:
            case TYPE_TIME:
                initPicker();
                break;
            case TYPE_LOCATION:
                initLocation();
                break;
            case TYPE_MULTI_TEXT:
            	initMultiText();
            	break;
            case TYPE_SEX:
            	initSex();
            	break;
            case TYPE_NO_KEYBOARD:
            	initNoKeyboard();
            	break;
        }
    }

    public Editable getText() {
        return inputEdit.getText();
    }

    public String getTextValue(){
    	// Sex fields return "2" when the woman box is checked, "1" for man, "0" for neither, and
    	// null before initSex has run.
    	if(type == TYPE_SEX)
    	{
    		if(womanCheck == null || manCheck == null)
    			return null;
    		if(womanCheck.isChecked())
    			return "2";
    		if(manCheck.isChecked())
    			return "1";
    		return "0";
    	}
    	
    	if(type == TYPE_LOCATION)
    	{
    		// Location fields keep their value in the label's tag, set by setText; a missing tag
    		// reads as an empty string.
    		return labelView.getTag() == null ? "" : labelView.getTag().toString();
    	}
    	
    	if(inputEdit != null)
		     return inputEdit.getText().toString().trim();
    	return null;
    }
    
    public int getTextLength(){
    	// Needs inputEdit, so it applies only to types that inflate an edit field.
    	return inputEdit.getText().length();
    }
    
    
    public void setInputGravity(int gravity){
    	// Sex fields align the checkbox row; every other type aligns the edit text when there is
    	// one.
    	if(type == TYPE_SEX)
    	{
    		if(sexLayout != null)
    			sexLayout.setGravity(gravity);
    	}
    	else 
    	if(inputEdit != null)
    		inputEdit.setGravity(gravity);
    }
 
    
    private void initDefault() {
        inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.widget_label_input_default, this);
        labelView = (TextView) contentView.findViewById(R.id.widget_label_input_main_label);
        inputEdit = (EditText) contentView.findViewById(R.id.widget_label_input_main_input);
        deleteButton = (Button) contentView.findViewById(R.id.widget_label_input_del_img);
    }

    private void initPicker() {
        inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.widget_label_input_default, this);
        labelView = (TextView) contentView.findViewById(R.id.widget_label_input_main_label);
        inputEdit = (EditText) contentView.findViewById(R.id.widget_label_input_main_input);
        // Returning true consumes every touch, so the edit never handles touches itself; only
        // ACTION_DOWN opens the picker.
        inputEdit.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    showSelector();
                }
                return true;
            }
        });

        // Opens the picker on every focus change, both when focus is gained and when it is lost.
        inputEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                showSelector();
            }
        });
    }

    void initLocation() {
        inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.widget_label_input_location, this);
        labelView = (TextView) contentView.findViewById(R.id.widget_label_input_main_label);
        View layout = contentView.findViewById(R.id.widget_label_input_main);
        // A tap anywhere on the row is passed to the caller as flag 0 with null data.
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dataCallBack != null){
                    dataCallBack.onResult(inputKey, 0, null);
                }
            }
        });
    }
    
    void initMultiText(){
        inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.widget_label_input_multi_text, this);
        labelView = (TextView) contentView.findViewById(R.id.widget_label_input_main_label);
        inputEdit = (EditText) contentView.findViewById(R.id.widget_label_input_main_input);
        deleteButton = (Button) contentView.findViewById(R.id.widget_label_input_del_img);
        allowNumberView = (TextView) contentView.findViewById(R.id.widget_label_input_main_input_allownumber);

        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button tracks focus and non-empty text only when showClearButton is
                // set.
                if (showClearButton){
                    if(inputEdit.isFocused() && inputEdit.getText().length() > 0){
                        deleteButton.setVisibility(VISIBLE);
                    }else{
                        deleteButton.setVisibility(INVISIBLE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(maxLength > 0){
                    // Uses the text as it was before the edit: with maxLength 10 and "abc" before
                    // typing, the counter shows 7.
                    allowNumberView.setText((maxLength - s.length()) + "");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }
    
    /**
     * Checking one box unchecks the other; unchecking does nothing, so both can be unchecked,
     * which getTextValue reports as "0".
     */
    CompoundButton.OnCheckedChangeListener sexCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(!isChecked)
				return;
			if(buttonView.getId() == R.id.widget_label_input_sex_woman)
			{	manCheck.setChecked(false);
			}
			else if(buttonView.getId() == R.id.widget_label_input_sex_man)
				womanCheck.setChecked(false);
		}
	};
	private void initSex() {
		inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.widget_label_input_sex, this);
        labelView = (TextView) contentView.findViewById(R.id.widget_label_input_main_label);
        sexLayout = (LinearLayout) contentView.findViewById(R.id.widget_label_input_sex_layout);
        womanCheck = (CheckBox) contentView.findViewById(R.id.widget_label_input_sex_woman);
        manCheck = (CheckBox) contentView.findViewById(R.id.widget_label_input_sex_man);
        
        womanCheck.setOnCheckedChangeListener(sexCheckListener);
        manCheck.setOnCheckedChangeListener(sexCheckListener);
    }
	
	private void initNoKeyboard() {
		// initDefault inflates the default layout first, so inputEdit exists before it is made
		// read-only.
		initDefault();        
        inflater = LayoutInflater.from(context);
        // TYPE_NULL, a hidden cursor and no key listener together stop typing; the touch handler
        // below also consumes every event.
        inputEdit.setInputType(InputType.TYPE_NULL);
        inputEdit.setCursorVisible(false);
        inputEdit.setKeyListener(null);
        inputEdit.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                	if(dataCallBack != null)
                	    dataCallBack.onResult(inputKey, 0, null);
                }
                return true;
            }
        });
    }

    void showSelector() {
        IntEventCallback listener = new IntEventCallback() {
            @Override
            public void onIntEvent(int flag, Object data) {
                // Null data is ignored. Flag 1 carries the chosen value, which is written with
                // setText; any other flag with data shows the date or time minimum tip.
                if (data != null) {
                    if (flag == 1) {
                        setText(data.toString());
                    }
                    else{
                        if(type == TYPE_DATE) {
                            DialogHelper.showTipById(getContext(), R.string.edit_select_data_min);
                        }else {
                            DialogHelper.showTipById(getContext(), R.string.edit_select_time_min);
                        }
                    }
                }
            }
        };
        if (type == TYPE_DATE) {
            DateTimePicker.showDatePicker(getContext(), getText().toString(), listener, true);
        } else if (type == TYPE_TIME) {
            DateTimePicker.showTimePicker(getContext(), getText().toString(), listener, true);
        }
    }

    public void setInputDataType(int type) {
        // Takes android.text.InputType constants and replaces the type set by the layout or by
        // initNoKeyboard.
        inputEdit.setInputType(type);
    }

    public void setLabelMaxLength(int labelMaxLength) {
        // Location layouts and fields not yet inflated keep their label width.
        if (labelView == null || type == TYPE_LOCATION) {
            return;
        }
        // Fixes the label width in pixels, computed by ScreenAdapter.textWidthPx from
        // labelMaxLength and the label's paint.
        int textWidth = ScreenAdapter.textWidthPx(labelMaxLength, labelView.getPaint());
        labelView.getLayoutParams().width = textWidth;
    }
    
    void applyLengthLimit(){
    	if(maxLength > 0)
    	{
    		lengthFilterActive = true;
    		// Replaces any existing filters with a single LengthFilter.
    		inputEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
            if (allowNumberView != null){
            	String content = getText().toString();
            	if (content != null && content.length() > 0) {
                    // Shows the characters left, e.g. 20 − 5 = 15; abs keeps the value
                    // non-negative when text set before the filter is longer, e.g. 25 characters
                    // shows 5.
                    allowNumberView.setText(String.valueOf(Math.abs(maxLength - content.length())));
                }else{
                    allowNumberView.setText(String.valueOf(maxLength));
                }
            }
    	}
    	else if(lengthFilterActive)
    	{
    		lengthFilterActive = false;
    		// When the limit is removed after being active, the filters are replaced by AllCaps
    		// alone.
    		inputEdit.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
    	}
    }

    public void setButtomDivide(boolean visible) {
        if (contentView != null) {
            // The divider lives in the inflated layout, so it only changes once setType has run.
            View line = contentView.findViewById(R.id.widget_label_input_line);
            line.setVisibility(visible ? VISIBLE : GONE);
            
        }
        this.showDivider = visible;
    }

    public void setLabel(int resId) {
        labelView.setText(resId);
    }

    public void setLabel(String label) {
        if (label == null) label = "";
        labelView.setText(label);
    }

    public void setHint(int hintId) {
        // A non-positive id clears the hint.
        if (hintId > 0) {
            inputEdit.setHint(hintId);
        } else {
            inputEdit.setHint("");
        }
    }

    public void setHint(String hint) {
        if (hint == null) hint = "";
        inputEdit.setHint(hint);
    }

    public String getHint() {
        return inputEdit.getHint().toString();
    }

    public void setText(String text) {
    	if (text == null) 
    		text = "";
    	
    	if(type == TYPE_SEX)
    	{
    		// Only "1" and "2" change the checkboxes, and sexCheckListener unchecks the other box;
    		// any other value leaves both as they are.
    		if("1".equals(text))
    			manCheck.setChecked(true);
    		if("2".equals(text))
    			womanCheck.setChecked(true);
    	}
    	else if(type == TYPE_LOCATION)
    	{
    		labelView.setTag(text);
    	}
    	else{	inputEdit.setText(text);
        	// Moves the cursor to the end, then reapplies the length limit so the counter matches
        	// the new text.
        	inputEdit.setSelection(text.length());
        	applyLengthLimit();
    	}
        
    }
}
