/*
 * Derives connection state from the major version stored in UserSession, where the two special
 * values -2000 and -1000 both count as offline and only -2000 counts as no network. Each method
 * repeats the check, so changing those values means editing every method.
 */
package com.torleto.client.tools;

import com.torleto.client.constant.UserSession;

public class ConnectionUtils {

    public static boolean isOffline() {
        int version = UserSession.getVersionMajor();
        if (version == -2000
                || version == -1000) {
            return true;
        }
        return false;
    }

    /**
     * Returns 3000 for either offline value and 0 otherwise.
     */
    public static long getRetryDelay() {
        int version = UserSession.getVersionMajor();
        if (version == -2000
                || version == -1000) {
            return 3 * 1000;
        }
        return 0;
    }

    public static boolean isNoNetwork() {
        return UserSession.getVersionMajor() == -2000;
    }

    public static int getConnectionCode() {
        int version = UserSession.getVersionMajor();
        if (version == -2000
                || version == -1000) {
            return 0;
        }
        return 0;
    }
}
