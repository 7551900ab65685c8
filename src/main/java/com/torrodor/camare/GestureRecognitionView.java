/*
 * Draws OpenCV rectangles, given in camera-frame pixels, as outlines scaled to the view's size,
 * using the Paint a subclass supplies. setFrameSize sets the frame-to-view scale, setRects stores
 * the rectangles and schedules a redraw, and onDraw divides each coordinate by that scale.
 */
package com.torrodor.camare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public abstract class GestureRecognitionView extends View {
    private Paint paint;
    private int orientation = 0;

    public GestureRecognitionView(Context context) {
        this(context, null);
    }

    public GestureRecognitionView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureRecognitionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // createPaint runs here, before any subclass field initializers, so an implementation must
        // not rely on its own initialized fields.
        paint = createPaint();
    }

    public abstract Paint createPaint();

    public final void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    private int frameWidth, frameHeight;
    private float scaleX = 1, scaleY = 1;

    public final void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
        // Uses the view's current size, so it must be called after layout; with a 1280x720 frame
        // on a 640x360 view both scales are 2 and a rect at x=100 is drawn at 50.
        scaleX = (float) frameWidth / (float) getWidth();
        scaleY = (float) frameHeight / (float) getHeight();
    }

    private org.opencv.core.Rect[] rects;

    public void setRects(org.opencv.core.Rect[] rects) {
        this.rects = rects;
        // postInvalidate lets this be called from a thread other than the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (rects != null) {
            for (int i = 0; i < rects.length; i++) {
                // Fields x,y are taken as the top-left corner and width,height as the size, so
                // right = x + width and bottom = y + height.
                canvas.drawRect((float) rects[i].x / scaleX, (float) rects[i].y / scaleY, (float) (rects[i].x + rects[i].width) / scaleX, (float) (rects[i].y + rects[i].height) / scaleY, paint);
            }
        }
    }
}
