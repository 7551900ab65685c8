/*
 * Lets the user place two adjustable circles, each a stroked ring that can be dragged, resized
 * from a corner icon and hidden by a quick tap on another corner icon; getParams reports both
 * centers and radii. updateHandles creates or re-centers the two CircleHandle objects, onTouch
 * picks at most one selected handle on ACTION_DOWN and forwards that and every later event to it,
 * and drawAll paints both handles with the selected one on top. Icons are loaded once and shared
 * by both handles, and a hidden handle reports radius 0 and can't be selected again until reset.
 */
package com.galnovio.graphlibray.view.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.runtime.ActivityStack;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.SystemUtils;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.HashMap;
import java.util.Map;

/**
 * Handle支持以下操作：<br>
 * - 拖动时移动位置<br>
 * - 快速点击左上角图标时隐藏<br>
 * - 拖动右下角图标时改变半径
 * 
 * <p>
 * 同时最多只有一个Handle响应触摸，ACTION_DOWN时决定由哪个Handle响应。
 * </p>
 * 
 */
public final class DualCircleTool extends BeautyTool {
    /**
     * Paint for the rings; setColor changes it.
     */
    private Paint strokePaint;
    /**
     * Paint for the square around the selected ring; setHandleColor changes it.
     */
    private Paint handlePaint;
    /**
     * Left handle; like the right one, it carries both the hide icon and the resize icon.
     */
    private CircleHandle closeHandle;
    /**
     * Right handle, which starts out unselected.
     */
    private CircleHandle zoomHandle;

    private Bitmap closeIcon;
    private Bitmap zoomIcon;

    public DualCircleTool(int width, int height, int radius, Rect bounds) {
        super(width, height, radius, bounds);

        int edge = CommonUtils.dpToPx(WFApp.getInstance(), 2.0F);
        this.strokePaint = new Paint();
        strokePaint.setColor(Color.parseColor("#ff2d9d"));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(edge);
        strokePaint.setAntiAlias(true);

        this.handlePaint = new Paint();
        handlePaint.setColor(Color.WHITE);
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setStrokeWidth(edge);
        handlePaint.setAntiAlias(true);

        updateHandles();
    }

    private void updateHandles() {
        // Icons are loaded only while still null, so later resets reuse the loaded bitmaps; the
        // target size is the screen size of the top activity.
        if (closeIcon == null || zoomIcon == null) {
            ActivityStack.getInstance();
            BaseActivity act = ActivityStack.getTopActivity();
            ImageHelper helper = new ImageHelper();
            ImageSize size = new ImageSize(SystemUtils.getScreenWidth(act), SystemUtils.getScreenHeight(act));

            if (closeIcon == null) {
                closeIcon = helper.loadBitmap(Integer.valueOf(WFApp.getInstance().getDrawableId("basic_ic_border_close")), size);
            }

            if (zoomIcon == null) {
                zoomIcon = helper.loadBitmap(Integer.valueOf(WFApp.getInstance().getDrawableId("basic_ic_border_zoom")), size);
            }
        }

        // 第一个圆固定在左侧，第二个圆固定在右侧
        float radius = bounds.width() > bounds.height() ? bounds.height() : bounds.width();
        radius /= 10;
        float cy = height / 2.0F;
        float cx = width / 2.0F - 2 * radius;
        // The first call creates the handles; later calls keep each handle and its icons and only
        // reset its radius and position.
        if (closeHandle == null) {
            closeHandle = new CircleHandle(radius, new PointF(cx, cy));
            closeHandle.setIcons(closeIcon, zoomIcon);
        } else {
            closeHandle.setRadius(radius);
            closeHandle.setCenter(new PointF(cx, cy));
        }
        // show undoes an earlier hide, and the left handle starts as the selected one.
        closeHandle.show();
        closeHandle.setSelected(true);

        cx = width / 2.0F + 2 * radius;
        if (zoomHandle == null) {
            zoomHandle = new CircleHandle(radius, new PointF(cx, cy));
            zoomHandle.setIcons(closeIcon, zoomIcon);
        } else {
            zoomHandle.setRadius(radius);
            zoomHandle.setCenter(new PointF(cx, cy));
        }
        zoomHandle.show();
        zoomHandle.setSelected(false);
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> map = new HashMap<String, Object>();
        PointF bcenter = closeHandle.getCenter();
        float bradius = closeHandle.getRadius();
        map.put("bx1", bcenter.x);
        map.put("by1", bcenter.y);
        map.put("r1", bradius);

        bcenter = zoomHandle.getCenter();
        bradius = zoomHandle.getRadius();
        map.put("bx2", bcenter.x);
        map.put("by2", bcenter.y);
        map.put("r2", bradius);
        return map;
    }

