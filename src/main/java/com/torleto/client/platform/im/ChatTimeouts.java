/*
 * Maps a message type to timeouts in milliseconds. getTimeout falls back to 35 s for types not
 * listed, and getRetryTimeout returns 0 for every type other than 4, 5 and 6.
 */
package com.torleto.client.platform.im;

public class ChatTimeouts {
    public static long getTimeout(int type){
        switch (type) {
            case 4:
                return 1000L * 45;
            case 5:
                return 1000L * 60;
            case 6:
                return 1000L * 45;
            case 8:
                return 1000L * 5;
        }
        return 1000L * 35;
    }

    public static long getRetryTimeout(int type){
        switch (type) {
            case 5:
                return 1000L * 60;
            case 4:
                return 1000L * 45;
            case 6:
                return 1000L * 45;
            default:
                return 0;
        }
    }

}
