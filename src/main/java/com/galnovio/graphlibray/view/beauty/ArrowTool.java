/*
 * Draws a straight arrow from the point where a touch went down to the current touch point, with a
 * round handle at each end, and reports both points when the finger lifts. BeautyTool.drawAll
 * calls drawContent, which draws only while a gesture is active (idle false), so the arrow appears
 * on screen only during the drag. When onTouch sees ACTION_UP it hands sx, sy, ex, ey and radius
 * to the listener and goes idle again. Colour and dash style set on the shaft paint, while the
 * handle cross lines and the head share a second paint.
 */
package com.galnovio.graphlibray.view.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public final class ArrowTool extends BeautyTool {
    /**
     * Semi-transparent fill for the handle disc when no icon is set.
     */
    private Paint shadowPaint;
    /**
     * Stroke-only paint for the shaft; setDashed changes its path effect and setLineColor its
     * colour.
     */
    private Paint strokePaint;
    /**
     * Paint for the handle cross lines and the filled arrow head; it uses the same 2 dp width as
     * the shaft.
     */
    private Paint linePaint;
    private Bitmap icon;
    /**
     * 中心点
     */
    private PointF center;
    /**
     * 起点
     */
    private PointF startPoint = new PointF();
    /**
     * 箭头长度
     */
    private float arrowLength;
    /**
     * 箭头半宽
     */
    private float arrowHalfWidth;

    public ArrowTool(int width, int height, int radius, Rect bounds) {
        super(width, height, radius, bounds);

        shadowPaint = new Paint();
        shadowPaint.setColor(Color.parseColor("#72000000"));
        shadowPaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        int edge = CommonUtils.dpToPx(WFApp.getInstance(), 2.0F);
        linePaint.setStrokeWidth(edge);
        linePaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(edge);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);

        // Only the overlay handle uses this point, the middle of the view.
        center = new PointF(width / 2.0F, height / 2.0F);
        this.arrowLength = CommonUtils.dpToPx(WFApp.getInstance(), 8.0F);
        this.arrowHalfWidth = CommonUtils.dpToPx(WFApp.getInstance(), 7.0F) / 2.0F;
    }

    /**
     * 绘制Handle
     */
    private void drawHandle(Canvas canvas, PointF center) {
        // With an icon, the bitmap is scaled into the square of side 2*radius around the point;
        // otherwise a shaded disc is drawn with a cross whose four arms stop 20% of the radius
        // short of both the center and the rim, e.g. radius 50 gives arms running from 10 to 40 px
        // away from the center.
        if (icon != null) {
            canvas.drawBitmap(icon, null,
                    new RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius), null);
        } else {
            canvas.drawCircle(center.x, center.y, radius, shadowPaint);
            float margin = radius * 0.2F;
            canvas.drawLine(center.x - radius + margin, center.y, center.x - margin, center.y, linePaint);
            canvas.drawLine(center.x + margin, center.y, center.x + radius - margin, center.y, linePaint);
            canvas.drawLine(center.x, center.y - radius + margin, center.x, center.y - margin, linePaint);
            canvas.drawLine(center.x, center.y + margin, center.x, center.y + radius - margin, linePaint);
        }
    }

    /**
     * 将向量(x,y)旋转theta弧度，再缩放到长度theDistance
     */
    private static double[] rotateVector(int x, int y, double theta, double theDistance) {
        // A standard 2D rotation followed by normalisation: the rotated vector is rescaled to
        // theDistance, so only the direction of the input matters, not its length.
        double nx, ny;
        nx = x * Math.cos(theta) - y * Math.sin(theta); // 计算
        ny = x * Math.sin(theta) + y * Math.cos(theta);
        double distance = Math.sqrt(nx * nx + ny * ny); // 缩放
        nx = nx / distance * theDistance;
        ny = ny / distance * theDistance;

        double[] res = new double[2];
        res[0] = nx;
        res[1] = ny;
        return res;
    }

    @Override
    public void setColor(int color) {
        // do nothing
    }

    @Override
    public void drawOverlay(Canvas canvas) {
        drawHandle(canvas, center);
    }

    /**
     * 箭头没有预览
     */
    @Override
    public void drawPreview(Canvas canvas, Bitmap preview) {}

    @Override
    public void onTouch(MotionEvent event) {
        // touchPoint is updated on every event, moves included, so drawContent always uses the
        // latest finger position as the arrow tip.
        touchPoint.x = event.getX();
        touchPoint.y = event.getY();

        // Masking with ACTION_MASK strips the pointer index, and extra-finger down and up values
        // match no case, so only the primary down and up start and end an arrow.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            idle = false;
            startPoint.x = event.getX();
            startPoint.y = event.getY();
            break;

        case MotionEvent.ACTION_MOVE:
            break;

        case MotionEvent.ACTION_UP:
            // Without a listener nothing is reported, but idle is still reset below.
            if (listener != null) {
                Map<String, Object> params = new HashMap<String, Object>();
                // 起点，供绘制起点handle
                params.put("sx", startPoint.x);
                params.put("sy", startPoint.y);
                // 终点，供绘制终点和调整位置
                params.put("ex", touchPoint.x);
                params.put("ey", touchPoint.y);
                params.put("radius", radius);
                listener.onResult(params);
            }

            idle = true;
            break;
        }
    }

    /**
     * Unlike setColor, which does nothing here, this recolours both the shaft and the head and
     * handle lines.
     */
    public void setLineColor(int color) {
        strokePaint.setColor(color);
        linePaint.setColor(color);
    }

    @Override
    public void drawContent(Canvas canvas) {
        // Worked example for the head: with arrowLength 16 px and arrowHalfWidth 7 px, theta =
        // atan(7/16) ≈ 0.412 rad and theDistance ≈ 17.46 px; each wing point is the tip minus the
        // line direction rotated by ±theta and scaled to 17.46, which lands 16 px back along the
        // line and 7 px to either side.
        if (!idle) {
            // 绘制起点Handle
            drawHandle(canvas, this.startPoint);
            // 绘制终点Handle
            drawHandle(canvas, this.touchPoint);

            // 绘制直线
            PointF start = this.startPoint;
            PointF end = this.touchPoint;

            final double theta = Math.atan(this.arrowHalfWidth / this.arrowLength); // 箭头边与直线的夹角
            final double theDistance = Math.sqrt(this.arrowHalfWidth * this.arrowHalfWidth + this.arrowLength
                    * this.arrowLength); // 理论箭头的长度

            // 获得箭头两个顶点的坐标
            double[] armXY1 = rotateVector((int) (end.x - start.x), (int) (end.y - start.y), theta, theDistance);
            // The direction vector is truncated to int before rotation; rotateVector rescales it,
            // so only its direction is used.
            double[] armXY2 = rotateVector((int) (end.x - start.x), (int) (end.y - start.y), -theta, theDistance);
            double x_3 = end.x - armXY1[0]; // (x_3,y_3)是第一端点
            double y_3 = end.y - armXY1[1];
            double x_4 = end.x - armXY2[0]; // (x_4,y_4)是第二端点
            double y_4 = end.y - armXY2[1];

            // Wing points are truncated to whole pixels, while the tip keeps its float position.
            int x3 = new Double(x_3).intValue(); // 结果转换为整数
            int y3 = new Double(y_3).intValue();
            int x4 = new Double(x_4).intValue();
            int y4 = new Double(y_4).intValue();

            // 画直线
            canvas.drawLine(start.x, start.y, end.x, end.y, strokePaint);

            // 画箭头
            Path path = new Path();
            path.moveTo(end.x, end.y);
            path.lineTo(x3, y3);
            path.lineTo(x4, y4);
            path.close();
            canvas.drawPath(path, linePaint);
        }
    }

    /**
     * 设置线条样式
     * 
     * @param style
     *            线条样式：2017081601为虚线，其它值解释为实线
     */
    public void setDashed(int style) {
        // Any other value clears the path effect and gives a solid shaft; the dash is 10 px on, 10
        // px off.
        if (style == 2017081601) {
            strokePaint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));
        } else {
            strokePaint.setPathEffect(null);
        }
    }

    public void setIcon(Bitmap bitmap) {
        // A recycled bitmap is treated like null, so drawHandle falls back to the drawn disc and
        // cross.
        if (bitmap != null && !bitmap.isRecycled()) {
            this.icon = bitmap;
        } else {
            this.icon = null;
        }
    }
}
