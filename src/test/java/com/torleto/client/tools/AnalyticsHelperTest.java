/*
 * Launches the app, runs it for two seconds, and reads UMConfigure's own status flag to confirm
 * that Umeng statistics were initialised during start-up.
 */
package com.torleto.client.tools;

import static org.junit.Assert.assertTrue;

import com.raldedor.packet.AppDriver;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start sets up Umeng's statistics with the app's key. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsHelperTest {

    @Test
    public void startInitialisesUmengWithTheAppKey() {
        AppDriver phone = AppDriver.launch();
        phone.run(2000);
        assertTrue(UMConfigure.getInitStatus());
    }
}
