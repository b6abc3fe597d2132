/*
 * Feeds raw message bodies to the Umeng push message service and inspects the shadow
 * NotificationManager. A body that is not JSON posts nothing. A well-formed notification body
 * posts one with its title and text on the helper's chat channel. Its tap intent targets the main
 * tab screen and carries the payload, including the sender's uid, in the AppPushServer extra.
 */
package com.torleto.client.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.raldedor.packet.AppDriver;
import com.torleto.client.platform.push.UmengPushIntentService;
import com.torleto.client.ui.MainTabUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A message pushed to the phone shows as a notification that opens the app. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    Application app = RuntimeEnvironment.getApplication();

    /**
     * A fresh service is built for each push, and the application, not the service, is passed as
     * the context.
     */
    private void push(String body) {
        // what Umeng's push service hands the app's message service
        Robolectric.buildService(UmengPushIntentService.class).create().get()
                .onMessage(app, new Intent().putExtra("body", body));
    }

    @Test
    public void pushedMessageShowsANotificationThatOpensTheApp() {
        AppDriver.launch().run(500);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        push("not a message");
        // A size of 0 shows that the unparsable body was dropped without posting anything.
        assertEquals(0, shadowOf(nm).size());

        push("{\"msg_id\":\"m1\",\"display_type\":\"notification\",\"body\":{\"title\":\"Lily\",\"text\":\"Are you free tonight?\","
                + "\"ticker\":\"Lily\",\"builder_id\":0},\"extra\":{\"dt_uid\":\"10001\"}}");
        // The JSON push is looked up under a fixed notification id, which the helper is expected
        // to use for it.
        Notification n = shadowOf(nm).getNotification(5);
        assertNotNull(n);
        assertEquals("Lily", shadowOf(n).getContentTitle().toString());
        assertEquals("Are you free tonight?", shadowOf(n).getContentText().toString());
        assertEquals(NotificationHelper.chatChannelId, n.getChannelId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainTabUI.class.getName(), open.getComponent().getClassName());
        // The uid 10001 from extra.dt_uid only has to appear somewhere in the string extra, not be
        // its whole value.
        assertTrue(open.getStringExtra("AppPushServer").contains("10001"));
    }
}
