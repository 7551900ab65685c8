package com.torrodor.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Overlay, on top of the preview, that draws the faces found by software face detection on the
 * preview frames. The rects are in frame pixels, so they are scaled from the frame size to the
 * view, and mirrored for the front camera.
 */
public class FaceSurfaceView extends SurfaceView {
    /** Stroke of the face boxes. */
    protected final Paint paint = new Paint();
    private int previewWidth = 640;
    private int previewHeight = 480;
    private Rect[] faces;
    private boolean mirrored;
    private final RectF box = new RectF();

    public FaceSurfaceView(Context context) {
        this(context, null);
    }

    public FaceSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        setWillNotDraw(false);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setAntiAlias(true);
    }

    /** Size of the frames the faces are found in. */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    /**
     * Shows these faces until the next call or clear(); mirrored for the front camera.
     * zoomAvailable does not change the drawing.
     */
    public void showFaces(Rect[] faces, boolean mirrored, boolean zoomAvailable) {
        this.faces = faces;
        this.mirrored = mirrored;
        postInvalidate();
    }

    /** Removes the faces shown. */
    public void clear() {
        faces = null;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect[] shown = faces;
        if (shown == null || previewWidth <= 0 || previewHeight <= 0) {
            return;
        }
        float sx = getWidth() / (float) previewWidth;
        float sy = getHeight() / (float) previewHeight;
        for (Rect face : shown) {
            if (mirrored) {
                box.set(previewWidth - face.right, face.top, previewWidth - face.left, face.bottom);
            } else {
                box.set(face);
            }
            box.set(box.left * sx, box.top * sy, box.right * sx, box.bottom * sy);
            canvas.drawRect(box, paint);
        }
    }
}
