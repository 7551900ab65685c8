/*
 * Stand-in for the app's copy of the Edmodo cropper's CropImageView (com.edmodo:cropper, extended
 * by the app; the copy can't be had). It shows a bitmap fitted into the view with a crop window
 * over it: free, or held to an aspect ratio, the largest such window centred on the image when
 * the ratio is set; one finger drags the window, or near a corner resizes it. The cropped image
 * is the bitmap's pixels under the window. Names are the cropper's where it has the member.
 */
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {
    private static final int MIN_SIZE = 10;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint();
    private Bitmap bitmap;
    private Bitmap handle;
    /** The crop window, in bitmap pixels. */
    private final RectF crop = new RectF();
    private boolean fixedRatio;
    private int ratioX = 1;
    private int ratioY = 1;
    private boolean guidelinesOnTouch;
    private boolean touching;
    private int dragCorner = -1;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(0xB0000000);
        edgePaint.setColor(Color.WHITE);
        edgePaint.setStyle(Paint.Style.STROKE);
        edgePaint.setStrokeWidth(3);
        guidePaint.setColor(0x80FFFFFF);
        guidePaint.setStrokeWidth(1);
    }

    /** The image drawn at the crop window's corners. */
    public void setHandleDrawable(int drawableId) {
        handle = BitmapFactory.decodeResource(getResources(), drawableId);
        invalidate();
    }

    /** The rule-of-thirds lines show only while the window is touched. */
    public void showGuidelinesOnTouch() {
        guidelinesOnTouch = true;
        invalidate();
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetWindow();
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedRatio = fixed;
        resetWindow();
        invalidate();
    }

    public void setAspectRatio(int x, int y) {
        // A ratio part below 1 is raised to 1 in this stub, while the Edmodo cropper throws
        // IllegalArgumentException for one of 0 or less.
        ratioX = Math.max(1, x);
        ratioY = Math.max(1, y);
        resetWindow();
        invalidate();
    }

    /** The bitmap's pixels under the crop window, or null without a bitmap. */
    public Bitmap getCroppedImage() {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Rect r = new Rect();
        crop.round(r);
        r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (r.isEmpty()) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
    }

    /** The whole image, or with a fixed ratio the largest window of that ratio, centred. */
    private void resetWindow() {
        if (bitmap == null) {
            crop.setEmpty();
            return;
        }
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        if (fixedRatio) {
            float cw = w, ch = w * ratioY / ratioX;
            if (ch > h) {
                ch = h;
                cw = h * ratioX / ratioY;
            }
            crop.set((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2);
        } else {
            crop.set(0, 0, w, h);
        }
    }

    /** Where the bitmap is drawn: fitted into the view and centred. */
    private RectF imageRect() {
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        return new RectF((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
    }

    private RectF windowOnScreen(RectF image) {
        float scale = image.width() / bitmap.getWidth();
        return new RectF(image.left + crop.left * scale, image.top + crop.top * scale,
                image.left + crop.right * scale, image.top + crop.bottom * scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled() || getWidth() == 0) {
            return;
        }
        RectF image = imageRect();
        canvas.drawBitmap(bitmap, null, image, bitmapPaint);
        RectF window = windowOnScreen(image);
        Path shade = new Path();
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(image, Path.Direction.CW);
        shade.addRect(window, Path.Direction.CW);
        canvas.drawPath(shade, shadePaint);
        canvas.drawRect(window, edgePaint);
        if (!guidelinesOnTouch || touching) {
            for (int i = 1; i < 3; i++) {
                float x = window.left + window.width() * i / 3, y = window.top + window.height() * i / 3;
                canvas.drawLine(x, window.top, x, window.bottom, guidePaint);
                canvas.drawLine(window.left, y, window.right, y, guidePaint);
            }
        }
        if (handle != null) {
            float[] xs = {window.left, window.right, window.right, window.left};
            float[] ys = {window.top, window.top, window.bottom, window.bottom};
            for (int i = 0; i < 4; i++) {
                canvas.drawBitmap(handle, xs[i] - handle.getWidth() / 2f, ys[i] - handle.getHeight() / 2f, null);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0) {
            return false;
        }
        RectF image = imageRect();
        float scale = image.width() / bitmap.getWidth();
        float x = (event.getX() - image.left) / scale, y = (event.getY() - image.top) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                dragCorner = nearCorner(x, y, 30 / scale);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragCorner >= 0) {
                    resize(dragCorner, x, y);
                } else {
                    move(x - lastX, y - lastY);
                }
                break;
            default:
                touching = false;
                dragCorner = -1;
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    /** 0 top left, 1 top right, 2 bottom right, 3 bottom left, or -1. */
    private int nearCorner(float x, float y, float reach) {
        float[] xs = {crop.left, crop.right, crop.right, crop.left};
        float[] ys = {crop.top, crop.top, crop.bottom, crop.bottom};
        for (int i = 0; i < 4; i++) {
            if (Math.abs(x - xs[i]) <= reach && Math.abs(y - ys[i]) <= reach) {
                return i;
            }
        }
        return -1;
    }

    private void move(float dx, float dy) {
        dx = Math.max(-crop.left, Math.min(dx, bitmap.getWidth() - crop.right));
        dy = Math.max(-crop.top, Math.min(dy, bitmap.getHeight() - crop.bottom));
        crop.offset(dx, dy);
    }

    /** The corner follows the finger; the opposite corner stays (and the ratio, if fixed). */
    private void resize(int corner, float x, float y) {
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        float ax = corner == 0 || corner == 3 ? crop.right : crop.left;
        float ay = corner == 0 || corner == 1 ? crop.bottom : crop.top;
        x = Math.max(0, Math.min(x, w));
        y = Math.max(0, Math.min(y, h));
        float cw = Math.max(MIN_SIZE, Math.abs(x - ax)), ch = Math.max(MIN_SIZE, Math.abs(y - ay));
        if (fixedRatio) {
            ch = cw * ratioY / ratioX;
            float roomY = corner == 0 || corner == 1 ? ay : h - ay;
            float roomX = corner == 0 || corner == 3 ? ax : w - ax;
            if (ch > roomY) {
                ch = roomY;
                cw = ch * ratioX / ratioY;
            }
            if (cw > roomX) {
                cw = roomX;
                ch = cw * ratioY / ratioX;
            }
        }
        float left = corner == 0 || corner == 3 ? ax - cw : ax;
        float top = corner == 0 || corner == 1 ? ay - ch : ay;
        crop.set(Math.max(0, left), Math.max(0, top), Math.min(w, left + cw), Math.min(h, top + ch));
    }
}
