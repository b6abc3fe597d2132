/*
 * Counts started activities to tell whether the app is in the foreground. It suspends the
 * online-duration session when the count falls to zero and resumes it on the next start. On that
 * return from the background, if a user is logged in and the call manager is ready, it also
 * reopens the call view in a new task. The counter and the background flag are static, so
 * isForeground reads the same state that the lifecycle callbacks update.
 */
package com.torleto.client.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.torleto.client.constant.UserSession;
import com.torleto.client.platform.p2pCall.CallManager;
import com.torleto.client.uiBase.IntentFactory;
import com.torleto.client.uiBase.ViewNavigator;
import com.torleto.client.uiBase.ViewType;
import com.torleto.platform.PlatformContext;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Number of activities between onActivityStarted and onActivityStopped; any value above zero
     * counts as foreground.
     */
    private static int startedCount = 0;
    /**
     * Set when the count falls to zero, so only the next start is treated as a return from the
     * background and the resume work runs once.
     */
    private static boolean wasBackgrounded = false;

    public static boolean isForeground() {
        return startedCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        if (wasBackgrounded) {
            if (PlatformContext.onlineDuration != null)
                PlatformContext.onlineDuration.resumeSession();
            // A user id above zero counts as logged in, and getOrCreate(false) must return a
            // manager whose ready flag is set before the call view opens.
            if (UserSession.userId > 0 && null != CallManager.getOrCreate(false)) {
                if (CallManager.getOrCreate(false).ready) {
                    Intent intent = IntentFactory.emptyUserInfoIntent();
                    // The view is started from the application context rather than an activity, so
                    // the intent needs FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ViewNavigator.getInstance().startView(ViewType.ACallChating, PlatformContext.getApplication(), intent);
                }
            }
            wasBackgrounded = false;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        if (startedCount == 0) {
            wasBackgrounded = true;
        }
        // Uses <= rather than ==, so a count that has gone below zero still suspends the session.
        if (startedCount <= 0) {
            if (PlatformContext.onlineDuration != null)
                PlatformContext.onlineDuration.suspendSession();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
