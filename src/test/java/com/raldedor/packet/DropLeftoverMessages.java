package com.raldedor.packet;

import android.os.Looper;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

/**
 * Robolectric drops the main looper's messages when a test ends, but the ended test's threads may
 * still post one (an image load's answer) before the next test sets up; the set-up ran it, for a
 * screen of the ended test, with no application yet (a chat's keyboard watcher then failed in
 * ShadowDisplay). A new process gets no such message: the next test's set-up drops the main
 * looper's messages too (only the main looper's: a background looper may be busy then).
 */
public class DropLeftoverMessages implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        if (Looper.getMainLooper() != null) {
            Shadow.<ShadowPausedMessageQueue>extract(Looper.getMainLooper().getQueue()).reset();
        }
    }
}
