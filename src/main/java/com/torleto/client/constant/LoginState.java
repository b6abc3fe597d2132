package com.torleto.client.constant;

/**
 * Whether a login started from the registration pages is running.
 */
public class LoginState {
    public static boolean loggingIn = false;

    public static void setLoggingIn(boolean loggingIn) {
        LoginState.loggingIn = loggingIn;
    }
}
