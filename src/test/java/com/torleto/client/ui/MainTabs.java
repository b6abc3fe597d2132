package com.torleto.client.ui;

import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.AppDriver;

/** The main tabs after a signed-in start, for the main-tab part's tests. */
public final class MainTabs {
    public final AppDriver app;
    public final MainTabUI main;
    public final JSONObject me;

    private MainTabs(AppDriver app, MainTabUI main, JSONObject me) {
        this.app = app;
        this.main = main;
        this.me = me;
    }

    /** A man signed in; the launcher opens the main tabs. */
    public static MainTabs open() {
        return open(Accounts.signedIn());
    }

    public static MainTabs open(JSONObject me) {
        settle();
        // a new process has no tab chosen yet, whatever tests without forget() left
        MainTabUI.currentTabIndex = -1;
        AppDriver app = AppDriver.launch();
        // the splash waits its seconds on the app's clock, which runs faster here
        for (int i = 0; i < 100 && !(app.top() instanceof MainTabUI && ((MainTabUI) app.top()).bottomMenu != null); i++) {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(150));
            app.run(0);
        }
        if (!app.waitUntil(() -> app.top() instanceof MainTabUI && ((MainTabUI) app.top()).bottomMenu != null, 10000)) {
            throw new AssertionError("no main tabs: " + app.top() + " " + app.backend.requests + "\n" + app.screen());
        }
        MainTabs tabs = new MainTabs(app, (MainTabUI) app.top(), me);
        // the start settles: the lists load, the permission requests come and go, and its own login ends
        tabs.settle(2500);
        app.waitUntil(AppDriver::loginSettled, 10000);
        return tabs;
    }

    /**
     * What the app keeps in memory outlives a test (one sandbox for all): the next test starts as
     * a new process would, with no user in memory and no tab chosen yet.
     */
    public static void forget() {
        com.torleto.client.constant.UserSession.clearSession(false);
        MainTabUI.currentTabIndex = -1;
        com.torleto.platform.libs.SessionCache.resetClients();
        com.torleto.client.task.dispatch.TaskDispatcher.destroy();
        com.torleto.client.platform.PlatformManager.release();
        try {
            // the location client is bound to the application of the test that made it
            java.lang.reflect.Field f = com.torleto.client.platform.location.LocationTracker.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The showing dialog of that class, or null. */
    public static <T extends android.app.Dialog> T shown(Class<T> cls) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (cls.isInstance(d) && d.isShowing()) {
                return cls.cast(d);
            }
        }
        return null;
    }

    /**
     * Waits until the backend saw no new request for a moment: the sign-in's own tasks are done
     * before the next start (they would find the start's fresh process without a session).
     */
    static void settle() {
        backend.Backend b = backend.Backend.get();
        for (int quiet = 0, last = -1, i = 0; quiet < 4 && i < 200; i++) {
            int n;
            synchronized (b.requests) {
                n = b.requests.size();
            }
            quiet = n == last ? quiet + 1 : 0;
            last = n;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs the app until the backend saw no new request for a few steps of the app's clock (what a
     * tap asked for has come and shown), at most ms.
     */
    public void settle(long ms) {
        int[] seen = {-1, 0};
        app.waitUntil(() -> {
            int n;
            synchronized (app.backend.requests) {
                n = app.backend.requests.size();
            }
            seen[1] = n == seen[0] ? seen[1] + 1 : 0;
            seen[0] = n;
            return seen[1] >= 14;
        }, ms);
    }

    /** Taps the bottom bar's tab. */
    public void select(int index) {
        click(main, "widgettview_tabbuttombar_" + index);
    }

    /** Taps the view of that id name in the activity (or the view) and lets the app run. */
    public void click(Object where, String idName) {
        View v = find(where, idName);
        if (v == null) {
            throw new AssertionError("no view " + idName + " in\n" + app.screen());
        }
        v.performClick();
        settle(1500);
    }

    /** Taps the shown text (or the clickable view around it) on the top screen or a showing dialog. */
    public void clickText(String text) {
        android.app.Dialog d = AppDriver.dialog();
        View v = d != null ? withText(d.getWindow().getDecorView(), text) : null;
        if (v == null) {
            v = withText(app.top().getWindow().getDecorView(), text);
        }
        if (v == null) {
            throw new AssertionError("no text " + text + " in\n" + app.screen());
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        settle(1500);
    }

    /** The shown texts under the view of that id name, one a line. */
    public String texts(String idName) {
        return texts(main, idName);
    }

    /** The same in another screen (an activity or a view). */
    public String texts(Object where, String idName) {
        StringBuilder sb = new StringBuilder();
        collect(find(where, idName), sb);
        return sb.toString();
    }

    static void collect(View v, StringBuilder sb) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0) {
            sb.append(((android.widget.TextView) v).getText()).append('\n');
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    static View withText(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = withText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the view and hands back the screen it asks for (the intent), before the phone starts
     * it; null when it asks for none.
     */
    public android.content.Intent tapForScreen(View v) {
        v.performClick();
        android.content.Intent started = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        if (started == null) {
            started = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return started;
    }

    public View find(Object where, String idName) {
        int id = main.getResources().getIdentifier(idName, "id", main.getPackageName());
        return where instanceof View ? ((View) where).findViewById(id) : ((android.app.Activity) where).findViewById(id);
    }
}
