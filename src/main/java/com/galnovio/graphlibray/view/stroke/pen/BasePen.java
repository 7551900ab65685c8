/*
 * Turns touch events into a Path and hands it to a Renderer for drawing. touchDown starts a new
 * path. touchMove appends a curve segment only after a move of at least 4 pixels. touchUp ends the
 * path with a straight line to the lift point. Before calling the renderer, draw copies the latest
 * accepted point into the shared TouchState; by default the renderer is a CurveRenderer that draws
 * the whole path.
 */
package com.galnovio.graphlibray.view.stroke.pen;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import com.galnovio.graphlibray.view.stroke.api.Pen;
import com.galnovio.graphlibray.view.stroke.api.Renderer;
import com.galnovio.graphlibray.view.stroke.api.Stroke;
import com.galnovio.graphlibray.view.stroke.renderer.CurveRenderer;

/**
 * 画笔基类
 *
 */
public  abstract class BasePen implements Stroke, Pen {

	// 画笔笔迹
	protected float lastX = 0.0F;
	protected float lastY = 0.0F;
	protected Path path = null;
	protected Paint paint = null;
	protected boolean drawn = false;

	protected int strokeWidth;
	protected Paint.Style style;

	// 手势状态
	protected TouchState touchState = null;
	// 画笔渲染器
	protected Renderer renderer = null;

	/**
	 * 获取路径
	 * @return 路径对象
	 */
	public final Path getPath() {
		return path;
	}

	/* 构造方法 */
	protected BasePen(int width, int color, Paint.Style style) {
		// A width of zero or less is clamped to 1, so 0 or -5 gives a 1-pixel stroke.
		if (width <= 0) {
			width = 1;
		}
		paint = new Paint();
		paint.setStrokeWidth(width);
		paint.setColor(color);

		strokeWidth = width;
		this.style = style;

		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setStyle(style);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);

		touchState = new TouchState();
		// The renderer reads the path and touch state only during draw, so it can be created
		// before the path.
		renderer = new CurveRenderer(this);
		path = new Path();
	}

	/* 触摸事件 */
	@Override
	public void touchDown(float x, float y) {
		updateState(x, y);
		path.reset();
		path.moveTo(x, y);
		updateLast(x, y);
	}

	@Override
	public final void draw(Canvas canvas) {
		if (canvas != null) {
			// Renderers read the newest accepted point from the touch state's lastX/lastY, while
			// its x/y keep the touchDown point.
			touchState.lastX = lastX;
			touchState.lastY = lastY;
			renderer.draw(canvas, paint);
		}
	}

	@Override
	public final void setRenderer(Renderer r) {
		this.renderer = r;
	}

	@Override
	public final TouchState getTouchState() {
		return touchState;
	}

	@Override
	public void touchMove(float x, float y) {
		if (isMoveSignificant(x, y)) {
			addCurve(x, y);
			updateLast(x, y);
			drawn = true;
		}
	}

	@Override
	public void touchUp(float x, float y) {
		path.lineTo(x, y);
	}

	@Override
	public final boolean hasDrawn() {
		return this.drawn;
	}

	/* 其他 */
	public final Paint getPaint() {
		return paint;
	}

	protected final void updateState(float x, float y) {
		touchState.x = x;
		touchState.y = y;
	}

	protected final void updateLast(float x, float y) {
		lastX = x;
		lastY = y;
	}

	// 判断是否是一个有效的移动
	protected final boolean isMoveSignificant(float x, float y) {
		// A move of 4 or more pixels on either axis counts: from (10,10), (12,13) is ignored but
		// (10,14) is accepted.
		boolean touched = Math.abs(x - lastX) >= 4 || Math.abs(y - lastY) >= 4;
		return touched;
	}

	// curv
	protected void addCurve(float x, float y) {
		path.quadTo(lastX, lastY, x, y);
	}

}
