package com.torrodor.camera;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;

/**
 * The selfie-stick screen's software face overlay: the faces are drawn green while the dock
 * tracks them and white otherwise. The face mode is the feature the remote picked (1 exposure,
 * 2 focus, 3 white balance, 4 and 11 face tracking).
 */
public class StickFaceSurfaceView extends FaceSurfaceView {
    private int faceMode;

    public StickFaceSurfaceView(Context context) {
        super(context);
    }

    public StickFaceSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFaceMode(int mode) {
        faceMode = mode;
        postInvalidate();
    }

    /** Faces found in a frame, mirrored for the front camera, with whether the dock is tracking. */
    public void setFaces(Rect[] faces, boolean frontCamera, boolean tracking) {
        // The colour is set before showFaces posts the redraw, so the redraw uses it. It applies
        // to every face drawn.
        paint.setColor(tracking ? Color.GREEN : Color.WHITE);
        // The front camera's frames are mirrored. zoomAvailable does not change the drawing.
        showFaces(faces, frontCamera, false);
    }
}
