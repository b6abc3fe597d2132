package com.torleto.client.widget.dialog;

import android.content.Context;

import com.raldedor.packet.R;
import com.torleto.platform.enums.DialogType;

/**
 * Shows the message that the chat peer left; the ok button closes it.
 */
public class LeaveMessageDialog extends PickDialog {

    public LeaveMessageDialog(Context context, long peerUid) {
        super(context);
        setTitle(R.string.leave_message_title);
        setButtons(DialogType.ok);
    }

    public void setContent(String content) {
        setMessage(content);
    }
}
