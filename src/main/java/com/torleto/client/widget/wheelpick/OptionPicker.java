/*
 * Adds up to three option lists to the wheel dialog, each shown as a NumberPicker wheel of the
 * items' String.valueOf text. fillWheels builds one wheel per list, starting at the remembered
 * position. confirm reads each wheel's value, stores it as the new remembered position and passes
 * all three positions to the listener. Builder, and its alias OptionPickerBuilder, set the
 * dialog's look and the start positions before the picker is returned.
 */
package com.torleto.client.widget.wheelpick;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import java.util.List;

/**
 * Wheel picker over one to three independent option lists. The picked positions go to the
 * OptionPickListener.
 */
public class OptionPicker extends WheelDialog {

    /** Receives the picked position of each column (0 for an unused column). */
    public interface OptionPickListener {
        /**
         * All three callbacks are default no-ops, and confirm calls each in turn with the same
         * values, so an implementer overrides whichever name it uses.
         */
        default void onOptionSelected(int options1, int options2, int options3, View v) {
        }

        default void onPick(int options1, int options2, int options3, View v) {
        }

        default void onOptionPicked(int options1, int options2, int options3, View v) {
        }
    }

    private final OptionPickListener listener;
    /**
     * One entry per column, from one to three; it is empty until data is set, so fillWheels builds
     * no wheels before that.
     */
    private List<?>[] columns = new List<?>[0];
    private final String[] labels = new String[3];
    private final int[] selected = new int[3];
    private final NumberPicker[] wheels = new NumberPicker[3];

    /**
     * Not public; callers outside the package get a picker through Builder.
     */
    OptionPicker(Context context, OptionPickListener listener) {
        super(context);
        this.listener = listener;
    }

    public void setPickerData(List<?> options1) {
        columns = new List<?>[]{options1};
    }

    public void setPickerData(List<?> options1, List<?> options2, List<?> options3) {
        // The column count follows the last non-null list: null options2 and options3 give one
        // column, while a non-null options3 gives three columns even if options2 is null.
        columns = options3 == null ? (options2 == null ? new List<?>[]{options1} : new List<?>[]{options1, options2})
                : new List<?>[]{options1, options2, options3};
    }

    public void setPicker(List<?> options) {
        setPickerData(options);
    }

    public void setItems(List<?> items) {
        setPickerData(items);
    }

    @Override
    protected void fillWheels() {
        for (int i = 0; i < columns.length; i++) {
            List<?> data = columns[i];
            // A null list gives a wheel with no values.
            String[] values = new String[data == null ? 0 : data.size()];
            for (int j = 0; j < values.length; j++) {
                values[j] = String.valueOf(data.get(j));
            }
            // labels and selected are indexed by column, so the builder's settings land on the
            // matching wheel.
            wheels[i] = addWheel(labels[i]);
            setValues(wheels[i], values, selected[i]);
        }
    }

    @Override
    protected void confirm() {
        int[] picked = new int[3];
        for (int i = 0; i < columns.length; i++) {
            // Saving the value in selected makes a later fillWheels start each wheel at the last
            // pick; entries of picked past the last column stay 0.
            picked[i] = selected[i] = wheels[i].getValue();
        }
        if (listener != null) {
            listener.onOptionSelected(picked[0], picked[1], picked[2], target);
            listener.onPick(picked[0], picked[1], picked[2], target);
            listener.onOptionPicked(picked[0], picked[1], picked[2], target);
        }
    }

    /** Sets up an OptionPicker step by step. */
    public static class Builder {
        private final OptionPicker picker;

        public Builder(Context context, OptionPickListener listener) {
            picker = new OptionPicker(context, listener);
        }

        public Builder setCyclic(boolean cyclic) {
            picker.cyclic = cyclic;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            picker.cancelable = cancelable;
            return this;
        }

        public Builder setDividerColor(int color) {
            picker.lineColor = color;
            return this;
        }

        public Builder setLineColor(int color) {
            return setDividerColor(color);
        }

        public Builder setTextSize(int size) {
            picker.textSize = size;
            return this;
        }

        public Builder setTextColor(int color) {
            picker.textColor = color;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            picker.bgColor = color;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            picker.title = title;
            return this;
        }

        /**
         * Sets only the first column's start position.
         */
        public Builder setSelectedIndex(int index) {
            picker.selected[0] = index;
            return this;
        }

        /**
         * Sets the first two columns; a third column starts at its stored position, which is 0
         * unless a confirm has stored another.
         */
        public Builder setSelectedOptions(int options1, int options2) {
            picker.selected[0] = options1;
            picker.selected[1] = options2;
            return this;
        }

        public Builder setLabels(String label1, String label2, String label3) {
            picker.labels[0] = label1;
            picker.labels[1] = label2;
            picker.labels[2] = label3;
            return this;
        }

        public Builder setDismissListener(DialogInterface.OnDismissListener listener) {
            picker.dismissListener = listener;
            return this;
        }

        /** The picker always shows as a dialog, so a decor view is not needed. */
        public Builder setDecorView(ViewGroup decorView) {
            // The argument is ignored and nothing is set.
            return this;
        }

        /**
         * Returns the single picker this builder has been configuring, so calling build twice
         * gives the same object.
         */
        public OptionPicker build() {
            return picker;
        }
    }

    /** The same builder under the name some screens use. */
    public static class OptionPickerBuilder extends Builder {
        public OptionPickerBuilder(Context context, OptionPickListener listener) {
            super(context, listener);
        }
    }
}
