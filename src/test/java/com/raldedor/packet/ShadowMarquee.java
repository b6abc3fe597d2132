package com.raldedor.packet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Marquee text stands still on the test host. A scrolling marquee asks for a frame in every frame,
 * and Robolectric runs those frames, each a millisecond of the app's clock, whenever it starts a
 * screen: one scroll behind a screen as full as the main tabs takes the host minutes.
 */
@Implements(className = "android.widget.TextView$Marquee", isInAndroidSdk = false)
public class ShadowMarquee {

    @Implementation
    protected void start(int repeatLimit) {
    }
}
