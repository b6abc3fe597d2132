/*
 * Forwards mask and containsSensitive to the shared AltWordFilter singleton, so every wrapper uses
 * one word list.
 */
package com.torleto.platform.tools.filter;

public class AltWordFilterWrapper {
    public AltWordFilter filter = AltWordFilter.getInstance();

    public String mask(String text) {
        return filter.mask(text);
    }

    //是否含有敏感词
    public boolean containsSensitive(String text) {
        return filter.containsSensitive(text);
    }
}
