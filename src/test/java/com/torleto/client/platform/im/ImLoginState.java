package com.torleto.client.platform.im;

/**
 * The IM session's login flags as a new process starts with them. Under Robolectric the session is a
 * static of the JVM that every test shares, so a login or retry that an earlier test left in flight
 * (its thread ended with that test's process) would otherwise keep the next test's logins waiting.
 */
public final class ImLoginState {
    public static void fresh() {
        NimSessionManager.getInstance().resetLoginState(true);
    }
}
