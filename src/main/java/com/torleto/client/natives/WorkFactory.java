/*
 * Loads the WorkEngine native library and exposes its native string functions through one lazily
 * created instance. getInstance builds that instance under the class lock and passes the
 * application context to init. getSignature forwards to BySignater on that instance.
 */
package com.torleto.client.natives;

import android.content.Context;

import com.torleto.platform.PlatformContext;
import com.torleto.platform.tools.AppLogs;

public class WorkFactory {
    static {
        // Runs once, when the class is initialised; the native methods below cannot be called
        // until this library is loaded.
        System.loadLibrary("WorkEngine");
    }

    public native String BySignater();

    public native String ByGet(int type);

    public native String ByClent(String coming, int key, int max);

    public native String ByOnly(String coming, int key);

    public native String ByUser(String signature, String coming, int key, int max);

    public native String GetOnly(String coming, int key);

    public native int init(Context context);

    /** The channel id. */
    public static native String a();

    static WorkFactory instance;

    public static String getSignature() {
        return getInstance().BySignater();
    }

    /**
     * If init returns anything other than 1, the error is logged and this call returns null. The
     * instance field still holds the new object, so a later call returns it without running init
     * again.
     */
    public static synchronized WorkFactory getInstance() {
        if (null == instance) {
            instance = new WorkFactory();
            if (instance.init(PlatformContext.getApplication()) != 1) {
                AppLogs.logWithTag("JTY_JNI", "init error");
                return null;
            }
        }
        return instance;
    }
}
