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
                // A screen that saves pictures itself (setFaceStateListener) gets the JPEG instead.
                if (!handOverPicture(jpeg)) {
                    savePicture(jpeg);
                }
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

    // Members the dock screen uses.

    /** What the dock screen hears about the camera: switch, saved video, picture, grabbed frame. */
    public interface FaceStateListener {
        /** The other camera is open now. */
        default void onCameraSwitched() {
        }

        /** A recording is saved: the video file and a JPEG of its first frame. */
        default void onVideoSaved(String videoPath, String firstFramePath) {
        }

        /** A picture was taken (JPEG); the listener saves it. */
        default void onPictureTaken(byte[] jpeg) {
        }

        /** The preview frame captureFrame asked for (NV21, preview size). */
        default void onFrameCaptured(byte[] nv21) {
        }
    }

    /** The preview started; hardwareFaces says whether the camera finds faces itself. */
    public interface PreviewStateListener {
        default void onPreviewStarted(boolean hardwareFaces) {
        }
    }

    /** Faces found by the camera (hardware face detection), -1000..1000 over the preview. */
    public interface FacesListener {
        default void onFacesDetected(Camera.Face[] faces) {
        }
    }

    /** Software face detection: the frame size the faces are found in, and the faces (frame pixels). */
    public interface RectsListener {
        default void onPreviewSizeChanged(int width, int height) {
        }

        default void onFacesDetected(com.iflytek.facedemo.util.FaceRect[] faces) {
        }
    }

    /** The size this view should have so the preview fills the screen in its own shape. */
    public interface SizeListener {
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
        default void onEncoderError(com.galnovio.media.record.MediaEncoder.ErrorCode code, String message) {
        }
    }

    private static final String FACE_SOFTWARE_DETECTION = "FaceSoftwareDetection";
    private static final String FACE_MODE_PROMPTED = "FaceModePrompted";

    private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private FaceStateListener faceStateListener;
    private PreviewStateListener previewStateListener;
    private FacesListener facesListener;
    private RectsListener rectsListener;
    private SizeListener sizeListener;
    private FrameListener encoderListener;
    private LiveConnectionListener liveConnectionListener;
    private boolean displayAttached;
    private boolean hardwareFaceDetection;
    private boolean softwareFaceDetection;
    private volatile boolean detectingSoftwareFaces;
    private int frameWidth;
    private int frameHeight;
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;
    private com.torrodor.recording.VideoRecorder recorder;
    private String videoPath;

    /** Whether faces are found in software (the iFlytek detector) rather than by the camera. */
    public static boolean isSoftwareFaceDetection(Context context) {
        return softwareFaceDetection(context);
    }

    public static void setSoftwareFaceTracking(Context context, boolean software) {
        storeSoftwareFaceDetection(context, software);
    }

    private static boolean softwareFaceDetection(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(FACE_SOFTWARE_DETECTION, false);
    }

    private static void storeSoftwareFaceDetection(Context context, boolean software) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(FACE_SOFTWARE_DETECTION, software).apply();
    }

    /** The face mode the user chose (true: software); the same setting as isSoftwareFaceMode. */
    public static boolean getFaceTrackingFlag(Context context) {
        return isSoftwareFaceMode(context);
    }

    public static void setFaceTrackingFlag(Context context, boolean software) {
        setSoftwareFaceMode(context, software);
    }

    /** Marks the face mode question as answered. */
    public static void setFaceTrackingPrompted(Context context, boolean prompted) {
        storeFaceModePrompted(context, prompted);
    }

    private static void storeFaceModePrompted(Context context, boolean prompted) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(FACE_MODE_PROMPTED, prompted).apply();
    }

    public void setFaceStateListener(FaceStateListener listener) {
        this.faceStateListener = listener;
    }

    public void setPreviewStateListener(PreviewStateListener listener) {
        this.previewStateListener = listener;
    }

    public void setFacesListener(FacesListener listener) {
        this.facesListener = listener;
    }

    public void setRectsListener(RectsListener listener) {
        this.rectsListener = listener;
    }

    public void setSizeListener(SizeListener listener) {
        this.sizeListener = listener;
    }

    public void setViewportListener(final ViewportListener listener) {
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(android.view.View v, int left, int top, int right, int bottom, int oldLeft,
                    int oldTop, int oldRight, int oldBottom) {
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    listener.onViewportChanged();
                }
            }
        });
    }

    public void setFrameListener(FrameListener listener) {
        this.encoderListener = listener;
    }

    /** Hears how the live stream's connection fares (the live broadcast, issue 10). */
    public void setLiveConnectionListener(LiveConnectionListener listener) {
        this.liveConnectionListener = listener;
    }

    /** The open camera, or null. */
    public synchronized Camera getCamera() {
        return camera;
    }

    public synchronized boolean isCameraReady() {
        return camera != null;
    }

    /** Where this view is in its parent: the area the preview is shown on. */
    public android.graphics.Rect getPreviewBounds() {
        return new android.graphics.Rect(getLeft(), getTop(), getRight(), getBottom());
    }

    /**
     * Starts the preview (startPreview), applies the flash mode and face detection, and tells the
     * listeners: the preview started, and the size this view needs to fill the screen.
     */
    public void openPreview() {
        if (!displayAttached) {
            displayAttached = true;
            // The surface may come after the camera: the preview is then shown on it.
            getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Camera current = getCamera();
                    if (current != null) {
                        try {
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
        previewStarted();
    }

    private void previewStarted() {
        Camera current = getCamera();
        if (current == null) {
            return;
        }
        applyFlashMode(current);
        applyFaceDetection(current);
        Camera.Size size = current.getParameters().getPreviewSize();
        if (sizeListener != null && size != null) {
            android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The preview is turned with the display, so its sides swap at 90 and 270 degrees.
            boolean turned = displayRotation % 180 != 0;
            int pw = turned ? size.height : size.width;
            int ph = turned ? size.width : size.height;
            float scale = Math.max(metrics.widthPixels / (float) pw, metrics.heightPixels / (float) ph);
            sizeListener.onSizeChanged(Math.round(pw * scale), Math.round(ph * scale));
        }
        if (previewStateListener != null) {
            previewStateListener.onPreviewStarted(current.getParameters().getMaxNumDetectedFaces() > 0);
        }
    }

    /** Closes the camera and opens it again. */
    public void restartPreview() {
        releaseCamera();
        openPreview();
    }

    /** Opens the other camera; the face state listener hears of it. */
    public void switchCamera() {
        releaseCamera();
        int count = Camera.getNumberOfCameras();
        cameraId = count > 1 ? (cameraId + 1) % count : 0;
        openPreview();
        if (faceStateListener != null) {
            faceStateListener.onCameraSwitched();
        }
    }

    /** Camera.Parameters.FLASH_MODE_OFF, _ON, _AUTO or _TORCH; kept across camera switches. */
    public void setFlashMode(String mode) {
        flashMode = mode;
        Camera current = getCamera();
        if (current != null) {
            applyFlashMode(current);
        }
    }

    public String getFlashMode() {
        return flashMode;
    }

    private void applyFlashMode(Camera current) {
        try {
            Camera.Parameters params = current.getParameters();
            params.setFlashMode(flashMode);
            current.setParameters(params);
        } catch (RuntimeException e) {
            // A camera without a flash keeps its parameters.
            e.printStackTrace();
        }
    }

    /**
     * Starts finding faces, in software (each free preview frame, through the iFlytek detector) or
     * by the camera itself; the faces go to the rects or faces listener.
     */
    public void startFaceDetection(boolean software) {
        stopFaceDetection();
        softwareFaceDetection = software;
        hardwareFaceDetection = !software;
        Camera current = getCamera();
        if (current != null) {
            applyFaceDetection(current);
        }
    }

    public void stopFaceDetection() {
        hardwareFaceDetection = false;
        softwareFaceDetection = false;
        Camera current = getCamera();
        if (current != null) {
            try {
                current.stopFaceDetection();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (frameListener instanceof SoftwareFaces) {
            setPreviewFrameListener(((SoftwareFaces) frameListener).next);
        }
    }

    private void applyFaceDetection(Camera current) {
        if (hardwareFaceDetection) {
            current.setFaceDetectionListener(new Camera.FaceDetectionListener() {
                @Override
                public void onFaceDetection(Camera.Face[] faces, Camera cam) {
                    FacesListener listener = facesListener;
                    if (listener != null) {
                        listener.onFacesDetected(faces);
                    }
                }
            });
            try {
                current.startFaceDetection();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else if (softwareFaceDetection && !(frameListener instanceof SoftwareFaces)) {
            setPreviewFrameListener(new SoftwareFaces(frameListener));
        }
    }

    /**
     * Finds faces on the preview frames in software, one frame at a time on a worker thread
     * (frames that come while one is worked on are skipped), and passes every frame on.
     */
    private final class SoftwareFaces implements PreviewFrameListener {
        final PreviewFrameListener next;
        private int width;
        private int height;

        SoftwareFaces(PreviewFrameListener next) {
            this.next = next;
        }

        @Override
        public void onPreviewFrame(final byte[] data, Camera cam) {
            if (next != null) {
                next.onPreviewFrame(data, cam);
            }
            if (detectingSoftwareFaces || cam == null) {
                return;
            }
            Camera.Size size = cam.getParameters().getPreviewSize();
            final int w = size.width;
            final int h = size.height;
            if (w != width || h != height) {
                width = w;
                height = h;
                if (rectsListener != null) {
                    rectsListener.onPreviewSizeChanged(w, h);
                }
            }
            detectingSoftwareFaces = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(nv21ToArgb(data, w, h), w, h,
                            android.graphics.Bitmap.Config.ARGB_8888);
                    com.iflytek.facedemo.util.FaceRect[] found;
                    try {
                        found = com.iflytek.facedemo.util.FaceUtil.detectFaces(getContext(), frame);
                    } catch (RuntimeException | LinkageError e) {
                        // A detector that cannot run finds nothing.
                        e.printStackTrace();
                        found = new com.iflytek.facedemo.util.FaceRect[0];
                    }
                    final com.iflytek.facedemo.util.FaceRect[] faces = found;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            detectingSoftwareFaces = false;
                            if (softwareFaceDetection && rectsListener != null) {
                                rectsListener.onFacesDetected(faces);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /** NV21 to ARGB (BT.601, studio range). */
    private static int[] nv21ToArgb(byte[] nv21, int w, int h) {
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = w * h + (y / 2) * w + (x & ~1);
                int c = 298 * ((nv21[y * w + x] & 0xff) - 16);
                int v = (nv21[i] & 0xff) - 128;
                int u = (nv21[i + 1] & 0xff) - 128;
                int r = Math.max(0, Math.min(255, (c + 409 * v + 128) >> 8));
                int g = Math.max(0, Math.min(255, (c - 100 * u - 208 * v + 128) >> 8));
                int b = Math.max(0, Math.min(255, (c + 516 * u + 128) >> 8));
                out[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return out;
    }

    /** Hands the next preview frame to callback as well, once (the frame listener keeps its frames). */
    public void grabFrame(final Camera.PreviewCallback callback) {
        final PreviewFrameListener previous = frameListener;
        setPreviewFrameListener(new PreviewFrameListener() {
            private boolean done;

            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                if (done) {
                    return;
                }
                done = true;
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
        grabFrame(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                if (cam != null) {
                    Camera.Size size = cam.getParameters().getPreviewSize();
                    frameWidth = size.width;
                    frameHeight = size.height;
                }
                if (faceStateListener != null) {
                    faceStateListener.onFrameCaptured(data);
                }
            }
        });
    }

    private boolean handOverPicture(final byte[] jpeg) {
        // Face detection stops with the preview; it starts again once the preview is back.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Camera current = getCamera();
                if (current != null && hardwareFaceDetection) {
                    applyFaceDetection(current);
                }
            }
        });
        if (faceStateListener == null) {
            return false;
        }
        faceStateListener.onPictureTaken(jpeg);
        return true;
    }

    /**
     * Writes a picture to path: a JPEG, or with frame set an NV21 preview frame from captureFrame,
     * made a JPEG first. With gallery set the gallery hears of it.
     */
    public void savePicture(byte[] data, String path, boolean frame, boolean gallery) {
        byte[] jpeg = data;
        if (frame) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            new android.graphics.YuvImage(data, android.graphics.ImageFormat.NV21, frameWidth, frameHeight, null)
                    .compressToJpeg(new android.graphics.Rect(0, 0, frameWidth, frameHeight), 95, out);
            jpeg = out.toByteArray();
        }
        saveJpeg(jpeg, path, gallery);
    }

    /** Writes a JPEG to path; with gallery set the gallery hears of it. */
    public void saveJpeg(byte[] jpeg, String path, boolean gallery) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        lastPicturePath = path;
        if (gallery) {
            CommonUtils.notifyImageAdded(getContext(), new String[] {path}, true);
        }
    }

    /**
     * Records the preview into the camera folder. speed above 1 makes a fast video: one frame of
     * every speed is kept. The face state listener gets the file when stopRecording ends it.
     */
    public void startRecording(int speed) {
        Camera current = getCamera();
        if (recording || current == null) {
            return;
        }
        Camera.Size size = current.getParameters().getPreviewSize();
        new File(com.torrodor.util.DcimLocation.dcimPath).mkdirs();
        new File(FileUtils.getCameraPhotoDir()).mkdirs();
        videoPath = FileUtils.getCameraPhotoDir() + File.separator + "VID_" + System.currentTimeMillis() + ".mp4";
        final String path = videoPath;
        recorder = new com.torrodor.recording.VideoRecorder(getContext());
        recorder.setOnRecordListener(new com.galnovio.media.record.MediaEncoder.OnRecordListener() {
            @Override
            public void onAbnormal(com.galnovio.media.record.MediaEncoder.AbnormalCode code) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onComplete() {
                final String firstFrame = com.torrodor.recording.VideoRecorder.firstFramePath;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (faceStateListener != null) {
                            faceStateListener.onVideoSaved(path, firstFrame);
                        }
                    }
                });
            }

            @Override
            public void onError(final com.galnovio.media.record.MediaEncoder.ErrorCode code, final String message) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (encoderListener != null) {
                            encoderListener.onEncoderError(code, message);
                        }
                    }
                });
            }
        });
        recorder.setCameraView(this);
        recorder.setProfile(new com.galnovio.media.record.MediaProfile("preview", size.width, size.height, 20,
                "ultrafast", 44100, 2));
        recorder.setRotation(displayRotation);
        recorder.setOutputPath(path);
        recording = true;
        recorder.startRecording(1);
        if (speed > 1 && frameListener == recorder) {
            setPreviewFrameListener(new KeepEvery(recorder, speed));
        }
    }

    /** Normal speed, at the size the video face tracking choice allows: the plain recording here. */
    public void startRecordingWithTrackingChoice() {
        startRecording(1);
    }

    /** Ends the recording; the face state listener gets the file. */
    public void stopRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        com.torrodor.recording.VideoRecorder current = recorder;
        recorder = null;
        if (current != null) {
            current.stopRecording();
        }
        if (softwareFaceDetection) {
            Camera camera = getCamera();
            if (camera != null) {
                applyFaceDetection(camera);
            }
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
            if (count++ % n == 0) {
                next.onPreviewFrame(data, cam);
            }
        }
    }

    /** Streams the preview to a live broadcast; the live broadcast (issue 10) fills this in. */
    public void startLive(String streamConfig) {
    }
}
