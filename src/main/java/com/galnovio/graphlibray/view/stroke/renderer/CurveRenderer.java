/*
 * Draws the stroke's whole path with the pen's paint; super.draw must run first because it loads
 * the path field.
 */
package com.galnovio.graphlibray.view.stroke.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import com.galnovio.graphlibray.view.stroke.api.Stroke;

/**
 * 绘制笔迹路径
 *
 */
public final class CurveRenderer extends BaseRenderer {

	public CurveRenderer(Stroke stroke) {
		super(stroke);
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		super.draw(canvas, paint);
		canvas.drawPath(path, paint);
	}

	@Override
	public final String toString() {
		return "curv";
	}
}
