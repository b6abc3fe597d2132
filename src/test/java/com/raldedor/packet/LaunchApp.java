package com.raldedor.packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start command (not a test: its name matches no surefire pattern):
 *   mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the backend stand-in on this machine (the WorkEngine stand-in's host setting points the
 * app at it), launches the manifest's LAUNCHER activity under Robolectric, lets the app run
 * (-Dseconds=, default 15 of the app's clock), prints what the screen shows and writes a PNG of it
 * (-Dscreenshot=, default target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        AppDriver app = AppDriver.launch();
        System.out.println("=== backend stand-in https://" + app.backend.host());
        app.run(Long.getLong("seconds", 15) * 1000);
        System.out.print(app.screen());
        File out = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        app.screenshot(out);
        System.out.println("=== screenshot " + out + " " + out.length() + " bytes");
    }
}
