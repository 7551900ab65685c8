package com.galnovio.wonderfie.view.autofittextview;

import android.graphics.Paint;
import android.text.TextPaint;

/**
 * The text-size fitting of AutofitState under the name the page designer calls.
 */
public final class AutofitHelper {
	/** The largest text size whose line height fits in the given height. */
	public static float getFitTextSize(Paint paint, int height) {
		// Fits with a TextPaint copy, so settings made while fitting stay off the caller's paint.
		return AutofitState.fitTextSize(new TextPaint(paint), height);
	}
}
