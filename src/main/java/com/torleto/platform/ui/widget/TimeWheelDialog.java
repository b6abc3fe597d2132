package com.torleto.platform.ui.widget;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;

/**
 * The platform time picker dialog in its wheel (spinner) theme.
 */
public class TimeWheelDialog extends TimePickerDialog {

    public static int getTheme() {
        return AlertDialog.THEME_HOLO_LIGHT;
    }

    public TimeWheelDialog(Context context, int theme, OnTimeSetListener listener, int hour, int minute, boolean is24Hour) {
        super(context, theme, listener, hour, minute, is24Hour);
    }

    /** Lets a touch outside the dialog close it, as a cancel. */
    public void init() {
        setCanceledOnTouchOutside(true);
    }
}
