package com.raldedor.packet;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep on a plain background thread waits, as on a phone, until the app's clock (which
 * the test moves) has passed. Robolectric's moved the clock for every thread at once, so an app thread
 * that polls (a paused chat's face animation, the IM's send check, a code's countdown) ran the clock
 * ahead of the test: a voice message held 3 s came out 10 to 20 s long on a two-core host. On the
 * main thread, and on a thread with a looper (which a test may idle, waiting for it), sleep moves the
 * clock as before. A thread still asleep when the next test sets the clock back ends there, as it
 * would with its process, so that it neither holds one of the app's few task threads nor goes on
 * with an earlier test's work in the next one.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowBackgroundSleep extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long ms) {
        if (Looper.myLooper() != null) {
            ShadowPausedSystemClock.sleep(ms);
            return;
        }
        long start = SystemClock.uptimeMillis();
        boolean interrupted = false;
        for (long now = start; now < start + ms; now = SystemClock.uptimeMillis()) {
            if (now < start) {
                // the clock set back is the next test's: this thread's process has ended
                Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> { });
                throw new ThreadDeath();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
