package com.torleto.client.vip;

import java.util.Locale;

/**
 * Turns a count of seconds into the text that a recording or playback timer shows.
 */
public class TimeFormat {

    /**
     * "mm:ss", with the hours in front ("h:mm:ss") from one hour up; negative counts show as 0.
     */
    public static String formatSecondsTime(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    /**
     * The short form of a running recording: seconds alone (12") under a minute, then 1'05".
     */
    public static String formatDurationShort(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        if (seconds < 60) {
            return seconds + "\"";
        }
        return (seconds / 60) + "'" + String.format(Locale.US, "%02d", seconds % 60) + "\"";
    }
}
