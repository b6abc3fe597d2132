package com.raldedor.packet;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.torleto.client.ApplicationBase;

/**
 * The app's own Application as every test's phone runs it (robolectric.properties): a service the app
 * binds connects under a component name from the first moment, as on a phone. Robolectric's default is
 * none, which Umeng push's channel can't take when its threads bind before a test's first step.
 */
public class PhoneApplication extends ApplicationBase {
    @Override
    public void onCreate() {
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, "BoundService"), null);
        shadowOf(this).setUnbindServiceCallsOnServiceDisconnected(false);
        super.onCreate();
    }
}
