/*
 * A vertical container that keeps named LabelInput fields in inputs, in insertion order, and
 * collects all their values in one pass. getInputContentList asks each field for getTextValue, so
 * every type reports a string in its own format.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.torleto.client.uiBase.ScreenAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

public class LabelInputGroup extends LinearLayout {

    private Context context;
 
    private int labelMaxLength = 6;
    private int inputMaxLength = 0;
    /**
     * Keys are field names; LinkedHashMap keeps insertion order, which getInputContentList carries
     * into its result.
     */
    LinkedHashMap<String, LabelInput> inputs = new LinkedHashMap<String, LabelInput>(3);
    
    public LabelInputGroup(Context context) {
        super(context);
        this.context = context;
        this.setOrientation(LinearLayout.VERTICAL);
        
        // Only the code constructor calls init; when inflated from XML, the background and padding
        // come from the attributes.
        init();
    }

    public LabelInputGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setOrientation(LinearLayout.VERTICAL);
    }

    void init(){
    	this.setBackgroundColor(Color.WHITE);
    	int padding = ScreenAdapter.dpToPxInt(4);
    	this.setPadding(padding, 0, padding, 0);
    }
    
    public void setLabelMaxLength(int labelMaxLength) {
        this.labelMaxLength = labelMaxLength;
    }

    public void setInputMaxLength(int inputMaxLength) {
        this.inputMaxLength = inputMaxLength;
    }
    
    public LinkedHashMap<String, String> getInputContentList(){
    	// Null entries are skipped; a field's value can itself be null for types whose
    	// getTextValue returns null.
    	LinkedHashMap<String, String> inputList = new LinkedHashMap<String, String>(inputs.size());
    	for(Map.Entry<String, LabelInput> items : inputs.entrySet()){
    		if(items.getValue() == null)
    			continue;
    		inputList.put(items.getKey(), items.getValue().getTextValue());
    	}
    	return inputList;
    }
}
