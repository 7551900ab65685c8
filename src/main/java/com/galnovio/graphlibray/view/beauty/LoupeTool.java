/*
 * Shows a brush ring under the finger and a floating panel in the top corner that draws the
 * preview bitmap at the same scale, shifted so the touched point sits at the panel center; when
 * the finger lifts, the touch position and radius go to the listener. While paused, drawAll shows
 * only a ring of the current radius in the middle of the view.
 */
package com.galnovio.graphlibray.view.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 使用方法：
 * <p>
 * 触摸事件传递给touchPoint并自动绘制，Handle为外部边界
 * </p>
 * 
 */
public final class LoupeTool extends BeautyTool {
    /**
     * 浮动面板的位置
     */
    private int panelX = 0;
    private int panelWidth;
    private int panelHeight;

    private Paint bgPaint;
    private Paint borderPaint;

    /**
     * 蒙版颜色
     */
    private int maskColor = Color.BLACK;

    public LoupeTool(int width, int height, int radius, Rect bounds) {
        super(width, height, radius, bounds);

        borderPaint = new Paint();
        borderPaint.setColor(Color.parseColor("#ff2d9d"));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(CommonUtils.dpToPx(WFApp.getInstance(), 2.0F));
        borderPaint.setAntiAlias(true);

        // 浮动面板只是手绘矩形，颜色可以更改
        bgPaint = new Paint();
        bgPaint.setColor(Color.WHITE);

        // The panel is a third of the width wide, and its height uses integer division first, e.g.
        // width 1080 gives 360 by 378.
        panelWidth = width / 3;
        panelHeight = (int) ((width / 2) * 0.7);
    }

    @Override
    public void setColor(int color) {
        borderPaint.setColor(color);
    }

    @Override
    public void drawOverlay(Canvas canvas) {
        // 绘制边界
        canvas.drawCircle(width / 2, height / 2, radius, borderPaint);
    }

    @Override
    public void drawPreview(Canvas canvas, Bitmap preview) {
        if (!idle) {
            // The panel jumps only when the finger is in the top strip under one of the corner
            // positions: the left third sends it right, the right third sends it left, and the
            // middle keeps the current side.
            if (touchPoint.y < panelHeight) {
                if (touchPoint.x < panelWidth) {
                    panelX = width - panelWidth;
                } else if (touchPoint.x > width - panelWidth) {
                    panelX = 0;
                }
            }

            // 绘制预览矩形
            canvas.drawRect(panelX + 0, 0, panelX + panelWidth, panelHeight, bgPaint);
            // A 10 px inset of the panel stays in bgPaint as a frame; inside it, the mask colour
            // fills any area the bitmap doesn't cover.
            canvas.clipRect(panelX + 10, 10, panelX + panelWidth - 10, panelHeight - 10);
            canvas.drawColor(maskColor);

            // 绘制预览图
            int cx = (int) (panelWidth / 2 - touchPoint.x + panelX);
            int cy = (int) (panelHeight / 2 - touchPoint.y);
            canvas.drawBitmap(preview, null, new Rect(bounds.left + cx, bounds.top + cy, bounds.right + cx, bounds.bottom
                    + cy), null);
            // 绘制边界
            canvas.drawCircle(panelX + panelWidth / 2, panelHeight / 2, radius, borderPaint);
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        touchPoint.x = event.getX();
        touchPoint.y = event.getY();

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            idle = false;
            break;

        case MotionEvent.ACTION_MOVE:
            break;

        case MotionEvent.ACTION_UP:
            if (listener != null) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("cx", touchPoint.x);
                params.put("cy", touchPoint.y);
                params.put("radius", radius);
                listener.onResult(params);
            }

            idle = true;
            break;
        }
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    @Override
    public void drawContent(Canvas canvas) {
        if (!idle) {
            // Ring at the finger showing the brush radius, drawn only during a gesture.
            canvas.drawCircle(touchPoint.x, touchPoint.y, radius, borderPaint);
        }
    }

    public void setBackgroundColor(int color) {
        this.bgPaint.setColor(color);
    }
}