    @Override
    public void setColor(int color) {
        strokePaint.setColor(color);
    }

    @Override
    public void drawOverlay(Canvas canvas) {}

    @Override
    public void drawPreview(Canvas canvas, Bitmap preview) {}

    @Override
    public void onTouch(MotionEvent event) {
        // Any touch clears paused, so the handles are drawn again after the tool was paused.
        paused = false;
        // getAction is compared unmasked, so extra-finger actions fall to the default branch and
        // then match no case in CircleHandle.onTouch.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            // 优先检测当前选中的Handle
            CircleHandle handle = zoomHandle.isSelected() ? zoomHandle : closeHandle;
            CircleHandle another = (handle == closeHandle) ? zoomHandle : closeHandle;
            if (handle.contains(event)) {
                handle.setSelected(true);
                another.setSelected(false);
            } else if (another.contains(event)) {
                handle.setSelected(false);
                another.setSelected(true);
            } else {
                // A touch outside both boxes deselects both, so the following moves and the up
                // reach neither handle.
                handle.setSelected(false);
                another.setSelected(false);
            }

            // Only the handle chosen above receives the down event, which fixes its mode for the
            // rest of the gesture.
            if (closeHandle.isSelected()) {
                closeHandle.onTouch(event);
            } else if (zoomHandle.isSelected()) {
                zoomHandle.onTouch(event);
            }
            break;
        }

