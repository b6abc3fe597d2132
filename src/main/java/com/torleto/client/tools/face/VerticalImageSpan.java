/*
 * Image span that draws its drawable raised by an offset, given in pixels or converted from dp
 * through ScreenAdapter; FaceHelper.applyLineSpacing installs it in place of plain image spans.
 */
package com.torleto.client.tools.face;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import com.torleto.client.uiBase.ScreenAdapter;

public class VerticalImageSpan extends ImageSpan {

	float verticalOffset = 0;

	public VerticalImageSpan(Drawable d, int verticalAlignment) {
		super(d, verticalAlignment);
	}

	public void setVerticalOffset(float offset, boolean inDp) {
		verticalOffset = inDp ? ScreenAdapter.dpToPxFloat(offset) : offset; 
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
			float x, int top, int y, int bottom, Paint paint) {
		Drawable b = getDrawable();
		canvas.save();

		// The drawable's top lands at bottom minus its bounds' bottom minus the offset, e.g. 60 -
		// 40 - 6 = 14; baseline alignment also lifts it by the font descent when any character of
		// the text is a letter or digit.
		float height = bottom - b.getBounds().bottom - verticalOffset;

		if (mVerticalAlignment == ALIGN_BASELINE) {
			for (int i = 0, len = text.length(); i < len; i++) {
				if (Character.isLetterOrDigit(text.charAt(i))) {
					height -= paint.getFontMetricsInt().descent;
					break;
				}
			}
		}

		canvas.translate(x, height);
		b.draw(canvas);
		canvas.restore();
	}

}
