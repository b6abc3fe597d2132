package com.torleto.platform.ui.widget;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;

/**
 * The platform date picker dialog in its wheel (spinner) theme.
 */
public class DateWheelDialog extends DatePickerDialog {

    public static int getTheme() {
        return AlertDialog.THEME_HOLO_LIGHT;
    }

    public DateWheelDialog(Context context, int theme, OnDateSetListener listener, int year, int month, int day) {
        super(context, theme, listener, year, month, day);
    }

    /** Lets a touch outside the dialog close it, as a cancel. */
    public void init() {
        setCanceledOnTouchOutside(true);
    }
}
