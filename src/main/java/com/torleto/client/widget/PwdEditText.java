/*
 * Wraps an EditText for password entry with a clear button and a button that shows or hides the
 * text. inputMode chooses numeric (1) or text (2) password input; the show/hide button switches
 * between the password and visible-password variants of that mode and moves the cursor to the end.
 * A text watcher shows the clear button only while the field holds text. The constructor does not
 * call setInputType, so the field keeps the input type from its layout until setInputType is
 * called.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raldedor.packet.R;

public class PwdEditText extends RelativeLayout{
    private ImageView visibilityToggle, clearButton;
    private EditText inputEdit;
    private Context ctx;
    /**
     * Starts false, so the first tap on the show/hide button switches to visible text.
     */
    boolean passwordVisible = false;
    /**
     * Defaults to 1 without changing the EditText; the show/hide handler reads it to choose the
     * variant.
     */
    private int inputMode = 1;

    public PwdEditText(Context c) {
        // Both shorter constructors pass through to the three-argument one, so every path inflates
        // the layout and binds the listeners.
        this(c, null);
    }

    public PwdEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PwdEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ctx = context;
        // Must come before setupListeners, which attaches listeners to the views found here.
        bindViews();
        setupListeners();
    }

    private void bindViews() {
        // Inflates into this layout as the root, so the found views are children of this widget.
        View rootView = LayoutInflater.from(ctx).inflate(R.layout.widget_pwd_edittext, this);

        inputEdit = (EditText) rootView.findViewById(R.id.widget_edit);
        clearButton = (ImageView) rootView.findViewById(R.id.widget_edit_delete);
        visibilityToggle = (ImageView) rootView.findViewById(R.id.iv_open_edit);
    }

    public void setInputType(int type) {
        inputMode = type;
        // A value other than 1 or 2 is stored but leaves the EditText's input type unchanged; the
        // show/hide button then changes only its icon and the flag.
        switch (inputMode) {
            case 1:
                inputEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                break;
            case 2:
                inputEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
        }
    }

    public void setEditHint(int hintResId) {
        inputEdit.setHint(hintResId);
    }

    public void setEditLength(int length) {
        // setFilters replaces every existing filter with this one length limit.
        InputFilter[] maxLengthFilter = new InputFilter[]{
                new InputFilter.LengthFilter(length)
        };
        inputEdit.setFilters(maxLengthFilter);
    }

    public void setSelection(int start) {
        inputEdit.setSelection(start);
    }

    public String getEditText() {
        // Leading and trailing whitespace is removed, so a value of only spaces comes back as an
        // empty string.
        return inputEdit.getText().toString().trim();
    }

    private void setupListeners() {
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The watcher below would also hide the button on empty text; the explicit call
                // hides it directly.
                inputEdit.setText("");
                clearButton.setVisibility(INVISIBLE);
            }
        });

        visibilityToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the text again, using the masked password variant that matches inputMode.
                if (passwordVisible) {
                    passwordVisible = false;
                    visibilityToggle.setImageResource(R.drawable.ico_look_input);
                    switch (inputMode) {
                        case 1:
                            inputEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            break;
                        case 2:
                            inputEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            break;
                    }
                    // Puts the cursor after the last character once the input type has changed.
                    Editable text = inputEdit.getText();
                    Selection.setSelection(text, text.length());
                } else {
                    passwordVisible = true;
                    visibilityToggle.setImageResource(R.drawable.ico_look_input_s);
                    switch (inputMode) {
                        case 1:
                            // Mode 1 combines the number class with the text visible-password
                            // variation.
                            inputEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            break;
                        case 2:
                            inputEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            break;
                    }
                    // Same cursor move as in the hide branch, so both directions leave the cursor
                    // at the end.
                    Editable text = inputEdit.getText();
                    Selection.setSelection(text, text.length());
                }
            }
        });

        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks the whole current text, not the changed range, so the clear button
                // follows whether the field holds any text at all.
                if (s == null || "".equals(s.toString())) {
                    clearButton.setVisibility(INVISIBLE);
                } else {
                    clearButton.setVisibility(VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
