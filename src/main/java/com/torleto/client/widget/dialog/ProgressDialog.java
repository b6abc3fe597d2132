/*
 * Shows a modal progress dialog that uses either an indeterminate spinner (mode 0) or a round
 * progress bar (modes 1 to 3), and can switch to a completion view through showResult. The
 * constructor inflates the layout, keeps the child views and centers the window, and onCreate
 * later installs that layout as the dialog content. A local cancelable flag and a private cancel
 * listener decide how the back key behaves: a non-cancelable dialog reports back presses to the
 * listener instead of closing. The completed flag is cleared on each show and set by showResult.
 */
package com.torleto.client.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.raldedor.packet.R;
import com.torleto.client.widget.ComplateView;
import com.torleto.client.widget.RoundProgressBar;
import com.torleto.platform.events.ResultCallback;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;

/**
 * 模态进度条
 */

public class ProgressDialog extends Dialog
{
    /**
     * Kept so the layout can be inflated from the same context that the dialog was built with.
     */
    private Context context;
    private Window window = null;
    private Object owner = null;
    private TextView titleView = null;
    private LinearLayout contentView = null;
    private ComplateView complateView;
    private DialogInterface.OnCancelListener cancelListener = null;
    private RoundProgressBar roundProgressBar;
    private ProgressBar progressBar;
    /**
     * 0 selects the spinner and 1, 2 or 3 select the round bar; the progress setters ignore all
     * calls while this is 0.
     */
    private int mode = 0;
    /**
     * Mirrors the value last passed to setCancelable, because onKeyDown and setOnCancelListener
     * need to read it.
     */
    private boolean cancelable = true;
    /**
     * Cleared by show and set by showResult, so isCompleted tells whether the current showing has
     * reached a result.
     */
    private boolean completed = false;

    public ProgressDialog(Context context)
    {
        super(context, R.style.dialogs_base);
        this.context = context;
        window = getWindow();
        if (contentView == null && this.context != null)
        {
            contentView = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.dialogs_progress, null);
            complateView = contentView.findViewById(R.id.dialogs_progress_complate);//完成视图
            roundProgressBar = contentView.findViewById(R.id.dialogs_progress_parent);//圆环进度条
            progressBar = contentView.findViewById(R.id.dialogs_progress_ico);//菊花预加载
            titleView = contentView.findViewById(R.id.dialogs_progress_text);//文本文字
        }
        // Runs here because the window already exists once the Dialog constructor returns.
        centerWindow();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event)
    {
        //防止返回键
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Only the first key-down event is handled, so holding the back key does not fire the
            // listener again for each repeat.
            if (event.getRepeatCount() == 0)
            {
                if (!cancelable)
                {
                    // The listener is called directly here because setCancelable(false) removed it
                    // from the base dialog, so the dialog stays open while the caller still hears
                    // about the press.
                    if (cancelListener != null)
                    {
                        cancelListener.onCancel(this);
                    }
                    return true;
                }
            }
        }
        // Cancelable dialogs, repeated events and all other keys fall through to the default
        // handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setCancelable(boolean flag)
    {
        //防止setCancelable从外部激活返回按钮
        cancelable = flag;
        if (!cancelable)
        {
            // Detaches the base listener so that a back press cannot both cancel the dialog and
            // call the listener; from here on, onKeyDown is the only path that calls it.
            super.setOnCancelListener(null);
        }
        super.setCancelable(flag);
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener)
    {
        // Registered with the base dialog only while cancelable, but always stored locally so that
        // onKeyDown can still call it.
        if (cancelable)
        {
            super.setOnCancelListener(listener);
        }
        //设置自定义监听器
        cancelListener = listener;
    }


    /**
     * 设置最大进度
     */
    public void setMaxProgress(int maxProgress)
    {
        if (mode == 0)
        {
            return;
        }
        // A zero or negative maximum becomes 100; for example, setMaxProgress(-5) makes the round
        // bar count to 100.
        if (maxProgress <= 0)
        {
            maxProgress = 100;
        }
        roundProgressBar.setMaxCount(maxProgress);

    }

    /**
     * 设置进度
     */
    public void setProgress(int _index, int progress)
    {
        if (mode == 0)
        {
            return;
        }
        roundProgressBar.setIndexAndProgress(_index, progress);
    }

    public void setMode(int mode)
    {
        this.mode = mode;
        // The visibility swap is posted to the content view's queue and runs later on the UI
        // thread, while the round bar's model is updated at once.
        contentView.post(updateModeRunnable);
        roundProgressBar.setModel(mode);
    }

    @Override
    public void cancel()
    {
        //自动设置可取消，自动处理complate UI
        setCancelable(true);
        complateView.setVisibility(View.GONE);
        super.cancel();
    }

    public void showResult(ResultCallback result)
    {
        //显示操作结果，UI上。
        completed = true;
        complateView.setVisibility(View.VISIBLE);
        // Hides whichever indicator the current mode shows, so only the completion view stays
        // visible.
        if (mode == 0)
        {
            progressBar.setVisibility(View.GONE);
        }
        else
        {
            roundProgressBar.setVisibility(View.GONE);
        }
        complateView.start(result);
    }

    public boolean isCompleted()
    {
        return completed;
    }

    public void dismiss()
    {
        super.dismiss();
    }

    public void hide()
    {
        //隐藏窗口
        super.hide();
    }

    public void show()
    {
        //显示窗口
        try
        {
            // Reset before showing, so a dialog reused after showResult reports not completed
            // until the next result.
            completed = false;
            super.show();
        }
        catch (Exception e)
        {
            //不响应其他errors
            AppLogs.logException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //初始化Dialog，无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(contentView);
    }

    public void setTitle(final CharSequence title)
    {
        //设置标题
        if (contentView != null)
        {
            Looper looper = Looper.getMainLooper();
            // Compares thread ids to tell whether the caller is on the main thread, where the view
            // can be changed directly.
            if (looper.getThread().getId() == Thread.currentThread().getId())
            {
                if (title != null)
                {
                    titleView.setText(title.toString());
                    titleView.setVisibility(View.VISIBLE);
                }
                else
                {
                    // A null title clears the text and hides the view, so the layout takes no
                    // space for it.
                    titleView.setText("");
                    titleView.setVisibility(View.GONE);
                }
            }
            else
            {
                // Off the main thread, the same update is posted to the content view so it runs on
                // the UI thread.
                contentView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (title != null)
                        {
                            titleView.setText(title.toString());
                            titleView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            titleView.setText("");
                            titleView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Resolves the resource id to a string and reuses the CharSequence overload, including its
     * thread handling.
     */
    public void setTitle(final int title_)
    {
        if (contentView != null)
        {
            setTitle(UiUtils.getString(title_));
        }
    }

    /**
     * 设置窗口居中
     */
    public void centerWindow()
    {
        WindowManager.LayoutParams params = window.getAttributes();
        // Full opacity and centered gravity are written back through setWindowParams.
        params.alpha = 1.0f;
        params.gravity = Gravity.CENTER;
        setWindowParams(params);
    }

    public void setWindowParams(WindowManager.LayoutParams params)
    {
        window.setAttributes(params);
    }


    /**
     * Runs through contentView.post from setMode; mode values other than 0 to 3 leave both
     * indicators as they are.
     */
    Runnable updateModeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            switch (mode)
            {
                case 0:
                    roundProgressBar.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case 1:
                case 2:
                case 3:
                    roundProgressBar.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    break;
            }
        }
    };
}
