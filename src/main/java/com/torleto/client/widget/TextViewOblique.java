/*
 * A TextView that draws its own text in white, anti-aliased 12dp type, rotated by angle degrees
 * (-45 by default) about the canvas origin. The text is then shifted by amounts derived from the
 * view's width and left edge plus a 3dp margin. onDraw does not call the superclass, so only this
 * text is drawn, and the shift and rotation are undone in reverse order afterwards.
 */
package com.torleto.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torleto.client.uiBase.ScreenAdapter;

public class TextViewOblique extends TextView {

	int angle = -45;
	int offset = ScreenAdapter.dpToPxInt(3);

	public TextViewOblique(Context context) {
		super(context);
	}

	public TextViewOblique(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewOblique(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	TextPaint getDrawPaint() {
		// getPaint returns the view's own paint, so these settings are applied to it again on
		// every draw.
		TextPaint drawPaint = getPaint();
		drawPaint.setAntiAlias(true);
		drawPaint.setColor(Color.WHITE);
		drawPaint.setTextSize(ScreenAdapter.dpToPxInt(12));
		return drawPaint;
	}

	String getDrawText() {
		String drawText = "";
		if (getText() != null) {
			drawText = getText().toString();
		}
		return drawText;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (angle != 0) {
			canvas.rotate(angle);
			canvas.translate(-(getWidth() / 4 + offset), (getWidth() + getLeft()) / 2 + offset);
		}

		canvas.drawText(getDrawText(), getLeft(), getTop(), getDrawPaint());

		if (angle != 0) {
			canvas.translate(getWidth() / 4 + offset, -((getWidth() + getLeft()) / 2 + offset));
			canvas.rotate(-angle);
		}
	}
}
