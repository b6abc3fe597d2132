/*
 * Hosts one page chosen by the "ViewType" string extra. The name is resolved through
 * ViewType.valueOfDefault, and ViewNavigator supplies the container mode and creates the
 * controller. A controller that is a BaseUiView is tagged, shown and bound. New intents, resume,
 * pause and stop are forwarded to that controller before the framework call, each in its own try,
 * so a failing page cannot skip the super call. A finish listener receives -888 when the page
 * closes, from finish or, if finish did not complete, from onDestroy.
 */
package com.torleto.client.uiBase.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.torleto.client.tools.StatusBarUtils;
import com.torleto.client.uiBase.BaseUiView;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.UiUtils;
import com.torleto.platform.ui.PageView;

/***
 * 按ViewType承载页面视图的Activity
 */

public class EntityActivity extends  BaseActivity {
    private Object controller = null;
    /**
     * Set by finish so that onDestroy does not send -888 a second time.
     */
    private boolean finished = false;
    private IntEventCallback finishListener = null;
    FrameLayout container = null;
    public ViewType viewType = ViewType.NONE;
    /**
     * Mode 1 wraps pages in a FrameLayout, and mode 2 sets the page as the root with
     * fitsSystemWindows. Any other value passes views straight to the framework.
     */
    private int containerMode = 0;

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreateCompat(bundle, false, true);

        String entityName = getIntent().getStringExtra("ViewType");
        viewType = ViewType.valueOfDefault(entityName);

        containerMode = ViewNavigator.getInstance().getViewCode(viewType);
        if (containerMode != 0) {
            StatusBarUtils.applyDefaultStatusBar(this);
        }

        // The container must exist before initController runs, because setContentView in mode 1
        // adds views to it.
        setupContainer();
        controller = ViewNavigator.getInstance().createEntityView(viewType, this, getIntent());

        initController();
    }

    private void setupContainer() {//容器模式：本页面为容器
        if (containerMode == 1) {
            container = new FrameLayout(this);
            container.setBackgroundColor(UiUtils.getColor(ViewNavigator.getInstance().getViewLayoutId(viewType)));
            // -1 is MATCH_PARENT for both width and height.
            container.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

            setFitsSystemWindows(container, true);
            super.setContentView(container);
        }
    }

    private void showPage(PageView page) {
        if (containerMode == 1 || containerMode == 2) {
            if (page != null) {
                applyDefaultBackground(page);
            }
        }

        setContentView(page.getContainer());
    }

    @Override
    public void setContentView(View view) {
        switch (containerMode) {
            case 1://容器模式：本页面为容器
                // Mode 1 clears the container first, so only the latest view shows, and a null
                // view leaves it empty. The other modes ignore a null view.
                container.removeAllViews();
                if (view != null) {
                    container.addView(view);
                }
                break;
            case 2://根布局模式
                if (view != null) {
                    setFitsSystemWindows(view, true);
                    super.setContentView(view);
                }
                break;
            default:
                if (view != null) {
                    super.setContentView(view);
                }
                break;
        }
    }

    private void initController() {
        try {
            if (controller != null && controller instanceof BaseUiView) {
                BaseUiView baseUi = (BaseUiView)controller;

                baseUi.setPageTag(viewType.name());
                showPage(baseUi);

                // Data is bound with a null argument, only after the page has been set as content.
                baseUi.bindData(null);
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
    }

    public Object getController() {
        return controller == null ? null : controller;
    }

    @Override
    protected void onDestroy() {
        try {
            if (!finished && finishListener != null) {
                // Reached when the activity is destroyed without finish completing. If finish's
                // listener call threw, finished stayed false, and the listener is called again
                // here.
                this.finishListener.onIntEvent(-888, null);
            }
        } catch (Exception e) {
            try {
                AppLogs.logException(e);
            } catch (Exception e2) {
                AppLogs.logException(e2);
            }
        }
        super.onDestroy();
        System.gc();
    }

    @Override
    public void finish() {
        try {
            if (finishListener != null) {
                finishListener.onIntEvent(-888, null);
            }
            finished = true;
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        super.finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // getIntent() still returns the launch Intent, because onNewIntent does not replace
            // it. Only the controller receives the new one.
            if (controller != null && controller instanceof BaseUiView) {
                ((BaseUiView)controller).setLaunchIntent(intent);
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        try {
            // The controller resumes before super.onResume, so BaseActivity reports to
            // AnalyticsHelper after the page has resumed. onPause and onStop forward in the same
            // order.
            if (controller != null && controller instanceof BaseUiView) {
                ((BaseUiView)controller).resume();
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        try {
            if (controller != null && controller instanceof BaseUiView) {
                ((BaseUiView)controller).pause();
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        try {
            if (controller != null && controller instanceof BaseUiView) {
                ((BaseUiView)controller).stop();
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }
        super.onStop();
    }
}
