/*
 * Static helpers for two kinds of user feedback: a short toast and a titled, cancelable dialog
 * with a single OK button. Each builds the widget, shows it and drops any exception raised while
 * doing so.
 */
package com.torleto.client.tools;

import android.content.Context;

import com.torleto.client.widget.dialog.PickDialog;
import com.torleto.client.widget.dialog.ToastBuilder;
import com.torleto.jtycore.R;
import com.torleto.platform.enums.DialogType;
import com.torleto.platform.tools.UiUtils;

public class DialogHelper {
    //显示toast提示
    public static void showTipById(Context context, int tipResId) {
        // The resource id is turned into text first, so the null and failure handling of showTip
        // applies here too.
        showTip(context, UiUtils.getString(tipResId));
    }
    public static void showTip(Context context, String msg) {
        try {
            // A null message becomes "-" so the toast always has visible text.
            if (msg == null) {
                msg = "-";
            }

            ToastBuilder toast = new ToastBuilder(context, false);
            toast.setText3(msg);
            toast.show();
        }catch (Exception e) {

        }
    }

    //显示只有确认按钮的弹窗
    public static void showOkDialog(final Context context, final String content) {
        showOkDialog(context, content, null);
    }
    /**
     * okListener may be null; the two-argument overload passes null.
     */
    public static void showOkDialog(final Context context, final String content, PickDialog.PickListener okListener) {
        try {
            PickDialog dialog = new PickDialog(context);
            dialog.setTitle(R.string.diao_title_string);
            dialog.setMessage(content);
            dialog.setCancelable(true);
            dialog.setButtonsWithListener(DialogType.ok, okListener);
            dialog.show();
        }catch (Exception e) {

        }

    }
}
