/*
 * A status strip that shows either a loading view or an error view with an optional retry link.
 * The constructors inflate widget_refreshbar and cache the views. setLoadState switches between
 * the two layouts. setTryCallBack shows the retry text and binds it so a tap switches back to
 * loading and calls the listener with 1 and this bar.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldedor.packet.R;
import com.torleto.platform.events.IntEventCallback;

public class MyProcessBar extends LinearLayout {

    private LinearLayout mainLayout;
    private TextView messageText;
    private ProgressBar progressBar;
    private LinearLayout loadLayout;
    private LinearLayout errorLayout;
    public Context context;
    TextView errorText;
    TextView errorTryText;
    private IntEventCallback tryCallback;

    public MyProcessBar(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public MyProcessBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.widget_refreshbar, this, true);
        mainLayout = (LinearLayout) this.findViewById(R.id.widget_refreshbar_main);
        messageText = (TextView) this.mainLayout.findViewById(R.id.widget_refreshbar_text);
        progressBar = (ProgressBar) this.mainLayout.findViewById(R.id.widget_refreshbar_load);
        loadLayout = (LinearLayout) this.findViewById(R.id.widget_refreshbar_load_layout);
        errorLayout = (LinearLayout) this.findViewById(R.id.widget_refreshbar_load_error_layout);
        errorText = (TextView) this.mainLayout.findViewById(R.id.widget_refreshbar_load_error_text);
        errorTryText = (TextView) this.mainLayout.findViewById(R.id.widget_refreshbar_load_error_try);
    }

    public void setTryCallBack(IntEventCallback listener) {
        tryCallback = listener;
        // A null listener removes the click handler and hides the retry text, so the error view
        // shows no retry action.
        if (tryCallback != null) {
            errorTryText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read again at click time. The state switches to loading
                    // before the callback runs, so the callback can call setLoadState(false) if
                    // the retry fails.
                    if (tryCallback != null) {
                        setLoadState(true);
                        tryCallback.onIntEvent(1, MyProcessBar.this);
                    }
                }
            });
            errorTryText.setVisibility(View.VISIBLE);
        } else {
            errorTryText.setOnClickListener(null);
            errorTryText.setVisibility(View.GONE);
        }
    }

    public void setErrorButtonText(int resId) {
        errorTryText.setText(resId);
    }

    public void setErrorButtonText(CharSequence text) {
        errorTryText.setText(text);
    }

    public void setErrorText(int resId) {
        errorText.setText(resId);
    }

    public void setErrorText(CharSequence text) {
        errorText.setText(text);
    }

    public void setText(int resId) {
        messageText.setText(resId);
        onContentChanged();
    }

    public void setText(CharSequence text) {
        messageText.setText(text);
        onContentChanged();
    }

    /**
     * Called after every setText; it does nothing here, and a subclass can override it to react to
     * message changes.
     */
    void onContentChanged() {
    }

    /**
     * Exactly one of the loading and error layouts is visible after each call.
     */
    public void setLoadState(boolean loading) {
        if (loading) {
            loadLayout.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
        } else {
            loadLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies to the whole content, so it hides both the loading and error states at once.
     */
    public void setMainVisibility(int visibility) {
        mainLayout.setVisibility(visibility);
    }
}
