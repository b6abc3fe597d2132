/*
 * Builds a bottom-aligned Dialog with a button bar, a one-pixel divider and a row of NumberPicker
 * wheels, and leaves filling and reading the wheels to subclasses. The dialog and its bar are made
 * on the first show only, so bgColor, lineColor, title, cancelable and dismissListener take effect
 * then, and later shows reuse them. Each show empties the wheel row and calls fillWheels, whose
 * addWheel calls read cyclic, textSize and textColor afresh. Only the OK button leads to confirm.
 */
package com.torleto.client.widget.wheelpick;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * Bottom dialog with one wheel per column, an optional unit label after each wheel, and a bar with
 * cancel, title and confirm. OptionPicker and WheelDatePicker fill the wheels and read them back on
 * confirm.
 */
abstract class WheelDialog {
    protected final Context context;
    protected Dialog dialog;
    /**
     * Created in show before fillWheels runs. addWheel needs it, so addWheel must not be called
     * before the first show.
     */
    protected LinearLayout wheelRow;
    protected View target;

    boolean cyclic = false;
    boolean cancelable = true;
    int textSize = 18;
    int textColor = Color.GRAY;
    int lineColor = Color.LTGRAY;
    int bgColor = Color.WHITE;
    CharSequence title;
    DialogInterface.OnDismissListener dismissListener;

    WheelDialog(Context context) {
        this.context = context;
    }

    /** Builds the wheels for the current data; called each time before the dialog shows. */
    protected abstract void fillWheels();

    /** Reads the wheels and reports the pick. */
    protected abstract void confirm();

    protected NumberPicker addWheel(String label) {
        NumberPicker wheel = new NumberPicker(context);
        // Keeps the picker's inner text field from taking focus, so values change by scrolling
        // only and no keyboard opens.
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Read on each addWheel, so setCyclic takes effect on the next show.
        wheel.setWrapSelectorWheel(cyclic);
        // NumberPicker.setTextSize exists from API 29 and takes pixels, hence the sp-to-px
        // conversion; older devices keep the default size.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                    context.getResources().getDisplayMetrics()));
        }
        // Zero width with weight 1 shares the row equally among the wheels; unit labels take only
        // their text width.
        wheelRow.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (label != null && label.length() > 0) {
            TextView unit = new TextView(context);
            unit.setText(label);
            unit.setTextColor(textColor);
            unit.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            wheelRow.addView(unit);
        }
        return wheel;
    }

    /** Sets the wheel's values, keeping its position in range. */
    protected static void setValues(NumberPicker wheel, String[] values, int selected) {
        // Dropping the old array first keeps it from being paired with the new range while min and
        // max change.
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(Math.max(0, values.length - 1));
        wheel.setDisplayedValues(values.length > 0 ? values : new String[]{""});
        // Clamped into range: 30 with 28 values gives 27, and an empty list gives 0 on one blank
        // entry.
        wheel.setValue(Math.max(0, Math.min(selected, values.length - 1)));
    }

    /** A colour given as a resource id (0x7f......) is resolved; a plain colour is kept. */
    protected int resolveColor(int color) {
        // For example, 0x7f060012 is looked up as a resource, while Color.LTGRAY, with top byte
        // 0xff, passes through.
        return (color >>> 24) == 0x7f ? context.getResources().getColor(color) : color;
    }

    public void show() {
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            // Alpha is forced to 0xff, so the background is opaque whatever alpha bgColor has.
            root.setBackgroundColor(bgColor | 0xff000000);

            LinearLayout bar = new LinearLayout(context);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            Button cancel = new Button(context);
            cancel.setText(android.R.string.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            TextView titleView = new TextView(context);
            titleView.setGravity(Gravity.CENTER);
            titleView.setText(title);
            Button ok = new Button(context);
            ok.setText(android.R.string.ok);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel, back and an outside touch only dismiss; confirm runs only from this
                    // button.
                    dialog.dismiss();
                    confirm();
                }
            });
            bar.addView(cancel);
            bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            bar.addView(ok);
            root.addView(bar);

            View line = new View(context);
            line.setBackgroundColor(resolveColor(lineColor));
            root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

            wheelRow = new LinearLayout(context);
            wheelRow.setGravity(Gravity.CENTER_VERTICAL);
            root.addView(wheelRow);
            dialog.setContentView(root);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
            dialog.setOnDismissListener(dismissListener);
            Window window = dialog.getWindow();
            if (window != null) {
                // Pinned to the bottom of the screen at full width.
                window.setGravity(Gravity.BOTTOM);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        // Clears the wheels from an earlier show so fillWheels doesn't add a second set.
        wheelRow.removeAllViews();
        fillWheels();
        dialog.show();
    }
}
