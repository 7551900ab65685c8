/*
 * Stand-in for the phone's camera (android.hardware.Camera, API 1), a device that can't be had
 * here. It is a Robolectric shadow of Camera (register it with @Config(shadows = ...)) on top of
 * Robolectric's ShadowCamera, and looks at a picture (a Bitmap the test gives install or
 * setPicture): the back camera (id 0) and the front camera (id 1) are known to Camera.open and
 * Camera.getCameraInfo; the preview and picture sizes are the picture's size; while the preview
 * runs, a frame every 33 ms reaches the preview callback as NV21 made from the picture (scaled to
 * the preview size the app set); takePicture answers with a real JPEG of the picture at the
 * picture size, and stops the preview as a camera does; the zoom goes from 0 to 40 and is 0 on
 * each open; face detection, once started, reports the faces the stand-in is told to
 * (reportFaces, in picture pixels) to the face detection listener with each frame, in the
 * camera's -1000..1000 coordinates. Callbacks reach the app on the main looper, the looper the app
 * opened the camera on.
 * Jpeg, the nested shadow of android.graphics.YuvImage, is the phone's JPEG encoder for camera
 * frames: compressToJpeg turns an NV21 frame into a real JPEG (Robolectric has none).
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {
    /** Time between preview frames, on the main looper's clock. */
    private static final long FRAME_MS = 33;
    /** What the lens sees. */
    private static volatile Bitmap picture;
    /** Faces to report, in picture pixels. */
    private static final List<Rect> faces = new ArrayList<Rect>();

    @RealObject
    private Camera camera;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile Camera.PreviewCallback previewCallback;
    private volatile Camera.FaceDetectionListener faceListener;
    private volatile boolean detectingFaces;
    private boolean framesRunning;

    /** A phone with a back (0) and a front (1) camera, both looking at the picture; no faces. */
    public static void install(Bitmap picture) {
        clearCameraInfo();
        addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        setPicture(picture);
        reportFaces();
    }

    public static void setPicture(Bitmap bitmap) {
        picture = bitmap;
    }

    /** The faces hardware face detection finds from now on, in picture pixels. */
    public static void reportFaces(Rect... rects) {
        synchronized (faces) {
            faces.clear();
            faces.addAll(Arrays.asList(rects));
        }
    }

    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    /** The sensor's sizes are the picture's: preview and picture size both start at it. */
    @Implementation
    protected static Camera open(int cameraId) {
        Camera opened = ShadowCamera.open(cameraId);
        Camera.Parameters params = opened.getParameters();
        String size = picture.getWidth() + "x" + picture.getHeight();
        for (String key : new String[] {"preview-size-values", "picture-size-values"}) {
            if (!Arrays.asList(params.get(key).split(",")).contains(size)) {
                params.set(key, params.get(key) + "," + size);
            }
        }
        params.setPreviewSize(picture.getWidth(), picture.getHeight());
        params.setPictureSize(picture.getWidth(), picture.getHeight());
        params.set("zoom-supported", "true");
        params.set("max-zoom", "40");
        params.setZoom(0);
        return opened;
    }

    @Override
    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        // Frames reach only a callback set here, so one-shot and buffered preview callbacks get
        // none, and they are always NV21 whatever setPreviewFormat chose.
        previewCallback = callback;
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        synchronized (this) {
            if (!framesRunning) {
                framesRunning = true;
                main.postDelayed(nextFrame, FRAME_MS);
            }
        }
    }

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            synchronized (StandInCamera.this) {
                if (!isPreviewing() || isReleased()) {
                    framesRunning = false;
                    return;
                }
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            Camera.PreviewCallback callback = previewCallback;
            if (callback != null) {
                callback.onPreviewFrame(nv21(pixels(size.width, size.height), size.width, size.height), camera);
            }
            Camera.FaceDetectionListener listener = faceListener;
            if (detectingFaces && listener != null) {
                listener.onFaceDetection(faces(), camera);
            }
            main.postDelayed(this, FRAME_MS);
        }
    };

    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback jpeg) {
        Camera.Size size = camera.getParameters().getPictureSize();
        // JPEG quality is fixed at 95 and the rotation parameter is not applied, where a camera
        // honours setJpegQuality and setRotation.
        final byte[] data = jpeg(pixels(size.width, size.height), size.width, size.height);
        stopPreview();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (raw != null) {
                    raw.onPictureTaken(null, camera);
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(data, camera);
                }
            }
        });
    }

    @Implementation
    protected void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
        faceListener = listener;
    }

    @Implementation
    protected void startFaceDetection() {
        // Accepted twice or without a preview in this stub; the platform throws RuntimeException
        // when detection is already running.
        detectingFaces = true;
    }

    @Implementation
    protected void stopFaceDetection() {
        detectingFaces = false;
    }

    /** The faces in the camera's coordinates, -1000..1000 over the picture. */
    private static Camera.Face[] faces() {
        Bitmap seen = picture;
        synchronized (faces) {
            Camera.Face[] found = new Camera.Face[faces.size()];
            for (int i = 0; i < found.length; i++) {
                Rect r = faces.get(i);
                found[i] = new Camera.Face();
                found[i].id = i + 1;
                found[i].score = 100;
                found[i].rect = new Rect(r.left * 2000 / seen.getWidth() - 1000, r.top * 2000 / seen.getHeight() - 1000,
                        r.right * 2000 / seen.getWidth() - 1000, r.bottom * 2000 / seen.getHeight() - 1000);
            }
            return found;
        }
    }

    /** The picture's ARGB pixels scaled (nearest pixel) to w x h. */
    private static int[] pixels(int w, int h) {
        Bitmap seen = picture;
        int pw = seen.getWidth(), ph = seen.getHeight();
        int[] src = new int[pw * ph];
        seen.getPixels(src, 0, pw, 0, 0, pw, ph);
        if (pw == w && ph == h) {
            return src;
        }
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[y * w + x] = src[(y * ph / h) * pw + x * pw / w];
            }
        }
        return out;
    }

    /** ARGB to NV21 (BT.601, studio range): the Y plane, then V and U for each 2x2 block. */
    static byte[] nv21(int[] argb, int w, int h) {
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                out[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int i = w * h + (y / 2) * w + x;
                    out[i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    out[i + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    /** NV21 to ARGB, the inverse of nv21. */
    static int[] argb(byte[] nv21, int w, int h) {
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = w * h + (y / 2) * w + (x & ~1);
                int c = 298 * ((nv21[y * w + x] & 0xff) - 16);
                int v = (nv21[i] & 0xff) - 128, u = (nv21[i + 1] & 0xff) - 128;
                int r = clip((c + 409 * v + 128) >> 8);
                int g = clip((c - 100 * u - 208 * v + 128) >> 8);
                int b = clip((c + 516 * u + 128) >> 8);
                out[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return out;
    }

    private static int clip(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    private static byte[] jpeg(int[] argb, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(argb, 0, w, 0, 0, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** The phone's JPEG encoder for NV21 camera frames. */
    @Implements(YuvImage.class)
    public static class Jpeg {
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            // YUY2 gets false here, though the platform encodes it too; rect and quality are not
            // checked, where the platform throws IllegalArgumentException for a rect outside the
            // image or quality outside 0..100.
            if (image.getYuvFormat() != ImageFormat.NV21) {
                return false;
            }
            int w = image.getWidth(), h = image.getHeight();
            int[] all = argb(image.getYuvData(), w, h);
            int[] part = new int[rect.width() * rect.height()];
            for (int y = 0; y < rect.height(); y++) {
                System.arraycopy(all, (rect.top + y) * w + rect.left, part, y * rect.width(), rect.width());
            }
            Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
            bitmap.setPixels(part, 0, rect.width(), 0, 0, rect.width(), rect.height());
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }
}
