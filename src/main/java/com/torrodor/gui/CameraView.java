/*
 * A SurfaceView that opens a camera when its surface is created, shows its preview there, and
 * releases it when the surface is destroyed or releaseCamera is called. The front/back choice must
 * be set before the surface is created, because it is read only when a camera is opened.
 * surfaceChanged restarts the preview with the orientation for the current display rotation, and
 * once per opened camera picks the supported preview size whose aspect ratio best matches the
 * surface.
 */
package com.torrodor.gui;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    /**
     * Read only in surfaceCreated when no camera is open, so a change applies the next time a
     * surface is created.
     */
    private boolean useFrontCamera;
    /**
     * Reset on each open, so preview-size matching runs once per camera rather than on every
     * surface change.
     */
    private boolean previewSizeSet;
    private int cameraId;

    public CameraView(Context context) {
        super(context);
        initHolder();
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHolder();
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHolder();
    }

    public CameraView(Context context, boolean front) {
        super(context);
        initHolder();
        useFrontCamera = front;
    }

	/**
	 * For a front camera with sensor orientation 270 at rotation 0: (270+0)%360=270, then
	 * (360-270)%360=90. For a back camera with orientation 90 at rotation 90: (90-90+360)%360=0.
	 */
	private int getCameraDisplayOrientation(int id) {
        CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        int deg;
        // The cast requires the view to be built with an Activity context.
        switch (((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                deg = 90;
                break;
            case Surface.ROTATION_180:
                deg = 180;
                break;
            case Surface.ROTATION_270:
                deg = 270;
                break;
            default:
                deg = 0;
                break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + deg) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - deg + 360) % 360;
        }
        return result;
    }

    private void initHolder() {
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        // PUSH_BUFFERS is needed for camera preview on older Android releases and is ignored on
        // newer ones.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public final void releaseCamera() {
        // The null check makes repeat calls harmless, as when cancel releases the camera and
        // surfaceDestroyed runs afterwards.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** The name the live setup screens use for releaseCamera. */
    public final void release() { releaseCamera(); }

    public final void setUseFrontCamera(boolean front) {
        useFrontCamera = front;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

        if (surfaceHolder.getSurface() == null) {
            return;
        }

        // The preview is stopped before display settings change; an error when no preview is
        // running is only printed.
        try {
            camera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            camera.setDisplayOrientation(getCameraDisplayOrientation(cameraId));
            camera.setPreviewDisplay(surfaceHolder);

            if (!previewSizeSet) {
                previewSizeSet = true;
                Camera.Parameters parameters = camera.getParameters();

                Camera.Parameters params = camera.getParameters();
                // Orientation-independent ratio; a 1080x1920 surface gives 1.78, so 1280x720
                // (delta 0) beats 640x480 (delta 0.44).
                float видеоRatio = (float) Math.max(width, height) / Math.min(width, height);
                
                float videoDelta     = -1;
                Size bestPreviewSize = null;
                for (Size size : params.getSupportedPreviewSizes()) {
                    float delta = Math.abs((float) Math.max(size.width, size.height)
                            / Math.min(size.width, size.height) - видеоRatio);
                    // The first size seeds the search, and the strict < keeps the earliest size
                    // when deltas tie.
                    if (videoDelta < 0) {
                        bestPreviewSize = size;
                        videoDelta = delta;
                    }
                    if (delta < videoDelta) {
                        bestPreviewSize = size;
                        videoDelta = delta;
                    }
                }
                parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
                camera.setParameters(parameters);
            }
            camera.startPreview();
        } catch (Exception e) {
            new StringBuilder("Error starting camera preview: ").append(e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera == null) {
                if (useFrontCamera) {
                    cameraId = CameraInfo.CAMERA_FACING_FRONT;
                } else {
                    cameraId = CameraInfo.CAMERA_FACING_BACK;
                }
                // A camera that is in use or missing throws RuntimeException, which is caught
                // below, and camera stays null.
                camera = Camera.open(cameraId);
                previewSizeSet = false;
                camera.setDisplayOrientation(getCameraDisplayOrientation(cameraId));
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        
        releaseCamera();
    }
    
    
}
