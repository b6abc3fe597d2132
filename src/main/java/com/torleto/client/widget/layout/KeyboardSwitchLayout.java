/*
 * Coordinates the soft keyboard with a panel held in this layout, so the panel can take the
 * keyboard's place at the same height. A global layout listener registered in the constructor
 * measures the keyboard from the window's visible frame. It stores that height, resizes every
 * child to it, and reports changes to a KeyboardStateListener and the switch callback.
 * bindActivity must run before the keyboard is shown or hidden, because it supplies the window and
 * the InputMethodManager those calls use. Touches on the bound EditText and showKeyboard both call
 * the callback's onStart and put the window back into resize mode.
 */
package com.torleto.client.widget.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.raldedor.packet.R;
import com.torleto.client.callback.ActionCallback;
import com.torleto.client.config.AppSettings;
import com.torleto.client.tools.StatusBarUtils;
import com.torleto.client.uiBase.ScreenAdapter;

public class KeyboardSwitchLayout extends FrameLayout
{
    /**
     * Last visibility computed by the layout watcher; an event counts as a change when the new
     * result differs from this value.
     */
    private boolean keyboardShown = false;
    /**
     * Last height that passed the one-fifth-of-screen test; unlike currentKeyboardHeight, it is
     * kept after the keyboard hides.
     */
    private int keyboardHeight = 0;
    private KeyboardStateListener keyboardListener;
    /**
     * Set by hideKeyboard so that the next hide event is reported as user-initiated and skips
     * switchCallback.onStop; it is cleared once that event has been handled.
     */
    private boolean hiddenByUser = false;
    private InputMethodManager inputMethodManager = null;

    private Activity activity;

    private EditText bindEditText;

    private VisibilityListener layoutVisibilityListener;

    public KeyboardSwitchLayout(Context context)
    {
        this(context, null);
    }

