/*
 * Base data shared by user profiles: identity fields, a display name, separators and an extra
 * object.
 */
package com.torleto.client.model.user;

public class BaseProfile {
    public boolean enabled;
    public int type;
    public long timestamp;
    public long userId;
    public String name;
    private char separatorChar;
    public String separator;
    public Object extra;

    /**
     * Profiles start enabled with an empty name, so UserCache treats a freshly created entry as
     * usable until enabled is cleared.
     */
    public BaseProfile() {
        this.enabled = true;

        this.separatorChar = '#';
        this.extra = null;
        this.timestamp = 0;
        this.userId = 0;
        this.type = 0;
        this.name = "";
        this.separator = "#";
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
