/*
 * Base page view that makes the activity getters return the BaseActivity, reports page start and
 * end to analytics under pageTag on resume and pause, and unregisters listeners before running the
 * onDestroy hook. Login checks go through UserSession.requireLogin.
 */
package com.torleto.client.uiBase;

import android.content.Context;

import com.torleto.client.constant.UserSession;
import com.torleto.client.tools.AnalyticsHelper;
import com.torleto.client.uiBase.activity.BaseActivity;
import com.torleto.platform.ui.PageView;
import com.torleto.platform.ui.SuperActivity;

public abstract class BaseUiView extends PageView {
    public BaseUiView(Context context) {
        super(context);
    }

    public BaseUiView(SuperActivity context) {
        super(context);
    }

    /**
     * Empty by default; set it before the page resumes so analytics receives a meaningful tag.
     */
    private String pageTag = "";

    public void setPageTag(String pageTag) {
        this.pageTag = pageTag;
    }

    @Override
    public SuperActivity getActivity() {
        return getBaseActivity();
    }

    public BaseActivity getBaseActivity() {
        // The cast assumes the hosting activity is a BaseActivity.
        return (BaseActivity)super.getActivity();
    }

    @Override
    public void destroy() {
        // Listeners are removed before subclass cleanup runs in onDestroy.
        unregisterListener();
        onDestroy();
    }

    /**
     * 页面销毁时的清理, 由destroy调用.
     */
    public void onDestroy() {
    }

    @Override
    public void pause() {
        super.pause();
        AnalyticsHelper.onPageEnd(pageTag);
    }

    @Override
    public void resume() {
        super.resume();
        AnalyticsHelper.onPageStart(pageTag);
    }

    /**
     * Checks login with permission code 3.
     */
    public boolean isLoginRequired() {
        return checkPermission(3);
    }

    /**
     * Returns false when requireLogin reports that the user is not logged in.
     */
    public boolean checkPermission(int code) {
        if (!UserSession.requireLogin(getBaseActivity(), true, true, code))
            return false;
        return true;
    }
}
