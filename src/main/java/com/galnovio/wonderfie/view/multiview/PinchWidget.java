package com.galnovio.wonderfie.view.multiview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.util.CommonUtils;

/**
 * 基本操作控件
 */
public class PinchWidget implements Parcelable {
    private Paint paint;
    Bitmap maskBitmap;
    Bitmap bitmap;
    int boxWidth;
    int boxHeight;
    Bitmap overlayBitmap;
    int overlayOffsetX;
    int overlayOffsetY;
    float left;
    float right;
    float top;
    float bottom;
    float centerX = 0;
    float centerY = 0;
    float scale = 1.0f;
    float rotation = 0;
    boolean selected = false;
    int selectedColor = Color.parseColor("#ff9000");
    int unselectedColor = Color.WHITE;
    int maskMode = 3; // Corner where the mask is drawn (1-4)
    private boolean visible = true;
    int overlayDisplayMode = 4; // Corner where the overlay is drawn (1-4)
    int viewWidth, viewHeight;
    String label;
    Paint borderPaint;
    private boolean useAlphaHitTest = false;
    Matrix matrix = new Matrix();
    float pivotX, pivotY;
    float scaleStart;
    /**
     * 127 is the neutral midpoint of each adjustment, where brightness and hue add no change.
     */
    private int brightness = 127, hue = 127, saturation = 127, tint = 127;
    public static final Parcelable.Creator<PinchWidget> CREATOR = new Parcelable.Creator<PinchWidget>() {
        @Override
        public PinchWidget createFromParcel(Parcel source) {
            return new PinchWidget(source);
        }

        @Override
        public PinchWidget[] newArray(int size) {
            return new PinchWidget[size];
        }
    };

    float bitmapLeft, bitmapTop, bitmapRight, bitmapBottom;
    float overlayLeft, overlayTop, overlayRight, overlayBottom;

    public PinchWidget() {
        initPaints();
    }

    public PinchWidget(Bitmap bitmap) {
        this();
        setBitmap(bitmap);
    }

    /**
     * 从Parcel恢复Widget
     * @param src Parcel
     */
    public PinchWidget(Parcel src) {
        // The paint is created by readFromParcel. Bitmaps are not part of the parcel and must be
        // set again after unparcelling.
        readFromParcel(src);
    }

    /**
     * 计算三角形的面积
     * @param t1 顶点1
     * @param t2 顶点2
     * @param t3 顶点3
     * @return 面积
     */
    private static double triangleArea(float[] t1, float[] t2, float[] t3) {
        double result;
        // Shoelace formula: half the absolute cross-product sum.
        result = Math.abs((t1[0] * t2[1] + t2[0] * t3[1] + t3[0] * t1[1] - t2[0] * t1[1] - t3[0] * t2[1] - t1[0] * t3[1]) / 2.0);
        return result;
    }

