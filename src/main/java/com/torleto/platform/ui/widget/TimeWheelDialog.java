package com.torleto.platform.ui.widget;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;

/**
 * Time dialog shown as wheels (spinners) rather than a clock face.
 */
public class TimeWheelDialog extends TimePickerDialog {

    public TimeWheelDialog(Context context, int theme, OnTimeSetListener listener, int hour, int minute, boolean is24Hour) {
        super(context, theme, listener, hour, minute, is24Hour);
    }

    /** The holo dialog theme, whose time picker shows wheels. */
    public static int getTheme() {
        return AlertDialog.THEME_HOLO_LIGHT;
    }

    /** Shows the wheels without a title above them. */
    public void init() {
        setTitle(null);
    }
}
