/*
 * Shows up to six NumberPicker wheels over one Calendar and reports the chosen moment. Builder
 * writes settings into the picker's fields. Each show calls fillWheels, which builds a wheel for
 * each true type flag, spanning minOf to maxOf and set from date. Turning the year or month wheel
 * reads every wheel back into date and rebuilds the day wheel. On confirm the wheels are read
 * again, date is clamped to the range, and it is passed to the listener with target.
 */
package com.torleto.client.widget.wheelpick;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Wheel picker for a date and time. setType chooses which of year, month, day, hour, minute and
 * second get a wheel; the pick is kept inside setRange and goes to the OnDateSelectedListener
 * together with the view the picker was shown for.
 */
public class WheelDatePicker extends WheelDialog {

    public interface OnDateSelectedListener {
        void onDateSelected(Date date, View view);
    }

    /**
     * Calendar field of wheel i. Index 0 to 5 is shared by type, labels, wheels, minOf and maxOf.
     */
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final OnDateSelectedListener listener;
    /**
     * setType swaps in the caller's array, which needs six flags because fillWheels reads indices
     * 0 to 5.
     */
    private boolean[] type = {true, true, true, false, false, false};
    private final String[] labels = new String[6];
    private final NumberPicker[] wheels = new NumberPicker[6];
    private Calendar date = Calendar.getInstance();
    private Calendar minDate;
    private Calendar maxDate;
    /**
     * Year of date at the last fillWheels. Without minDate the year wheel starts 100 years before
     * it.
     */
    private int baseYear;

    WheelDatePicker(Context context, OnDateSelectedListener listener) {
        super(context);
        this.listener = listener;
    }

    /** Shows the picker; the picked date is reported with this view. */
    public void showFor(View view) {
        target = view;
        show();
    }

    public void showPicker(View view) {
        showFor(view);
    }

    public void attachTo(View view) {
        showFor(view);
    }

    private int minOf(int i) {
        if (i == 0) return minDate != null ? minDate.get(Calendar.YEAR) : baseYear - 100;
        return i == 1 ? 1 : i == 2 ? 1 : 0;
    }

    private int maxOf(int i) {
        switch (i) {
            case 0: return maxDate != null ? maxDate.get(Calendar.YEAR) : date.get(Calendar.YEAR) + 100;
            case 1: return 12;
            // Follows date's current month, so the day wheel is rebuilt after a year or month
            // change: February 2021 gives 28.
            case 2: return date.getActualMaximum(Calendar.DAY_OF_MONTH);
            case 3: return 23;
            default: return 59;
        }
    }

    /** Value shown on wheel i for the current date (months count from 1). */
    private int valueOf(int i) {
        return date.get(FIELDS[i]) + (i == 1 ? 1 : 0);
    }

    private void updateWheel(int i) {
        if (wheels[i] == null) return;
        int min = minOf(i);
        // A day wheel for April has min 1 and max 30, so it gets 30 entries, and day 15 sits at
        // position 14.
        String[] values = new String[maxOf(i) - min + 1];
        for (int j = 0; j < values.length; j++) {
            values[j] = String.valueOf(min + j);
        }
        setValues(wheels[i], values, valueOf(i) - min);
    }

    private void readWheels() {
        for (int i = 0; i < 6; i++) {
            if (wheels[i] == null) continue;
            // Inverse of updateWheel. On the month wheel, position 3 gives 1+3-1 = 3, which is
            // Calendar's April.
            int value = minOf(i) + wheels[i].getValue() - (i == 1 ? 1 : 0);
            if (i < 2) {
                // Changing year or month first pins the day so it stays in the new month.
                int day = date.get(Calendar.DAY_OF_MONTH);
                // Without this, a lenient Calendar on 31 January set to February would roll into
                // March.
                date.set(Calendar.DAY_OF_MONTH, 1);
                date.set(FIELDS[i], value);
                date.set(Calendar.DAY_OF_MONTH, Math.min(day, date.getActualMaximum(Calendar.DAY_OF_MONTH)));
            } else {
                // The day position can still point past the month's end, so it is capped: 31 read
                // in February 2021 becomes 28.
                date.set(FIELDS[i], i == 2 ? Math.min(value, date.getActualMaximum(Calendar.DAY_OF_MONTH)) : value);
            }
        }
    }

    @Override
    protected void fillWheels() {
        baseYear = date.get(Calendar.YEAR);
        for (int i = 0; i < 6; i++) {
            // A false flag leaves a null slot, which updateWheel and readWheels skip.
            wheels[i] = type[i] ? addWheel(labels[i]) : null;
            updateWheel(i);
        }
        // Only year and month can change the month length; the other wheels are read at confirm.
        NumberPicker.OnValueChangeListener monthListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                readWheels();
                updateWheel(2);
            }
        };
        if (wheels[0] != null) wheels[0].setOnValueChangedListener(monthListener);
        if (wheels[1] != null) wheels[1].setOnValueChangedListener(monthListener);
    }

    @Override
    protected void confirm() {
        readWheels();
        // Compares whole instants, so a pick earlier than minDate's time of day is raised to
        // exactly minDate.
        if (minDate != null && date.before(minDate)) date.setTimeInMillis(minDate.getTimeInMillis());
        if (maxDate != null && date.after(maxDate)) date.setTimeInMillis(maxDate.getTimeInMillis());
        if (listener != null) {
            // getTime gives a new Date, so the listener does not hold the picker's Calendar.
            listener.onDateSelected(date.getTime(), target);
        }
    }

    /** Sets up a WheelDatePicker step by step. */
    public static class Builder {
        private final WheelDatePicker picker;

        public Builder(Context context, OnDateSelectedListener listener) {
            picker = new WheelDatePicker(context, listener);
        }

        /** Six flags: year, month, day, hour, minute, second. */
        public Builder setType(boolean[] type) {
            picker.type = type;
            return this;
        }

        public Builder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
            String[] labels = {year, month, day, hours, mins, seconds};
            System.arraycopy(labels, 0, picker.labels, 0, 6);
            return this;
        }

        public Builder setCyclic(boolean cyclic) {
            picker.cyclic = cyclic;
            return this;
        }

        public Builder setDividerColor(int color) {
            picker.lineColor = color;
            return this;
        }

        public Builder setTextSize(int size) {
            picker.textSize = size;
            return this;
        }

        public Builder setDate(Calendar date) {
            // Cloned, so turning the wheels leaves the caller's Calendar unchanged.
            picker.date = (Calendar) date.clone();
            return this;
        }

        public Builder setRange(Calendar min, Calendar max) {
            picker.minDate = min;
            picker.maxDate = max;
            return this;
        }

        public Builder setBgColor(int color) {
            picker.bgColor = color;
            return this;
        }

        /** The picker always shows as a dialog, so a decor view is not needed. */
        public Builder setDecorView(ViewGroup decorView) {
            return this;
        }

        public WheelDatePicker build() {
            return picker;
        }
    }
}
