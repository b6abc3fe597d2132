package com.torleto.client.data.storage;

import com.torleto.client.config.UserTipsPrefs;

/**
 * Counts of the activity notices the user received, in the user's settings: the new flag, the
 * unread count and the total count.
 */
public class ActivityCountStore {

    public static boolean setNewFlag(int flag) {
        return UserTipsPrefs.putInt("activity_new_flag", flag);
    }

    public static int getUnreadCount() {
        return UserTipsPrefs.getInt("activity_unread_count", 0);
    }

    public static boolean setUnreadCount(int count) {
        return UserTipsPrefs.putInt("activity_unread_count", count);
    }

    public static int getTotalCount() {
        return UserTipsPrefs.getInt("activity_total_count", 0);
    }

    public static boolean setTotalCount(int count) {
        return UserTipsPrefs.putInt("activity_total_count", count);
    }
}
