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

import com.torrodor.ble.BleDockManager;
import com.torrodor.camare.FocusController;

/**
 * Overlay, on top of the preview, that draws the faces found by software face detection on the
 * preview frames. The rects are in frame pixels, so they are scaled from the frame size to the
 * view, and mirrored for the front camera.
 */
public class FaceSurfaceView extends SurfaceView {
    /** Stroke of the face boxes. */
    protected final Paint paint = new Paint();
    /**
     * Frame size used until setPreviewSize is called. onDraw draws nothing while either side is
     * zero or less, because toView divides by both.
     */
    private int previewWidth = 640;
    private int previewHeight = 480;
    private Rect[] faces;
    private boolean mirrored;
    private final RectF box = new RectF();
    private FocusController tracker;
    private boolean trackerFront;

    public FaceSurfaceView(Context context) {
        this(context, null);
    }

    public FaceSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Puts this surface above the preview's surface. The transparent format lets the preview
        // show through around the boxes.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        // A SurfaceView skips onDraw unless this is cleared.
        setWillNotDraw(false);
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

    private HintListener hintListener;
    private boolean faceInSight;
    private Rect previewBounds;

    public void setHintListener(HintListener listener) {
        this.hintListener = listener;
    }

    /**
     * Where the preview is shown (CameraView.getPreviewBounds); this view lies over it, so only its
     * size counts: the faces are drawn over that size from this view's corner. Null or empty means
     * this view's size.
     */
    public void updatePreview(Rect bounds) {
        // Only the size is kept, with its origin at 0,0, because this view lies over the preview.
        // For example, bounds (0,120,1080,1560) keep 1080x1440, drawn from this view's top-left
        // corner.
        this.previewBounds = bounds == null ? null : new Rect(0, 0, bounds.width(), bounds.height());
        postInvalidate();
    }

    /** Size of the frames the faces are found in. */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    /**
     * Shows these faces until the next call or clear(); mirrored for the front camera.
     * zoomAvailable does not change the drawing. The hint listener hears when the last face leaves
     * the sight and when one comes back.
     */
    public void showFaces(Rect[] faces, boolean mirrored, boolean zoomAvailable) {
        this.faces = faces;
        this.mirrored = mirrored;
        postInvalidate();
        // The listener hears only changes between some faces and none, never every frame.
        boolean inSight = faces != null && faces.length > 0;
        if (inSight != faceInSight) {
            faceInSight = inSight;
            if (hintListener != null) {
                if (inSight) {
                    hintListener.onHideHint();
                } else {
                    hintListener.onShowHint();
                }
            }
        }
    }

    /**
     * Turns the dock toward the faces shown, as FaceView.follow does: their union, mapped to this
     * view, drives a FocusController; no face, or a null dock, stops a dock that was turning.
     */
    public void follow(BleDockManager dock, CameraView cameraView) {
        // A width of 0 means the view is not laid out yet, and the controller would get a zero
        // size.
        if (dock == null || getWidth() == 0 || faces == null || faces.length == 0) {
            stopFollowing();
            return;
        }
        // Facing 1 is taken as the front camera.
        boolean front = cameraView.getCameraFacing() == 1;
        // The facing is fixed when a controller is made, so switching cameras needs a new one.
        if (tracker == null || trackerFront != front) {
            tracker = FaceView.newTracker(this, dock, cameraView);
            trackerFront = front;
        }
        RectF union = new RectF();
        // toView returns the one shared box, so union must copy it in before the next call
        // overwrites it.
        for (Rect face : faces) {
            union.union(toView(face));
        }
        tracker.setFocusRect(union);
    }

    /** A face's box in this view: over the preview's size, mirrored for the front camera. */
    private RectF toView(Rect face) {
        Rect area = previewBounds != null && !previewBounds.isEmpty() ? previewBounds
                : new Rect(0, 0, getWidth(), getHeight());
        // For example, a 640x480 frame over a 1080x810 area gives sx = sy = 1.6875.
        float sx = area.width() / (float) previewWidth;
        float sy = area.height() / (float) previewHeight;
        if (mirrored) {
            // Mirrors across the frame width and swaps left and right so the box stays ordered.
            // For example, 100..200 in a 640 frame becomes 440..540, then 742.5..911.25 in the
            // view.
            box.set(previewWidth - face.right, face.top, previewWidth - face.left, face.bottom);
        } else {
            box.set(face);
        }
        box.set(area.left + box.left * sx, area.top + box.top * sy, area.left + box.right * sx,
                area.top + box.bottom * sy);
        // The same box is returned by every call; callers must use it before calling again.
        return box;
    }

    /** Removes the faces shown; a dock turned toward them stops. */
    public void clear() {
        faces = null;
        stopFollowing();
        // The listener is not told here; the next face seen fires onHideHint.
        faceInSight = false;
        postInvalidate();
    }

    private void stopFollowing() {
        if (tracker != null) {
            // Reset before the controller is dropped, so a dock that was turning stops.
            tracker.resetFocus();
            tracker = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Local copy, so the null check and the loop see the same array even if showFaces replaces
        // it.
        Rect[] shown = faces;
        if (shown == null || previewWidth <= 0 || previewHeight <= 0) {
            return;
        }
        for (Rect face : shown) {
            canvas.drawRect(toView(face), paint);
        }
    }
}
