/*
 * Plain data holder pairing a call id and owning user profile with the call's duration, start and
 * end times, and an optional untyped extra object.
 */
package com.torleto.client.model.comment;

import com.torleto.client.model.user.UserProfile;

public class CallRecord {
    public long callId;
    public UserProfile owner;
    public long duration;
    public long startTime;
    public long endTime;
    public Object extra = null;
}
