package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that darkens while pressed and can round its corners (a radius for each corner, in
 * pixels; half the side gives a circle).
 */
public class MyImageView extends ImageView {
    /**
     * Corners run top-left, top-right, bottom-right, bottom-left, with an x and a y radius each,
     * as Path.addRoundRect takes them. x and y are kept equal.
     */
    private final float[] radii = new float[8];
    private boolean rounded;
    private final Path clip = new Path();
    private final RectF bounds = new RectF();

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCornerRadius(int radius) {
        setCornerRadii(radius, radius, radius, radius);
    }

    /** Radii of the top-left, top-right, bottom-right and bottom-left corners. */
    public void setCornerRadii(int topLeft, int topRight, int bottomRight, int bottomLeft) {
        int[] corners = {topLeft, topRight, bottomRight, bottomLeft};
        rounded = false;
        for (int i = 0; i < 4; i++) {
            // setCornerRadius(10) fills all eight slots with 10. rounded is true only if some
            // corner is above zero; otherwise onDraw skips the clip.
            radii[i * 2] = corners[i];
            radii[i * 2 + 1] = corners[i];
            rounded |= corners[i] > 0;
        }
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (isPressed()) {
            // Multiplying by gray darkens every colour of the image while it is pressed.
            setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        } else {
            clearColorFilter();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!rounded) {
            super.onDraw(canvas);
            return;
        }
        bounds.set(0, 0, getWidth(), getHeight());
        clip.reset();
        clip.addRoundRect(bounds, radii, Path.Direction.CW);
        // Restoring to this save count removes exactly this clip, so later drawing on the canvas
        // is not cut to the rounded shape.
        int save = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }

    /** Told of the view's size whenever it changes. */
    public interface SizeListener {
        void onSizeChanged(int w, int h);
    }

    private SizeListener sizeListener;

    /** A view already laid out tells the new listener its size at once (after the current work). */
    public void setOnSizeListener(final SizeListener listener) {
        this.sizeListener = listener;
        if (listener != null && getWidth() > 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Skipped if another listener was set before this ran, so a replaced listener
                    // is not called.
                    if (sizeListener == listener) {
                        listener.onSizeChanged(getWidth(), getHeight());
                    }
                }
            });
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeListener != null) {
            sizeListener.onSizeChanged(w, h);
        }
    }
}
