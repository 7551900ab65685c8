/*
 * At the start of each draw, takes a snapshot of a stroke's path and touch coordinates so
 * subclasses can render them; it draws nothing itself.
 */
package com.galnovio.graphlibray.view.stroke.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import com.galnovio.graphlibray.view.stroke.api.Renderer;
import com.galnovio.graphlibray.view.stroke.api.Stroke;
import com.galnovio.graphlibray.view.stroke.pen.TouchState;

public class BaseRenderer implements Renderer {

	// 线目标
	protected Stroke stroke = null;

	// 画笔点
	protected float lastX = 0.0f;
	protected float lastY = 0.0f;
	protected float startX = 0.0f;
	protected float startY = 0.0f;
	Path path;
	protected TouchState state;

	BaseRenderer(Stroke stroke) {
		// This check runs only when Java assertions are enabled.
		assert (stroke != null);
		this.stroke = stroke;
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		// 坐标
		state = stroke.getTouchState();
		path = stroke.getPath();

		// lastX/lastY receive the touchDown point, and startX/startY the newest accepted point.
		lastX = state.x;
		lastY = state.y;
		startX = state.lastX;
		startY = state.lastY;
	}

}
