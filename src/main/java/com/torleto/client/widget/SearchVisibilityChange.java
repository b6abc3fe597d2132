/*
 * Switches a screen between its normal state and its search state. Setters supply the top bar, the
 * search view and a letter index view. setSearchView looks up the search field, a focus-holder
 * input, a right button and a cancel button inside the search view, and wires them. When the
 * search field gains focus, the top bar, right button and letter view are hidden and cancel is
 * shown; cancel restores them and hides the keyboard. setTopBarView and setletterView must be
 * called before either handler fires, because both handlers use those views.
 */
package com.torleto.client.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.raldedor.packet.R;
import com.torleto.client.widget.layout.ListLetterChangeView;

/**
 * 搜索可见状态切换父布局
 */

public class SearchVisibilityChange extends LinearLayout {

    private Activity activity;
    private View topBarView;
    private View searchView;
    private View rightButton;
    private View cancelButton;
    EditText searchFocusInput;
    AutoCompleteTextView searchAutoComplete;
    private ListLetterChangeView letterView;

    /**
     * Records whether the right button was visible when search began, so cancel can restore that
     * state instead of always showing the button.
     */
    boolean rightButtonWasVisible;

    public void setTopBarView(View topBarView) {
        this.topBarView = topBarView;
    }

    public void setSearchView(View searchView) {
        this.searchView = searchView;
        if (this.searchView != null) {
            searchAutoComplete = this.searchView.findViewById(R.id.widgetview_search_autocomplete);
            searchAutoComplete.clearFocus();
            searchFocusInput = this.searchView.findViewById(R.id.widgetview_search_foucs);
            // Giving focus to the separate focus-holder input keeps the search field unfocused at
            // start, so the search state begins only when the field itself gains focus.
            searchFocusInput.requestFocus();
            rightButton = this.searchView.findViewById(R.id.widgetview_search_right_button);
            cancelButton = this.searchView.findViewById(R.id.widgetview_search_cancel);
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Moves focus off the search field. The focus listener ignores focus loss, so
                    // only the steps below restore the normal state.
                    searchFocusInput.requestFocus();
                    //根据情况来显示右边按钮是否显示
                    if (rightButtonWasVisible) {
                        rightButton.setVisibility(View.VISIBLE);
                    } else {
                        rightButton.setVisibility(View.GONE);
                    }
                    cancelButton.setVisibility(View.GONE);
                    topBarView.setVisibility(View.VISIBLE);
                    letterView.setVisibility(View.VISIBLE);
                    letterView.scrollable=true;
                    searchAutoComplete.setText("");
                    hideSoftInput();
                }
            });
            searchAutoComplete.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Only a gain of focus acts; losing focus changes nothing here.
                    if (hasFocus) {
                        if (rightButton.getVisibility() == View.VISIBLE) {
                            rightButtonWasVisible = true;
                        } else {
                            rightButtonWasVisible = false;
                        }
                        rightButton.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.VISIBLE);
                        topBarView.setVisibility(View.GONE);
                        letterView.scrollable=false;
                        letterView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    public void setletterView(ListLetterChangeView letterView) {
        this.letterView = letterView;
    }

    public void hideSoftInput() {

        /*隐藏软键盘*/
        if (activity == null || activity.getWindow().getAttributes().softInputMode !=
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchAutoComplete.getWindowToken(), 0);
        }
    }

    protected SearchVisibilityChange() {
        super(null);
    }

    public SearchVisibilityChange(Context context) {
        this(context, null);
    }

    public SearchVisibilityChange(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }
}
