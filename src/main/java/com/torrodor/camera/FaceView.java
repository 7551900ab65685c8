package com.torrodor.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import com.galnovio.wonderfie.WFApp;

/**
 * Overlay that draws the faces found by the camera's own (hardware) face detection. A
 * Camera.Face rect runs from -1000 to 1000 on both axes over the preview, so it is scaled to the
 * view. The view also holds the face overlay's settings, set from the app's config at start-up.
 */
public class FaceView extends View {
    /** Where the face overlay reads its settings; set by FeatureConfig.init. */
    public static WFApp wfApp;

    /** Stroke of the face boxes. */
    protected final Paint paint = new Paint();
    private Camera.Face[] faces;
    private final RectF box = new RectF();
    private final Matrix matrix = new Matrix();

    public FaceView(Context context) {
        this(context, null);
    }

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setAntiAlias(true);
    }

    /** Shows these faces until the next call or clear(); zoomAvailable does not change the drawing. */
    public void showFaces(Camera.Face[] faces, boolean zoomAvailable) {
        this.faces = faces;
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
        Camera.Face[] shown = faces;
        if (shown == null) {
            return;
        }
        matrix.reset();
        matrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        for (Camera.Face face : shown) {
            box.set(face.rect);
            matrix.mapRect(box);
            canvas.drawRect(box, paint);
        }
    }
}
