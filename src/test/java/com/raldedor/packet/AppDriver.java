package com.raldedor.packet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * Drives the app as a user's phone would under Robolectric: starts the backend stand-in, launches
 * the manifest's LAUNCHER activity, runs the main looper while background work goes on, and starts
 * the activities the app asks for (Robolectric only records them), handing results back.
 */
public final class AppDriver {

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    public final Backend backend;

    private AppDriver(Backend backend) {
        this.backend = backend;
    }

    /** The backend stand-in (started once per JVM) and the launcher activity. */
    public static AppDriver launch() {
        return launch(Backend.get());
    }

    public static AppDriver launch(Backend backend) {
        freshProcess();
        unsubscribeEarlierScreens();
        AppDriver d = new AppDriver(backend);
        preparePhone();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> ri = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(RuntimeEnvironment.getApplication(), ri.get(0).activityInfo.name);
        d.start(main, -1);
        return d;
    }

    /**
     * The phone the app runs on: the runtime permissions granted, and a service the app binds connects
     * under a component name, as on a phone (Robolectric's default is none, which Umeng push's channel
     * can't take). Called before the app does anything in a test.
     */
    public static void preparePhone() {
        grantPermissions();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), "BoundService"), null);
        // and unbinding reports no disconnection (a phone reports one only when the service dies; Umeng's
        // channel unbinds again on each, which never ends under Robolectric's default)
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        idleEventPoster();
    }

    /** The phone's user has granted the runtime permissions that the manifest asks for. */
    public static void grantPermissions() {
        try {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            String[] perms = RuntimeEnvironment.getApplication().getPackageManager()
                    .getPackageInfo(pkg, android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts an activity the way the system would for the given intent. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            idleBounded();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            stack.add(new Entry(c, requestCode));
            c.setup().visible();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity for " + intent, e);
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> cls) {
        Activity a = top();
        return cls.isInstance(a) ? (T) a : null;
    }

    /** Runs the app for about ms of its clock (background threads run in real time meanwhile). */
    public void run(long ms) {
        runUntil(() -> false, ms);
    }

    /**
     * The app's own login has ended: its threads (named BSL and BSLOK) are done and the main looper
     * holds no event of it, so its last step (which closes a database opened before the login) is
     * done before a tap.
     */
    public static boolean loginSettled() {
        return shadowOf(android.os.Looper.getMainLooper()).isIdle()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("BSL"));
    }

    /**
     * Runs the app until the condition holds; false when ms of the app's clock passed first and then,
     * the clock held there, what the app's background threads had begun (a request, the IM's thread)
     * still had a few seconds of real time to end in, as a slower phone would give it.
     */
    public boolean waitUntil(BooleanSupplier done, long ms) {
        if (runUntil(done, ms)) {
            return true;
        }
        for (int i = 0; i < 150; i++) {   // 3 s of rests
            step();
            if (done.getAsBoolean()) {
                return true;
            }
            rest();
        }
        step();
        return done.getAsBoolean();
    }

    private boolean runUntil(BooleanSupplier done, long ms) {
        for (long t = 0; t <= ms; t += 50) {
            step();
            if (done.getAsBoolean()) {
                return true;
            }
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(50));
            idleBounded();
            rest();
        }
        step();
        return done.getAsBoolean();
    }

    /** 20 ms of real time, in which the app's background threads go on. */
    private static void rest() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits for an activity of the class on top of the stack. */
    public <T extends Activity> T waitFor(Class<T> cls, long ms) {
        waitUntil(() -> top(cls) != null, ms);
        return top(cls);
    }

    /**
     * Runs the main looper's due tasks, at most a bounded number: a view that asks for a layout in
     * every layout would otherwise keep Robolectric's idle() from returning.
     */
    private static void idleBounded() {
        org.robolectric.shadows.ShadowPausedLooper looper =
                (org.robolectric.shadows.ShadowPausedLooper) shadowOf(android.os.Looper.getMainLooper());
        for (int i = 0; i < 500 && !looper.isIdle(); i++) {
            try {
                looper.runOneTask();
            } catch (NullPointerException e) {
                if (!boundWithoutName(e)) {
                    throw e;
                }
            }
        }
    }

    /**
     * A service bound while Robolectric had no component name to connect it under (Umeng push's threads
     * bind its channel whenever they run, also between a test's end and the next one's application):
     * the library can't take a connection without one, and that connection is dropped.
     */
    private static boolean boundWithoutName(NullPointerException e) {
        for (StackTraceElement el : e.getStackTrace()) {
            if (el.getClassName().endsWith("ShadowInstrumentation") && el.getMethodName().startsWith("lambda$bindService")) {
                return true;
            }
        }
        return false;
    }

    private void step() {
        idleBounded();
        DropLeftoverMessages.noteWindows();
        // activities that finished leave the stack; a result goes back to the one below
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            Activity a = e.controller.get();
            if (a.isFinishing() || a.isDestroyed()) {
                stack.remove(i);
                ShadowActivity sa = shadowOf(a);
                if (e.requestCode >= 0 && i > 0) {
                    Activity below = stack.get(i - 1).controller.get();
                    shadowOf(below).receiveResult(a.getIntent(), sa.getResultCode(), parcelled(sa.getResultIntent()));
                }
                if (!a.isDestroyed()) {
                    e.controller.pause().stop().destroy();
                }
                if (i - 1 >= 0 && i - 1 == stack.size() - 1) {
                    stack.get(i - 1).controller.resume();
                }
            }
        }
        // activities the app asked for, in the order it asked (Robolectric hands the latest first)
        Activity top = top();
        List<ShadowActivity.IntentForResult> asked = new ArrayList<>();
        for (ShadowActivity.IntentForResult r; top != null && (r = shadowOf(top).getNextStartedActivityForResult()) != null; ) {
            asked.add(0, r);
        }
        for (ShadowActivity.IntentForResult next : asked) {
            Intent in = next.intent;
            if (in.getComponent() == null) {
                List<ResolveInfo> ri = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(in, 0);
                if (ri.isEmpty()) {
                    continue;   // not an app screen (browser, settings, installer ...)
                }
                in.setClassName(RuntimeEnvironment.getApplication(), ri.get(0).activityInfo.name);
            } else if (!in.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                continue;
            }
            stack.get(stack.size() - 1).controller.pause().stop();
            start(in, next.requestCode);
        }
    }

    /** The dialog on top of the screen, if one shows. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** What the screen shows: the top activity's views and a showing dialog's, one line each. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        if (a != null) {
            sb.append("=== ").append(a.getClass().getName()).append('\n');
            dump(a.getWindow().getDecorView(), 0, sb);
        }
        Dialog d = dialog();
        if (d != null) {
            sb.append("=== dialog ").append(d.getClass().getName()).append('\n');
            dump(d.getWindow().getDecorView(), 0, sb);
        }
        return sb.toString();
    }

    /** All the texts that show, for checks. */
    public String texts() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        if (a != null) {
            collect(a.getWindow().getDecorView(), sb);
        }
        Dialog d = dialog();
        if (d != null) {
            collect(d.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    private static void dump(View v, int depth, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        sb.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Exception ignored) {
                // an id made in code
            }
        }
        sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v instanceof TextView) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        sb.append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), depth + 1, sb);
            }
        }
    }

    /** Draws the screen (the top activity, and a showing dialog over it) into a PNG. */
    public File screenshot(File out) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            canvas.save();
            canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }

    /**
     * What a new start of the app's process has in memory: the user stored on this phone (this
     * test's disk), or none; nothing from an earlier test in this JVM.
     */
    public static void freshProcess() {
        com.torleto.client.model.user.ExtendedUserDetail stored = com.torleto.client.storage.ClientUserManager.load(null);
        boolean storedUser = stored != null && !stored.speakerEnabled;
        long inMemory = com.torleto.client.constant.UserSession.userId;
        if (inMemory > 0 && (!storedUser || stored.userId != inMemory)) {
            // work that an earlier test left running in the background finishes under its own
            // session first (with no user in memory its requests would be refused and the app
            // would log in again)
            Backend b = Backend.get();
            for (int i = 0, seen = -1; i < 25 && seen != b.requests.size(); i++) {
                seen = b.requests.size();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        if (storedUser) {
            com.torleto.client.constant.UserSession.saveUserInfo(stored);
        } else {
            com.torleto.client.constant.UserSession.clearSession(false);
        }
        com.torleto.client.api.ClientSession.checked = false;
        // and no main tab chosen yet, and no screen started yet
        try {
            java.lang.reflect.Field tab = com.torleto.client.ui.MainTabUI.class.getDeclaredField("currentTabIndex");
            tab.setAccessible(true);
            tab.setInt(null, -1);
            // nor the settings read once a process (-1: not read yet)
            for (String f : new String[]{"cachedSettingX", "cachedSettingY", "cachedSettingL", "cachedSettingM"}) {
                java.lang.reflect.Field setting = com.torleto.platform.PlatformContext.class.getDeclaredField(f);
                setting.setAccessible(true);
                setting.setInt(null, -1);
            }
            for (String f : new String[]{"cachedSlot0", "cachedSlot1", "cachedSlot2"}) {
                java.lang.reflect.Field setting = com.torleto.client.constant.AppController.class.getDeclaredField(f);
                setting.setAccessible(true);
                setting.setInt(null, -1);
            }
            java.lang.reflect.Field started = com.torleto.client.platform.ActivityTracker.class.getDeclaredField("startedCount");
            started.setAccessible(true);
            started.setInt(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user leaves the app with the Home key: the screen on top stops (those below are stopped already). */
    public void home() {
        Activity a = top();
        if (a != null && !a.isFinishing()) {
            stack.get(stack.size() - 1).controller.pause().stop();
        }
    }

    /**
     * The event bus's main-thread poster is idle with nothing queued when its trigger message is gone, as
     * in a new process: Robolectric empties the main looper between tests, and a trigger dropped there left
     * the poster marked active for good, so no later test got a main-thread event.
     */
    private static void idleEventPoster() {
        try {
            Object bus = com.torleto.platform.events.piping.EventBus.getDefault();
            java.lang.reflect.Field f = bus.getClass().getDeclaredField("mainPoster");
            f.setAccessible(true);
            Object poster = f.get(bus);
            java.lang.reflect.Field queueField = poster.getClass().getDeclaredField("queue");
            queueField.setAccessible(true);
            Object queue = queueField.get(poster);
            java.lang.reflect.Method poll = queue.getClass().getDeclaredMethod("poll");
            poll.setAccessible(true);
            java.lang.reflect.Field active = poster.getClass().getDeclaredField("handlerActive");
            active.setAccessible(true);
            synchronized (poster) {
                if (active.getBoolean(poster) && !((android.os.Handler) poster).hasMessages(0)) {
                    while (poll.invoke(queue) != null) {
                        // an earlier test's events end with its process
                    }
                    active.setBoolean(poster, false);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only screens subscribe to the event bus: at a new start none of an earlier one's (an earlier test's
     * screens stay open, and a login screen left there would answer a WeChat sign-in a second time).
     */
    private static void unsubscribeEarlierScreens() {
        try {
            Object bus = com.torleto.platform.events.piping.EventBus.getDefault();
            java.lang.reflect.Field f = bus.getClass().getDeclaredField("subscriptions");
            f.setAccessible(true);
            synchronized (bus) {
                ((java.util.Map<?, ?>) f.get(bus)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper's due tasks (a bounded number), as run() does, before any screen is started. */
    public static void idle() {
        idleBounded();
    }

    /**
     * A result as a phone hands it across: a parcelled copy, so the two screens don't share its lists
     * (an intent that Robolectric can't parcel goes as it is).
     */
    static Intent parcelled(Intent result) {
        if (result == null) {
            return null;
        }
        android.os.Parcel p = android.os.Parcel.obtain();
        try {
            result.writeToParcel(p, 0);
            p.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(p);
        } catch (RuntimeException e) {
            return result;
        } finally {
            p.recycle();
        }
    }
}
