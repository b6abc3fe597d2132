/*
 * Draws its own content in place of the EditText's text: onDraw does not call super, so the boxes
 * and characters it paints are all the field shows. The constructor fixes the box count, length
 * filter and number input once, and onDraw lays out boxCount square boxes on each pass from the
 * current size, text and input type. The box at the index of the next character is drawn with the
 * thicker text-coloured paint while the field has focus.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Entry field for a fixed-length numeric code (SMS code, money password): it takes digits only,
 * at most one per box (android:maxLength, 6 when not set), and draws a row of boxes with one
 * character in each. A password input type shows dots instead of the digits.
 */
public class PinEntryEditText extends AppCompatEditText {

    /**
     * Namespace used to read android:maxLength straight from the raw XML attributes.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * Fixed at construction. The length filter and the drawing both use it, so the text can never
     * have more characters than there are boxes.
     */
    private int boxCount;
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activeBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PinEntryEditText(Context context) {
        this(context, null);
    }

    public PinEntryEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public PinEntryEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only a plain integer maxLength is read here. Without attributes, or without maxLength,
        // the count is 6.
        boxCount = attrs == null ? 6 : attrs.getAttributeIntValue(ANDROID_NS, "maxLength", 6);
        // Replaces any filters set from XML with this single length limit.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(boxCount)});
        // Only the class bits are tested, so a number input type keeps its variation, such as a
        // numeric password, while any other class becomes plain number.
        if ((getInputType() & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_NUMBER) {
            setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        setCursorVisible(false);
        setBackground(null);
        float density = getResources().getDisplayMetrics().density;
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(density);
        // Empty boxes take the hint colour and the active box takes the text colour, both read
        // once here.
        boxPaint.setColor(getCurrentHintTextColor());
        activeBoxPaint.setStyle(Paint.Style.STROKE);
        activeBoxPaint.setStrokeWidth(2 * density);
        activeBoxPaint.setColor(getCurrentTextColor());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        float gap = 8 * getResources().getDisplayMetrics().density;
        // Boxes are square, with side the smaller of the height and the width share after the
        // gaps. For example, width 600 and gap 24 (density 3) with 6 boxes give (600 - 120) / 6 =
        // 80; with height 150 the side is 80.
        float boxWidth = Math.min(height, (width - gap * (boxCount - 1)) / boxCount);
        // Centres the whole row. In the example, (600 - 480 - 120) / 2 = 0, so the row starts at
        // the left padding.
        float start = left + (width - boxWidth * boxCount - gap * (boxCount - 1)) / 2f;
        float boxTop = top + (height - boxWidth) / 2f;

        CharSequence text = getText() == null ? "" : getText();
        boolean hidden = (getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        Paint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Subtracting half of ascent plus descent centres the glyphs vertically in the box.
        float baseline = boxTop + boxWidth / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        for (int i = 0; i < boxCount; i++) {
            float boxLeft = start + i * (boxWidth + gap);
            canvas.drawRect(boxLeft, boxTop, boxLeft + boxWidth, boxTop + boxWidth,
                    isFocused() && i == text.length() ? activeBoxPaint : boxPaint);
            if (i < text.length()) {
                // With the numeric password variation, each entered digit is drawn as a bullet.
                String digit = hidden ? "\u2022" : String.valueOf(text.charAt(i));
                canvas.drawText(digit, boxLeft + boxWidth / 2f, baseline, textPaint);
            }
        }
    }
}
