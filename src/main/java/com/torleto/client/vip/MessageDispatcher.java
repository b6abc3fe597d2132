package com.torleto.client.vip;

import com.torleto.platform.libs.StringUtils;

/**
 * Told when the remark (the name the user gave a friend) changes: the cached profiles still show
 * the old name, so they are dropped and read again on their next use.
 */
public class MessageDispatcher {

    /** Returns false, and changes nothing, for an empty remark. */
    public static boolean isValid(String remark) {
        if (StringUtils.isEmptySafe(remark)) {
            return false;
        }
        ChatCache.getInstance().clearAll();
        return true;
    }
}
