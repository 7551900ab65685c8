package com.galnovio.graphlibray.view.stroke.api;

import android.graphics.Canvas;

/**
 * 画笔 and 橡皮
 *
 */
public interface Pen {

	/**
	 * 手指按下事件
	 * @param touchX
	 * @param touchY
	 */
	public void touchDown(float touchX, float touchY);

	/**
	 * 绘制一个笔迹
	 * @param canvas
	 */
	public void draw(Canvas canvas);


	/**
	 * 手指移动事件
	 * @param touchX
	 * @param touchY
	 */
	void touchMove(float touchX, float touchY);

	/**
	 * 手指抬起事件
	 * @param touchX
	 * @param touchY
	 */
	void touchUp(float touchX, float touchY);

	/**
	 * 当前对象是否绘制过了.
	 * @return true:绘制过, false:未绘制过.
	 */
	public boolean hasDrawn();
}