        default:
            // Moves and the up go to whichever handle was selected at the down.
            if (closeHandle.isSelected()) {
                closeHandle.onTouch(event);
            } else if (zoomHandle.isSelected()) {
                zoomHandle.onTouch(event);
            }
        }
    }

    @Override
    public void setPaused(boolean state) {
        // While paused, drawAll draws nothing, so both handles vanish until the next touch or
        // reset.
        paused = true;
    }

    @Override
    public void reset() {
        // Re-centers both handles, makes both visible and selects the left one again, then resumes
        // drawing.
        updateHandles();
        paused = false;
    }

    public void setHandleColor(int color) {
        handlePaint.setColor(color);
    }

    @Override
    public void drawContent(Canvas canvas) {}

    @Override
    public void drawAll(Canvas canvas, Bitmap preview) {
        // Replaces the base drawAll, so drawContent, drawOverlay and drawPreview go unused here;
        // while paused nothing is drawn.
        if (!paused) {
            // 先绘制没被选择的Handle
            CircleHandle handle = zoomHandle.isSelected() ? zoomHandle : closeHandle;
            CircleHandle another = (handle == closeHandle) ? zoomHandle : closeHandle;

            // The unselected handle is drawn first so the selected one, with its square and icons,
            // lies on top.
            another.draw(canvas);
            handle.draw(canvas);
        }
    }

    /**
     * One draggable ring: on ACTION_DOWN it picks a mode from where the finger lands (the top-left
     * icon, the bottom-right icon or anywhere else), and later moves either shift the center or
     * change the radius. A press on the top-left icon that is released within 300 ms hides the
     * handle.
     */
    private final class CircleHandle {
        // Handle所处的状态
        private final int STATE_NORMAL = 2015010900;
        private final int STATE_ZOOM = 2015010901;
        private final int STATE_MOVE = 2015010902;

        private float radius;
        private PointF center;
        // 绘制位置调整偏移量
        private float firstIconHalfWidth = 0;
        private float firstIconHalfHeight = 0;
        private float secondIconHalfWidth = 0;
        private float secondIconHalfHeight = 0;

        // 图标
        private Bitmap firstIcon;
        private Bitmap secondIcon;
        // 是否为可见状态
        private boolean visible = true;
        // 是否为选中状态
        private boolean selected = false;
        // 当前运行状态
        private int state = STATE_MOVE;
        // 上一次点击时间
        private long pressTime;
        // 上一次触摸位置
        private PointF lastTouch = new PointF();
        // 触摸范围
        private int touchSlop;

        public CircleHandle(float radius, PointF center) {
            this.radius = radius;
            this.center = center;
            // touchSlop, 25 dp, is the side of each icon square, so each icon spans 12.5 dp either
            // side of its corner.
            this.touchSlop = CommonUtils.dpToPx(WFApp.getInstance(), 25.0F);
        }

        /**
         * The radius becomes the touch distance from the center divided by √2, which puts the
         * bottom-right corner of the drawn square, at (r, r) from the center, under the finger; a
         * touch 30 right and 40 below the center (distance 50) gives radius √1250 ≈ 35.4.
         */
        private void updateRadius(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            float ax = x - this.center.x;
            float ay = y - this.center.y;
            float norm = (float) Math.sqrt((ax * ax + ay * ay) / 2);
            this.radius = norm;
        }

        /**
         * Moves by the change since the previous event rather than to the finger, so the grab
         * offset inside the ring is kept; lastTouch is set on the down for this.
         */
        private void moveCenter(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            center.x += x - lastTouch.x;
            center.y += y - lastTouch.y;
            lastTouch.x = x;
            lastTouch.y = y;
        }

        public void show() {
            visible = true;
        }

        public void setRadius(float radius) {
            this.radius = radius;
        }

        /**
         * 设置两个Handle的图标
         * 
         * @param icon1
         *            左上角的图标，功能为删除
         * @param icon2
         *            右下角的图标，功能为缩放
         */
        public void setIcons(Bitmap icon1, Bitmap icon2) {
            this.firstIcon = icon1;
            this.secondIcon = icon2;
            // Icon size comes from touchSlop, not the bitmap size; each bitmap is scaled into that
            // square when drawn.
            if (this.firstIcon != null) {
                firstIconHalfWidth = firstIconHalfHeight = touchSlop / 2.0F;
            } else {
                firstIconHalfWidth = 0;
                firstIconHalfHeight = 0;
            }

            if (this.secondIcon != null) {
                secondIconHalfWidth = secondIconHalfHeight = touchSlop / 2.0F;
            } else {
                secondIconHalfWidth = 0;
                secondIconHalfHeight = 0;
            }
        }

        public void draw(Canvas canvas) {
            if (visible) {
                // 绘制圆
                canvas.drawCircle(center.x, center.y, radius, strokePaint);

                // Only the selected handle shows its bounding square and corner icons, so only it
                // offers the hide and resize controls.
                if (selected) {
                    // 绘制图标的矩形
                    canvas.drawRect(center.x - radius, center.y - radius, center.x + radius, center.y + radius,
                            handlePaint);
                    if (firstIcon != null) {
                        float left = center.x - radius - firstIconHalfWidth;
                        float top = center.y - radius - firstIconHalfHeight;
                        float right = center.x - radius + firstIconHalfWidth;
                        float bottom = center.y - radius + firstIconHalfHeight;
                        // The icon square is centered on the top-left corner of the bounding
                        // square, the same box onTouch tests for a tap.
                        canvas.drawBitmap(firstIcon, null, new Rect((int) left, (int) top, (int) right, (int) bottom),
                                null);
                    }
                    if (secondIcon != null) {
                        float left = center.x + radius - secondIconHalfWidth;
                        float top = center.y + radius - secondIconHalfHeight;
                        float right = center.x + radius + secondIconHalfWidth;
                        float bottom = center.y + radius + secondIconHalfHeight;
                        canvas.drawBitmap(secondIcon, null, new Rect((int) left, (int) top, (int) right, (int) bottom),
                                null);
                    }
                }
            }
        }

        public void setCenter(PointF center) {
            this.center = center;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void onTouch(MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                lastTouch.x = event.getX();
                lastTouch.y = event.getY();

                // The top-left icon is checked before the bottom-right one, and each break leaves
                // the whole switch so state isn't overwritten by STATE_MOVE below.
                if (firstIcon != null) {
                    // 左上角删除按钮
                    float left = center.x - radius - firstIconHalfWidth;
                    float top = center.y - radius - firstIconHalfHeight;
                    float right = center.x - radius + firstIconHalfWidth;
                    float bottom = center.y - radius + firstIconHalfHeight;
                    // 点击左上角的图标，记录按下时间
                    if (lastTouch.x >= left && lastTouch.x <= right && lastTouch.y >= top && lastTouch.y <= bottom) {
                        state = STATE_NORMAL;
                        pressTime = System.currentTimeMillis();
                        break;
                    }
                }

                if (secondIcon != null) {
                    // 右下角缩放按钮
                    float left = center.x + radius - secondIconHalfWidth;
                    float top = center.y + radius - secondIconHalfHeight;
                    float right = center.x + radius + secondIconHalfWidth;
                    float bottom = center.y + radius + secondIconHalfHeight;
                    // 改变半径
                    if (lastTouch.x >= left && lastTouch.x <= right && lastTouch.y >= top && lastTouch.y <= bottom) {
                        state = STATE_ZOOM;
                        break;
                    }
                }
                state = STATE_MOVE;
                break;
            }

            case MotionEvent.ACTION_MOVE:
                switch (state) {
                // Dragging from the top-left icon moves the handle just like a drag on the body.
                case STATE_NORMAL:
                    moveCenter(event);
                    break;

                case STATE_ZOOM:
                    updateRadius(event);
                    break;

                case STATE_MOVE:
                    moveCenter(event);
                    break;
                }
                break;

            case MotionEvent.ACTION_UP:
                switch (state) {
                case STATE_NORMAL:
                    // A release within 300 ms of the press on the top-left icon hides the handle,
                    // e.g. after 250 ms; after 400 ms it is instead the end of a drag and moves
                    // the center.
                    if (System.currentTimeMillis() - pressTime < 300) {
                        visible = false;
                    } else {
                        moveCenter(event);
                    }
                    break;

                case STATE_ZOOM:
                    updateRadius(event);
                    break;

                case STATE_MOVE:
                    moveCenter(event);
                    break;
                }
                break;
            }
        }

        public boolean isSelected() {
            // A hidden handle never counts as selected, so it is skipped for hit priority,
            // forwarding and drawing order.
            return visible ? selected : false;
        }

        public boolean contains(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            // The hit box is the square around the ring, widened up and left by the first icon and
            // down and right by the second, so both corner icons can be reached; a hidden handle
            // never matches.
            float left = center.x - radius - firstIconHalfWidth;
            float top = center.y - radius - firstIconHalfHeight;
            float right = center.x + radius + secondIconHalfWidth;
            float bottom = center.y + radius + secondIconHalfHeight;
            return visible && x >= left && x <= right && y >= top && y <= bottom;
        }

        public float getRadius() {
            // Zero for a hidden handle, which is how getParams reports it.
            return visible ? radius : 0.0F;
        }

        public PointF getCenter() {
            return center;
        }
    }
}
