package com.torrodor.camera;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.AttributeSet;

/**
 * The selfie-stick screen's hardware face overlay: the faces are drawn green while the dock
 * tracks them and white otherwise. The face mode is the feature the remote picked (1 exposure,
 * 2 focus, 3 white balance, 4 and 11 face tracking).
 */
public class StickFaceView extends FaceView {
    private int faceMode;

    public StickFaceView(Context context) {
        super(context);
    }

    public StickFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFaceMode(int mode) {
        faceMode = mode;
        postInvalidate();
    }

    /** Faces from a face detection callback, with whether the dock is tracking. */
    public void updateFaces(Camera.Face[] faces, boolean tracking) {
        // The colour is set before showFaces posts the redraw, so the redraw uses it. It applies
        // to every face drawn.
        paint.setColor(tracking ? Color.GREEN : Color.WHITE);
        // zoomAvailable does not change the drawing.
        showFaces(faces, false);
    }

    /** Faces from the preview's face callback; the same as updateFaces. */
    public void setFaces(Camera.Face[] faces, boolean tracking) {
        // The same as updateFaces, so both callbacks colour and show faces alike.
        updateFaces(faces, tracking);
    }
}