    /**
     * 画出部分位图
     * @param canvas Android画图基类
     * @param bitmap 需要画出的图片
     * @param cornerMode 位图所在的角（1-4）
     * @param display 1 记录蒙层区域，其他记录overlay区域
     */
    private void drawBitmapPart(Canvas canvas, Bitmap bitmap, int cornerMode, int display) {
        // Mask and overlay icons show only while the widget is selected.
        if (!selected || bitmap == null) {
            return;
        }
        float x = this.right, y = this.top;
        switch (cornerMode) {
            case 1:
                x = left;
                y = this.top;
                break;

            case 2:
                x = left;
                y = bottom;
                break;

            case 3:
                x = this.right;
                y = this.top;
                break;

            case 4:
                x = this.right;
                y = bottom;
                break;

            default:
                break;
        }
        // boxWidth and boxHeight are halved as ints before they become floats, so an odd size
        // loses half a pixel, e.g. 25 gives 12.
        float halfWidth = boxWidth / 2, halfHeight = boxHeight / 2;
        float left = x - halfWidth, top = y - halfHeight, right = x + halfWidth, bottom = y + halfHeight;
        // The placed rectangle is kept so hitMask and hitOverlay can test the same area later
        // without recomputing it.
        if (display == 1) {
            bitmapLeft = left;
            bitmapTop = top;
            bitmapRight = right;
            bitmapBottom = bottom;
        } else {
            overlayLeft = left;
            overlayTop = top;
            overlayRight = right;
            overlayBottom = bottom;
        }

        Rect dst = new Rect((int) left, (int) top, (int) right, (int) (bottom));
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, src, dst, null);
    }

    /**
     * 判断是否在范围内（四边形）
     * @param left 左边
     * @param top 顶部
     * @param right 右边
     * @param bottom 底部
     * @param x X轴坐标值
     * @param y Y轴坐标值
     * @return 是否在ROI区域内
     */
    private boolean hitQuad(float left, float top, float right, float bottom, float x, float y) {
        float[] point = new float[2];
        point[0] = x;
        point[1] = y;
        float[] p1 = new float[2];
        p1[0] = left;
        p1[1] = top;
        // Corners are mapped through the rotation matrix from the last beginDraw, so hit tests
        // follow the drawn rotation.
        matrix.mapPoints(p1);
        float[] p2 = new float[2];
        p2[0] = right;
        p2[1] = top;
        matrix.mapPoints(p2);
        float[] p3 = new float[2];
        p3[0] = right;
        p3[1] = bottom;
        matrix.mapPoints(p3);
        float[] p4 = new float[2];
        p4[0] = left;
        p4[1] = bottom;
        matrix.mapPoints(p4);
        // A point inside the quad splits it into four triangles whose areas add up to the quad's
        // area. A point outside makes the sum larger. The 2.0 tolerance absorbs float error.
        double total = triangleArea(p1, p2, point) + triangleArea(p2, p3, point) + triangleArea(p3, p4, point)
                + triangleArea(p4, p1, point);
        double bigTri = triangleArea(p1, p2, p3) + triangleArea(p3, p4, p1);
        Log.verbose(getClass(), total + "," + bigTri);
        return Math.abs(total - bigTri) < 2.0f;
    }

    /**
     * 获取2点之间的距离
     * @param x1 X轴点1
     * @param y1 Y轴点1
     * @param x2 X轴点2
     * @param y2 Y轴点2
     * @return 距离
     */
    private static float distance(float x1, float y1, float x2, float y2) {
        float x = x2 - x1, y = y2 - y1;
        // x^2 + y^2 = z^2
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 判断Widget是否在范围内，并检查位图该点是否不透明
     * @param tx 位图左边坐标
     * @param ty 位图顶部坐标
     * @param x X轴坐标
     * @param y Y轴坐标
     * @return 是否在ROI区域内
     */
    private boolean hitTestTransformed(float tx, float ty, float x, float y) {
        if (hitQuad(left, top, right, bottom, x, y)) {
            if (bitmap == null) {
                return true;
            }
            try {
                float[] pt = new float[2];
                pt[0] = x;
                pt[1] = y;

                Matrix invMatrix = new Matrix();
                matrix.invert(invMatrix);
                invMatrix.mapPoints(pt);
                // The touch point is mapped back into unrotated space, then into bitmap pixels by
                // dividing by scale.
                return Color.alpha(bitmap.getPixel((int) ((pt[0] - tx) / scale),
                        (int) ((pt[1] - ty) / scale))) > 0;
            } catch (Exception ignore) {
            }
            // Reading the pixel can throw, e.g. for a point past the bitmap's edge. Any such
            // failure still counts as a hit.
            return true;
        }
        return false;
    }

    /**
     * 初始化画笔
     */
    private void initPaints() {
        if (borderPaint == null) {
            int h = CommonUtils.dpToPx(WFApp.getContext(), 1.2f);
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setAntiAlias(true);
            borderPaint.setDither(true);
            borderPaint.setFilterBitmap(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            // The stroke is drawn twice the computed width because half of a stroke falls outside
            // the rectangle.
            borderPaint.setStrokeWidth(h * 2);
        }

        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
        }
    }

    /**
     * 更新颜色矩阵
     */
    private void updateColorFilter() {
        // Adds an offset of -127 to +128 to each RGB channel, leaving alpha alone.
        int b = brightness - 127;
        final float brightMatrix[] = {
                1, 0, 0, 0, b,
                0, 1, 0, 0, b,
                0, 0, 1, 0, b,
                0, 0, 0, 1, 0
        };
        ColorMatrix brightness = new ColorMatrix();
        brightness.set(brightMatrix);

        float hueValue = (hue - 127);
        // 127 divided by 15.875 is 8, so the hue span is plus or minus 8 × 180 / 127, about ±11.3
        // degrees.
        hueValue /= 15.875f;
        hueValue /= 127;
        hueValue *= 180;
        ColorMatrix hueMatrix = new ColorMatrix();
        hueMatrix.setRotate(0, hueValue);
        ColorMatrix axisRotation = new ColorMatrix();
        axisRotation.setRotate(1, hueValue);
        hueMatrix.postConcat(axisRotation);
        axisRotation.setRotate(2, hueValue);
        hueMatrix.postConcat(axisRotation);

        // 127 leaves saturation unchanged, 0 gives grayscale, 254 doubles it.
        float saturationValue = (saturation / 127f);
        ColorMatrix saturationMatrix = new ColorMatrix();
        saturationMatrix.setSaturation(saturationValue);

        // Multiplies each channel by (tint + 128) / 256, so 127 gives about 0.996 and 0 gives 0.5.
        float tintValue = (float) ((tint + 128.0) / 256.0);
        final float tintMatrix[] = {
                tintValue, 0, 0, 0, 0,
                0, tintValue, 0, 0, 0,
                0, 0, tintValue, 0, 0,
                0, 0, 0, 1, 0
        };
        ColorMatrix tint = new ColorMatrix();
        tint.set(tintMatrix);

        // Applied in order brightness, saturation, hue, tint; postConcat keeps that sequence.
        ColorMatrix cm = new ColorMatrix();
        cm.postConcat(brightness);
        cm.postConcat(saturationMatrix);
        cm.postConcat(hueMatrix);
        cm.postConcat(tint);
        if (paint != null) {
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
        }
    }

    /**
     * Get View Height
     */
    public final int getViewHeight() {
        return viewHeight;
    }

    /**
     * 获得缩放中心点X
     * @return X轴坐标值
     */
    public float getCenterX() {
        return centerX;
    }

    /**
     * 设置Widget缩放中心X轴
     * @param x X轴坐标
     */
    public void setCenterX(float x) {
        this.centerX = x;
    }

    /**
     * 根据手指从(x, y)移动到(x1, y1)旋转并缩放Widget
     * @param x 起点X
     * @param y 起点Y
     * @param x1 当前点X
     * @param y1 当前点Y
     */
    public final void transform(float x, float y, float x1, float y1) {
        // Vector centerPt -> downPt
        float fromX = x - centerX;
        float fromY = y - centerY;
        // Vector centerPt -> movePt
        float toX = x1 - centerX;
        float toY = y1 - centerY;
        // Angle between vector to and from is the difference of rotation
        float a1 = (float) Math.atan2(toX * fromY - fromX * toY, fromX * toX
                + fromY * toY);
        rotation += -a1;

        // Scaling
        if (pivotX == 0f) {
            pivotX = x;
            pivotY = y;
        }

        // Scale changes by the relative change in distance from the centre, e.g. a pivot 100 px
        // from the centre dragged to 150 px gives r = 0.5 and scale = 1.5 × scaleStart. A pivot on
        // the centre divides by zero.
        float r = (distance(centerX, centerY, x1, y1) - distance(centerX,
                centerY, pivotX, pivotY))
                / distance(centerX, centerY, pivotX, pivotY);
        scale = scaleStart + (r * scaleStart);
        if (scale < 0.3) {
            scale = 0.3f;
        }
        applyTransform(centerX, centerY, scale, scale, rotation);
    }

    /**
     * 设置蒙层和overlay图标的宽度
     *
     * @param width Width
     */
    public void setBoxWidth(int width) {
        this.boxWidth = width;
    }

    /**
     * Set View Size
     * @param width 宽
     * @param height 高
     */
    public final void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        float cx = centerX;
        float cy = centerY;
        // A zero centre coordinate counts as unset and is replaced by the middle of the view.
        if (cx == 0) {
            cx = viewWidth * 0.5f;
        }
        if (cy == 0) {
            cy = viewHeight * 0.5f;
        }
        Log.verbose(getClass(), "mScaleFactor:" + scale);
        applyTransform(cx, cy, scale, scale, rotation);
    }
    public final void setContainerSize(int width, int height) { setViewSize(width, height); }

    /**
     * 设置该Widget包含的位图
     *
     * @param bitmap 位图
     */
    public void setBitmap(Bitmap bitmap) {
        // The old bitmap is recycled before it is replaced, so the caller must not keep using it.
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
            System.gc();
            System.runFinalization();
        }
        this.bitmap = bitmap;
    }

    /**
     * 在画布上画出Widget
     *
     * @param canvas Android画图基类
     */
    public void draw2(Canvas canvas) {
        // A widget with no bitmap is not drawn at all, so it also shows no mask or overlay.
        if (bitmap == null) {
            return;
        }
        beginDraw(canvas);

        // draw boundary
        int w = CommonUtils.dpToPx(WFApp.getContext(), 1.2f);
        Rect rect = new Rect((int) (left - w), (int) (top - w), (int) (right + w),
                (int) (bottom + w));
        if (selected) {
            borderPaint.setColor(selectedColor);
        } else {
            borderPaint.setColor(unselectedColor);
        }
        canvas.drawRect(rect, borderPaint);

        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect dst = new Rect((int) left, (int) top, (int) right, (int) (bottom));
        canvas.drawBitmap(bitmap, src, dst, paint);

        // draw mask
        drawMask(canvas);

        // Overlay
        drawOverlay(canvas);
        // Pairs with the save() in beginDraw.
        canvas.restore();
    }

    /**
     * 从Parcel中读取属性
     *
     * @param in Parcel
     */
    public void readFromParcel(Parcel in) {
        // Fields are read in the exact order writeToParcel writes them. Subclasses read their own
        // fields after this.
        initPaints();
        viewWidth = in.readInt();
        viewHeight = in.readInt();
        centerX = in.readFloat();
        centerY = in.readFloat();
        rotation = in.readFloat();

        scale = in.readFloat();

        right = in.readFloat();
        bottom = in.readFloat();
        left = in.readFloat();
        top = in.readFloat();

        label = in.readString();
    }

    /**
     * Set label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Set visible
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * 判断Widget是否在范围内
     *
     * @param x X轴坐标
     * @param y Y轴坐标
     * @return 是否在ROI区域内
     */
    public boolean hitTest(float x, float y) {
        if (useAlphaHitTest) {
            return hitTestTransformed(left, top, x, y);
        } else {
            return hitQuad(left, top, right, bottom, x, y);
        }
    }

    /**
     * Applies X/Y translation, rotation and scaling to this instance and returns true.
     * @param cx 中心X
     * @param cy 中心Y
     * @param sx 缩放值
     * @param sy 缩放值
     * @param pr 旋转值
     * @return 始终为true
     */
    protected boolean applyTransform(float cx, float cy, float sx, float sy, float pr) {
        // Scale is clamped to a minimum of 0.3 so the widget cannot shrink to nothing.
        if (sx < 0.3) {
            sx = 0.3f;
        }

        if (sy < 0.3) {
            sy = 0.3f;
        }
        float w, h;
        // Requires a non-null bitmap; subclasses without one must override this method.
        w = (float) (bitmap.getWidth() / 2) * sx;
        h = (float) (bitmap.getHeight() / 2) * sy;
        float left = cx - w, top = cy - h, right = cx + w, bottom = cy + h;

        centerX = cx;
        centerY = cy;
        scale = sx;
        rotation = pr;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;

        return true;
    }

    /**
     * 根据手势状态更新位置、缩放和旋转
     *
     * @param ts         手势状态
     * @param mode       手势模式位
     * @param multiTouch 为true时保持当前中心点
     * @return 始终为true
     */
    public boolean onTransformState(GestureDispatcher.TransformState ts, int mode, boolean multiTouch) {
        float cx, cy;
        cx = ts.getX();
        cy = ts.getY();
        // During a multi-touch gesture the widget keeps its centre, so pinching scales and rotates
        // in place.
        if (multiTouch) {
            cx = centerX;
            cy = centerY;
        }
        applyTransform(cx, cy, (mode & 2) != 0 ? ts.getScaleX() : ts.getScale(),
                (mode & 2) != 0 ? ts.getScaleY() : ts.getScale(), ts.getAngle());
        return true;
    }

    /**
     * 获得缩放中心点
     *
     * @return Y轴坐标
     */
    public float getCenterY() {
        return centerY;
    }

    /**
     * 设置Widget缩放中心Y轴
     *
     * @param y 中心点Y轴坐标
     */
    public void setCenterY(float y) {
        this.centerY = y;
    }

    /**
     * Set Widget Box Height
     */
    public void setBoxHeight(int height) {
        this.boxHeight = height;
    }

    /**
     * Set View Size
     */
    public final void setViewDimensions(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /**
     * 设置该Widget包含的蒙层
     *
     * @param mask 蒙层
     */
    public void setMask(Bitmap mask) {
        this.maskBitmap = mask;
    }

    /**
     * 画出蒙层
     *
     * @param canvas Android画图基类
     */
    protected void drawMask(Canvas canvas) {
        if (visible) {
            drawBitmapPart(canvas, maskBitmap, maskMode, 1);
        }
    }

    /**
     * 判断是否点击到蒙层
     *
     * @param x X值
     * @param y Y值
     * @return 是否点击到蒙层
     */
    public boolean hitMask(float x, float y) {
        // The mask rectangle comes from the last draw while selected, so hit testing before that
        // draw uses stale or zero bounds.
        if (!selected || !visible || maskBitmap == null) {
            return false;
        }
        return hitQuad(bitmapLeft, bitmapTop, bitmapRight, bitmapBottom, x, y);
    }

    /**
     * 获取缩放比例
     *
     * @return 缩放比例
     */
    public float getScale() {
        return scale;
    }

    /**
     * 设置缩放比例
     *
     * @param scale 缩放比例
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Set brightness
     */
    public void setBrightness(int n) {
        brightness = n;
        updateColorFilter();
    }

    /**
     * 保存画布并应用旋转矩阵
     * @param canvas Android画图基类
     */
    protected final void beginDraw(Canvas canvas) {
        // The translate set here is replaced by setRotate on the next line, so only the rotation
        // about the centre takes effect.
        float px = (right + left) / 2, py = (bottom + top) / 2;
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.save();
        matrix.setTranslate(px, py);
        // rotation is stored in radians and converted to degrees for the Matrix.
        matrix.setRotate(rotation * 180.0F / (float) Math.PI, centerX, centerY);
        canvas.setMatrix(matrix);
    }

    /**
     * 是否点击到overlay
     * @param x X轴坐标
     * @param y Y轴坐标
     * @return 是否点击到overlay
     */
    public final boolean hitOverlay(float x, float y) {
        if (!selected || overlayBitmap == null) {
            return false;
        }
        return hitQuad(overlayLeft, overlayTop, overlayRight, overlayBottom, x, y);
    }

    /**
     * 获取旋转角度
     *
     * @return 旋转角度
     */
    public float getRotation() {
        return rotation;
    }

    /**
     * 设置旋转角度
     *
     * @param rotation 旋转角度
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Set hue
     */
    public void setHue(int n) {
        hue = n;
        updateColorFilter();
    }

    /**
     * 画出overlay
     *
     * @param canvas Android画图基类
     */
    protected final void drawOverlay(Canvas canvas) {
        drawBitmapPart(canvas, overlayBitmap, overlayDisplayMode, 2);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 获取Widget左边坐标值
     *
     * @return Widget左边坐标值
     */
    public float getLeft() {
        return left;
    }

    /**
     * Set tint
     */
    public void setTint(int n) {
        tint = n;
        updateColorFilter();
    }

    /**
     * 获取Widget右边坐标值
     *
     * @return Widget右边坐标值
     */
    public float getRight() {
        return right;
    }

    /**
     * 设置Widget左边坐标值
     *
     * @param value 左边坐标值
     */
    public final void setLeft(float value) {
        left = value;
    }

    /**
     * Set saturation
     */
    public void setSaturation(int n) {
        saturation = n;
        updateColorFilter();
    }

    /**
     * 获取Widget顶部Y轴坐标值
     *
     * @return Widget顶部Y轴坐标值
     */
    public float getTop() {
        return top;
    }

    /**
     * 设置Widget右边坐标值
     *
     * @param value 右边坐标值
     */
    public final void setRight(float value) {
        right = value;
    }

    /**
     * 获取Widget底部Y轴坐标值
     *
     * @return Widget底部Y轴坐标值
     */
    public float getBottom() {
        return bottom;
    }

    /**
     * 设置Widget顶部坐标值
     *
     * @param value 顶部坐标值
     */
    public final void setTop(float value) {
        top = value;
    }

    /**
     * 获取Widget标签
     *
     * @return Widget标签
     */
    public String getLabel() {
        return label;
    }

    /**
     * 设置Widget Y轴底部坐标值
     *
     * @param value Y轴底部坐标值
     */
    public final void setBottom(float value) {
        bottom = value;
    }

    /**
     * 获取Widget包含的位图
     *
     * @return Widget包含的位图
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * 获取Widget蒙层
     *
     * @return Widget蒙层
     */
    public Bitmap getMask() {
        return maskBitmap;
    }

    /**
     * Get Brightness
     */
    public int getBrightness() {
        return brightness;
    }

    /**
     * Get Hue
     */
    public int getHue() {
        return hue;
    }

    /**
     * Get Saturation
     */
    public int getSaturation() {
        return saturation;
    }

    /**
     * Get Tint
     */
    public int getTint() {
        return tint;
    }

    /**
     * Select widget by setting selected = true
     */
    public final void select() {
        selected = true;
    }

    /**
     * Whether widget is selected
     */
    public final boolean isSelected() {
        return selected;
    }

    /**
     * Re-apply transform to refresh changed bitmap
     */
    public final void refresh() {
        applyTransform(centerX, centerY, scale, scale, rotation);
    }

    /**
     * Make the widget bitmap semi-transparent
     */
    public final void dimOverlay() {
        if (paint != null) {
            paint.setAlpha(128);
        }
    }

    /**
     * GetViewWidth
     */
    public final int getViewWidth() {
        return viewWidth;
    }

    /**
     * If specified, hitTest will return true only when the point touch an
     * opaque part of bitmap. This is to prevent touching transparent areas in
     * image.
     */
    public final void disableAlphaHitTest() {
        useAlphaHitTest = true;
    }

    /**
     * Clears default unselected color
     */
    public final void clearUnselectedColor() {
        unselectedColor = Color.TRANSPARENT;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(viewWidth);
        dest.writeInt(viewHeight);
        dest.writeFloat(centerX);
        dest.writeFloat(centerY);
        dest.writeFloat(rotation);
        dest.writeFloat(scale);
        dest.writeFloat(right);
        dest.writeFloat(bottom);
        dest.writeFloat(left);
        dest.writeFloat(top);
        dest.writeString(label);
    }
}
