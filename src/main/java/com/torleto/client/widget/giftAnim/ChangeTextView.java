package com.torleto.client.widget.giftAnim;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The running count of a gift barrage row ("x3"); the row keeps the shown number in the view's tag
 * and sets the text as it counts up.
 */
public class ChangeTextView extends AppCompatTextView {
    public ChangeTextView(Context context) {
        super(context);
    }

    public ChangeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChangeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
