package com.torleto.client.tools;

import com.torleto.client.platform.im.ChatSystemMessages;
import com.torleto.platform.tools.filter.AltWordFilterWrapper;
import com.torleto.platform.tools.filter.WordFilterWrapper;

/**
 * Sensitive-word checks for what users type and read. The full word list (WordFilter) blocks
 * input and masks chat text; the light list (AltWordFilter) masks chat text in light mode and
 * earns a chat hint when a message holds one of its words.
 */
public class SensitiveWordChecker {

    private static final WordFilterWrapper fullFilter = new WordFilterWrapper();
    private static final AltWordFilterWrapper lightFilter = new AltWordFilterWrapper();

    /** Whether the text holds a word of the full list. */
    public static boolean containsSensitive(String text) {
        return fullFilter.containsSensitive(text);
    }

    /** The text with each word of the full list masked. */
    public static String filter(String text) {
        return fullFilter.mask(text);
    }

    /** The text with each word of the light list masked. */
    public static String filterLight(String text) {
        return lightFilter.mask(text);
    }

    /**
     * A chat text with a word of the light list gets a sensitive-word hint in the chat with uid;
     * direction 0 for a message sent, 1 for one received.
     */
    public static void report(String text, long uid, int direction) {
        if (lightFilter.containsSensitive(text)) {
            ChatSystemMessages.sendSensitiveWordHint(uid, direction);
        }
    }
}
