/*
 * Owns one Camera (API 1) and everything built on its preview. The surface callbacks, openCamera
 * or openPreview open the camera, with sizes and exposure taken from Preferences; releaseCamera
 * closes it, and the camera field is guarded by this view's monitor. Each preview frame enters
 * onPreviewFrame, where onStickFrame may grab a JPEG or run software face detection on a worker
 * thread. The frame then goes to the frame listener, which a recorder, grabFrame or KeepEvery may
 * replace. Faces from the camera or from software go into faceBounds, as fractions of the frame,
 * under its own lock. Pictures, recordings and live pushes report through the listener interfaces;
 * results from other threads are posted to the main thread through stickHandler.
 */
package com.torrodor.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galnovio.media.record.MediaEncoder;
import com.galnovio.media.record.MediaProfile;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.iflytek.facedemo.util.FaceRect;
import com.iflytek.facedemo.util.FaceUtil;
import com.torrodor.lib.Preferences;
import com.torrodor.recording.VideoRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The camera screen's preview (camera API 1). It shows the preview, hands each preview frame
 * (NV21) to the frame listener, and takes pictures into the camera photo folder, where the
 * gallery reads them. The face mode (hardware or software face detection) is a stored setting.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Preferences file that holds both face mode keys, FaceSoftwareMode and FaceModeChosen.
     */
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

    /**
     * The open camera or null; read and written under this view's monitor, and code outside
     * synchronized blocks copies it first.
     */
    private Camera camera;
    /**
     * Index passed to Camera.open; 0 until switchCamera steps it.
     */
    private int cameraId;
    /**
     * Degrees given to setDisplayOrientation; tellViewSize swaps the preview's sides at 90 and
     * 270, and recorders get the same value.
     */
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
        // Defaults to false (the camera's own detection) until a mode is stored.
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
        // Both the surface callback and openCamera or openPreview call this, so the later call
        // finds the camera open and returns.
        if (camera != null) {
            return;
        }
        camera = Camera.open(cameraId);
        applySettings(camera);
        camera.setDisplayOrientation(displayRotation);
        // Every preview frame now arrives in onPreviewFrame below.
        camera.setPreviewCallback(this);
        try {
            // On failure the camera stays open with no display; once openPreview has run, its
            // surface callback binds the display when a surface is created.
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
    }

    public synchronized void releaseCamera() {
        if (camera != null) {
            // The callback is removed before stopping, so no frame reaches onPreviewFrame for a
            // camera being released.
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
        // Camera.getCameraInfo needs no open camera, so this also works while the camera is
        // closed.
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

    /**
     * "1:1", "16:9", "4:3" or "3:2": the shape of the preview and the pictures, at once (while a
     * video or live stream records, from the next time the camera opens).
     */
    public synchronized void setAspectRatio(String ratio) {
        this.aspectRatio = ratio;
        // While recording, the encoder keeps the current preview size, so the camera is left
        // alone; the ratio takes effect in applySettings at the next open.
        if (camera != null && !recording) {
            // Stopped first because the preview size may only change while the preview is stopped.
            camera.stopPreview();
            applySettings(camera);
            camera.startPreview();
            // Stopping the preview ends the camera's face detection, so it is started again, and
            // the size listener gets the new view size.
            restartFaceDetection();
            tellViewSize(camera);
        }
        // Runs even without a camera, so the layout is measured again for the new shape.
        requestLayout();
    }

    /**
     * The dock settings for the camera: the photo quality's picture size (0 High to 2 Low) and the
     * video quality's preview size, which the videos take, as the settings key them: -1 Highest to
     * 2 Low with four sizes, else 0 High to 2 Low; both among the sizes of the aspect ratio's shape,
     * largest first; and the exposure value (EV -2 to +2). The front camera keeps its own qualities.
     */
    private void applySettings(Camera cam) {
        Context context = getContext();
        Camera.Parameters params = cam.getParameters();
        // The id 1, not the facing, selects the front qualities. Picture sizes use the key as it
        // is; video sizes with exactly four choices shift it by one.
        Camera.Size picture = pickSize(params.getSupportedPictureSizes(),
                cameraId == 1 ? Preferences.getPictureQualityFront(context) : Preferences.getPictureQuality(context), false);
        Camera.Size preview = pickSize(params.getSupportedPreviewSizes(),
                cameraId == 1 ? Preferences.getVideoQualityFront(context) : Preferences.getVideoQuality(context), true);
        params.setPictureSize(picture.width, picture.height);
        params.setPreviewSize(preview.width, preview.height);
        // EV becomes the camera's index: EV 1 with a step of 0.5 is index 2, and EV -2 with a step
        // of 1/6 is -12; the result is then clamped to the camera's range.
        int exposure = Math.round(Preferences.getExposureValue(context) / params.getExposureCompensationStep());
        params.setExposureCompensation(Math.max(params.getMinExposureCompensation(),
                Math.min(params.getMaxExposureCompensation(), exposure)));
        cam.setParameters(params);
    }

    /**
     * The size at index (or the last), largest first, among those of the aspect ratio's shape if any;
     * a video quality keys four sizes from -1.
     */
    private Camera.Size pickSize(List<Camera.Size> sizes, int index, boolean video) {
        String[] ratio = aspectRatio.split(":");
        List<Camera.Size> shaped = new ArrayList<Camera.Size>();
        for (Camera.Size size : sizes) {
            // Exact cross-multiplication: 1920x1080 matches 16:9 because 1920*9 = 1080*16 = 17280,
            // while 1280x960 does not (11520 against 15360).
            if (size.width * Integer.parseInt(ratio[1]) == size.height * Integer.parseInt(ratio[0])) {
                shaped.add(size);
            }
        }
        // When no size has the shape, the choice is made among all sizes, so a non-empty list
        // always yields a size.
        if (shaped.isEmpty()) {
            shaped.addAll(sizes);
        }
        // Largest area first, so index 0 is the highest quality.
        Collections.sort(shaped, Comparator.comparingInt((Camera.Size s) -> s.width * s.height).reversed());
        // With exactly four video sizes, -1 Highest picks the first, 0 High the second and 2 Low
        // the fourth; otherwise -1 clamps to 0 like High.
        if (video && shaped.size() == 4) {
            index++;
        }
        // Clamped both ways: with three sizes, index 5 picks the third and -1 the first.
        return shaped.get(Math.max(0, Math.min(index, shaped.size() - 1)));
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    /** Restarts the preview, which some devices need after a tracking mode change. */
    public synchronized void applyLenovoWorkaround() {
        if (camera != null) {
            // The preview callback is set again after the stop so frames keep reaching
            // onPreviewFrame, and face detection restarts with the new preview.
            camera.stopPreview();
            camera.setPreviewCallback(this);
            camera.startPreview();
            restartFaceDetection();
        }
    }

    /**
     * Takes a picture and saves the JPEG in the camera photo folder, or, when a FaceStateListener
     * is set, hands the JPEG to it to save.
     */
    public void takePicture() {
        Camera current;
        synchronized (this) {
            // Only the read of the field is locked; takePicture and its callback run without
            // holding this view's monitor.
            current = camera;
        }
        if (current == null) {
            return;
        }
        current.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] jpeg, Camera cam) {
                // A FaceStateListener takes the JPEG and saves it itself; without one, this view
                // writes it to the photo folder.
                if (!deliverPicture(jpeg)) {
                    savePicture(jpeg);
                }
                // The camera stops its preview after taking a picture, so the preview and the
                // camera's face detection are started again.
                cam.startPreview();
                restartFaceDetection();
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
                // A null callback focuses without reporting the result; the countdown's picture
                // follows on its own.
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
        // Named after System.currentTimeMillis() at the time of saving.
        File file = new File(FileUtils.getCameraPhotoDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Updated only after the write succeeded, so a failed write leaves the previous path.
        lastPicturePath = file.getPath();
        CommonUtils.notifyImageAdded(getContext(), new String[] {file.getPath()}, true);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Grabbing and software detection see the frame before the listener does, and both copy it
        // before handing it to a thread.
        onStickFrame(data, cam);
        // Read once into a local, so a listener swapped by grabFrame or a recorder between the
        // check and the call cannot be lost.
        PreviewFrameListener listener = frameListener;
        if (listener != null) {
            listener.onPreviewFrame(data, cam);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera follows the surface: it opens when the surface exists and is released when
        // the surface goes.
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    // Members the stick and dock screens use.

    private static final String FACE_MODE_CHOSEN = "FaceModeChosen";

    /**
     * Camera, picture and video events; every method does nothing unless the screen overrides it.
     * The stick screen and the dock screen each listen under their own names.
     */
    public interface FaceStateListener {
        /** The camera (re)opened and its preview runs. */
        default void onCameraReady() {
        }

        /** The other camera is open now. */
        default void onCameraSwitched() {
        }

        /** A video was recorded and saved as folderPath/fileName. */
        default void onPhotoSavedAt(String folderPath, String fileName) {
        }

        /** A recording is encoded: the video file and a JPEG of its first frame. */
        default void onVideoSaved(String videoPath, String firstFramePath) {
        }

        /** The JPEG of a picture taken with takePicture, for the listener to save. */
        default void onPictureCaptured(byte[] data) {
        }

        /** The same JPEG as onPictureCaptured. */
        default void onPictureTaken(byte[] jpeg) {
        }

        /** The frame grabbed by takePictureDirectly (a JPEG) or by captureFrame (NV21, preview size). */
        default void onFrameCaptured(byte[] data) {
        }
    }

    /** The preview started; faceDetectionSupported says whether the camera finds faces itself. */
    public interface PreviewStateListener {
        default void onPreviewStarted(boolean faceDetectionSupported) {
        }
    }

    /** Faces found by the camera's own face detection (-1000..1000 coordinates). */
    public interface FaceDetectionListener {
        default void onFaceDetection(Camera.Face[] faces) {
        }
    }

    /** The same faces as FaceDetectionListener, for a second listener, under either name. */
    public interface FacesListener {
        default void onFaces(Camera.Face[] faces) {
        }

        default void onFacesDetected(Camera.Face[] faces) {
        }
    }

    /**
     * Faces found by software detection on the preview frames, in the pixels of a frame of the
     * given size; each size and face list goes to both names.
     */
    public interface RectsListener {
        default void onRectSizeChanged(int width, int height) {
        }

        default void onPreviewSizeChanged(int width, int height) {
        }

        default void onRects(FaceRect[] rects) {
        }

        default void onFacesDetected(FaceRect[] faces) {
        }
    }

    /** The size the view should take so the preview covers the screen at its own aspect ratio. */
    public interface SizeListener {
        default void onViewSize(int width, int height) {
        }

        default void onSizeChanged(int width, int height) {
        }
    }

    /** This view was laid out anew (getPreviewBounds changed). */
    public interface ViewportListener {
        default void onViewportChanged() {
        }
    }

    /** The video encoder failed. */
    public interface FrameListener {
        default void onEncoderError(MediaEncoder.ErrorCode code, String message) {
        }
    }

    /** Set while face detection (the camera's or software) runs on the preview. */
    public boolean listener;

    /**
     * Main-thread handler: results from detection threads, encoder callbacks and live retries are
     * posted here, so the listeners run on the main thread.
     */
    private final Handler stickHandler = new Handler(Looper.getMainLooper());
    private FaceStateListener faceStateListener;
    private PreviewStateListener previewStateListener;
    private FaceDetectionListener faceDetectionListener;
    private FacesListener facesListener;
    private RectsListener rectsListener;
    private SizeListener sizeListener;
    private FrameListener encoderListener;
    private LiveConnectionListener liveConnectionListener;
    /** Set once openPreview ran: the screen opens the camera that way, also after a switch. */
    private boolean displayAttached;
    /**
     * True only when openCamera's startFaceDetection succeeded; restartFaceDetection restarts
     * detection while this or hardwareFaceDetection is set.
     */
    private boolean hardwareFaces;
    /** Set by startFaceDetection(false): the camera finds the faces. */
    private boolean hardwareFaceDetection;
    /**
     * Volatile because the preview callback and worker threads read these flags while the main
     * thread writes them.
     */
    private volatile boolean softwareFaces;
    /**
     * Set while a detection thread runs, so at most one runs at a time and frames that arrive
     * meanwhile are skipped.
     */
    private volatile boolean detecting;
    /**
     * One-shot request from takePictureDirectly, consumed by the next frame.
     */
    private volatile boolean grabFrame;
    /**
     * The bitmap size last sent to the RectsListener, so its size callbacks fire only when the
     * size changes.
     */
    private int rectWidth;
    private int rectHeight;
    /**
     * Preview size of the last frame from captureFrame; savePicture with frame set encodes with
     * it.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * Kept across camera opens; applyFlashMode sets it on each newly opened camera.
     */
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;
    private VideoRecorder videoRecorder;
    /**
     * The video being recorded; startLive sets it to null, which stopRecording takes as a live
     * stream.
     */
    private File videoFile;
    /** The faces found last, as fractions (0..1) of the frame. */
    private final List<RectF> faceBounds = new ArrayList<RectF>();

    public static boolean isSoftwareFaceDetection(Context context) {
        return isFaceSoftwareMode(context);
    }

    public static void setSoftwareFaceDetection(Context context, boolean software) {
        setFaceSoftwareMode(context, software);
    }

    /** The name the dock settings use for setSoftwareFaceDetection. */
    public static void setSoftwareFaceTracking(Context context, boolean software) {
        setFaceSoftwareMode(context, software);
    }

    /** The face mode the user chose (true: software). */
    public static boolean getFaceTrackingFlag(Context context) {
        return isSoftwareFaceMode(context);
    }

    public static void setFaceTrackingFlag(Context context, boolean software) {
        setSoftwareFaceMode(context, software);
    }

    /** Whether the user has answered the hardware or software face detection question. */
    public static boolean isFaceModeChosen(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(FACE_MODE_CHOSEN, false);
    }

    public static void setFaceModeChosen(Context context, boolean chosen) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(FACE_MODE_CHOSEN, chosen).apply();
    }

    /** The name the dock screen uses for setFaceModeChosen. */
    public static void setFaceTrackingPrompted(Context context, boolean prompted) {
        setFaceModeChosen(context, prompted);
    }

    public void setFaceStateListener(FaceStateListener l) {
        faceStateListener = l;
    }

    public void setPreviewStateListener(PreviewStateListener l) {
        previewStateListener = l;
    }

    public void setFaceDetectionListener(FaceDetectionListener l) {
        faceDetectionListener = l;
    }

    public void setFacesListener(FacesListener l) {
        facesListener = l;
    }

    public void setRectsListener(RectsListener l) {
        rectsListener = l;
    }

    public void setSizeListener(SizeListener l) {
        sizeListener = l;
    }

    public void setViewportListener(final ViewportListener l) {
        // Each call adds another layout listener and none is removed; a listener fires only when
        // one of the four edges moved.
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                l.onViewportChanged();
            }
        });
    }

    public void setFrameListener(FrameListener l) {
        encoderListener = l;
    }

    /** Hears how the live stream's connection fares. */
    public void setLiveConnectionListener(LiveConnectionListener l) {
        liveConnectionListener = l;
    }

    /** The open camera, or null. */
    public synchronized Camera getCamera() {
        return camera;
    }

    public synchronized boolean isCameraReady() {
        return camera != null;
    }

    /** Where this view is in its parent: the area the preview is shown on. */
    public Rect getPreviewBounds() {
        return new Rect(getLeft(), getTop(), getRight(), getBottom());
    }

    /** The id of the camera shown; the same as getCameraId. */
    public int getCameraIndex() {
        return getCameraId();
    }

    /**
     * Opens the camera and starts the preview, starts the camera's face detection when it has
     * one (a camera without refuses startFaceDetection), then tells the listeners: the view size
     * that covers the screen, the camera ready, the preview started. Call on the main thread.
     */
    public void openCamera() {
        startPreview();
        Camera current = getCamera();
        if (current == null) {
            return;
        }
        hardwareFaces = false;
        try {
            // The listener is set before detection starts; a camera without face detection throws,
            // and hardwareFaces stays false.
            current.setFaceDetectionListener(this::onHardwareFaces);
            current.startFaceDetection();
            hardwareFaces = true;
        } catch (RuntimeException e) {
            // No face detection on this camera.
        }
        // The listener flag is true while either detection path is on.
        listener = hardwareFaces || softwareFaces;
        applyFlashMode(current);
        tellViewSize(current);
        if (faceStateListener != null) {
            faceStateListener.onCameraReady();
        }
        if (previewStateListener != null) {
            previewStateListener.onPreviewStarted(hardwareFaces);
        }
    }

    /**
     * Starts the preview, also on a surface that comes later, applies the flash mode and the face
     * detection chosen with startFaceDetection, and tells the listeners: the size this view needs
     * to fill the screen, and the preview started.
     */
    public void openPreview() {
        // The extra surface callback is added only once, so repeated opens and switches do not
        // stack callbacks.
        if (!displayAttached) {
            displayAttached = true;
            getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Camera current = getCamera();
                    if (current != null) {
                        try {
                            // When the surface is created after the camera opened, the preview is
                            // bound to it here.
                            current.setPreviewDisplay(holder);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            });
        }
        startPreview();
        Camera current = getCamera();
        if (current == null) {
            return;
        }
        applyFlashMode(current);
        applyFaceDetection(current);
        tellViewSize(current);
        if (previewStateListener != null) {
            // Support is judged by getMaxNumDetectedFaces, unlike openCamera, which reports
            // whether starting detection succeeded.
            previewStateListener.onPreviewStarted(current.getParameters().getMaxNumDetectedFaces() > 0);
        }
    }

    /** The preview turns with the display, so its sides swap at 90 and 270 degrees. */
    private void tellViewSize(Camera current) {
        Camera.Size size = current.getParameters().getPreviewSize();
        if (sizeListener == null || size == null) {
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: a 1280x720 preview at 90 degrees becomes 720 wide and 1280 tall. On a 1080x2340
        // screen the scale is max(1.5, 1.828) = 1.828, giving 1316x2340, so the view covers the
        // screen and overflows at the sides.
        int w = displayRotation % 180 == 0 ? size.width : size.height;
        int h = displayRotation % 180 == 0 ? size.height : size.width;
        float scale = Math.max(metrics.widthPixels / (float) w, metrics.heightPixels / (float) h);
        sizeListener.onViewSize(Math.round(w * scale), Math.round(h * scale));
        sizeListener.onSizeChanged(Math.round(w * scale), Math.round(h * scale));
    }

    /** Closes the camera and opens it again. */
    public void restartPreview() {
        releaseCamera();
        openPreview();
    }

    /** Turns to the next camera (back to front and round), opens it and says so. */
    public void switchCamera() {
        int count = Camera.getNumberOfCameras();
        // A recording keeps its camera, so switching is refused.
        if (recording) {
            return;
        }
        releaseCamera();
        // Steps through all cameras: with two, id 1 goes back to 0; with one or none it is always
        // 0.
        cameraId = count > 1 ? (cameraId + 1) % count : 0;
        synchronized (faceBounds) {
            // Faces found by the old camera no longer apply.
            faceBounds.clear();
        }
        // Reopens the camera the same way the screen first opened it.
        if (displayAttached) {
            openPreview();
        } else {
            openCamera();
        }
        if (faceStateListener != null) {
            faceStateListener.onCameraSwitched();
        }
    }

    /**
     * Software face detection on the preview frames (on) or the camera's own (off); the faces go
     * to the RectsListener or to the face detection listeners.
     */
    public void setSoftwareDetection(boolean on) {
        softwareFaces = on;
        // Clearing faceBounds drops rectangles found in the other mode.
        listener = hardwareFaces || on;
        synchronized (faceBounds) {
            faceBounds.clear();
        }
    }

    public boolean isSoftwareDetection() {
        return softwareFaces;
    }

    /** Starts finding faces, in software on the preview frames or by the camera itself. */
    public void startFaceDetection(boolean software) {
        // Stopping first clears both modes and the camera's own detection, so the chosen mode
        // starts alone.
        stopFaceDetection();
        hardwareFaceDetection = !software;
        setSoftwareDetection(software);
        Camera current = getCamera();
        if (current != null) {
            applyFaceDetection(current);
        }
    }

    public void stopFaceDetection() {
        hardwareFaceDetection = false;
        hardwareFaces = false;
        setSoftwareDetection(false);
        Camera current = getCamera();
        if (current != null) {
            try {
                // Throws when detection is unsupported or not running; that is only logged.
                current.stopFaceDetection();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void applyFaceDetection(Camera current) {
        if (hardwareFaceDetection) {
            current.setFaceDetectionListener(this::onHardwareFaces);
            try {
                current.startFaceDetection();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** The faces found last (hardware or software), each as fractions (0..1) of the frame. */
    public List<RectF> getFaceBounds() {
        synchronized (faceBounds) {
            // Copied under the lock so callers can iterate while detection replaces the list; the
            // RectF objects in the copy are the held ones.
            return new ArrayList<RectF>(faceBounds);
        }
    }

    private void onHardwareFaces(Camera.Face[] faces, Camera cam) {
        // In software mode the camera's results are ignored, so the two sources never mix in
        // faceBounds.
        if (softwareFaces) {
            return;
        }
        synchronized (faceBounds) {
            faceBounds.clear();
            for (Camera.Face face : faces) {
                // Camera coordinates run from -1000 to 1000, and (x + 1000) / 2000 maps them to
                // 0..1: a left of -500 becomes 0.25 and a right of 500 becomes 0.75.
                faceBounds.add(new RectF((face.rect.left + 1000) / 2000f, (face.rect.top + 1000) / 2000f,
                        (face.rect.right + 1000) / 2000f, (face.rect.bottom + 1000) / 2000f));
            }
        }
        if (faceDetectionListener != null) {
            faceDetectionListener.onFaceDetection(faces);
        }
        if (facesListener != null) {
            facesListener.onFaces(faces);
            facesListener.onFacesDetected(faces);
        }
    }

    /** Grabs the next preview frame as a JPEG for FaceStateListener.onFrameCaptured (no shutter). */
    public void takePictureDirectly() {
        grabFrame = true;
    }

    /** Hands the next preview frame to callback as well, once (the frame listener keeps its frames). */
    public void grabFrame(final Camera.PreviewCallback callback) {
        // The current listener is kept, so it still gets every frame, including the grabbed one.
        final PreviewFrameListener previous = frameListener;
        setPreviewFrameListener(new PreviewFrameListener() {
            private boolean done;

            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                // Guards against a second frame arriving before the previous listener is restored.
                if (done) {
                    return;
                }
                done = true;
                // Restored only if this wrapper is still installed; a listener set meanwhile, e.g.
                // by a recorder, stays in place.
                if (frameListener == this) {
                    setPreviewFrameListener(previous);
                }
                if (previous != null) {
                    previous.onPreviewFrame(data, cam);
                }
                callback.onPreviewFrame(data, cam);
            }
        });
    }

    /** The next preview frame goes to the face state listener (onFrameCaptured), NV21. */
    public void captureFrame() {
        grabFrame((data, cam) -> {
            if (cam != null) {
                // Remembered so a later savePicture with frame set knows the NV21 frame's size.
                Camera.Size size = cam.getParameters().getPreviewSize();
                frameWidth = size.width;
                frameHeight = size.height;
            }
            if (faceStateListener != null) {
                faceStateListener.onFrameCaptured(data);
            }
        });
    }

    /** Saves a JPEG at the path and tells the gallery. */
    public void savePicture(byte[] jpeg, String path) {
        saveJpeg(jpeg, path, true);
    }

    /**
     * Writes a picture to path: a JPEG, or with frame set an NV21 preview frame from captureFrame,
     * made a JPEG first. With gallery set the gallery hears of it.
     */
    public void savePicture(byte[] data, String path, boolean frame, boolean gallery) {
        byte[] jpeg = data;
        if (frame) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Uses the size captureFrame recorded, so the data must come from captureFrame at the
            // current preview size; JPEG quality is 95.
            new YuvImage(data, ImageFormat.NV21, frameWidth, frameHeight, null)
                    .compressToJpeg(new Rect(0, 0, frameWidth, frameHeight), 95, out);
            jpeg = out.toByteArray();
        }
        saveJpeg(jpeg, path, gallery);
    }

    /** Writes a JPEG to path; with gallery set the gallery hears of it. */
    public void saveJpeg(byte[] jpeg, String path, boolean gallery) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            // Missing folders are created; if that fails, the write below fails with an
            // IOException.
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Set only after the write succeeded.
        lastPicturePath = path;
        if (gallery) {
            CommonUtils.notifyImageAdded(getContext(), new String[] {path}, true);
        }
    }

    /**
     * True when a listener takes the JPEG (it saves it), false when this view saves it. The
     * camera's face detection stops with the preview for the picture, so it is started again once
     * the preview runs again.
     */
    private boolean deliverPicture(byte[] jpeg) {
        FaceStateListener l = faceStateListener;
        if (l == null) {
            return false;
        }
        l.onPictureCaptured(jpeg);
        l.onPictureTaken(jpeg);
        // Posted to run on the main thread after this callback; restartFaceDetection tolerates the
        // restart that takePicture's callback also makes.
        stickHandler.post(this::restartFaceDetection);
        return true;
    }

    private synchronized void restartFaceDetection() {
        // Runs only while the camera's own detection is in use; a start while detection already
        // runs throws and is ignored.
        if (camera != null && (hardwareFaces || hardwareFaceDetection)) {
            try {
                camera.startFaceDetection();
            } catch (RuntimeException e) {
                // Still running.
            }
        }
    }

    /** Each preview frame: a grabbed frame becomes a JPEG, and software detection looks for faces. */
    private void onStickFrame(final byte[] data, Camera cam) {
        // Most frames return here, and the parameters are read only when a grab or software
        // detection needs the size.
        if (cam == null || (!grabFrame && !softwareFaces)) {
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        final int w = size.width;
        final int h = size.height;
        if (grabFrame) {
            // Cleared on the frame's thread before any work, so each request grabs exactly one
            // frame.
            grabFrame = false;
            // Copied so the worker thread owns its bytes; JPEG encoding happens off the frame's
            // thread.
            final byte[] frame = data.clone();
            new Thread(() -> {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                new YuvImage(frame, ImageFormat.NV21, w, h, null).compressToJpeg(new Rect(0, 0, w, h), 95, out);
                final byte[] jpeg = out.toByteArray();
                stickHandler.post(() -> {
                    if (faceStateListener != null) {
                        faceStateListener.onFrameCaptured(jpeg);
                    }
                });
            }).start();
        }
        // A new detection starts only after the last one finished, so detection runs at its own
        // pace and skips frames.
        if (softwareFaces && !detecting) {
            detecting = true;
            final byte[] frame = data.clone();
            new Thread(() -> detectFaces(frame, w, h)).start();
        }
    }

    /** Software detection on one NV21 frame, shrunk to at most 320 pixels wide; the result is posted. */
    private void detectFaces(byte[] nv21, int w, int h) {
        try {
            // The sampling step keeps the bitmap near 320 wide: 1280x720 gives step 4 and 320x180,
            // 1920x1080 gives step 6 and 320x180, and widths under 640 use step 1.
            int step = Math.max(1, w / 320);
            int bw = w / step;
            int bh = h / step;
            int[] argb = new int[bw * bh];
            for (int y = 0; y < bh; y++) {
                for (int x = 0; x < bw; x++) {
                    int sx = x * step;
                    int sy = y * step;
                    // NV21 stores the full Y plane first, then one interleaved V,U pair per 2x2
                    // block. Row sy/2 of that plane and the even column sx & ~1 locate this
                    // pixel's pair, with V at i and U at i+1.
                    int i = w * h + (sy / 2) * w + (sx & ~1);
                    // Integer YUV-to-RGB conversion with coefficients scaled by 256: luma is
                    // offset by 16, chroma is centred on 128, and adding 128 rounds before the
                    // shift by 8; each channel is then clamped to 0..255.
                    int c = 298 * ((nv21[sy * w + sx] & 0xff) - 16);
                    int v = (nv21[i] & 0xff) - 128;
                    int u = (nv21[i + 1] & 0xff) - 128;
                    int r = Math.max(0, Math.min(255, (c + 409 * v + 128) >> 8));
                    int g = Math.max(0, Math.min(255, (c - 100 * u - 208 * v + 128) >> 8));
                    int b = Math.max(0, Math.min(255, (c + 516 * u + 128) >> 8));
                    // An opaque pixel packed as 0xAARRGGBB.
                    argb[y * bw + x] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(argb, bw, bh, Bitmap.Config.ARGB_8888);
            final FaceRect[] rects = FaceUtil.detectFaces(getContext(), bitmap);
            stickHandler.post(() -> {
                // Cleared on the main thread after the result is handled, so the next frame after
                // that starts a new run.
                detecting = false;
                // Results that arrive after software mode was switched off are dropped.
                if (!softwareFaces) {
                    return;
                }
                synchronized (faceBounds) {
                    faceBounds.clear();
                    for (FaceRect rect : rects) {
                        // Normalized by the sampled bitmap's size: a face from x 80 to 160 in a
                        // 320-wide bitmap becomes 0.25 to 0.5.
                        faceBounds.add(new RectF(rect.bound.left / (float) bw, rect.bound.top / (float) bh,
                                rect.bound.right / (float) bw, rect.bound.bottom / (float) bh));
                    }
                }
                if (rectsListener != null) {
                    // The size goes to both names only when it changes, and before the faces
                    // measured in it.
                    if (bw != rectWidth || bh != rectHeight) {
                        rectWidth = bw;
                        rectHeight = bh;
                        rectsListener.onRectSizeChanged(bw, bh);
                        rectsListener.onPreviewSizeChanged(bw, bh);
                    }
                    rectsListener.onRects(rects);
                    rectsListener.onFacesDetected(rects);
                }
            });
        } catch (RuntimeException e) {
            e.printStackTrace();
            // On failure the flag is cleared here, with nothing posted, so detection resumes on
            // the next frame.
            detecting = false;
        }
    }

    /**
     * Records the preview with sound into an MP4 in the camera video folder. speed above 1 makes
     * a fast video: one frame of every speed is kept. stopRecording ends it.
     */
    public void startRecording(int speed) {
        Camera current = getCamera();
        if (recording || current == null) {
            return;
        }
        Camera.Size size = current.getParameters().getPreviewSize();
        // Named after the current time in milliseconds, inside the camera video folder.
        videoFile = new File(FileUtils.getCameraVideoDir(), "VID_" + System.currentTimeMillis() + ".mp4");
        final String path = videoFile.getPath();
        videoRecorder = new VideoRecorder(getContext());
        videoRecorder.setOnRecordListener(new MediaEncoder.OnRecordListener() {
            @Override
            public void onAbnormal(MediaEncoder.AbnormalCode code) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onComplete() {
                // The first-frame path is read from the recorder's static field when encoding
                // completes.
                final String firstFrame = VideoRecorder.firstFramePath;
                stickHandler.post(() -> {
                    if (faceStateListener != null) {
                        faceStateListener.onVideoSaved(path, firstFrame);
                    }
                });
            }

            @Override
            public void onError(final MediaEncoder.ErrorCode code, final String message) {
                stickHandler.post(() -> {
                    if (encoderListener != null) {
                        encoderListener.onEncoderError(code, message);
                    }
                });
            }
        });
        videoRecorder.setCameraView(this);
        // The profile takes the preview size and is named after its height, "720P" for 1280x720.
        videoRecorder.setProfile(new MediaProfile(size.height + "P", size.width, size.height, 20,
                MediaProfile.getPresetByPro(getContext(), size.height), 44100, 2));
        videoRecorder.setRotation(displayRotation);
        videoRecorder.setOutputPath(path);
        // Set before the recorder starts, so setAspectRatio and switchCamera already leave the
        // camera alone.
        recording = true;
        videoRecorder.startRecording(1);
        // Speed takes effect only when the recorder has made itself the frame listener; KeepEvery
        // then sits between the camera and the recorder.
        if (speed > 1 && frameListener == videoRecorder) {
            setPreviewFrameListener(new KeepEvery(videoRecorder, speed));
        }
    }

    /** Normal speed, at the size the video face tracking choice allows: the plain recording here. */
    public void startRecordingWithTrackingChoice() {
        startRecording(1);
    }

    /**
     * Ends the recording; FaceStateListener.onPhotoSavedAt gets the video's folder and name, and
     * onVideoSaved the file once it is encoded.
     */
    public void stopRecording() {
        if (!recording) {
            return;
        }
        // Cleared first, so a second call returns at once.
        recording = false;
        videoRecorder.stopRecording();
        videoRecorder = null;
        if (videoFile == null) {
            // A live stream leaves no file.
            return;
        }
        // The gallery and the listener hear of the file now; onVideoSaved follows once encoding
        // completes.
        CommonUtils.notifyImageAdded(getContext(), new String[] {videoFile.getPath()}, true);
        if (faceStateListener != null) {
            faceStateListener.onPhotoSavedAt(videoFile.getParent(), videoFile.getName());
        }
    }

    /** Passes one frame of every n on. */
    private static final class KeepEvery implements PreviewFrameListener {
        private final PreviewFrameListener next;
        private final int n;
        private int count;

        KeepEvery(PreviewFrameListener next, int n) {
            this.next = next;
            this.n = n;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            // Post-increment: with n at 4, frames 0, 4, 8 and so on pass, and three of every four
            // are dropped.
            if (count++ % n == 0) {
                next.onPreviewFrame(data, cam);
            }
        }
    }

    /** 0 off, 1 auto, 2 on; applied when the camera has a flash. */
    public void setFlashMode(int mode) {
        // Any other number, e.g. 3, means off.
        setFlashMode(mode == 1 ? Camera.Parameters.FLASH_MODE_AUTO
                : mode == 2 ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF);
    }

    /** Camera.Parameters.FLASH_MODE_OFF, _ON, _AUTO or _TORCH; kept across camera switches. */
    public synchronized void setFlashMode(String mode) {
        flashMode = mode;
        if (camera != null) {
            applyFlashMode(camera);
        }
    }

    /** 0 off, 1 auto, 2 on, as setFlashMode(int) takes it; -1 for the torch. */
    public int getFlashMode() {
        // Torch, or any mode not in the list, yields -1.
        return java.util.Arrays.asList(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO,
                Camera.Parameters.FLASH_MODE_ON).indexOf(flashMode);
    }

    private void applyFlashMode(Camera cam) {
        try {
            Camera.Parameters params = cam.getParameters();
            // A mode the camera lacks makes setParameters throw; it is caught, and the camera
            // keeps its previous parameters.
            params.setFlashMode(flashMode);
            cam.setParameters(params);
        } catch (RuntimeException e) {
            // A camera without a flash keeps its parameters.
            e.printStackTrace();
        }
    }

    /** Zooms by steps (negative zooms out) within the camera's range; returns the zoom now. */
    public synchronized int zoom(int steps) {
        if (camera == null) {
            return 0;
        }
        Camera.Parameters params = camera.getParameters();
        if (!params.isZoomSupported()) {
            return 0;
        }
        // Clamped to 0..max: at zoom 2, steps of -5 give 0; at 28 with a max of 30, steps of 5
        // give 30.
        int zoom = Math.max(0, Math.min(params.getMaxZoom(), params.getZoom() + steps));
        params.setZoom(zoom);
        camera.setParameters(params);
        return zoom;
    }

    public synchronized int getZoom() {
        if (camera == null || !camera.getParameters().isZoomSupported()) {
            return 0;
        }
        return camera.getParameters().getZoom();
    }

    /** Tries to push a dropped live stream again, one every 2 s, before it is a network error. */
    private static final int LIVE_RETRIES = 5;

    /**
     * Streams the preview to a live broadcast: streamConfig is the RTMP address the frames and the
     * sound are pushed to, through the video encoder, while recording is set; stopRecording ends
     * it. With nothing prepared yet (null) the listener is asked to prepare the broadcast first.
     * The listener hears how the connection fares, on the main thread: a stream the server stops
     * taking is pushed again (connecting, then connected), up to LIVE_RETRIES tries.
     */
    public void startLive(String streamConfig) {
        final LiveConnectionListener l = liveConnectionListener;
        // null means nothing is prepared: the listener is asked on the main thread and nothing
        // streams.
        if (streamConfig == null) {
            if (l != null) {
                stickHandler.post(l::onPrepare);
            }
            return;
        }
        if (recording || getCamera() == null) {
            return;
        }
        // No file: stopRecording sees null and skips the gallery and saved-file calls.
        videoFile = null;
        recording = true;
        // Attempt 0 is the first push; retries count from 1.
        pushLive(streamConfig, l, 0);
    }

    /** Pushes the preview to url through a new encoder, off the main thread; attempt is 0 for the first push. */
    private void pushLive(final String url, final LiveConnectionListener l, final int attempt) {
        Camera current = getCamera();
        // Retries announce connecting before they push.
        if (l != null && attempt > 0) {
            stickHandler.post(l::onConnecting);
        }
        Camera.Size size = current.getParameters().getPreviewSize();
        final VideoRecorder recorder = new VideoRecorder(getContext());
        // An array so the anonymous listener can set it; it tells the code after startRecording
        // that onError already ran during the start.
        final boolean[] failed = {false};
        // Made current before starting, so onError and repushLive can tell this push from an older
        // one.
        videoRecorder = recorder;
        recorder.setOnRecordListener(new MediaEncoder.OnRecordListener() {
            @Override
            public void onAbnormal(MediaEncoder.AbnormalCode code) {
                // Frames pile up: the link is slow.
                if (l != null) {
                    stickHandler.post(l::onConnecting);
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onComplete() {
                if (l != null) {
                    stickHandler.post(l::onDisconnected);
                }
            }

            @Override
            public void onError(MediaEncoder.ErrorCode code, String message) {
                failed[0] = true;
                // Errors from an encoder that is no longer current are ignored.
                if (videoRecorder != recorder) {
                    return;
                }
                boolean dropped = code == MediaEncoder.ErrorCode.ERROR_FAILED_WRITE_FRAME;
                // Trace: a write failure repushes at once as attempt 1. Any other error on
                // attempts 1 to 4 retries after 2000 ms with the next attempt. An error on attempt
                // 5, or a non-write error on the first push, ends the stream with onNetworkError.
                if (dropped || (attempt > 0 && attempt < LIVE_RETRIES)) {
                    // The server stopped taking the stream, or is not back yet: push again.
                    stickHandler.postDelayed(() -> repushLive(recorder, url, l, dropped ? 1 : attempt + 1),
                            dropped ? 0 : 2000);
                    return;
                }
                // Giving up ends the stream; clearing recording lets a new recording or stream
                // start.
                recording = false;
                videoRecorder = null;
                if (l != null) {
                    stickHandler.post(l::onNetworkError);
                }
            }
        });
        recorder.setCameraView(this);
        recorder.setProfile(new MediaProfile(size.height + "P", size.width, size.height, 20,
                MediaProfile.getPresetByPro(getContext(), size.height), 44100, 2));
        recorder.setRotation(displayRotation);
        recorder.setOutputPath(url);
        recorder.startRecording(1);
        // A start that failed was already handled by onError, which may have scheduled a retry.
        if (failed[0]) {
            return;
        }
        // stopRecording or a retry replaced or cleared the encoder while this push connected.
        if (videoRecorder != recorder || !recording) {
            // Stopped while it connected: a push that went through is ended.
            recorder.setOnRecordListener(null);
            recorder.stopRecording();
        } else if (l != null) {
            // A first push is told connecting once it went through, connected right behind it, so
            // that what the listener starts on connecting ends after both.
            if (attempt == 0) {
                stickHandler.post(l::onConnecting);
            }
            stickHandler.post(l::onConnected);
        }
    }

    /** The old encoder of a dropped live stream goes quietly and a new one pushes, unless stopped meanwhile. */
    private void repushLive(VideoRecorder old, String url, LiveConnectionListener l, int attempt) {
        // A stopped stream, a newer push or a closed camera cancels the retry.
        if (!recording || videoRecorder != old || getCamera() == null) {
            return;
        }
        // The old encoder's listener is removed first, so its stop reports neither completion nor
        // an error.
        old.setOnRecordListener(null);
        old.stopRecording();
        // Pushed on a new thread so the main thread does not wait while the new encoder starts.
        new Thread(() -> pushLive(url, l, attempt)).start();
    }
}
