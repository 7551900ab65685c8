/*
 * Concrete GestureRecognitionView that draws the detected rectangles as red, 9-pixel, anti-aliased
 * outlines; the other overrides just call the superclass.
 */
package com.torrodor.camare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

public class GestureRecognitionShowView extends GestureRecognitionView {
    public Paint paint2;
    public GestureRecognitionShowView(Context context) {
        super(context);
    }
    public GestureRecognitionShowView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public final Paint createPaint() {
        paint2 = new Paint();
        paint2.setColor(Color.RED);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(9);
        paint2.setAntiAlias(true);
        return paint2;
    }
    @Override
    public final void setRects(org.opencv.core.Rect[] rects) {
        super.setRects(rects);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
