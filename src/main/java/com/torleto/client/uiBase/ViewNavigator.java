/*
 * Abstract page navigator reached through a static instance that a subclass must assign;
 * getInstance returns null until then. startView and startViewForResult build the Intent with the
 * subclass's createViewIntent and launch it, and a null context does nothing. startClassForResult
 * launches a class directly, creating an Intent when none is given.
 */
package com.torleto.client.uiBase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torleto.client.uiBase.activity.EntityActivity;

public abstract class ViewNavigator {

    protected static Object instance;

    protected ViewNavigator() {
    }

    public static ViewNavigator getInstance() {
        // The cast fails if the stored object is not a ViewNavigator.
        return (ViewNavigator)instance;
    }

    public abstract int getViewCode(ViewType type);

    public void startView(ViewType type, Context context, Intent params) {
        if (context != null) {
            Intent intent = createViewIntent(type, context, params);
            context.startActivity(intent);
        }
    }

    public void startViewForResult(ViewType type, Activity context, Intent intent, int reqCode) {
        if (context != null) {
            // The caller's intent is replaced by whatever createViewIntent returns before
            // launching.
            intent = createViewIntent(type, context, intent);
            context.startActivityForResult(intent, reqCode);
        }
    }

    public void startClassForResult(Class cls, Activity activity, Intent intent, int reqCode) {
        if (activity != null) {
            if (intent == null)
                intent = new Intent();
            intent.setClass(activity, cls);
            activity.startActivityForResult(intent, reqCode);
        }
    }

    public abstract Intent createViewIntent(ViewType viewType, Context activity, Intent intent);

    public abstract int getViewLayoutId(ViewType viewType);

    public abstract Object createEntityView(ViewType viewType, EntityActivity activity, Intent extra);
}
