/*
 * Overlays a camera preview with an object-tracking UI: the user drags a box, or in mode 100 with
 * the beta option a centred box is chosen after a five-second countdown, and a background thread
 * follows it with a KCF tracker on downscaled preview frames. Frames arrive through
 * PreviewFrameListener, are copied under frameLock into one of two NV21 Mats and wake
 * TrackingLoop, which converts, shrinks and mirrors them before calling init or update. Results
 * are mapped back into displayRect, passed to FocusController as the focus area and drawn as
 * corner brackets, or as a lost-target frame with a tip when update fails. trackState, paused and
 * running are shared between the UI thread and the loop; startTracking starts the loop and builds
 * FocusController from the values set earlier, and stopTracking ends the loop, which then releases
 * the tracker.
 */
package com.torrodor.camare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.torrodor.analytics.FeatureConfig;
import com.torrodor.animation.ViewAnimations;
import com.torrodor.ble.BleDockManager;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.focus.PreviewConfig;
import com.torrodor.capture.ShutterController;
import com.torrodor.ui.R;
import com.torrodor.util.ProductTypes;
import com.galnovio.loader.NativeLibLoader;
import com.galnovio.tracker.KCFTracker;
import com.galnovio.tracker.RectF;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ObjectTrackView extends View {
    static {
        // Loaded once when the class initializes, before the constructor creates any Mat or
        // KCFTracker.
        NativeLibLoader.loadLibrary("HvSob");
        NativeLibLoader.loadLibrary("HvTracker");
        NativeLibLoader.loadLibrary("opencv_java3");
    }

    public static boolean needsRedraw = false;

    public ObjectTrackView(final Context context) {
        this(context, null);
    }

    public ObjectTrackView(final Context context, @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ObjectTrackView(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.frameBuffers = new Mat[2];
        // Each buffer holds one NV21 preview frame, a full-size luma plane plus a half-height
        // chroma plane, so 640x480 needs 720 rows of 640 single-byte columns; previewWidth and
        // previewHeight are already 640 and 480 because field initializers run before this body.
        this.frameBuffers[0]
                = new Mat(previewHeight + previewHeight / 2,
                previewWidth,
                CvType.CV_8UC1);
        this.frameBuffers[1]
                = new Mat(previewHeight + previewHeight / 2,
                previewWidth,
                CvType.CV_8UC1);

        metrics = new DisplayMetrics();
        metrics = getResources().getDisplayMetrics();
        config = new PreviewConfig(metrics, 0, (byte) 0x00);

        this.kcfTracker = new KCFTracker();
        this.anchor = new PointF();
        this.selection = new android.graphics.RectF();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(Color.DKGRAY);
        this.textPaint.setTextSize(44);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.boxPaint.setStyle(Paint.Style.STROKE);
        this.boxPaint.setStrokeWidth(6);
        this.boxPaint.setAntiAlias(true);
        this.boxPaint.setColor(Color.GREEN);

        this.boundsPaint.setAntiAlias(true);
        this.boundsPaint.setStyle(Paint.Style.STROKE);
        this.boundsPaint.setStrokeWidth(4);
        this.boundsPaint.setColor(Color.rgb(255, 165, 0));

        // If decoding throws, both bitmaps are cleared and losePatch may stay null, which onDraw
        // checks before drawing it.
        try {
            normalBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.object_target_normal);
            loseBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.object_target_lose);
            normalPatch = createNinePatch(normalBitmap);
            losePatch = createNinePatch(loseBitmap);
        } catch (Exception e) {
            e.printStackTrace();
            normalBitmap = null;
            loseBitmap = null;
        }
    }

    private int previewWidth = 640, previewHeight = 480;
    private Mat[] frameBuffers;
    private Mat resizedMat = new Mat(), grayMat = new Mat();
    private KCFTracker kcfTracker;
    /**
     * Preview frames are shrunk by this factor before tracking, so tracker coordinates are in
     * tenth-scale preview pixels.
     */
    private int downscale = 10;
    private RectF trackerRect = new RectF();
    private android.graphics.RectF displayRect = new android.graphics.RectF();
    private BleDockManager settings;
    private CameraView cameraView;
    private ShutterController listener;
    private TextView statusView, countdownView;
    private int mode;
    /**
     * -1 until the first preview frame arrives; then 0 or 1, the slot TrackingLoop reads next,
     * while PreviewFrameListener writes into the other slot.
     */
    private int bufferIndex = -1;

    private Bitmap normalBitmap, loseBitmap;
    private NinePatch normalPatch, losePatch;

    private Object frameLock = new Object();
    private boolean paused = false;

    private Paint boxPaint = new Paint();
    private Paint textPaint = new Paint();

    private DisplayMetrics metrics;
    private PreviewConfig config;

    private PointF anchor;
    private android.graphics.RectF selection;
    private boolean touching = false;

    private Context context;

    /**
     * -1 leaves frames untracked, 0 makes TrackingLoop call init with trackerRect, and 1 makes it
     * call update on each frame.
     */
    private int trackState = -1;
    private PointF touchDown = new PointF();

    private boolean forceMirror = false, trackFound = false;
    private ArrayList<android.graphics.RectF> savedRects = new ArrayList<>();
    private Paint boundsPaint = new Paint();
    private float cornerSize = 25.0f;
    private boolean running = false;
    private Thread trackingThread;

    /**
     * Set true by startTracking and cleared by a touch or when the countdown ends; while true in
     * mode 100 with the beta option on, onDraw shows the default box and countdown.
     */
    public volatile boolean awaitingSelection = true;

    /**
     * Converts selection from view pixels into tracker coordinates: multiply by scaleX/scaleY
     * (preview pixels per view pixel), then divide by zoom and downscale. With a 640-wide preview
     * on a 1080-wide camera view scaleX is about 0.593, so a left edge at 300 becomes 300 * 0.593
     * / 1 / 10 ≈ 17.8. The scales are set on touch down or in the countdown branch of onDraw, both
     * of which come before this call; trackState 0 makes the next processed frame re-initialize
     * the tracker.
     */
    public final void setInitialBox() {
        trackState = 0;
        trackerRect.setX(selection.left * scaleX / zoom / downscale);
        trackerRect.setY(selection.top * scaleY / zoom / downscale);
        trackerRect.setWidth(selection.width() * scaleX / zoom / downscale);
        trackerRect.setHeight(selection.height() * scaleY / zoom / downscale);
    }

    /**
     * 开始追踪
     */
    public final void startTracking(final int mode1) {
        if (trackingThread != null && paused) {
            // A stopped loop is let end (it releases its tracker) before one is started again.
            try {
                trackingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The loop sets kcfTracker to null when it ends, so a restart needs a new one.
        if (kcfTracker == null) {
            kcfTracker = new KCFTracker();
        }
        running = true;
        paused = false;
        awaitingSelection = true;

        // A thread that is still alive is kept; only a missing or finished one is replaced by a
        // new loop.
        if (trackingThread == null || !trackingThread.isAlive()) {
            trackingThread = new Thread(new TrackingLoop());
            trackingThread.start();
        }

        // Built anew on each start from the values stored by setSettings, setCameraView,
        // setListener and setStatusView, so those take effect only if set before; assigning it
        // before applyLayout lets applyLayout push the current view size into it.
        tracker = new FocusController(
                this.getContext(),
                this.settings,
                this.mirrored,
                this.getWidth(),
                this.getHeight(),
                this.config,
                this.cameraView);
        applyLayout();
        tracker.updateThreshold();
        tracker.setCallback(listener);
        tracker.setTextView(statusView);
        tracker.createController();
        tracker.setMode(mode1);
    }

    /**
     * Runs on its own thread: waits on frameLock for a frame notify, tracks the slot at
     * bufferIndex outside the lock, then flips bufferIndex, until paused is set.
     */
    private final class TrackingLoop implements Runnable {
        @Override
        public final void run() {
            do {
                synchronized (frameLock) {
                    try {
                        // A notify sent before this wait begins is lost, so a frame can be
                        // skipped; stopTracking also notifies, so the thread exits without
                        // waiting for another preview frame.
                        if (!paused) {
                            frameLock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Checked again after waking because stopTracking also notifies; a paused wake
                // skips the frame and ends the loop.
                if (!paused) {
                    // After the first frame, the slot read here holds the frame stored at the
                    // previous notify, while the listener writes newer frames into the other slot.
                    if (!frameBuffers[bufferIndex].empty()) {
                        Mat frame = frameBuffers[bufferIndex];

                        if (trackState >= 0) {
                            // Conversion code 92 (COLOR_YUV2RGB_NV21) turns the NV21 buffer into
                            // the three-channel RGB image the tracker uses.
                            Imgproc.cvtColor(frame, grayMat, 92);
                            // For a 640x480 preview the converted image is 640x480 and the tracker
                            // sees 64x48; integer division drops any remainder.
                            Imgproc.resize(grayMat, resizedMat, new Size(grayMat.cols() / downscale, grayMat.rows() / downscale));

                            if (cameraView.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                // Flip code 1 mirrors around the vertical axis, so front-camera
                                // frames are reversed left to right before tracking.
                                Core.flip(resizedMat, resizedMat, 1);//翻转
                            }

                            new StringBuilder("devMatAddress:").append(resizedMat.dataAddr());
                            new StringBuilder("devMat1:").append(resizedMat.width()).append("X").append(resizedMat.height());
                            new StringBuilder("devMat2:").append(trackerRect.getWidth()).append("X").append(trackerRect.getHeight());
                            // init takes the box set by setInitialBox; after that, update is
                            // called each frame and trackerRect is read back as the new position.
                            if (trackState == 0) {
                                kcfTracker.init(resizedMat, trackerRect);
                                trackState = 1;
                            } else {
                                boolean success = kcfTracker.update(resizedMat, trackerRect);
                                if (success) {
                                    // Inverse of setInitialBox, also divided by aspectRatio: 17.8
                                    // * 1 * 10 / 0.593 / 1 ≈ 300 back in view pixels, truncated to
                                    // int.
                                    displayRect.left = (int) (trackerRect.getX() * zoom * downscale / scaleX / aspectRatio);
                                    displayRect.top = (int) (trackerRect.getY() * zoom * downscale / scaleY / aspectRatio);
                                    displayRect.right = (int) ((trackerRect.getX() + trackerRect.getWidth()) / scaleX * zoom * downscale / aspectRatio);
                                    displayRect.bottom = (int) ((trackerRect.getY() + trackerRect.getHeight()) / scaleY * zoom * downscale / aspectRatio);
                                    trackFound = true;
                                } else {
                                    // A failed update keeps the last displayRect, so onDraw draws
                                    // the lost-target frame where the object was last found.
                                    trackFound = false;
                                }
                            }
                            // postInvalidate is used because this runs off the UI thread.
                            postInvalidate();
                        }
                    }

                    // Flipped even when the slot was empty, so the next pass reads the other slot.
                    bufferIndex = 1 - bufferIndex;
                }
            } while (!paused);
            // 线程结束后释放追踪器
            if (kcfTracker != null) {
                kcfTracker.release();
                kcfTracker = null;
            }
        }
    }

    public final void setCountdownView(final TextView countdownView) {
        this.countdownView = countdownView;
    }

    /**
     * 引用
     */
    public final void setSettings(BleDockManager settings) {
        this.settings = settings;
    }

    /**
     * 引用并监听
     */
    public final void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
        if (this.cameraView != null) {
            // Frames reach the tracker only through this listener, so tracking needs this call;
            // each call installs a new listener.
            this.cameraView.setPreviewFrameListener(new PreviewFrameListener());
        }
    }

    /**
     * 保存监听对象
     */
    public final void setListener(ShutterController listener) {
        this.listener = listener;
    }

    /**
     * 设置是否左右翻转
     */
    public final void setMirrored(boolean flip) {
        // forceMirror, or a dock name that ProductTypes recognises, overrides the flip argument
        // with true; the current rotation is then re-applied to refresh the layout, while mirrored
        // itself reaches FocusController only at the next startTracking.
        this.mirrored = flip;
        if (this.forceMirror) {
            this.mirrored = true;
        } else if (this.settings != null) {
            if (ProductTypes.isFieBotDockName(this.settings.getDockConnection().getDeviceName())) {
                this.mirrored = true;
            }
        }
        final int rot = this.rotation;
        this.setDisplayRotation(rot);
    }

    private int rotation;

    /**
     * 调整显示图像.旋转时使用
     */
    public final void setDisplayRotation(final int rotation) {
        this.rotation = rotation;
        // The rotation goes into the preview config through setQuality, and applyLayout then
        // pushes the config to FocusController; onDraw also uses rotation 0 or 270 to place the
        // lost-target tip.
        this.config.setQuality(rotation);
        this.applyLayout();
    }

    /**
     * Has no effect on FocusController until startTracking has created one; after that it
     * refreshes the config with the view's current size and recomputes the display rectangle, and
     * the static needsRedraw flag also refreshes the threshold and redraws.
     */
    public final void applyLayout() {
        if (this.tracker != null) {
            this.config.setWidth(this.getWidth());
            this.config.setHeight(this.getHeight());
            this.tracker.setCameraInfo(this.config);
            this.tracker.computeDisplayRect();
        }

        if (needsRedraw) {
            if (this.tracker != null) {
                this.tracker.updateThreshold();
            }
            this.invalidate();
        }
    }

    public final boolean isTracking() {
        return this.running;
    }

    /**
     * 停止追踪
     */
    public final void stopTracking() {
        // Focus is reset first, then the flags are set before notifying frameLock, so the woken
        // loop sees paused, exits and releases the tracker; trackState -1 stops onDraw drawing the
        // tracked box.
        if (this.tracker != null) {
            this.tracker.resetFocus();
            if (this.tracker.getMode() == 1) {
                this.tracker.refreshOverlay();
            }
        }
        this.running = false;
        this.trackState = -1;
        this.paused = true;
        synchronized (frameLock) {
            frameLock.notify();
        }
        this.invalidate();
        // Dropping the reference lets onDraw create a new countdown the next time it waits for a
        // selection.
        this.countdownTimer = null;
    }

    /**
     * 设置追踪模式
     */
    public final void setTrackMode(final int mode) {
        // Tracking always starts with FocusController mode 2 here; the mode argument is stored
        // only afterwards, and onDraw compares it with 100 to enable the countdown box.
        startTracking(2);

        this.mode = mode;
    }

    /**
     * 保存TextView
     */
    public final void setStatusView(final TextView statusView) {
        this.statusView = statusView;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Runs for each preview frame from CameraView; frames are ignored unless running is true.
     */
    public final class PreviewFrameListener implements CameraView.PreviewFrameListener {
        @Override
        public final void onPreviewFrame(final byte[] data,
                            final Camera camera) {
            if (running) {
                synchronized (frameLock) {
                    if (camera != null) {
                        final Camera.Size previewSize = camera.getParameters().getPreviewSize();
                        // When the camera's preview size changes, both buffers are reallocated for
                        // the new NV21 size; 1280x720, for example, needs 1080 rows of 1280
                        // columns.
                        if (previewWidth != previewSize.width
                                || previewHeight != previewSize.height) {
                            previewWidth = previewSize.width;
                            previewHeight = previewSize.height;
                            frameBuffers[0] =
                                    new Mat(previewHeight + previewHeight / 2, previewWidth, CvType.CV_8UC1);
                            frameBuffers[1] =
                                    new Mat(previewHeight + previewHeight / 2, previewWidth, CvType.CV_8UC1);
                        }
                    }
                    // The first frame fills both slots, so the loop's first read, from slot 0,
                    // finds data.
                    if (-1 == bufferIndex) {
                        bufferIndex = 0;
                        frameBuffers[bufferIndex].put(0, 0, data);
                    }
                    // Later frames go into the slot opposite bufferIndex, then notify wakes the
                    // waiting loop.
                    frameBuffers[1 - bufferIndex].put(0, 0, data);
                    frameLock.notify();
                }
            }
        }
    }

    private boolean mirrored;
    /**
     * Preview pixels per camera-view pixel, set on touch down and in the countdown branch of
     * onDraw, and read by setInitialBox and the loop's mapping back.
     */
    private float scaleX, scaleY;
    /**
     * Every conversion between view and tracker coordinates multiplies or divides by these, so 1.0
     * leaves the result unchanged.
     */
    private float zoom = 1.0f, aspectRatio = 1.0f;
    private FocusController tracker;

    /**
     * 绘制OSD，测光、聚焦窗体、追踪窗体
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        // The preview rectangle is outlined only while the static needsRedraw flag is on.
        if (needsRedraw && this.tracker != null && this.tracker.previewRect != null) {
            canvas.drawRect(this.tracker.previewRect, this.boundsPaint);
        }
        // The first draw happens after layout, so applyLayout here gets the real view size, and
        // only once.
        if (!this.initialized) {
            this.initialized = true;
            this.applyLayout();
        }
        FeatureConfig.getInstance();
        // Mode 100 with the beta option: draw a centred box and select it after a countdown unless
        // the user touches first.
        if (FeatureConfig.isBetaOptionOpen() && awaitingSelection && this.mode == 100) {
            // 等待选择目标时在中央绘制默认选框并倒计时
            scaleY = previewHeight * 1.0f / (this.cameraView.getHeight() * 1.0f);
            scaleX = previewWidth * 1.0f / (this.cameraView.getWidth() * 1.0f);
            // The box is dpToPx(150) square and centred in the camera view; if that converts to
            // 450 on a 1080x1920 view, it spans 315 to 765 across and 735 to 1185 down.
            float ll = (this.cameraView.getWidth() - CommonUtils.dpToPx(context, 150.0f)) / 2;
            float lr = ll + CommonUtils.dpToPx(context, 150.0f);
            float lt = (this.cameraView.getHeight() - CommonUtils.dpToPx(context, 150.0f)) / 2;
            float ltt = lt + CommonUtils.dpToPx(context, 150.0f);
            selection.set(ll, lt, lr, ltt);
            canvas.drawRect(selection,boxPaint);
            // Creating the timer only when none exists keeps repeated draws from starting several
            // countdowns.
            if(countdownTimer==null) {
                // Five seconds with one-second ticks; each tick shows whole seconds left, so 4999
                // ms shows 4.
                countdownTimer = new CountDownTimer(5000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        countdownSeconds = millisUntilFinished / 1000;
                        countdownView.setText(countdownSeconds + "");
                        countdownView.setVisibility(View.VISIBLE);
                        ViewAnimations.playPulse(countdownView);
                    }

                    @Override
                    public void onFinish() {
                        // Turns the default box into tracker coordinates and sets trackState to 0,
                        // so the loop initialises the tracker on its next frame.
                        setInitialBox();
                        awaitingSelection = false;
                        countdownTimer = null;
                        countdownView.setVisibility(View.GONE);
                        postInvalidate();
                    }
                };
                countdownTimer.start();
            }
        }
        if (this.touching) {
            // While the user drags during tracking, only the selection's corners are drawn.
            if(running) {
                this.drawCornerBrackets(canvas, this.selection);
            }
        }
        // 当前跟踪状态」如果开始跟，则绘制。
        if (this.trackState > 0) {
            // trackFound is written by the tracking thread; a found target becomes the focus area
            // and gets corner brackets.
            if (this.trackFound) {

                ObjectTrackView.this.tracker.setFocusRect(displayRect);
                this.drawCornerBrackets(canvas,displayRect);
            } else {
                // On loss, focus is reset and the lost-target nine-patch is drawn over the last
                // position with a tip beside it; a dark copy offset by 4 pixels sits under the
                // white text as a shadow.
                ObjectTrackView.this.tracker.resetFocus();
                ObjectTrackView.this.tracker.refreshOverlay();
                // 绘制丢失目标界面
                final android.graphics.RectF trackRect = this.displayRect;
                if (this.losePatch != null) {
                    this.losePatch.draw(canvas, trackRect);
                    if(rotation == 270) {// 手机水平放置
                        // For rotation 270 the canvas is moved to the camera view's centre and
                        // rotated, so the text's x comes from the box's vertical position and its
                        // y from the box's right edge.
                        canvas.save();
                        canvas.translate(this.cameraView.getWidth() / 2, this.cameraView.getHeight() / 2);
                        canvas.rotate(rotation);
                        this.textPaint.setColor(Color.DKGRAY);
                        canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), this.cameraView.getHeight() / 2 - this.displayRect.centerY() - 4,
                                this.displayRect.right + 48 - this.cameraView.getWidth() / 2, this.textPaint);
                        this.textPaint.setColor(Color.WHITE);
                        canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), this.cameraView.getHeight() / 2 - this.displayRect.centerY(),
                                this.displayRect.right + 44 - this.cameraView.getWidth() / 2, this.textPaint);
                        canvas.restore();
                    } else if(rotation == 0) {// 手机垂直放置
                        this.textPaint.setColor(Color.DKGRAY);
                        canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), this.displayRect.centerX() + 4,
                                this.displayRect.bottom + 48, this.textPaint);
                        this.textPaint.setColor(Color.WHITE);
                        canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), this.displayRect.centerX(),
                                this.displayRect.bottom + 44, this.textPaint);
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        // Any touch cancels the countdown and ends the wait for a default selection.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        awaitingSelection = false;
        final float xPos = e.getX();
        final float yPos = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.touching = true;
                this.touchDown.x = xPos;
                this.touchDown.y = yPos;
                this.selection.left = xPos;
                this.selection.top = yPos;
                this.selection.right = xPos;
                this.selection.bottom = yPos;
                // A new touch stops tracking the old target until a new box is accepted on
                // release; the scales are recomputed from the current camera-view size.
                this.trackState = -1;
                scaleY = previewHeight * 1.0f / (this.cameraView.getHeight() * 1.0f);
                scaleX = previewWidth * 1.0f / (this.cameraView.getWidth() * 1.0f);
                break;
            case MotionEvent.ACTION_MOVE:
                this.touching = true;
                this.updateSelection(xPos, yPos);
                break;
            case MotionEvent.ACTION_UP:
                this.touching = false;
                this.updateSelection(xPos, yPos);
                // A box is accepted only if both sides exceed 25 pixels after zoom and neither
                // side is 32 times the other: 100x50 passes, while 20x200 and 900x26 (ratio 34.6)
                // fail. With a positive zoom the size checks come first, so the ratio divisions
                // never see a zero side.
                if (selection.width() / zoom > 25 && selection.height() / zoom > 25
                        && selection.width() / selection.height() < 32
                        && selection.height() / selection.width() < 32) {
                    this.setInitialBox();
                    // displayRect is set at once, without aspectRatio, so the box shows before the
                    // first tracker update; the round trip through trackerRect truncates it to
                    // int.
                    displayRect.left = (int) (trackerRect.getX() * zoom * downscale / scaleX);
                    displayRect.top = (int) (trackerRect.getY() * zoom * downscale / scaleY);
                    displayRect.right = (int) ((trackerRect.getX() + trackerRect.getWidth()) * zoom * downscale / scaleX);
                    displayRect.bottom = (int) ((trackerRect.getY() + trackerRect.getHeight()) * zoom * downscale / scaleY);
                }
                break;
            default:
                break;
        }
        ObjectTrackView.this.invalidate();

        return true;
    }


    /**
     * Normalises the drag so left and top never exceed right and bottom in any direction: down at
     * (200,300) and now at (120,350) gives left 120, top 300, right 200, bottom 350.
     */
    private void updateSelection(final float xPos,
                                 final float yPos) {
        this.selection.left = Math.min(xPos, this.touchDown.x);
        this.selection.top = Math.min(yPos, this.touchDown.y);
        this.selection.right = this.selection.left + Math.abs(xPos - this.touchDown.x);
        this.selection.bottom = this.selection.top + Math.abs(yPos - this.touchDown.y);
    }

    /**
     * Draws only the four L-shaped corners, each arm cornerSize pixels long; on a box smaller than
     * twice that, the arms overlap.
     */
    private void drawCornerBrackets(final Canvas canvas, final android.graphics.RectF trackRect) {
        final Path path = new Path();
        path.moveTo(trackRect.left, trackRect.top + this.cornerSize);
        path.lineTo(trackRect.left, trackRect.top);
        path.lineTo(trackRect.left + this.cornerSize, trackRect.top);

        path.moveTo(trackRect.right - this.cornerSize, trackRect.top);
        path.lineTo(trackRect.right, trackRect.top);
        path.lineTo(trackRect.right, trackRect.top + this.cornerSize);

        path.moveTo(trackRect.right, trackRect.bottom - this.cornerSize);
        path.lineTo(trackRect.right, trackRect.bottom);
        path.lineTo(trackRect.right - this.cornerSize, trackRect.bottom);

        path.moveTo(trackRect.left + this.cornerSize, trackRect.bottom);
        path.lineTo(trackRect.left, trackRect.bottom);
        path.lineTo(trackRect.left, trackRect.bottom - this.cornerSize);
        path.moveTo(trackRect.left, trackRect.top + this.cornerSize);

        canvas.drawPath(path, this.boxPaint);
    }


    private boolean initialized = false;
    private long countdownSeconds=0l;
    private CountDownTimer countdownTimer;

    /**
     * Returns null when the bitmap carries no valid nine-patch chunk; onDraw checks for null
     * before drawing.
     */
    private static NinePatch createNinePatch(final Bitmap bitmap) {
        final byte[] chunks = bitmap.getNinePatchChunk();
        return NinePatch.isNinePatchChunk(chunks) ? new android.graphics.NinePatch(bitmap, chunks, null) : null;
    }

}
