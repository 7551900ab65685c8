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
import com.torrodor.ble.BleDockManager;
import com.torrodor.camare.FocusController;
import com.torrodor.camera.focus.PreviewConfig;
import com.torrodor.camera.focus.RectUtils;

import java.util.ArrayList;
import java.util.Arrays;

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
    private FocusController tracker;
    private boolean trackerFront;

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
    /** The front camera's preview is shown mirrored, so its faces are drawn mirrored too. */
    private boolean mirrored;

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

    /**
     * Turns the dock toward the faces shown, as ObjectTrackView does toward an object: their union,
     * mapped to this view, drives a FocusController. No face, or a null dock (no face mode
     * tracks), stops a dock that was turning, once: the controller holds back a move reported
     * within 60 ms of a stop, so a face found next goes to a new one. Nothing follows before the
     * view is laid out (it is shown when tracking starts), so the controller gets its real size.
     */
    public void follow(BleDockManager dock, CameraView cameraView) {
        mirrored = cameraView.getCameraFacing() == 1;
        if (dock == null || getWidth() == 0 || faces == null || faces.length == 0) {
            stopFollowing();
            return;
        }
        boolean front = cameraView.getCameraFacing() == 1;
        if (tracker == null || trackerFront != front) {
            tracker = newTracker(this, dock, cameraView);
            trackerFront = front;
        }
        tracker.setFocusRect(RectUtils.unionFacesRect(new ArrayList<Camera.Face>(Arrays.asList(faces)), front ? 1 : 0,
                toView()));
    }

    /** A FocusController for the dock over the view's size, for the camera's facing. */
    static FocusController newTracker(View view, BleDockManager dock, CameraView cameraView) {
        PreviewConfig config = new PreviewConfig(view.getResources().getDisplayMetrics(), 0, (byte) 0x00);
        config.setWidth(view.getWidth());
        config.setHeight(view.getHeight());
        FocusController tracker = new FocusController(view.getContext(), dock, cameraView.getCameraFacing() == 1,
                view.getWidth(), view.getHeight(), config, cameraView);
        tracker.computeDisplayRect();
        tracker.updateThreshold();
        return tracker;
    }

    /** Face space (-1000..1000) to the preview's part of this view. */
    private Matrix toView() {
        Rect area = previewBounds != null && !previewBounds.isEmpty() ? previewBounds
                : new Rect(0, 0, getWidth(), getHeight());
        matrix.reset();
        matrix.postScale(area.width() / 2000f, area.height() / 2000f);
        matrix.postTranslate(area.exactCenterX(), area.exactCenterY());
        return matrix;
    }

    /** Removes the faces shown (a dock turned toward them stops); a face seen next counts as found. */
    public void clear() {
        faces = null;
        stopFollowing();
        faceInSight = false;
        postInvalidate();
    }

    private void stopFollowing() {
        if (tracker != null) {
            tracker.resetFocus();
            tracker = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Camera.Face[] shown = faces;
        if (shown == null) {
            return;
        }
        toView();
        if (mirrored) {
            matrix.preScale(-1, 1);
        }
        for (Camera.Face face : shown) {
            box.set(face.rect);
            matrix.mapRect(box);
            canvas.drawRect(box, paint);
        }
    }
}
