/*
 * Base activity that hides the title bar before the framework's onCreate runs. It then ensures the
 * screen size, marks itself as created and pushes itself onto ActivityStackBase. onCreate and
 * onCreateCompat run the same steps, and subclasses that need other flags call onCreateCompat
 * instead of super.onCreate. Resume and pause are reported to AnalyticsHelper, and finishDelayed
 * closes the activity later on the UI thread.
 */
package com.torleto.client.uiBase.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.torleto.client.constant.ActivityStackBase;
import com.torleto.client.tools.AnalyticsHelper;
import com.torleto.client.uiBase.ScreenAdapter;
import com.torleto.jtycore.R;
import com.torleto.platform.enums.ActivityStatus;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.ui.SuperActivity;

import java.util.Timer;
import java.util.TimerTask;

/***
 * Activity的基类定义
 */
public class BaseActivity extends SuperActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SuperActivity.hideTitleBar(this);
        super.onCreate(savedInstanceState);

        initActivity(savedInstanceState, false, false);
    }

    /**
     * Calls SuperActivity.onCreate directly and skips BaseActivity.onCreate, so initActivity runs
     * only once, with the caller's flags.
     */
    public void onCreateCompat(Bundle savedInstanceState, boolean withoutSlidingClose, boolean replaceSlidingBack) {
        SuperActivity.hideTitleBar(this);
        super.onCreate(savedInstanceState);

        initActivity(savedInstanceState, withoutSlidingClose, replaceSlidingBack);
    }

    void initActivity(Bundle savedInstanceState, boolean withoutSlidingClose, boolean replaceSlidingBack) {
        this.ready = withoutSlidingClose;

        ScreenAdapter.ensureScreenSize();

        this.status = ActivityStatus.Create;
        ActivityStackBase.getInstance().push(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsHelper.onForeground(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        AnalyticsHelper.onBackground(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Re-initialises ScreenAdapter with this activity on each configuration change, whereas
        // creation only calls ensureScreenSize.
        ScreenAdapter.init(this);
    }

    public void SetActivityBackBound(View mainView) {
        setBackground(R.drawable.main_activity_bg, mainView);
    }

    public void setBackground(final int resId, View mainView) {
        // With no view given, the resource is set as the window background.
        if (mainView == null) {
            getWindow().setBackgroundDrawableResource(resId);
        } else {
            mainView.setBackgroundResource(resId);
        }
    }

    /**
     * 立即或延时关闭本窗口
     */
    public void finishDelayed(final long delayMills) {
        // If a handler exists, the finish is posted to it. Otherwise a Timer thread waits and
        // hands finish back to the UI thread through runOnUiThread. A negative delay makes
        // Timer.schedule throw IllegalArgumentException, which is caught and logged.
        try {
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, delayMills);

            } else {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                }, delayMills);
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
    }
}
