package com.torrodor.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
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

    /** Hears when no face is in sight any more (show the hint) and when one is again. */
    public interface HintListener {
        void onShowHint();

        void onHideHint();
    }

    /** Hears when a face comes into sight and when the last one leaves it. */
    public interface FaceTrackingListener {
        void onFaceFound();

        void onFaceLost();
    }

    private HintListener hintListener;
    private FaceTrackingListener trackingListener;
    private boolean faceInSight;
    private Rect previewBounds;

    public void setHintListener(HintListener listener) {
        this.hintListener = listener;
    }

    public void setFaceTrackingListener(FaceTrackingListener listener) {
        this.trackingListener = listener;
    }

    /**
     * The part of this view the preview covers, in view pixels; the faces are drawn over it. Null
     * or empty means the whole view.
     */
    public void updatePreview(Rect bounds) {
        this.previewBounds = bounds == null ? null : new Rect(bounds);
        postInvalidate();
    }

    /**
     * Shows these faces until the next call or clear(); zoomAvailable does not change the drawing.
     * The listeners hear when the first face comes into sight and when the last one leaves.
     */
    public void showFaces(Camera.Face[] faces, boolean zoomAvailable) {
        this.faces = faces;
        postInvalidate();
        boolean inSight = faces != null && faces.length > 0;
        if (inSight != faceInSight) {
            faceInSight = inSight;
            if (inSight) {
                if (hintListener != null) {
                    hintListener.onHideHint();
                }
                if (trackingListener != null) {
                    trackingListener.onFaceFound();
                }
            } else {
                if (hintListener != null) {
                    hintListener.onShowHint();
                }
                if (trackingListener != null) {
                    trackingListener.onFaceLost();
                }
            }
        }
    }

    /** Removes the faces shown; a face seen next counts as found again. */
    public void clear() {
        faces = null;
        faceInSight = false;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Camera.Face[] shown = faces;
        if (shown == null) {
            return;
        }
        Rect area = previewBounds != null && !previewBounds.isEmpty() ? previewBounds
                : new Rect(0, 0, getWidth(), getHeight());
        matrix.reset();
        matrix.postScale(area.width() / 2000f, area.height() / 2000f);
        matrix.postTranslate(area.exactCenterX(), area.exactCenterY());
        for (Camera.Face face : shown) {
            box.set(face.rect);
            matrix.mapRect(box);
            canvas.drawRect(box, paint);
        }
    }
}