    public KeyboardSwitchLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }


    public KeyboardSwitchLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        layoutListener = new KeyboardLayoutWatcher();
        // The watcher stays registered for the life of the view, so keyboard changes are tracked
        // from the first layout pass onward.
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void bindActivity(Activity activity)
    {
        this.activity = activity;
        inputMethodManager = (InputMethodManager) this.activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        // ALWAYS_HIDDEN keeps the keyboard closed when the window opens, and ADJUST_RESIZE shrinks
        // the window so that its visible frame shows the keyboard's height.
        this.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    ActionCallback switchCallback;

    public void setSwitchCallback(ActionCallback switchCallback)
    {
        this.switchCallback = switchCallback;
    }

    public void applySoftInputMode(boolean isBindShow)
    {
        // Resize mode while the keyboard is in use; ADJUST_NOTHING otherwise, so the window keeps
        // its size while the panel fills the keyboard's space.
        if (isBindShow)
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        else
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    private int currentKeyboardHeight = 0;

    public int getCurrentKeyboardHeight()
    {
        return currentKeyboardHeight;
    }


    public void resetLayoutHeight() {
        // Only while no keyboard height is measured, sizes the children to the last stored
        // keyboard height, so the panel opens as tall as the keyboard was.
        if (currentKeyboardHeight <= 0) {
            resizeChildren();
        }
    }

    /**
     * True while onClickListener runs from showKeyboard's posted task.
     */
    private boolean notifyingStart = false;

    //显示键盘
    public void showKeyboard()
    {

        if (bindEditText == null)
            return;


        bindEditText.requestFocus();
        // Read now: a showKeyboard call made from inside onStart sees notifyingStart as true, so
        // its own posted task will not call onStart a second time.
        final boolean notifyStart = !notifyingStart;
        // Posted so that showSoftInput runs on the EditText's queue after the focus request.
        bindEditText.post(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(bindEditText, 0);
                if (onClickListener != null && notifyStart) {
                    notifyingStart = true;
                    try {
                        onClickListener.onClick(bindEditText);
                    } finally {
                        notifyingStart = false;
                    }
                }

                applySoftInputMode(true);
            }
        });
    }

    public EditText getBindEditText()
    {
        return bindEditText;
    }

    public void bindEditText(EditText _edittext)
    {
        attachEditText(_edittext, false);
    }

    //绑定编辑框
    public void attachEditText(EditText _edittext, boolean isShowKeyBoard)
    {
        if (_edittext == null)
            return;

        bindEditText = _edittext;
        // An Integer tag under this key suppresses the initial onStart; the tag is then
        // overwritten with Boolean true, so a later attach of the same field no longer sees an
        // Integer unless one is set again.
        Object obj = bindEditText.getTag(R.id.activity_root_view_id);
        if (obj != null && obj instanceof Integer) {
            isShowKeyBoard = false;
        }
        bindEditText.setTag(R.id.activity_root_view_id, true);


        // Replaces any touch listener already set on the field.
        bindEditText.setOnTouchListener(touchListener);


        // onStart fires here only when the caller asked for it and a callback is set.
        if (isShowKeyBoard && switchCallback != null)
            switchCallback.onStart();
    }

    View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (switchCallback != null)
                switchCallback.onStart();
        }
    };


    OnTouchListener touchListener = new OnTouchListener()
    {
        @Override
        public boolean onTouch(final View v, MotionEvent event)
        {
            // When a tap is released, the code waits 200 ms, then signals onStart and returns to
            // resize mode, so the keyboard that the tap opens resizes the window.
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (onClickListener != null)
                            onClickListener.onClick(bindEditText);

                        applySoftInputMode(true);
                    }
                }, 200);
            }
            // Returning false leaves the touch to the EditText itself, so focus and cursor
            // placement still happen.
            return false;
        }
    };

    public void hideKeyboard()
    {
        if (bindEditText != null) {
            // Setting ADJUST_NOTHING first keeps the window size fixed while the keyboard goes
            // away.
            applySoftInputMode(false);
            inputMethodManager.hideSoftInputFromWindow(bindEditText.getApplicationWindowToken(), 0);
            hiddenByUser = true;
        }
    }

    /**
     * Acts only on changes. A shown keyboard with a new height resizes the children. A hide that
     * did not come from hideKeyboard calls switchCallback.onStop, because on hide IsHeightChange
     * carries hiddenByUser. Every change then reaches keyboardListener.
     */
    void notifyKeyboardState(boolean isChanged, boolean isShow, boolean IsHeightChange, int height)
    {
        if (!isChanged)
            return;

        if (isShow) {
            if (IsHeightChange) {
                resizeChildren();
            }
        } else if (!IsHeightChange)
        {
            if (switchCallback != null)
                switchCallback.onStop();
        }

        if (keyboardListener != null)
            keyboardListener.onKeyboardStateChanged(isShow, hiddenByUser, height); //输入法显示或隐藏输入法
    }


    KeyboardLayoutWatcher layoutListener = null;

    private class KeyboardLayoutWatcher implements ViewTreeObserver.OnGlobalLayoutListener
    {
        /**
         * Screen height is read once, at its first positive value, and reused for every later
         * layout pass.
         */
        int cacheScreenH = 0;
        Rect r = new Rect();

        private int getScreenHeight()
        {
            if (cacheScreenH > 0)
                return cacheScreenH;
            cacheScreenH = ScreenAdapter.getScreenSize().height;
            return cacheScreenH;
        }

        @Override
        public void onGlobalLayout()
        {
            KeyboardSwitchLayout.this.getWindowVisibleDisplayFrame(r);
            boolean IsHeightChange = false;

            int screenHeight = getScreenHeight();
            // height of the screen area below the visible window frame
            int visibleHeight = screenHeight - r.bottom;
            // The keyboard counts as shown when the strip below the frame exceeds a fifth of the
            // screen. For example, a 1920 px screen with r.bottom 1100 gives 820 > 384, while a
            // 120 px strip stays below the limit.
            boolean keyboardVisible = Math.abs(visibleHeight) > screenHeight / 5;
            if (keyboardVisible)
                keyboardHeight = visibleHeight;

            boolean isShow = keyboardVisible;
            boolean isChanged = keyboardShown != isShow;
            keyboardShown = isShow;

            if (keyboardShown) {

                // Persisted so that resizeChildren can reuse the height when no keyboard is open.
                if (visibleHeight > 0)
                    AppSettings.putInt("SysKeyboardHeight", visibleHeight);
                int h = visibleHeight;

                // A new height alone, with the keyboard still shown, is also reported as a change
                // and resizes the children.
                if (currentKeyboardHeight != h) {
                    currentKeyboardHeight = h;
                    isChanged = true;
                    IsHeightChange = true;
                }

                notifyKeyboardState(isChanged, isShow, IsHeightChange, visibleHeight);
            } else {
                currentKeyboardHeight = 0;

                notifyKeyboardState(isChanged, isShow, hiddenByUser, 0);
                // Cleared after the hide event so that the following hide is judged afresh.
                hiddenByUser = false;
            }

        }
    }

    private void resizeChildren()
    {
        int height = getCurrentKeyboardHeight();
        // Heights of 200 px or less, including 0 when no keyboard is open, fall back to the stored
        // keyboard height or to 270 dp.
        if (height <= 200)
            height = AppSettings.getInt("SysKeyboardHeight", ScreenAdapter.dpToPxInt(270));

        // Every child must already have layout params, because only their height is changed here.
        for(int i = 0; i<this.getChildCount(); i++) {
			ViewGroup.LayoutParams lp = this.getChildAt(i).getLayoutParams();
            lp.height = height;
            this.getChildAt(i).setLayoutParams(lp);
		}
    }

    public void setLayoutVisibilityListener(VisibilityListener listener) {
        this.layoutVisibilityListener = listener;
    }

    public void setKeyboardListener(KeyboardStateListener listener)
    {
        this.keyboardListener = listener;
    }

    public KeyboardStateListener getKeyboardListener()
    {
        return keyboardListener;
    }

    public boolean isKeyboardShown()
    {
        return keyboardShown;
    }

    public boolean isKeyboardVisible()
    {
        // Also true when this layout itself is visible and taller than a fifth of the screen, that
        // is, when the panel occupies the keyboard's space.
        return keyboardShown || (getVisibility() == View.VISIBLE && ScreenAdapter.screenHeight > 0 && getHeight() > ScreenAdapter.screenHeight / 5);
    }

    public int getKeyboardHeight()
    {
        return keyboardHeight;
    }

    public interface KeyboardStateListener
    {
        public void onKeyboardStateChanged(boolean isShown, boolean byUser, int height);
    }

    public interface VisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    /**
     * @return 软键盘高度（已减去导航栏高度）
     */
    private int getSupportSoftInputHeight() {
        Rect r = new Rect();
        //获取屏幕的可见区高度
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        int screenHeight = activity.getWindow().getDecorView().getRootView().getHeight();
        int softInputHeight = screenHeight - r.bottom;

        if (Build.VERSION.SDK_INT >= 20) {
            // 减去导航栏高度
            softInputHeight = softInputHeight - StatusBarUtils.getNavBarHeight(activity);
        }

        if (softInputHeight > 0) {
            AppSettings.putInt("SysKeyBoardHeight", softInputHeight);
        }

        return softInputHeight;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The listener hears every visibility change made through this method, including the one
        // from hideChildren.
        if (layoutVisibilityListener != null) {
            layoutVisibilityListener.onVisibilityChanged(visibility);
        }
    }

    /**
     * Sets every child to GONE, and also this layout when self is true.
     */
    public void hideChildren(boolean self) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).setVisibility(View.GONE);
        }
        if (self) {
            setVisibility(View.GONE);
        }
    }
}
