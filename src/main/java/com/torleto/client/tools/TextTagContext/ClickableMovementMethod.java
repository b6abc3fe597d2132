/*
 * Turns touches on a TextView into clicks on its ClickableSpans, with press feedback. Each down,
 * move or up event is mapped to a text offset. On down, the span under the touch gets a gray
 * background and its range is selected. On move or up, a transparent background is laid over it
 * and the selection is cleared; up also fires onClick.
 */
package com.torleto.client.tools.TextTagContext;

import android.graphics.Color;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class ClickableMovementMethod extends LinkMovementMethod {
	
	private static LinkMovementMethod instance;  
	/**
	 * Returns one shared instance, created on the first call and reused after.
	 */
	public static MovementMethod getInstance() {  
		if (instance == null)  {
			instance = new ClickableMovementMethod();
		}  
		return instance;  
	}  

	int highlightColor = Color.GRAY;

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Converts view coordinates to layout coordinates. A touch at x 50 with 10 px total
			// left padding and scrollX 20 becomes layout x 60.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			// If several clickable spans lie at this offset, only the first one is acted on.
			ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
			if (link.length != 0) {
				if (action == MotionEvent.ACTION_UP) {
					link[0].onClick(widget);
					buffer.setSpan(new BackgroundColorSpan(0x00000000), buffer.getSpanStart(link[0]),  buffer.getSpanEnd(link[0]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					Selection.removeSelection(buffer);
				}
				else if (action == MotionEvent.ACTION_DOWN) {
					buffer.setSpan(new BackgroundColorSpan(highlightColor), buffer.getSpanStart(link[0]),  buffer.getSpanEnd(link[0]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					Selection.setSelection(buffer,  buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
				} else if (action == MotionEvent.ACTION_MOVE) {
					int start = buffer.getSpanStart(link[0]);
					int end = buffer.getSpanEnd(link[0]);
					// Drops earlier transparent backgrounds that exactly cover the link, so
					// repeated move events keep one such span instead of stacking a new one per
					// event.
					for (BackgroundColorSpan span : buffer.getSpans(start, end, BackgroundColorSpan.class)) {
						if (span.getBackgroundColor() == 0x00000000 && buffer.getSpanStart(span) == start && buffer.getSpanEnd(span) == end) {
							buffer.removeSpan(span);
						}
					}
					buffer.setSpan(new BackgroundColorSpan(0x00000000), start,  end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					Selection.removeSelection(buffer);
				}
				return true;
			} else {
				// A touch outside every link clears the selection and leaves the event unhandled.
				// Actions other than down, move or up also return false below.
				Selection.removeSelection(buffer);
				return false;
			}
		}
		return false;
	}
}
