/*
 * Per-user call settings; mode starts at -1, while visible, level and flag start at false or zero.
 */
package com.torleto.client.model.user;

public class CallSettings {
    public boolean visible;
    public int mode;
    public int level;
    public int flag;

    public CallSettings() {
        this.visible = false;
        this.mode = -1;
        this.level = 0;
        this.flag = 0;
    }
}
