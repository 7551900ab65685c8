/*
 * Records every rectangle drawn, with its paint colour, in two parallel lists kept at the same
 * index, while the canvas stays backed by a real ARGB_8888 bitmap of the given size.
 */
package com.torrodor.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/** A canvas that notes the rectangles drawn on it, with their colours. */
final class RecordingCanvas extends Canvas {
    final List<RectF> rects = new ArrayList<>();
    final List<Integer> colors = new ArrayList<>();

    RecordingCanvas(int width, int height) {
        super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    @Override
    public void drawRect(RectF rect, Paint paint) {
        // Forwards to the float overload, so each rectangle is recorded once whichever overload a
        // view calls; neither overload calls super, so nothing is painted on the bitmap.
        drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        rects.add(new RectF(left, top, right, bottom));
        colors.add(paint.getColor());
    }
}
