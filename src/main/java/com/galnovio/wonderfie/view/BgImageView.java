/*
 * Draws a single bitmap scaled to the view's full width, keeping its aspect ratio and aligned to
 * the bottom edge. The source and target rectangles are recomputed on setBitmap and on size
 * changes, since the size is zero before layout.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class BgImageView extends View {
    private Bitmap bitmap;
    private Rect srcRect;
    private Rect dstRect;
    public BgImageView(Context context) {
        super(context);
    }

    public BgImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BgImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BgImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void updateRects(){
        if (bitmap != null){
            int width = getWidth();
            int height = getHeight();
            if (width > 0 && height > 0){
                srcRect = new Rect(0,0,bitmap.getWidth(), bitmap.getHeight());
                // 按宽度等比缩放，底部对齐
                int scaledHeight = (int) ((float) width / srcRect.width() * srcRect.height());
                // E.g. a 200x100 bitmap in a 400x300 view: scaledHeight = 400/200*100 = 200, so it
                // fills (0,100)-(400,300). A taller result gives a negative top and the upper part
                // is cut off.
                dstRect = new Rect(0,height-scaledHeight,width,height);
            }
        }
    }
    public final void setBitmap(Bitmap b){
        bitmap = b;
        updateRects();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until the view has had a positive size with a bitmap set.
        if (bitmap != null && srcRect != null && dstRect != null){
            canvas.drawBitmap(bitmap, srcRect, dstRect, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateRects();
    }
}
