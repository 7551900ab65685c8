/*
 * Uses BasePen's touch handling and curve renderer unchanged, and only adds a text description of
 * its renderer, drawn flag, width and paint style.
 */
package com.galnovio.graphlibray.view.stroke.pen;

import android.graphics.Paint;
import com.galnovio.graphlibray.view.stroke.api.Pen;

/**
 * 直线 铅笔 画笔 等
 *
 */

public final class PlainPen extends BasePen implements Pen {

	public PlainPen(int width, int color, Paint.Style style) {
		super(width, color, style);
	}

	@Override
	public final String toString() {
		return "\tplainPen: " + //
				"\tshap: " + this.renderer + //
				"\thasDraw: " + hasDrawn() + //
				"\tsize: " + strokeWidth + //
				"\tstyle:" + this.style;
	}

}
