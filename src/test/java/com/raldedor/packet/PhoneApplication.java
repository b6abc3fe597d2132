package com.raldedor.packet;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.torleto.client.ApplicationBase;
import com.torleto.client.platform.im.ImLoginState;
import com.torleto.client.platform.p2pCall.CallManager;

/**
 * The app's own Application as every test's phone runs it (robolectric.properties): a service the app
 * binds connects under a component name from the first moment, as on a phone. Robolectric's default is
 * none, which Umeng push's channel can't take when its threads bind before a test's first step. Each
 * test's phone starts as a new process: no IM login in flight, no call.
 */
public class PhoneApplication extends ApplicationBase {
    @Override
    public void onCreate() {
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, "BoundService"), null);
        shadowOf(this).setUnbindServiceCallsOnServiceDisconnected(false);
        ImLoginState.fresh();
        // nor the IM's thread of an earlier test that an uncaught exception ended: a new process starts it anew
        try {
            java.lang.reflect.Field im = com.torleto.client.platform.bridge.BridgeClient.class.getDeclaredField("instance");
            java.lang.reflect.Field thread = com.torleto.client.platform.bridge.BridgeMessageSender.class.getDeclaredField("thread");
            im.setAccessible(true);
            thread.setAccessible(true);
            Object client = im.get(null);
            if (client != null && !((Thread) thread.get(client)).isAlive()) {
                im.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        // the crash handler logs to a file of the phone: the test's output shows what it caught too
        Thread.UncaughtExceptionHandler crash = Thread.getDefaultUncaughtExceptionHandler();
        if (crash instanceof com.torleto.client.CrashHandler) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                System.out.println("=== uncaught in thread " + thread.getName());
                e.printStackTrace(System.out);
                crash.uncaughtException(thread, e);
            });
        }
        if (!CallManager.isCallEnded()) {
            CallManager.getOrCreate(false).hangUp(2);   // nor a call left ringing or talking
        }
    }

    /** Set when the app ended its process (its crash handler after an uncaught exception, or its exit). */
    public static volatile boolean processEnded;

    /**
     * The app ends its process here. On a phone that ends the app alone; under Robolectric the process is
     * the JVM of every test, so the phone notes the end (and where it came from) instead.
     */
    @Override
    public void exitApp(boolean release) {
        processEnded = true;
        new Throwable("=== the app ended its process").printStackTrace(System.out);
    }
}
