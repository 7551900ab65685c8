/*
 * Erases by stroking a path with a DST_OUT paint, which clears destination pixels under the
 * stroke. Each accepted move replaces the path with only the newest segment: a quadratic from the
 * previous midpoint, through the last point, to the new midpoint. The caller must therefore draw
 * after each event to leave a continuous trail.
 */
package com.galnovio.graphlibray.view.stroke.pen;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import com.galnovio.graphlibray.view.stroke.api.Pen;

public final class Eraser implements Pen {

	private float lastX = 0.0f;
	private float lastY = 0.0f;
	private Path path = new Path();
	private Paint paint = new Paint();
	private boolean drawn = false;
	private int size = 0;

	private float anchorX = 0;
	private float anchorY = 0;

	public Eraser(int size) {
		paint.setStrokeWidth(size);
		this.size = size;
		paint.setColor(0xFF000000);
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	}

	@Override
	public final void touchDown(float x, float y) {
		path.reset();
		path.moveTo(x, y);
		lastX = x;
		lastY = y;
		anchorX = x;
		anchorY = y;
	}

	@Override
	public final void draw(Canvas canvas) {
		if (canvas != null)
			canvas.drawPath(path, paint);
	}

	@Override
	public final void touchMove(float x, float y) {
		boolean touched = Math.abs(x - lastX) >= 4 || Math.abs(y - lastY) >= 4;
		if (touched) {
			path.reset();
			path.moveTo(anchorX, anchorY);
			// With last point (10,0) and anchor (5,0), a move to (20,10) draws from (5,0) via
			// control point (10,0) to (15,5), which becomes the new anchor.
			anchorX = (lastX + x) / 2;
			anchorY = (lastY + y) / 2;
			path.quadTo(lastX, lastY, anchorX, anchorY);
			lastX = x;
			lastY = y;
			drawn = true;
		}
	}

	@Override
	public final void touchUp(float x, float y) {
		// Ends with a straight line from the last midpoint to the lift point.
		path.reset();
		path.moveTo(anchorX, anchorY);
		path.lineTo(x, y);
	}


	@Override
	public final boolean hasDrawn() {
		return this.drawn;
	}

	@Override
	public final String toString() {
		return "eraser\u951b\ufffd size is" + size;
	}

}
