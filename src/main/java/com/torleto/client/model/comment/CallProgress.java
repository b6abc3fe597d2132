/*
 * Mutable record of a call's start time, status, connect time, duration and retry count; update
 * sets only the start time and status.
 */
package com.torleto.client.model.comment;

public class CallProgress {
    public long startTime = 0;
    public int status = 0;
    public long connectTime = 0;
    public long duration = 0;
    public int retryCount = 0;

    public void update(long time, int state) {
        startTime = time;
        status = state;
    }

}
