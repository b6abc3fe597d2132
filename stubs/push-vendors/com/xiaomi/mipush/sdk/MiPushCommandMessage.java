// Stand-in for a phone maker's push SDK (not served by any registry): a plain type with only the members this
// app calls. The maker's push service does not exist here, so nothing ever sends one.
package com.xiaomi.mipush.sdk;

import java.util.List;

/** The result of a command (e.g. "register", whose first argument is the registration id). */
public class MiPushCommandMessage {
    private final String command;
    private final List<String> commandArguments;
    private final long resultCode;
    private final String reason;

    public MiPushCommandMessage(String command, List<String> commandArguments, long resultCode, String reason) {
        this.command = command;
        this.commandArguments = commandArguments;
        this.resultCode = resultCode;
        this.reason = reason;
    }

    public String getCommand() {
        return command;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }

    /** 0 on success. */
    public long getResultCode() {
        return resultCode;
    }

    public String getReason() {
        return reason;
    }
}
