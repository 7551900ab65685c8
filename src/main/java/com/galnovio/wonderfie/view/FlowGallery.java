/*
 * Draws a Gallery in a cover-flow style. Each child except the selected one is tilted around its
 * own vertical axis, and the tilt grows with the child's distance from the gallery's center.
 * onSizeChanged stores that center in centerX, and drawChild reads it on every frame. One Camera
 * is shared by all children, so its state is saved and restored around each use. A fling becomes a
 * single key step, so it moves the selection by one item whatever its speed.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

public class FlowGallery extends Gallery {
    private Camera camera = new Camera();
    private int centerX;
    /**
     * Z offsets here are in Camera units; maxAngle is the tilt in degrees reached at a distance of
     * one child width from the center.
     */
    private int depth = -120;
    private int maxAngle = 45;

    public FlowGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 非选中的孩子按其中心与画廊中心的距离绕Y轴旋转后绘制
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result;
        if (getSelectedView() == child) {
            result = super.drawChild(canvas, child, drawingTime);
        } else {
            // 在每次调用child的draw()方法之前调用canvas.save()，为每个孩子单独做动画
            int save = canvas.save();

            // 创建旋转变量
            Matrix transformMatrix = new Matrix();
            camera.save();
            // 往z轴方向平移
            camera.translate(0, 0, -depth);
            // 计算孩子的中心，旋转是以画布中心开始旋转
            int childCentreX = child.getLeft() + (child.getWidth() >> 1);
            // 孩子在画布上的Y中心：矩阵作用在画布上，需加上孩子的顶部位置。
            int childCentreY = child.getTop() + (child.getHeight() >> 1);
            // 计算两个中心点的差距
            int dx = centerX - childCentreX;
            // 计算孩子应该旋转的角度
            int rotationAngle = (int) ((float) dx / child.getMeasuredWidth() * maxAngle);
            // Example: a 200-wide child 100 from the center gives 100 / 200 * 45 = 22.5, truncated
            // to 22; beyond one child width the angle is clamped to plus or minus 45.
            if (Math.abs(rotationAngle) > maxAngle) {
                if (rotationAngle < 0) {
                    rotationAngle = -maxAngle;
                } else {
                    rotationAngle = maxAngle;
                }
            }
            // 如果当前Item不在中间，就按一定比例调整和中间Item的距离
            int absRotationAngle = Math.abs(rotationAngle);
            if (absRotationAngle < maxAngle) {
                // Combined with the first translate, the net z shift is absRotationAngle * 1.5,
                // for example 33 at 22 degrees. At the clamp this step is skipped and the full 120
                // remains.
                camera.translate(0, 0, (float) (depth + absRotationAngle * 1.5));
            }
            // 根据旋转角度设置y轴旋转
            camera.rotateY(rotationAngle);
            // 吧旋转作用到Matrix
            camera.getMatrix(transformMatrix);
            // 修改旋转中心
            transformMatrix.preTranslate(-childCentreX, -childCentreY);
            // 最后旋转后要通过修改旋转中心把图片放回原来的位置
            transformMatrix.postTranslate(childCentreX, childCentreY);
            // 恢复camera之前保存的状态
            camera.restore();
            // 该matrix应用到画布上
            canvas.concat(transformMatrix);
            // 在变换后的画布上绘制孩子
            result = super.drawChild(canvas, child, drawingTime);
            // 重新恢复之前save的canvas
            canvas.restoreToCount(save);
        }
        return result;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean notReverse;
        // A rightward swipe maps to DPAD_LEFT, and equal or leftward x maps to DPAD_RIGHT; the
        // KeyEvent passed on is null.
        if (e2.getX() > e1.getX()) {// 向右滚动
            notReverse = true;
        } else {
            notReverse = false;
        }
        onKeyDown(notReverse ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
        return true;
    }

    /**
     * Example: width 600 with padding 20 on the left and 40 on the right gives (600 - 60) / 2 + 20
     * = 290. Until the first size change, centerX is 0.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // 计算中心点的X坐标
        centerX = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;
        // Any exception from the Gallery's own touch handling is printed, and the event is
        // reported as not consumed instead of being thrown to the caller.
        try {
            result = super.onTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
