package com.torleto.platform.ui.widget;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;

/**
 * Date dialog shown as wheels (spinners) rather than a calendar.
 */
public class DateWheelDialog extends DatePickerDialog {

    public DateWheelDialog(Context context, int theme, OnDateSetListener listener, int year, int month, int day) {
        super(context, theme, listener, year, month, day);
    }

    /** The holo dialog theme, whose date picker shows wheels. */
    public static int getTheme() {
        return AlertDialog.THEME_HOLO_LIGHT;
    }

    /** Shows only the wheels, without the calendar beside them. */
    public void init() {
        getDatePicker().setCalendarViewShown(false);
        getDatePicker().setSpinnersShown(true);
    }
}
