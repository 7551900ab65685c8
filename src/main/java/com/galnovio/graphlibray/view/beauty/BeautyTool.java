/*
 * Base class for touch-driven drawing tools on a view: it holds the view size, the brush radius,
 * the active area bounds, the last touch point and a result listener, and leaves touch handling
 * and drawing to subclasses. Callers feed touches to onTouch and call drawAll each frame, which
 * chooses between the overlay alone and content plus preview according to paused.
 */
package com.galnovio.graphlibray.view.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.Map;

public abstract class BeautyTool {
    /**
     * 工具使用的View的宽
     */
    protected int width;
    /**
     * 工具使用的View的高
     */
    protected int height;
    /**
     * 画笔半径
     */
    protected int radius;
    /**
     * 有效操作区域
     */
    protected Rect bounds;

    /**
     * 暂停状态，为True时只绘制辅助元素
     */
    protected boolean paused = false;

    /**
     * 空闲状态，为True时不绘制预览
     */
    protected boolean idle = true;

    /**
     * 记录最后的触摸点
     */
    protected PointF touchPoint = new PointF();
    /**
     * 结果回调
     */
    protected BeautyView.BeautyCallback listener;

    public BeautyTool(int width, int height, int radius, Rect bounds) {
        this.width = width;
        this.height = height;
        this.radius = radius;
        this.bounds = bounds;
    }

    /**
     * 获取处理参数
     */
    public Map<String, Object> getParams() {
        // Null here; a subclass that exposes its current geometry overrides it.
        return null;
    }
    /**
     * 设置画笔颜色
     *
     * @param color
     *            颜色值
     */
    public abstract void setColor(int color);

    /**
     * 绘制画布上的其它辅助元素
     *
     * @param canvas
     *            画布
     */
    public abstract void drawOverlay(Canvas canvas);

    /**
     * 绘制实时预览效果
     *
     * @param canvas
     *            画布
     * @param preview
     *            预览的图片
     */
    public abstract void drawPreview(Canvas canvas, Bitmap preview);

    /**
     * 处理触摸事件
     *
     * @param event
     *            触摸事件
     */
    public abstract void onTouch(MotionEvent event);

    public final void setListener(BeautyView.BeautyCallback listener) {
        this.listener = listener;
    }

    /**
     * 设置暂停状态
     *
     * @param state
     *            状态，true为暂停，false为开始
     */
    public void setPaused(boolean state) {
        paused = state;
    }

    /**
     * 重设状态
     */
    public void reset() {}

    /**
     * 绘制操作区域的内容
     *
     * @param canvas
     *            画布
     */
    public abstract void drawContent(Canvas canvas);

    /**
     * 完成绘制工作
     *
     * @param canvas
     *            画布
     * @param preview
     *            预览的图片
     */
    public void drawAll(Canvas canvas, Bitmap preview) {
        // When not paused, content is drawn first and the preview second, so a preview panel ends
        // up above the tool's own marks.
        if (paused) {
            drawOverlay(canvas);
        } else {
            drawContent(canvas);
            drawPreview(canvas, preview);
        }
    }

    public final void setIdle() {
        // Forces the idle state from outside a gesture, which stops subclasses that check idle
        // from drawing their live marks.
        this.idle = true;
    }

    public final void setRadius(int radius) {
        this.radius = radius;
    }
}
