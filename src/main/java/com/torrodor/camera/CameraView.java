package com.torrodor.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The camera screen's preview (camera API 1). It shows the preview, hands each preview frame
 * (NV21) to the frame listener, and takes pictures into the camera photo folder, where the
 * gallery reads them. The face mode (hardware or software face detection) is a stored setting.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String PREFS = "TorroDor";
    private static final String FACE_SOFTWARE_MODE = "FaceSoftwareMode";

    /** Receives the preview frames, NV21. */
    public interface PreviewFrameListener {
        void onPreviewFrame(byte[] data, Camera camera);
    }

    /** Set while a video is being recorded. */
    public boolean recording;

    /**
     * Focuses for the coming picture; run on a worker thread by the shutter at each second of a
     * countdown, which ends in takePicture (so it takes no picture itself).
     */
    public final Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            focus();
        }
    };

    /** Focuses once more in the countdown's last second; run on a worker thread by the shutter. */
    public final Runnable singleCaptureRunnable = new Runnable() {
        @Override
        public void run() {
            focus();
        }
    };

    private Camera camera;
    private int cameraId;
    private int displayRotation;
    private String aspectRatio = "4:3";
    private PreviewFrameListener frameListener;
    private String lastPicturePath;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public static boolean isFaceSoftwareMode(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(FACE_SOFTWARE_MODE, false);
    }

    public static void setFaceSoftwareMode(Context context, boolean software) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(FACE_SOFTWARE_MODE, software).apply();
    }

    /** The running preview picks the mode up from the setting; nothing else is kept. */
    public static void applyFaceSoftwareMode(Context context, boolean software) {
        setFaceSoftwareMode(context, software);
    }

    public static boolean isSoftwareFaceMode(Context context) {
        return isFaceSoftwareMode(context);
    }

    public static void setSoftwareFaceMode(Context context, boolean software) {
        setFaceSoftwareMode(context, software);
    }

    public static void applySoftwareFaceMode(Context context, boolean software) {
        applyFaceSoftwareMode(context, software);
    }

    /** Opens the chosen camera and starts the preview. */
    public synchronized void startPreview() {
        if (camera != null) {
            return;
        }
        camera = Camera.open(cameraId);
        camera.setDisplayOrientation(displayRotation);
        camera.setPreviewCallback(this);
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
    }

    public synchronized void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public int getCameraId() {
        return cameraId;
    }

    /** Camera.CameraInfo.CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1). */
    public int getCameraFacing() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing;
    }

    public boolean isFrontCamera() {
        return getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public void setPreviewFrameListener(PreviewFrameListener listener) {
        this.frameListener = listener;
    }

    public synchronized void setDisplayRotation(int rotation) {
        this.displayRotation = rotation;
        if (camera != null) {
            camera.setDisplayOrientation(rotation);
        }
    }

    /** "1:1", "16:9", "4:3" or "3:2": the shape the preview is shown in. */
    public void setAspectRatio(String ratio) {
        this.aspectRatio = ratio;
        requestLayout();
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    /** Restarts the preview, which some devices need after a tracking mode change. */
    public synchronized void applyLenovoWorkaround() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
    }

    /** Takes a picture and saves the JPEG in the camera photo folder. */
    public void takePicture() {
        Camera current;
        synchronized (this) {
            current = camera;
        }
        if (current == null) {
            return;
        }
        current.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] jpeg, Camera cam) {
                savePicture(jpeg);
                cam.startPreview();
            }
        });
    }

    private void focus() {
        Camera current;
        synchronized (this) {
            current = camera;
        }
        if (current != null) {
            try {
                current.autoFocus(null);
            } catch (RuntimeException e) {
                // A camera without auto focus, or one that is not previewing, keeps its focus.
                e.printStackTrace();
            }
        }
    }

    /** Path of the last picture saved, or null. */
    public String getLastPicturePath() {
        return lastPicturePath;
    }

    private void savePicture(byte[] jpeg) {
        File file = new File(FileUtils.getCameraPhotoDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        lastPicturePath = file.getPath();
        CommonUtils.notifyImageAdded(getContext(), new String[] {file.getPath()}, true);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        PreviewFrameListener listener = frameListener;
        if (listener != null) {
            listener.onPreviewFrame(data, cam);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }
}
