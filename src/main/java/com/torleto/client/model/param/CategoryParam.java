/*
 * Holds a category value and its alias. Each isX check calls equals on a fixed keyword literal, so
 * a null value makes every check return false rather than throw.
 */
package com.torleto.client.model.param;

public class CategoryParam {
    private String value;

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean isCharm() {
        return "charm".equals(value);
    }

    public boolean isWealth() {
        return "wealth".equals(value);
    }

    public boolean isKnow() {
        return "know".equals(value);
    }

    public boolean isStartup() {
        return "startup".equals(value);
    }

    public boolean isGodman() {
        return "godman".equals(value);
    }

    public boolean isGoddess() {
        return "goddess".equals(value);
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    private String alias;
}
