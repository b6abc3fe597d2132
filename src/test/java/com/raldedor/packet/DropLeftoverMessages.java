package com.raldedor.packet;

import android.os.Looper;
import android.view.ViewRootImpl;
import android.view.WindowManagerGlobal;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Robolectric drops the main looper's messages when a test ends, but the ended test's threads may
 * still post one (an image load's answer) before the next test sets up; the set-up ran it, and the
 * frame it asked for, for a screen of the ended test with no application yet (a chat's keyboard
 * watcher, or a text's measure, then failed). A new process has neither: the next test's set-up
 * drops the main looper's messages (only the main looper's: a background looper may be busy then)
 * and takes the ended test's windows off the screen, so that a frame asked for later draws none.
 */
public class DropLeftoverMessages implements TestEnvironmentLifecyclePlugin {

    private static final Set<ViewRootImpl> windows = Collections.newSetFromMap(new WeakHashMap<>());

    /** Notes the windows that show now (AppDriver, as it runs the app). */
    static void noteWindows() {
        try {
            Field roots = field(WindowManagerGlobal.class, "mRoots");
            List<?> shown;
            synchronized (field(WindowManagerGlobal.class, "mLock").get(WindowManagerGlobal.getInstance())) {
                shown = new ArrayList<>((List<?>) roots.get(WindowManagerGlobal.getInstance()));
            }
            synchronized (windows) {
                for (Object root : shown) {
                    windows.add((ViewRootImpl) root);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onSetupApplicationState() {
        if (Looper.getMainLooper() != null) {
            Shadow.<ShadowPausedMessageQueue>extract(Looper.getMainLooper().getQueue()).reset();
        }
        try {
            Field added = field(ViewRootImpl.class, "mAdded");
            synchronized (windows) {
                for (ViewRootImpl root : windows) {
                    added.setBoolean(root, false);   // its traversals end at once
                }
                windows.clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
