package com.torleto.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldedor.packet.AppDriver;
import com.raldedor.packet.PhoneApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.SystemEndpoints;

/** An uncaught exception is reported to the backend, then the app exits. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void uncaughtExceptionIsReportedThenTheAppExits() throws Exception {
        AppDriver phone = AppDriver.launch();
        phone.run(500);
        // Both the reports and the flag are reset after launch, so anything the start left behind
        // cannot satisfy the waits below.
        SystemEndpoints.crashReports.clear();
        PhoneApplication.processEnded = false;
        Thread t = new Thread(() -> {
            throw new IllegalStateException("broken on purpose");
        });
        t.start();
        assertTrue(phone.waitUntil(() -> !SystemEndpoints.crashReports.isEmpty(), 10000));
        assertTrue(phone.waitUntil(() -> PhoneApplication.processEnded, 10000));
        assertTrue(SystemEndpoints.crashReports.get(0).getString("body").contains("broken on purpose"));
        // The report must carry debug set to 0.
        assertEquals(0, SystemEndpoints.crashReports.get(0).getIntValue("debug"));
    }
}
