package com.torleto.client.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldedor.packet.AppDriver;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start sets up Umeng's statistics with the app's key and opens a session for this version. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsHelperTest {

    @Test
    public void startInitialisesUmengAndOpensASession() {
        AppDriver phone = AppDriver.launch();
        phone.run(2000);
        assertTrue(UMConfigure.getInitStatus());
        SharedPreferences umeng = RuntimeEnvironment.getApplication().getSharedPreferences("umeng_general_config", Context.MODE_PRIVATE);
        assertEquals("1.0", umeng.getString("versionname", null));
        assertTrue(umeng.getLong("session_start_time", 0) > 0);
    }
}
