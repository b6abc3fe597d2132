/*
 * Opens the messaging app on a new message with the text filled in and no recipient. Any failure
 * is only logged.
 */
package com.torleto.client.platform.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torleto.platform.tools.AppLogs;

/**
 * Opens the SMS app with a message ready to send.
 */
public class SmsHelper {

    public static void sendSms(Context context, String text) {
        try {
            // The empty smsto: address leaves the recipient for the user to pick.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            intent.putExtra("sms_body", text);
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK, or Android throws.
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            AppLogs.logException(e);
        }
    }
}
