/*
 * Builds date and time pickers on top of DateUtils and reports each pick as formatted text.
 * createBirthdayPicker returns a year-month-day wheel picker that writes the chosen date into the
 * view it is given. showTimePicker and showDatePicker open wheel dialogs seeded from "HH:mm" or
 * "yyyy-MM-dd" text and report through an IntEventCallback with code 1 and the zero-padded text.
 * When checking is requested, a pick is first compared with the clock at pick time through
 * compareYearMonth or compareDateTime. Any non-zero result is then sent with code 0 instead of the
 * text.
 */
package com.torleto.client.tools;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.Time;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.raldedor.packet.R;
import com.torleto.client.api.ErrorLog;
import com.torleto.client.widget.wheelpick.WheelDatePicker;
import com.torleto.platform.events.IntEventCallback;
import com.torleto.platform.libs.DateUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.ui.widget.DateWheelDialog;
import com.torleto.platform.ui.widget.TimeWheelDialog;

import java.util.Calendar;
import java.util.Date;

public class DateTimePicker extends DateUtils {

    /**
     * Returns null when building fails, after logging the exception, so callers must check the
     * result before showing it.
     */
    public static WheelDatePicker createBirthdayPicker(Context context) {
        WheelDatePicker dpd = null;
        try {
            Calendar calendar = Calendar.getInstance();
            int currentYear = calendar.get(Calendar.YEAR);
            // Math.random() * 7 truncates to 0..6, so the wheel opens on 1 January of a year
            // between 18 and 24 years before the current one.
            int offsetYears = (int) (Math.random() * 7) + 18;
            calendar.set(currentYear - offsetYears, 0, 1);

            Calendar minDate = Calendar.getInstance();
            // The earliest selectable day is 23 January, 80 years back; month 0 is January in
            // Calendar.
            minDate.set(currentYear - 80, 0, 23);
            Calendar maxDate = Calendar.getInstance();
            // A clock reporting a year below 2019 is treated as 2019, so the upper bound cannot
            // fall earlier than 14 years before 2019.
            if (currentYear < 2019){
                maxDate.set(Calendar.YEAR, 2019);
            }
            // The latest selectable day is today's month and day, 14 years back.
            maxDate.add(Calendar.YEAR, -14);
            dpd = new WheelDatePicker.Builder(context, new WheelDatePicker.OnDateSelectedListener() {
                @Override
                public void onDateSelected(final Date birthday, View view) {
                    ((TextView) view).setText(formatDate(birthday));
                }
            }).setType(new boolean[]{true, true, true, false, false, false})
                    .setLabel(context.getString(R.string.year), context.getString(R.string.month), context.getString(R.string.day), "", "", "")
                    .setCyclic(false)
                    .setDividerColor(0xff444444)
                    .setTextSize(21)
                    .setDate(calendar)
                    .setRange(minDate, maxDate)
                    .setBgColor(0xffffff)
                    .setDecorView(null)
                    .build();
        } catch (Exception ex) {
            com.torleto.platform.tools.AppLogs.logException(ex);
        }
        return dpd;
    }

    /**
     * Shows the time picker dialog.
     *
     * @param context      context
     * @param currentTime  initial time as "HH:mm"
     * @param callback     receives 1 with the picked time, or 0 with the comparison result
     * @param isShowDialog whether the picked time is compared with the current time
     */
    public static void showTimePicker(Context context, String currentTime, final IntEventCallback callback,
                                      final boolean isShowDialog) {
        // time is captured by the listener and reset to now when a pick arrives, so the check uses
        // the clock at pick time rather than at open time.
        final Time time = new Time();
        try {
            time.setToNow();
            int hour = time.hour;
            // With no usable currentTime, the dialog opens five minutes ahead of now.
            int minute = time.minute + 5;
            if (minute > 59) {
                hour = hour + 1;
                minute = minute - 59;
            }
            // An hour pushed to 24 by the carry wraps to 0; only hour and minute are shown, so no
            // date changes.
            if (hour >= 24) {
                hour = 0;
            }
            if (currentTime != null && !"".equals(currentTime)) {
                String[] ymdDate = currentTime.split(":");
                // Text that is not exactly two colon-separated parts keeps the default; if only
                // the minute fails to parse, the already parsed hour stays.
                if (ymdDate != null && ymdDate.length == 2) {
                    try {
                        hour = Integer.parseInt(ymdDate[0]);
                        minute = Integer.parseInt(ymdDate[1]);
                    } catch (Exception e) {

                    }
                }
            }
            TimePickerDialog.OnTimeSetListener otl = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hour, int minute) {
                    // With checking on, result 0 means the pick is later than now and goes on to
                    // formatting; 1 or 2 is sent with code 0 and no text.
                    if (isShowDialog) {
                        time.setToNow();
                        int result = compareYearMonth(time.hour, hour, time.minute, minute);
                        if (result != 0) {
                            if (callback != null) {
                                callback.onIntEvent(0, result);
                            }
                            return;
                        }
                    }
                    StringBuffer buffer = new StringBuffer();
                    // Hour and minute are zero-padded to two digits, so 9 and 5 become "09:05".
                    if (hour < 10)
                        buffer.append("0" + hour);
                    else
                        buffer.append(hour);
                    buffer.append(":");
                    if (minute < 10)
                        buffer.append("0" + minute);
                    else
                        buffer.append(minute);
                    if (callback != null) {
                        callback.onIntEvent(1, buffer.toString());
                    }
                }
            };

