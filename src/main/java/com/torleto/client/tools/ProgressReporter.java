package com.torleto.client.tools;

import com.torleto.client.model.user.PaymentInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.vip.ChatCache;

/**
 * Applies the intimacy updates that the server pushes during a chat (its value, and the step it
 * reached) to the cached profile of that user, where the profile's intimacy info is kept
 * (PaymentInfo: balance is the intimacy, level the step).
 */
public class ProgressReporter {

    public static void reportNum(long uid, double intimacy) {
        PaymentInfo info = intimacyOf(uid);
        if (info != null) {
            info.balance = intimacy;
        }
    }

    public static void reportStep(long uid, int step) {
        PaymentInfo info = intimacyOf(uid);
        if (info != null) {
            info.level = step;
        }
    }

    private static PaymentInfo intimacyOf(long uid) {
        UserDetail user = ChatCache.getInstance().loadUser(uid, true);
        if (user == null) {
            return null;
        }
        if (user.paymentInfo == null) {
            user.paymentInfo = new PaymentInfo();
        }
        return user.paymentInfo;
    }
}
