package com.galnovio.graphlibray.view.stroke.api;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 绘制接口
 *
 */

public interface Renderer {

	/**
	 * 绘制函数
	 *
	 * @param canvas
	 * @param paint
	 */
	void draw(Canvas canvas, Paint paint);
}