            TimeWheelDialog timeWheelDialog = new TimeWheelDialog(context, TimeWheelDialog.getTheme(), otl,
                    hour, minute, true);
            timeWheelDialog.init();
            timeWheelDialog.show();
        } catch (Exception e) {
            // An exception while preparing or showing the dialog is only logged with code 9, and
            // the caller gets no callback for it.
            ErrorLog.logException(9, e);
        }
    }

    /**
     * Shows the date picker dialog.
     *
     * @param context      context
     * @param currentTime  initial date as "yyyy-MM-dd"
     * @param callback     receives 1 with the picked date, or 0 with the comparison result
     * @param isShowDialog whether the picked date is compared with the current date
     */
    public static void showDatePicker(Context context, String currentTime, final IntEventCallback callback,
                                      final boolean isShowDialog) {
        final Time time = new Time();
        try {
            time.setToNow();
            int year = time.year;
            // Time.month is 0-based, so the month is held 1-based here to match the parsed
            // "yyyy-MM-dd" text and converted back for the dialog.
            int month = time.month + 1;
            int day = time.monthDay;
            if (currentTime != null && !"".equals(currentTime)) {
                String[] ymdDate = currentTime.split("-");
                // Anything other than exactly three dash-separated parts keeps today's date; a
                // parse failure partway keeps the fields already parsed.
                if (ymdDate != null && ymdDate.length == 3) {
                    try {
                        year = Integer.parseInt(ymdDate[0]);
                        month = Integer.parseInt(ymdDate[1]);
                        day = Integer.parseInt(ymdDate[2]);
                    } catch (Exception e) {

                    }
                }
            }
            DatePickerDialog.OnDateSetListener odls = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    if (isShowDialog) {
                        time.setToNow();
                        // Both months are shifted to 1-based before comparing; any non-zero result
                        // marks a date before today.
                        int result = compareDateTime(time.year, year, time.month + 1, month + 1, time.monthDay, day);
                        if (result != 0) {
                            if (callback != null) {
                                callback.onIntEvent(0, result);
                            }
                            return;
                        }
                    }
                    StringBuffer buffer = new StringBuffer();
                    // The listener's month is 0-based and is shifted by one before padding, so
                    // month index 2 and day 7 end in "-03-07".
                    buffer.append(year + "-");
                    if (month + 1 < 10)
                        buffer.append("0" + (month + 1) + "-");
                    else
                        buffer.append((month + 1) + "-");
                    if (day < 10)
                        buffer.append("0" + day);
                    else
                        buffer.append(day);
                    if (callback != null) {
                        callback.onIntEvent(1, buffer.toString());
                    }
                }
            };

            // A parsed month of 0 or less is clamped to index 0 rather than passed as -1.
            DateWheelDialog dateWheelDialog = new DateWheelDialog(context, DateWheelDialog.getTheme(), odls,
                    year, month > 0 ? month - 1 : 0, day);
            dateWheelDialog.init();
            dateWheelDialog.show();
        } catch (Exception e) {
            ErrorLog.logException(9, e);
        }
    }

    /**
     * Compares a picked hour and minute with the current ones. It returns 0 when the pick is
     * later, 1 for the same hour at or before the current minute, and 2 for any earlier hour. With
     * the clock at 14:30, picking 14:30 gives 1 and picking 15:00 gives 0.
     */
    public static int compareYearMonth(int currHour, int hour, int currMinute, int minute) {
        if (hour > currHour) {
            return 0;
        }
        if (hour == currHour) {
            if (minute > currMinute) {
                return 0;
            }
            return 1;
        }
        return 2;
    }

    /**
     * Arguments alternate current and picked values field by field. It returns 0 for today or any
     * later date, 1 for an earlier day in the current month, 2 for an earlier month in the current
     * year, and 3 for an earlier year. For example, current month 5 day 10 against picked month 4
     * day 20 of the same year gives 2.
     */
    public static int compareDateTime(int currYear, int year, int currMonth, int month, int currDay, int day) {
        if (year > currYear) {
            return 0;
        }
        if (year == currYear) {
            if (month > currMonth) {
                return 0;
            }
            if (month == currMonth) {
                if (day > currDay) {
                    return 0;
                }
                if (day == currDay) {
                    return 0;
                }
                return 1;
            }
            return 2;
        }
        return 3;
    }
}
