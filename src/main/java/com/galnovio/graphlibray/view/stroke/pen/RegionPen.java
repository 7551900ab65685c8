/*
 * Draws with an SRC paint, so the stroke replaces destination pixels instead of blending with
 * them. Each accepted move rebuilds the path as one quadratic segment from midpoint to midpoint.
 * touchUp leaves only a line from the last midpoint to the lift point.
 */
package com.galnovio.graphlibray.view.stroke.pen;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import com.galnovio.graphlibray.view.stroke.api.Pen;

/**
 * 区域画笔
 *
 */

public final class RegionPen extends BasePen implements Pen {

	private float anchorX = 0;
	private float anchorY = 0;

	/**
	 * @param width : lineWidth
	 */
	public RegionPen(int width, int color, Paint.Style style) {
		super(width, color, style);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}

	@Override
	public final void touchDown(float x, float y) {
		// The path is not reset here; touchMove rebuilds it once it accepts a point.
		updateState(x, y);
		updateLast(x, y);
		anchorX = x;
		anchorY = y;
	}

	@Override
	public final void touchMove(float x, float y) {
		if (isMoveSignificant(x, y)) {
			path.reset();
			path.moveTo(anchorX, anchorY);
			addCurve(x, y);
			updateLast(x, y);
			drawn = true;
		}
	}

	@Override
	public final void touchUp(float x, float y) {
		path.reset();
		path.moveTo(anchorX, anchorY);
		path.lineTo(x, y);
	}

	@Override
	protected final void addCurve(float x, float y) {
		// Moving from last point (0,0) to (10,0) makes the anchor (5,0).
		anchorX = (lastX + x) / 2;
		anchorY = (lastY + y) / 2;
		path.quadTo(lastX, lastY, anchorX, anchorY);
	}

	@Override
	public final String toString() {
		return "\tRegionPen: " + //
				"\tshap: " + this.renderer + //
				"\thasDraw: " + hasDrawn() + //
				"\tsize: " + strokeWidth + //
				"\tstyle:" + this.style;
	}

}
