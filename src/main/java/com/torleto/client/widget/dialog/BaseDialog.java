/*
 * A Dialog subclass that keeps its host context and window from construction, carries an arbitrary
 * tag and content object through chainable setters, and tracks its own visible state with a flag
 * that show, cancel and dismiss update.
 */
package com.torleto.client.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.torleto.jtycore.R;

public class BaseDialog extends Dialog {
    protected Window window = null;
    protected Context context;
    protected Object tag = null;
    protected Object content;

    /**
     * Set after super.show() succeeds and cleared before cancel or dismiss reach the superclass,
     * so isShowingState reports the last call made on this object rather than asking the window.
     */
    boolean showing = false;
    public boolean closeOnTouch = true;
    protected boolean cancelable = true;

    /**
     * Applies the dialogs_base style and keeps the window from getWindow so setWindowParams can
     * change its attributes later.
     */
    public BaseDialog(Context context) {
        super(context,R.style.dialogs_base);
        this.context=context;
        window = getWindow();
    }
    public BaseDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        window = getWindow();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    public void disableCancel(boolean mode){
        cancelable = false;
    }
    public Object getTag(){
        return tag;
    }
    public Object getContent(){
        return content;
    }
    /**
     * Returns this so setTag and setContent can be chained.
     */
    public BaseDialog setTag(Object value){
        tag = value;
        return this;
    }
    public BaseDialog setContent(Object value){
        content=value;
        return this;
    }
    public Context getHostContext(){
        return context;
    }

    public void setWindowParams(WindowManager.LayoutParams params) {
        window.setAttributes(params);
    }

    @Override
    public void show() {
        super.show();
        showing=true;
    }

    @Override
    public void cancel() {
        showing=false;
        super.cancel();
    }

    @Override
    public void dismiss() {
        showing = false;
        super.dismiss();
    }

    public boolean isShowingState () {return showing;
    }
}
