/*
 * Stand-in for the UnionPay payment plugin entry (com.unionpay.UPPayAssistEx). UnionPay is a
 * billing service that is not served and can't be had here, so this stand-in answers unpaid: no
 * payment plugin is present on this machine, startPay starts nothing and reports -1 ("plugin
 * missing"), and installUPPayPlugin has nothing to install. Only the members the app calls.
 */
package com.unionpay;

import android.content.Context;

public class UPPayAssistEx {

    /** Plugin missing: the order stays unpaid. */
    public static int startPay(Context context, String spId, String sysProvider, String orderInfo, String mode) {
        return -1;
    }

    public static void installUPPayPlugin(Context context) {
    }
}
