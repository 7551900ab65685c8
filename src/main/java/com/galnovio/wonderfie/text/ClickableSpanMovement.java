/*
 * A link movement method that finds the ClickableSpan under a touch. It fires the span only when
 * the finger lifts within 500 ms of pressing, and highlights the span while it is pressed. One
 * shared instance is created lazily and handed out.
 */
package com.galnovio.wonderfie.text;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public final class ClickableSpanMovement extends LinkMovementMethod {
	private long lastClickTime;

	public static ClickableSpanMovement sharedInstance() {
		if (instance == null) {
			instance = new ClickableSpanMovement();
		}
		return instance;
	}

	@Override
	public final boolean onTouchEvent(TextView text, Spannable spannable, MotionEvent event) {
		int action = event.getAction();

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// The touch point is moved from view coordinates into text layout coordinates by
			// removing padding and adding scroll, then mapped to a line and a character offset.
			x -= text.getTotalPaddingLeft();
			y -= text.getTotalPaddingTop();

			x += text.getScrollX();
			y += text.getScrollY();

			Layout layout = text.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			ClickableSpan[] link = spannable.getSpans(off, off, ClickableSpan.class);

			if (link.length != 0) {
				if (action == MotionEvent.ACTION_UP) {
					// only a short press counts as a click
					long clickTime = System.currentTimeMillis();
					// For example, a press at 1000 ms and a lift at 1300 ms gives 300, so the span
					// fires. A lift at 1600 ms gives 600, so nothing fires, but the event is still
					// consumed.
					if (clickTime - lastClickTime < 500) {
						link[0].onClick(text);
					}
				} else if (action == MotionEvent.ACTION_DOWN) {
					Selection.setSelection(spannable,
							spannable.getSpanStart(link[0]),
							spannable.getSpanEnd(link[0]));

					lastClickTime = System.currentTimeMillis();
				}
				return true;
			} else {
				// Outside any span, the selection is cleared and the event falls through to
				// LinkMovementMethod.
				Selection.removeSelection(spannable);
			}
		}

		return super.onTouchEvent(text, spannable, event);
	}

	private static ClickableSpanMovement instance;
}
