package com.torleto.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldedor.packet.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import backend.SystemEndpoints;

/** An uncaught exception is reported to the backend, then the app exits. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionIsReportedThenTheAppExits() throws Exception {
        AppDriver phone = AppDriver.launch();
        phone.run(500);
        SystemEndpoints.crashReports.clear();
        AtomicInteger exitStatus = new AtomicInteger(-1);
        SecurityManager before = System.getSecurityManager();
        // the phone's process would end here: keep the test's alive and note the exit
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus.set(status);
                throw new SecurityException("exit");
            }
        });
        try {
            Thread t = new Thread(() -> {
                throw new IllegalStateException("broken on purpose");
            });
            t.start();
            t.join();
            assertTrue(phone.waitUntil(() -> !SystemEndpoints.crashReports.isEmpty(), 10000));
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(SystemEndpoints.crashReports.get(0).getString("body").contains("broken on purpose"));
        assertEquals(0, SystemEndpoints.crashReports.get(0).getIntValue("debug"));
        assertEquals(0, exitStatus.get());
    }
}
