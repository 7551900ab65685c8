/*
 * Runs the dock camera screen as a single activity whose package-visible fields are the state
 * shared with the listener classes beside it. initViews builds every view, controller and listener
 * once; onResume opens the camera and starts the live polling, and onPause releases the camera and
 * lets that polling lapse. Modes are held in currentMode (0 means none) and in picBotMode (3 while
 * move points are collected), and the overlay panel's tag names the panel that currently fills it.
 * Recording goes through startRecording, which posts RecordingStartTask, and ends in stopVideo;
 * broadcasting runs through onLiveReady, LiveStreamStartTask and stopLiveBroadcast. Photo saving,
 * the video thumbnail and snapshot upload run on worker threads.
 */
package com.torrodor.integration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.torrodor.adapter.DurationAdapter;
import com.torrodor.adapter.SpeedAdapter;
import com.torrodor.analytics.FeatureConfig;
import com.torrodor.ble.BleDockManager;
import com.torrodor.ble.IspCommands;
import com.torrodor.ble.UpgradeInfo;
import com.torrodor.camare.DetectionManager;
import com.torrodor.camare.GestureRecognitionView;
import com.torrodor.camare.ObjectTrackView;
import com.torrodor.camera.BluetoothAudioManager;
import com.torrodor.camera.CameraCallbacks;
import com.torrodor.camera.CameraParams;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.FaceSurfaceView;
import com.torrodor.camera.FaceView;
import com.torrodor.camera.ShutterController;
import com.torrodor.camera.focus.PreviewLifecycle;
import com.torrodor.device.DevicePicker;
import com.torrodor.gesture.GestureListener;
import com.torrodor.gimbal.AngleUtils;
import com.torrodor.gimbal.GimbalPosition;
import com.torrodor.gimbal.SweepController;
import com.torrodor.gui.BroadcastLiveActivity;
import com.torrodor.gui.ChoicePanel;
import com.torrodor.gui.CreateYtLiveActivity;
import com.torrodor.gui.LiveListAdapter;
import com.torrodor.lib.CustomActivity;
import com.torrodor.lib.Preferences;
import com.torrodor.live.LiveActionFb;
import com.torrodor.live.LiveActionYt;
import com.torrodor.live.LiveMessage;
import com.torrodor.live.LiveStream2;
import com.torrodor.overlay.JoystickController;
import com.torrodor.overlay.MenuCallback;
import com.torrodor.overlay.OverlayCallbacks;
import com.torrodor.overlay.PopupPanel;
import com.torrodor.overlay.CameraSettingsBuilder;
import com.torrodor.panorama.PanoramaController;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.ui.R;
import com.torrodor.util.ProductTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The camera screen for docks and gimbals (every product but the selfie sticks). It takes photos
 * (with the remote countdown), records videos at normal speed, fast (a speed from the chooser) or
 * over move points the gimbal sweeps through, follows faces (the camera's own or the software
 * detector) in the tracking modes 501-504 and the remote's infrared (600), lets the dock be turned
 * by hand (700), follows an object or a hand, takes panoramas, picks and updates the dock and the
 * remote, and opens the dock settings.
 * <p>
 * Its listeners are classes of their own beside it, which read this screen's fields and call its
 * methods and static helpers directly; so those are package-visible.
 */
public class Main extends CustomActivity {
    /** The gallery look from the config; "PicBot" has its own video mode icons. */
    static String uiStyle = AppConfig.getInstance().getString("GalleryUi", "ui");

    /** The settings screen; it answers 100 to open the face position editor. */
    static final int REQUEST_SETTINGS = 1;
    /**
     * These are the request codes of the two live setup screens; onActivityResult uses the code to
     * pick which extra key holds the returned stream.
     */
    static final int REQUEST_FACEBOOK_LIVE = 2;
    static final int REQUEST_YOUTUBE_LIVE = 3;

    /** The fast video speeds of the speed chooser, and of the move-point video (times). */
    static final String[] FAST_SPEEDS = {"2", "3", "5", "10"};
    /**
     * The speed and duration adapters in showMoveVideoSettings list these values, and
     * startMoveVideo spreads the chosen duration over the points.
     */
    static final int[] MOVE_SPEEDS = {15, 30, 60, 120, 240};
    /** The move-point video's durations, in seconds. */
    static final int[] MOVE_DURATIONS = {5, 30, 60, 180, 300, 600};
    /** Pictures of a panorama. */
    static final int PANORAMA_SHOTS = 6;

    /** A gimbal position the move-point video passes, and the preview frame taken there. */
    static class MovePoint {
        /**
         * May stay null, and updatePointsPanel then shows no last-point image.
         */
        String imagePath;
        /**
         * pan comes from the dock's 1020 reading and tilt from its 1040 reading. Both stay 0 when
         * no dock is connected, because the capture task is then posted without any reading.
         */
        int pan;
        int tilt;
    }

    /** The live broadcast's comment line (the live broadcast fills it). */
    static final class MessageBar {
        private final TextView view;

        MessageBar(TextView view) {
            this.view = view;
        }

        /**
         * Each call replaces the text. The line becomes visible on the first message and is never
         * hidden here.
         */
        void showMessage(String text) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    /** The video mode row's look: reset() shows the plain photo and video buttons again. */
    final class ModeButtons {
        /**
         * Setting picBotMode to 0 also ends the move-point state that takePicture checks.
         */
        void reset() {
            picBotMode = 0;
            hideModeButtons();
        }
    }

    /** The preview's shape: 16:9 while the photo scale toggle is on, else the configured 4:3. */
    final class PreviewShape {
        void refresh() {
            // infoView is cast to TextView, so the dock_info view must be one, or this throws
            // ClassCastException.
            String ratio = toggleButton.isSelected() ? "16:9" : "4:3";
            cameraView.setAspectRatio(ratio);
            ((TextView) infoView).setText(ratio);
        }

        void reset() {
            toggleButton.setSelected(false);
            refresh();
        }
    }

    CameraView cameraView;
    BleDockManager deviceManager;
    DevicePicker devicePicker;
    long lastDockSelectTime;
    long lastRemoteSelectTime;
    long selectIntervalMs = 1000;
    FaceView faceView;
    FaceSurfaceView faceSurfaceView;
    Dialog faceHintDialog;
    ViewGroup overlayPanel;
    View flashButton;
    View trackingButton;
    View toggleButton;
    View infoView;
    View captureButton;
    View recordButton;
    View fallbackButton;
    View manualButton;
    View objectButton;
    View liveBar;
    View liveOverlay;
    ImageView thumbnailView;
    TextView countdownText;
    TextView recordTimeText;
    TextView liveStatusText;
    Handler mainHandler;
    Handler uiHandler;
    Handler liveHandler;
    Runnable timerTask;
    Runnable liveTimer;
    Runnable flashTask;
    /**
     * active is set in onResume and cleared only in onDestroy, while foreground is also cleared in
     * onPause. The live poll needs both to be true.
     */
    boolean active;
    boolean foreground;
    /**
     * Cleared on every onResume and set when saving a live snapshot fails.
     */
    boolean cameraFailed;
    boolean landscape;
    boolean saveNextFrame;
    boolean skipFastVideoReset;
    boolean switchState;
    /**
     * liveRunning is set by onLiveReady and cleared by stopLiveBroadcast. liveVisible follows the
     * bar being opened or closed by the user. liveReconnecting makes later connecting events read
     * as reconnecting.
     */
    boolean liveRunning;
    boolean liveVisible;
    boolean liveReconnecting;
    /**
     * 0 means no mode. setCameraMode, setMode, toggleManualMode and toggleFaceTracking write it,
     * and faceDock and onFaceAppear read it.
     */
    int currentMode;
    /**
     * 3 while move points are being collected, otherwise 0.
     */
    int picBotMode;
    int lastTrackingMode = 501;
    /**
     * 1 for normal and live video; startMoveVideoRecording stores the move speed here.
     */
    int recordSpeedFactor = 1;
    /** Side of the thumbnail decoded after a photo, in pixels. */
    int previewSize = 240;
    /**
     * A rotation in degrees. checkLandscape treats 90 and 270 as sideways, and the value is also
     * passed to the live progress view.
     */
    int uiRotation;
    /**
     * Updated on every clock tick. LiveErrorStopTask compares it with three minutes.
     */
    long recordElapsedMs;
    /**
     * tickRecordClock measures from this time, so it must be set before the first tick.
     */
    long recordStartTime;
    ImageHelper imageLoader;
    DisplayMetrics displayMetrics;
    /**
     * Re-read on resume, on a camera switch and before a move-point frame grab, and set to null in
     * onPause.
     */
    Camera previewCamera;
    /**
     * Kept in capture order; startMoveVideo turns the points into gimbal positions in that same
     * order.
     */
    List<MovePoint> movePoints = new ArrayList<MovePoint>();
    PopupWindow popupWindow;
    ChoicePanel choicePanel;
    LiveStream2 liveAction;
    LiveListAdapter liveAdapter;
    /**
     * The live stream's fetchMessages fills this list, and LivePollHandler locks on the list
     * itself while reading it.
     */
    List<LiveMessage> pendingItems = new ArrayList<LiveMessage>();
    MessageBar messageView;
    PanoramaController panoramaController;
    /** The dock's shutter: tracking modes, hand-driven moves and the photo countdown. */
    ShutterController auxController;
    ModeButtons cameraController;
    PreviewShape liveController;
    /** The object being followed, while one is. */
    ObjectTrackView trackingSession;

    View trackToggle;
    View irToggle;
    View modeRow;
    View toolbar;
    ViewGroup root;
    ObjectTrackView objectView;
    GestureRecognitionView gestureView;
    RotateLayout joystickLayout;
    JoystickController joystick;
    SweepController sweepController;
    CameraCallbacks.ModeListener modeListener;
    CameraCallbacks.RecordingCountdownListener countdownListener;
    PreviewLifecycle hardwareAutoShots;
    PreviewLifecycle softwareAutoShots;
    OverlayCallbacks.Listener overlayListener;
    PopupPanel menuPanel;
    AlertDialog toastDialog;
    /** The move point waiting for the gimbal's position and its preview frame. */
    MovePoint pendingPoint;
    /** An auto-shot countdown started by a face coming into sight. */
    boolean faceShotPending;
    /**
     * A single scan listener that every scanDevices call reuses.
     */
    private final PickerScan pickerScan = new PickerScan();
    /**
     * Kept as one fixed instance so that removeCallbacks in showToastDialog can cancel an earlier
     * pending close.
     */
    private final Runnable closeToastDialog = () -> {
        if (toastDialog != null && toastDialog.isShowing()) {
            toastDialog.dismiss();
        }
    };

    /**
     * Builds everything once. Listeners reach other objects through the fields only when their
     * events arrive, while constructors that take deviceManager or cameraView need those fields to
     * be assigned above them.
     */
    @Override
    protected void initViews() {
        setContentView(R.layout.dock_main);
        displayMetrics = getResources().getDisplayMetrics();
        // Two main-looper handlers. mainHandler carries tip closes, the flash timeout and short
        // tasks; uiHandler carries recording and live start, the record clock and the live timer,
        // and setRecordState(0) removes the clock from it.
        mainHandler = new Handler(Looper.getMainLooper());
        uiHandler = new Handler(Looper.getMainLooper());
        liveHandler = new LivePollHandler(this);
        imageLoader = new ImageHelper();
        cameraController = new ModeButtons();
        liveController = new PreviewShape();

        root = (ViewGroup) findViewById(R.id.dock_root);
        cameraView = (CameraView) findViewById(R.id.dock_camera);
        faceView = (FaceView) findViewById(R.id.dock_face_view);
        faceSurfaceView = (FaceSurfaceView) findViewById(R.id.dock_face_surface);
        gestureView = (GestureRecognitionView) findViewById(R.id.dock_gesture_view);
        objectView = (ObjectTrackView) findViewById(R.id.dock_object_view);
        overlayPanel = (ViewGroup) findViewById(R.id.dock_overlay_panel);
        modeRow = findViewById(R.id.dock_video_modes);
        toolbar = findViewById(R.id.dock_toolbar);
        thumbnailView = (ImageView) findViewById(R.id.dock_thumbnail);
        countdownText = (TextView) findViewById(R.id.dock_countdown);
        recordTimeText = (TextView) findViewById(R.id.dock_record_time);
        infoView = findViewById(R.id.dock_info);
        captureButton = findViewById(R.c.ao);
        recordButton = findViewById(R.c.ax);
        flashButton = findViewById(R.c.aB);
        trackingButton = findViewById(R.c.an);
        toggleButton = findViewById(R.c.aL);
        manualButton = findViewById(R.c.bc);
        objectButton = findViewById(R.c.aP);
        fallbackButton = findViewById(R.c.aX);
        trackToggle = findViewById(R.id.dock_track_toggle);
        irToggle = findViewById(R.id.dock_ir_toggle);
        liveBar = findViewById(R.id.dock_live_bar);
        liveOverlay = findViewById(R.id.dock_live_overlay);
        liveStatusText = (TextView) findViewById(R.id.dock_live_status);
        messageView = new MessageBar((TextView) findViewById(R.id.dock_live_message));
        joystickLayout = (RotateLayout) findViewById(R.id.dock_joystick);

        deviceManager = new BleDockManager(this);
        deviceManager.initBluetooth();
        deviceManager.setRemoteCallback(new DockEvents());
        deviceManager.setRemoteStatusCallback(new RemoteEvents());
        // Both callbacks switch to the UI thread through runOnUiThread before touching the
        // infrared toggle.
        deviceManager.setRemoteReadyListener(() -> runOnUiThread(this::refreshInfraredTracking));
        deviceManager.setRemoteStateListener(state -> runOnUiThread(this::refreshInfraredTracking));
        devicePicker = new DevicePicker(this, (ViewGroup) findViewById(R.id.dock_device_picker), deviceManager);
        devicePicker.setListener(new DevicePickListener(this));
        sweepController = new SweepController(deviceManager);

        faceView.setHintListener(new FaceViewHintListener(this));
        faceView.setFaceTrackingListener(new FaceFoundListener(this));
        faceSurfaceView.setHintListener(new FaceSurfaceHintListener(this));
        // One hint dialog is shared by the hint listeners of both overlays; prepareFaceCamera
        // cancels it.
        faceHintDialog = new AlertDialog.Builder(this).setMessage(R.string.dock_face_hint).create();
        hardwareAutoShots = new HardwareAutoShotTracker(this);
        softwareAutoShots = new SoftwareAutoShotTracker(this);

        cameraView.setFaceStateListener(new CameraCaptureListener(this));
        cameraView.setViewportListener(new FaceOverlayViewportListener(this));
        cameraView.setFrameListener(new EncoderErrorListener(this));
        cameraView.setPreviewStateListener(new PreviewStartListener(this));
        // enableFaceTracking replaces this listener with a TrackingFacesListener each time it
        // runs, and disableFaceTracking does not restore it.
        cameraView.setFacesListener(new PreviewFacesListener(this));
        cameraView.setRectsListener(new FaceRectsListener(this));
        cameraView.setSizeListener(new PreviewSizeListener(this));
        cameraView.setLiveConnectionListener(new LiveStreamConnectionListener(this));
        BluetoothAudioManager.getInstance().init(this, cameraView);

        auxController = new ShutterController(deviceManager, cameraView, null, null);
        modeListener = new TrackingModeListener(this);
        // toggleInfraredTracking also calls modeListener directly, with mode 600.
        auxController.setListener(modeListener);
        countdownListener = new ShutterCountdownListener(this);
        panoramaController = new PanoramaController(deviceManager, cameraView);
        panoramaController.setListener(new PanoramaInterruptListener(this));
        overlayListener = new OverlayPanelCloseListener(this);
        objectView.setSettings(deviceManager);
        objectView.setCountdownView(countdownText);
        // DetectionManager is a singleton bound here to this screen's camera and countdown text;
        // onDestroy stops it.
        DetectionManager.getInstance().init(this, cameraView, countdownText,
                new com.torrodor.capture.ShutterController(this, null, cameraView));
        DetectionManager.getInstance().setGestureView(gestureView);

        joystick = new JoystickController(joystickLayout, false);
        joystick.setListener(new FacePositionEditorListener(this));
        GestureListener gestures = new GestureListener();
        gestures.setCallback(new PreviewGestureCallback(this));
        final GestureDetector detector = new GestureDetector(this, gestures);
        // Touches on the preview area go only to the gesture detector, and its return value
        // decides whether each touch is consumed.
        findViewById(R.id.dock_preview_area).setOnTouchListener((v, event) -> detector.onTouchEvent(event));
        choicePanel = new ChoicePanel(this, root);

        ToolbarClickListener toolbarClicks = new ToolbarClickListener(this);
        // One ToolbarClickListener instance is set on every view in this list, so it must tell
        // them apart by view id. Each id must be found, or setOnClickListener throws
        // NullPointerException.
        for (int id : new int[] {R.c.aZ, R.c.ax, R.c.aM, R.c.dC, R.c.ao, R.c.an, R.c.aB, R.c.bc, R.c.ar, R.c.aP, R.c.dA,
                R.c.aj, R.c.aL, R.c.T, R.c.U}) {
            findViewById(id).setOnClickListener(toolbarClicks);
        }
        VideoModeClickListener videoModes = new VideoModeClickListener(this);
        for (int id : new int[] {R.c.aX, R.c.aV, R.c.aW}) {
            findViewById(id).setOnClickListener(videoModes);
        }
        findViewById(R.id.dock_mode_normal).setOnClickListener(new NormalModeClickListener(this));
        infoView.setOnClickListener(new ModeResumeClickListener(this));
        thumbnailView.setOnClickListener(new ThumbnailClickListener(this));
        trackToggle.setOnClickListener(new TrackToggleClickListener(this));
        irToggle.setOnClickListener(new InfraredToggleClickListener(this));
        findViewById(R.id.dock_menu).setOnClickListener(new MenuButtonClickListener(this, 270));
        findViewById(R.id.dock_devices).setOnClickListener(v -> showDevicePicker());
        overlayPanel.setOnClickListener(new OverlayPanelClickListener(this));
        liveOverlay.setOnTouchListener(new LiveOverlayTouchListener(this));
        LiveBarClickListener liveClicks = new LiveBarClickListener(this);
        for (int id : new int[] {R.id.live_close, R.id.live_stop, R.id.live_publish, R.id.live_delete,
                R.id.live_snapshot, R.id.live_tracking, R.id.live_switch, R.id.live_more}) {
            findViewById(id).setOnClickListener(liveClicks);
        }
        LivePlatformClickListener platformClicks = new LivePlatformClickListener(this);
        for (int id : new int[] {R.id.live_platform_facebook, R.id.live_platform_youtube, R.id.live_platform_other}) {
            findViewById(id).setOnClickListener(platformClicks);
        }

        // Buttons of features the build's config turns on.
        toggleButton.setVisibility(FeatureConfig.isEnablePhotoScale() ? View.VISIBLE : View.GONE);
        findViewById(R.c.T).setVisibility(FeatureConfig.isBetaOptionOpen() ? View.VISIBLE : View.GONE);
        // The button shows only when the config names a package for OtherApp.
        findViewById(R.c.aj).setVisibility(TextUtils.isEmpty(AppConfig.getInstance().getString("OtherApp", "AppPackage"))
                ? View.GONE : View.VISIBLE);
        // Without this feature, liveAction and liveAdapter stay null. onResume, the poll handler
        // and most live helpers check liveAction for null before using it.
        if (FeatureConfig.isEnableBroadcastLive()) {
            liveAction = new LiveStream2();
            liveAdapter = new LiveListAdapter(this);
            ((ListView) findViewById(R.id.dock_live_list)).setAdapter(liveAdapter);
            findViewById(R.c.dA).setVisibility(View.VISIBLE);
        }
        // timerTask is one fixed instance, so setRecordState can remove exactly this task from
        // uiHandler.
        timerTask = this::tickRecordClock;
    }

    /**
     * The live loops start only when liveAction exists. The Bluetooth prompt takes priority over
     * the picker, so while the adapter is off no picker shows until a later resume; with no
     * adapter at all, the picker shows if no dock is connected.
     */
    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        foreground = true;
        if (liveAction != null) {
            liveHandler.sendEmptyMessage(101);
            liveHandler.sendEmptyMessage(102);
        }
        // The failure flag is cleared before the camera is opened again and previewCamera is read
        // back.
        cameraFailed = false;
        cameraView.openPreview();
        previewCamera = cameraView.getCamera();
        findViewById(R.id.dock_grid).setVisibility(Preferences.isGridEnabled(this) ? View.VISIBLE : View.GONE);
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            new AlertDialog.Builder(this).setMessage(R.string.dock_bluetooth_message)
                    .setPositiveButton(R.string.dock_ok, new BluetoothEnableClickListener(this))
                    .setNegativeButton(R.string.dock_cancel, null).show();
        } else if (!deviceManager.isDockConnected()) {
            showDevicePicker();
        }
        refreshInfraredState();
    }

    /**
     * foreground is cleared first, so the live loops drop their next message. A recording is
     * stopped before the camera is released, and previewCamera is dropped together with the
     * camera.
     */
    @Override
    protected void onPause() {
        foreground = false;
        if (cameraView.recording) {
            stopVideo();
        }
        dismissPanorama();
        stopBleScan();
        cameraView.releaseCamera();
        previewCamera = null;
        super.onPause();
    }

    /**
     * active is cleared first so that the live loops and the snapshot failure path stop acting.
     * The live cleanup is posted, so it runs only after onDestroy has returned.
     */
    @Override
    protected void onDestroy() {
        active = false;
        mainHandler.post(new LiveCleanupTask(this));
        sweepController.stop();
        DetectionManager.getInstance().stop();
        stopObjectTracking();
        stopBleScanAndCallbacks();
        super.onDestroy();
    }

    /**
     * Back never leaves directly; ExitDialogClickListener chooses between exitApp and finish.
     */
    @Override
    public void onBackPressed() {
        ExitDialogClickListener exit = new ExitDialogClickListener(this);
        new AlertDialog.Builder(this).setMessage(R.string.dock_exit_message)
                .setPositiveButton(R.string.dock_ok, exit).setNegativeButton(R.string.dock_cancel, exit).show();
    }

    /**
     * On a live setup result, liveAction is replaced by the stream that the setup screen returns.
     * data must be non-null and carry the stream under the class's canonical name, or liveAction
     * ends up null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS && resultCode == 100) {
            // The settings' face position row: the editor opens.
            refreshFunState();
        } else if ((requestCode == REQUEST_FACEBOOK_LIVE || requestCode == REQUEST_YOUTUBE_LIVE)
                && resultCode == RESULT_OK && liveAction != null) {
            // The prepared broadcast (the live broadcast hands it over): streaming starts.
            liveAction = (LiveStream2) data.getSerializableExtra(requestCode == REQUEST_FACEBOOK_LIVE
                    ? LiveActionFb.class.getCanonicalName() : LiveActionYt.class.getCanonicalName());
            liveVisible = true;
            // The live list's poll, which fetches the comments, starts again: the member may have
            // signed in on the setup screen.
            liveHandler.removeMessages(101);
            liveHandler.sendEmptyMessage(101);
            onLiveReady(this);
        }
    }

    // The screen's state and actions, called by its listener classes.

    /** Applies the mode again: a tracking mode resumes, 700 opens the hand-driven pad. */
    void applyMode(int mode) {
        if (mode >= 501 && mode <= 504) {
            activateTrackingMode(this, mode);
        } else if (mode == 700 && !manualButton.isSelected()) {
            toggleManualMode(this);
        }
    }

    /** A running panorama stops; its listener shows the tip. */
    void dismissPanorama() {
        // Only a running panorama is interrupted, so the call does nothing when no panorama runs.
        if (panoramaController != null && panoramaController.isRunning()) {
            panoramaController.interrupt();
        }
    }

    /** Closes the settings popup and the chooser. */
    void hideMenuButtons() {
        // showMenuPopup builds menuPanel lazily, so it may still be null here.
        if (menuPanel != null && menuPanel.isShowing()) {
            menuPanel.hide();
        }
        choicePanel.hide();
    }

    /** Hides the video mode row (normal, fast, points). */
    void hideModeButtons() {
        modeRow.setVisibility(View.GONE);
    }

    /**
     * Needs both the selected button and a live dock connection; a dropped dock reads as inactive
     * even while the button stays selected.
     */
    boolean isFaceTrackingActive() {
        return trackingButton.isSelected() && deviceManager.isDockConnected();
    }

    /** The dock the faces turn: while face tracking is on, unless infrared (600) or the pad (700) drives it. */
    BleDockManager faceDock() {
        // For example, tracking on with mode 501 and infrared off gives deviceManager, while mode
        // 700 gives null, so follow then gets no dock.
        return isFaceTrackingActive() && currentMode != 700 && !irToggle.isSelected() ? deviceManager : null;
    }

    boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The move-point video needs a gimbal, which reports its position. */
    boolean isVideoFastAvailable() {
        return deviceManager.isDockConnected() && ProductTypes.isGimbalDevice(deviceManager.getDockConnection());
    }

    boolean isZoomAvailable() {
        // False when no camera is open, for example after onPause has released it.
        Camera camera = cameraView.getCamera();
        return camera != null && camera.getParameters().isZoomSupported();
    }

    /** The recording runs: the clock shows and the mode row goes. */
    void onRecordingStarted() {
        hideModeButtons();
        recordButton.setSelected(true);
        recordTimeText.setVisibility(View.VISIBLE);
    }

    /** Opens the face position editor (the custom face tracking). */
    void refreshFunState() {
        toolbar.setVisibility(View.GONE);
        joystickLayout.setVisibility(View.VISIBLE);
        joystick.show();
    }

    /** Back from the editor: the toolbar shows again. */
    void showFunPanel() {
        joystick.hide();
        toolbar.setVisibility(View.VISIBLE);
    }

    /** The infrared toggle can be used only with a remote. */
    void refreshInfraredState() {
        irToggle.setEnabled(deviceManager.isRemoteConnected());
    }

    /** Infrared tracking stays on only while the remote is there. */
    void refreshInfraredTracking() {
        // The selection survives only while a remote is connected. Losing the remote unselects the
        // toggle, but reconnecting does not select it again.
        irToggle.setSelected(irToggle.isSelected() && deviceManager.isRemoteConnected());
        refreshInfraredState();
    }

    /** Marks the chosen live platform (the live broadcast). */
    void refreshLiveShareIcon() {
        // With no liveAction, -1 leaves all three icons unselected. The values 0, 1 and 2 match
        // those that selectLivePlatform assigns.
        int platform = liveAction != null ? liveAction.getPlatform() : -1;
        findViewById(R.id.live_platform_facebook).setSelected(platform == 0);
        findViewById(R.id.live_platform_youtube).setSelected(platform == 1);
        findViewById(R.id.live_platform_other).setSelected(platform == 2);
    }

    void refreshRecordState() {
        // setRecordState treats every state other than 3 as idle.
        setRecordState(cameraView.recording ? 3 : 0);
    }

    /** A tracking mode goes on or off; the face overlays and the auto shots follow currentMode. */
    void setCameraMode(int mode, boolean on) {
        // Turning off a mode other than the current one changes nothing. For example, turning off
        // 502 while 501 is current keeps 501.
        if (on) {
            currentMode = mode;
        } else if (currentMode == mode) {
            currentMode = 0;
            faceShotPending = false;
        }
    }

    /** The live bar (the live broadcast): 0 hides it. */
    void setLiveState(int state) {
        liveBar.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
    }

    /** Back to no mode: the shutter forgets its modes and the panel closes. */
    void setMode(int mode) {
        currentMode = mode;
        // Only mode 0 clears the shutter and closes the panel; any other mode is just stored.
        if (mode == 0) {
            auxController.reset();
            auxController.clearStates();
            closeOverlayPanel();
        }
    }

    /** 0 idle, 3 recording. */
    void setRecordState(int state) {
        if (state == 3) {
            recordButton.setSelected(true);
            recordTimeText.setVisibility(View.VISIBLE);
        } else {
            recordButton.setSelected(false);
            recordTimeText.setVisibility(View.GONE);
            // Idle removes the pending clock tick, so the shown time freezes at its last value.
            uiHandler.removeCallbacks(timerTask);
        }
    }

    /** Asks for a dock, without which faces are not followed. */
    void showConnectDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.dock_connect_message)
                .setPositiveButton(R.string.dock_devices, (dialog, which) -> showDevicePicker())
                .setNegativeButton(R.string.dock_cancel, null).show();
    }

    /** The tracking modes in the overlay panel: single, couple, auto, follow only, infrared. */
    void showFaceTrackingMenu() {
        // The panel is filled here but neither tagged nor made visible. toggleFaceTracking closes
        // it only when the tag reads FaceTracking.
        overlayPanel.removeAllViews();
        View menu = LayoutInflater.from(this).inflate(R.layout.dock_tracking_menu, overlayPanel, true);
        menu.findViewById(R.id.dock_mode_single).setOnClickListener(v -> activateTrackingMode(this, 501));
        menu.findViewById(R.id.dock_mode_couple).setOnClickListener(v -> activateTrackingMode(this, 502));
        menu.findViewById(R.id.dock_mode_auto).setOnClickListener(v -> activateTrackingMode(this, 503));
        menu.findViewById(R.id.dock_mode_follow).setOnClickListener(v -> activateTrackingMode(this, 504));
        menu.findViewById(R.id.dock_mode_ir).setOnClickListener(v -> toggleInfraredTracking(this));
    }

    /** The move points of the move-point video: the photo button adds one, Next picks speed and time. */
    void showFastVideoPopup() {
        picBotMode = 3;
        overlayPanel.removeAllViews();
        View panel = LayoutInflater.from(this).inflate(R.layout.dock_points_panel, overlayPanel, true);
        // The MovePoints tag sends photo presses to capturePoint and lets endMovePointMode close
        // this panel.
        overlayPanel.setTag("MovePoints");
        overlayPanel.setVisibility(View.VISIBLE);
        panel.findViewById(R.id.dock_points_next).setOnClickListener(v -> showMoveVideoSettings());
        panel.findViewById(R.id.dock_points_cancel).setOnClickListener(v -> endMovePointMode(this));
        updatePointsPanel();
    }

    private void updatePointsPanel() {
        TextView count = (TextView) overlayPanel.findViewById(R.id.dock_points_count);
        // Returns quietly when the points panel is not inflated, for example after it was closed.
        if (count == null) {
            return;
        }
        count.setText(getString(R.string.dock_points_count, movePoints.size()));
        // Next needs at least two points, which matches the minimum in startMoveVideo.
        overlayPanel.findViewById(R.id.dock_points_next).setEnabled(movePoints.size() >= 2);
        if (!movePoints.isEmpty()) {
            String last = movePoints.get(movePoints.size() - 1).imagePath;
            // The last point's image is decoded on the UI thread at full size on every update.
            if (last != null) {
                ((ImageView) overlayPanel.findViewById(R.id.dock_points_last)).setImageBitmap(BitmapFactory.decodeFile(last));
            }
        }
    }

    /** The speed and duration popup of the move-point video. */
    private void showMoveVideoSettings() {
        // Each list's click listener also gets the other adapter, and the start button gets both,
        // so every handler can read the current speed and duration.
        View content = LayoutInflater.from(this).inflate(R.layout.dock_fast_video, null);
        SpeedAdapter speeds = new SpeedAdapter(this, MOVE_SPEEDS);
        DurationAdapter durations = new DurationAdapter(this, MOVE_DURATIONS);
        ListView speedList = (ListView) content.findViewById(R.id.dock_speed_list);
        ListView durationList = (ListView) content.findViewById(R.id.dock_duration_list);
        speedList.setAdapter(speeds);
        durationList.setAdapter(durations);
        speedList.setOnItemClickListener(new MoveSpeedClickListener(this, speeds, durations));
        durationList.setOnItemClickListener(new MoveDurationClickListener(this, durations, speeds));
        content.setOnClickListener(new MoveVideoPopupClickListener(this));
        content.findViewById(R.id.dock_fast_back).setOnClickListener(new MoveVideoBackClickListener(this));
        content.findViewById(R.id.dock_fast_start).setOnClickListener(new MoveVideoStartClickListener(this, speeds, durations));
        // The popup is focusable, so it takes touches until it is dismissed;
        // MoveVideoDismissListener is told of the dismissal.
        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOnDismissListener(new MoveVideoDismissListener(this));
        popupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
        // The summary shows the adapters' initial selection before any pick is made.
        showMoveVideoSummary(this, speeds.getSelectedSpeed(), durations.getSelected());
    }

    /** A tip: a title, a message and the mode's icon (-1 for none), gone after 2.5 s. */
    void showToastDialog(String title, String message, int drawable) {
        // An open tip closes first, so at most one tip shows. The pending close is posted again,
        // so every new tip gets the full 2.5 s.
        closeToastDialog.run();
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(message);
        if (drawable != -1) {
            builder.setIcon(drawable);
        }
        toastDialog = builder.show();
        mainHandler.removeCallbacks(closeToastDialog);
        mainHandler.postDelayed(closeToastDialog, 2500);
    }

    /** Faces are followed while a video records (no mode is chosen here). */
    void startFaceTracking() {
        if (!trackingButton.isSelected() && deviceManager.isDockConnected()) {
            enableFaceTracking(this);
        }
    }

    /** The live broadcast's setup screens, on the camera this screen uses. */
    void startFacebookLive() {
        // The extra carries the open camera's sizes, built by cameraParams.
        startActivityForResult(new Intent(this, BroadcastLiveActivity.class)
                .putExtra(CameraParams.class.getCanonicalName(), cameraParams()), REQUEST_FACEBOOK_LIVE);
    }

    void startYoutubeLive() {
        startActivityForResult(new Intent(this, CreateYtLiveActivity.class)
                .putExtra(CameraParams.class.getCanonicalName(), cameraParams()), REQUEST_YOUTUBE_LIVE);
    }

    /**
     * Starts a video at this speed (1 normal). Where the config offers following faces while
     * recording and nothing is chosen yet, the user is asked first.
     */
    void startRecording(int speed) {
        // The question is asked only at normal speed, when the config asks for it, when no answer
        // for faces or objects is stored, and when no recording runs. For example, speed 2 always
        // goes straight to RecordingStartTask.
        if (speed == 1 && FeatureConfig.isVideoFaceTrackingChoice() && !Preferences.getIsChoiceVideoFaceTracking(this)
                && !Preferences.getIsChoiceVideoObjectTracking(this) && !cameraView.recording) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (deviceManager.isDockConnected()) {
                // With a dock, OK goes to RecordChoiceClickListener, and cancel stores false
                // through applyRecordChoice, which then starts the video.
                builder.setMessage(R.string.dock_record_choice_message)
                        .setPositiveButton(R.string.dock_ok, new RecordChoiceClickListener(this, true))
                        .setNegativeButton(R.string.dock_cancel, (dialog, which) -> applyRecordChoice(this, false));
            } else {
                // Without a dock, OK goes to NoDockRecordClickListener and cancel starts nothing.
                builder.setMessage(R.string.dock_record_no_dock_message)
                        .setPositiveButton(R.string.dock_ok, new NoDockRecordClickListener(this))
                        .setNegativeButton(R.string.dock_cancel, null);
            }
            builder.show();
            return;
        }
        // The start is posted rather than run inline, so it happens after the current click
        // handler returns.
        uiHandler.post(new RecordingStartTask(this, speed));
    }

    void stopBleScan() {
        deviceManager.stopScan();
    }

    void stopBleScanAndCallbacks() {
        deviceManager.cancelPendingTasks();
    }

    /** Ends the live broadcast (the live broadcast). */
    void stopLiveBroadcast() {
        // Clearing liveReconnecting makes the next connecting event read "connecting" again
        // instead of "reconnecting".
        liveRunning = false;
        liveReconnecting = false;
        if (cameraView.recording) {
            stopVideo();
        }
        setLiveState(0);
    }

    /** Leaves the hand-driven mode: the dock stops and the pad closes. */
    void stopManualMode() {
        manualButton.setSelected(false);
        // currentMode is cleared only if the pad owned it, so a mode set since then stays.
        if (currentMode == 700) {
            currentMode = 0;
        }
        deviceManager.stopMoving();
        // Only a panel still tagged Manual is closed; a panel that has replaced it stays open.
        if ("Manual".equals(overlayPanel.getTag())) {
            closeOverlayPanel();
        }
    }

    void stopObjectTracking() {
        // Also works with no session: the view is hidden and the button unselected in every case.
        if (trackingSession != null) {
            trackingSession.stopTracking();
            trackingSession = null;
        }
        objectView.setVisibility(View.GONE);
        objectButton.setSelected(false);
    }

    /** Stops following an object (faces keep their mode). */
    void stopTracking() {
        stopObjectTracking();
    }

    /** The PicBot look's video mode icons: the record button shows which mode is next. */
    void switchPicBotIcons(int which) {
        // This keyed tag is separate from the plain tag that LiveStreamStartTask sets to 1 or 2.
        recordButton.setTag(R.id.dock_video_modes, which);
    }

    /** Empties and closes the overlay panel; its listener hears of it. */
    void closeOverlayPanel() {
        // Clearing the tag makes every tag check (FlashLight, Manual, MovePoints, FaceTracking)
        // fail until a panel is shown again.
        overlayPanel.removeAllViews();
        overlayPanel.setVisibility(View.GONE);
        overlayPanel.setTag(null);
        // overlayListener is assigned in initViews, so this method must not run before initViews.
        overlayListener.onPanelClosed();
    }

    /** Opens the dock and remote picker and looks for devices. */
    void showDevicePicker() {
        devicePicker.show();
        devicePicker.setDockAddress(com.torrodor.lib.DeviceAddresses.getDockAddress(this));
        devicePicker.setRemoteAddress(com.torrodor.lib.DeviceAddresses.getSecondaryAddress(this));
        scanDevices(this);
    }

    /** The recording ends; the video is saved by the face state listener. */
    void stopVideo() {
        // setRecordState(0) also unselects the record button and stops the clock.
        cameraView.stopRecording();
        setRecordState(0);
    }

    private void tickRecordClock() {
        // For example, 3725000 ms elapsed is 3725 s, which shows as 01:02:05.
        recordElapsedMs = System.currentTimeMillis() - recordStartTime;
        long seconds = recordElapsedMs / 1000;
        recordTimeText.setText(String.format(java.util.Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60,
                seconds % 60));
        // The tick posts itself again only while recording, so the clock stops on its own once the
        // recording ends.
        if (cameraView.recording) {
            uiHandler.postDelayed(timerTask, 1000);
        }
    }

    /** What CameraParams the settings get: the open camera's sizes, largest first. */
    CameraParams cameraParams() {
        // Camera id 1 selects the builder's front flag. With no open camera, no sizes are set
        // before useDefaultSize.
        CameraParams.Builder builder = new CameraParams.Builder(cameraView.getCameraId() == 1);
        Camera camera = cameraView.getCamera();
        if (camera != null) {
            List<Camera.Size> pictures = sorted(camera.getParameters().getSupportedPictureSizes());
            List<Camera.Size> previews = sorted(camera.getParameters().getSupportedPreviewSizes());
            // Back and front get the same picture sizes, the three largest in order. For example,
            // 4000x3000, 1920x1080 and 640x480 become primary, secondary and tertiary.
            if (pictures.size() > 0) {
                builder.setPrimarySize(pictures.get(0).width, pictures.get(0).height);
                builder.setFrontPrimarySize(pictures.get(0).width, pictures.get(0).height);
            }
            if (pictures.size() > 1) {
                builder.setSecondarySize(pictures.get(1).width, pictures.get(1).height);
                builder.setFrontSecondarySize(pictures.get(1).width, pictures.get(1).height);
            }
            if (pictures.size() > 2) {
                builder.setTertiarySize(pictures.get(2).width, pictures.get(2).height);
                builder.setFrontTertiarySize(pictures.get(2).width, pictures.get(2).height);
            }
            // Video sizes come from the preview sizes, taking at most the four largest.
            if (previews.size() > 0) {
                builder.setVideoPrimarySize(previews.get(0).width, previews.get(0).height);
            }
            if (previews.size() > 1) {
                builder.setVideoSecondarySize(previews.get(1).width, previews.get(1).height);
            }
            if (previews.size() > 2) {
                builder.setVideoTertiarySize(previews.get(2).width, previews.get(2).height);
            }
            if (previews.size() > 3) {
                builder.setVideoQuaternarySize(previews.get(3).width, previews.get(3).height);
            }
        }
        return builder.useDefaultSize().build();
    }

    private static List<Camera.Size> sorted(List<Camera.Size> sizes) {
        // A null list gives an empty list. The input is copied, so the camera's own list keeps its
        // order.
        List<Camera.Size> list = sizes == null ? new ArrayList<Camera.Size>() : new ArrayList<Camera.Size>(sizes);
        // Sorted by pixel count, largest first. For example, 1280x720 (921600) comes before
        // 800x800 (640000).
        Collections.sort(list, Comparator.comparingInt((Camera.Size s) -> s.width * s.height).reversed());
        return list;
    }

    // Named helpers, called by its listener classes.

    /** The answer to "follow faces while recording?"; the normal video then starts. */
    static void applyRecordChoice(Main main, boolean follow) {
        // With an answer stored, later calls to startRecording skip the question and post
        // RecordingStartTask directly.
        Preferences.setIsChoiceVideoFaceTracking(main, follow);
        main.uiHandler.post(new RecordingStartTask(main, 1));
    }

    /** Whether the screen is turned sideways (the UI rotation the dock screen uses). */
    static boolean checkLandscape(Main main) {
        // For example, uiRotation 270 gives 270 % 180 = 90, which counts as sideways even in a
        // portrait configuration, while 180 counts as upright.
        return main.uiRotation % 180 != 0 || main.isLandscape();
    }

    static void clearLiveTimer(Main main) {
        main.liveTimer = null;
    }

    /** Face tracking is off: no detection, no overlays, and the tracking button unselected. */
    static void disableFaceTracking(Main main) {
        // Both overlays are cleared and hidden and a pending face shot is dropped, but currentMode
        // is left for the caller to set.
        main.cameraView.stopFaceDetection();
        main.trackingButton.setSelected(false);
        main.trackToggle.setSelected(false);
        main.faceView.clear();
        main.faceView.setVisibility(View.GONE);
        main.faceSurfaceView.clear();
        main.faceSurfaceView.setVisibility(View.GONE);
        main.faceShotPending = false;
    }

    /**
     * Face tracking is on: in the face mode the user chose, the software detector's overlay or the
     * camera's own faces' overlay shows the faces.
     */
    static void enableFaceTracking(Main main) {
        boolean software = CameraView.getFaceTrackingFlag(main);
        main.trackingButton.setSelected(true);
        main.trackToggle.setSelected(true);
        main.faceView.setVisibility(software ? View.GONE : View.VISIBLE);
        main.faceSurfaceView.setVisibility(software ? View.VISIBLE : View.GONE);
        // The faces listener is swapped before detection starts, so the first results already
        // reach TrackingFacesListener.
        main.cameraView.setFacesListener(new TrackingFacesListener(main));
        main.cameraView.startFaceDetection(software);
    }

    static void hideFlashLightTip(Main main) {
        // The pending timeout is removed and run at once, so the flash panel closes now instead of
        // after 5 s; null then marks it as done.
        if (main.flashTask != null) {
            main.mainHandler.removeCallbacks(main.flashTask);
            main.flashTask.run();
            main.flashTask = null;
        }
    }

    /** The live broadcast's loading state (the live broadcast). */
    static void hideLiveLoading(Main main) {
        WFApp.getInstance().dismissLoading();
    }

    /**
     * A face came into sight while tracking: in the picture modes (501 single, 502 couple, 503
     * auto) a picture is taken after the face countdown; 504 only follows.
     */
    static void onFaceAppear(Main main) {
        int mode = main.currentMode;
        // Returns for any mode outside 501-503, while recording, or while a face shot is already
        // counting down. For example, mode 504 returns here.
        if (mode < 501 || mode > 503 || main.cameraView.recording || main.faceShotPending) {
            return;
        }
        // The flag stays set until savePicture, onFaceLost or a reset clears it, so one face gives
        // one shot.
        main.faceShotPending = true;
        // The software tracker is used when the face tracking flag is set, and
        // HardwareAutoShotTracker otherwise.
        PreviewLifecycle shots = CameraView.getFaceTrackingFlag(main) ? main.softwareAutoShots : main.hardwareAutoShots;
        if (mode == 501) {
            shots.onStart();
        } else if (mode == 502) {
            shots.onStop();
        } else {
            shots.onRelease();
        }
        // The face countdown has its own stored seconds, separate from the remote delay that
        // takePicture uses.
        main.auxController.setDelay(Preferences.getCountDownSecFace(main));
        main.auxController.startCountdown(main.countdownListener);
    }

    /** The face left the sight; the next face found may take a picture again. */
    static void onFaceLost(Main main) {
        main.faceShotPending = false;
    }

    /** The broadcast is prepared (the live broadcast): streaming starts. */
    static void onLiveReady(Main main) {
        // liveRunning is set before the start task is posted, so LiveStartListener.onFailure can
        // already tear the broadcast down.
        main.liveRunning = true;
        main.uiHandler.post(new LiveStreamStartTask(main));
    }

    /** A new face mode starts clean: no faces shown, no hint. */
    static void prepareFaceCamera(Main main) {
        resetFaceState(main);
        main.faceHintDialog.cancel();
    }

    /** The live broadcast's leftovers go (the live broadcast). */
    static void releaseLiveResources(Main main) {
        // Removing both message kinds ends both poll loops, since each loop continues only by
        // posting its own next message.
        main.liveHandler.removeMessages(101);
        main.liveHandler.removeMessages(102);
        if (main.liveTimer != null) {
            main.uiHandler.removeCallbacks(main.liveTimer);
            main.liveTimer = null;
        }
    }

    static void resetFaceState(Main main) {
        main.faceView.clear();
        main.faceSurfaceView.clear();
        main.faceShotPending = false;
    }

    /** Saves a picture (a JPEG, or with frame a preview frame) on a worker thread. */
    static void savePicture(Main main, byte[] data, boolean frame) {
        // The pending face shot is released before saving, so the next face found may count down
        // again.
        main.faceShotPending = false;
        new Thread(new PhotoSaveTask(main, data, frame)).start();
    }

    static void saveSnapshot(Main main, byte[] data) {
        new Thread(new LiveSnapshotUploadTask(main, data)).start();
    }

    /** A video is saved: its first frame becomes the thumbnail. */
    static void saveVideo(final Main main, String videoPath, final String firstFramePath, long elapsedMs) {
        // The gallery is told about the video before any thumbnail work, and a null frame path
        // stops here.
        CommonUtils.notifyImageAdded(main, new String[] {videoPath}, true);
        if (firstFramePath == null) {
            return;
        }
        new Thread(() -> {
            // The first frame is written on a thread of its own, so it may come a moment later.
            Bitmap frame = null;
            // Up to 40 tries 50 ms apart, about 2 s at most. For example, a frame that becomes
            // readable after 120 ms is found on the fourth try.
            for (int i = 0; i < 40 && frame == null; i++) {
                frame = BitmapFactory.decodeFile(firstFramePath);
                if (frame == null) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // An interrupt gives up the thumbnail without another try.
                        return;
                    }
                }
            }
            if (frame != null) {
                // The decoded bitmap goes to the UI thread, where VideoThumbnailTask runs.
                main.runOnUiThread(new VideoThumbnailTask(main, frame));
            }
        }).start();
    }

    /** Each second of the countdown flashes the countdown text. */
    static void showCountdownTick(Main main, TextView view, int seconds) {
        // Zero or less hides the text. Each call resets alpha to 1 and fades it to 0.4 over 800
        // ms.
        view.setVisibility(seconds > 0 ? View.VISIBLE : View.GONE);
        view.setAlpha(1f);
        view.animate().alpha(0.4f).setDuration(800).start();
    }

    /** The camera finds no faces itself: software face detection is offered. */
    static void showFaceModeDialog(Main main) {
        // The dialog cannot be cancelled, so one of the two buttons must be chosen, and each
        // answer is posted to mainHandler as its own task.
        new AlertDialog.Builder(main).setMessage(R.string.dock_face_mode_message)
                .setPositiveButton(R.string.dock_ok, (dialog, which) -> main.mainHandler.post(new SoftwareFaceAcceptTask(main)))
                .setNegativeButton(R.string.dock_cancel, (dialog, which) -> main.mainHandler.post(new SoftwareFaceDeclineTask(main)))
                .setCancelable(false).show();
    }

    /** The camera finds faces: the tip says how to follow them. */
    static void showFaceTrackingHint(Main main) {
        main.showToastDialog(main.getString(R.string.Tracking_Mode), main.getString(R.string.dock_face_tracking_hint), -1);
    }

    /** The live broadcast failed: once the user has read why, the broadcast ends. */
    static void showLiveError(Main main, String title, String message) {
        // No dialog appears once the activity is finishing. The stop is posted only on OK, and
        // only when liveAction exists.
        if (main.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(main).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.dock_ok, (dialog, which) -> {
                    if (main.liveAction != null) {
                        main.uiHandler.post(new LiveErrorStopTask(main));
                    }
                }).show();
    }

    /** The broadcast is on the air: its bar shows, and from now on a connecting stream is reconnecting. */
    static void showLiveStatus(Main main) {
        main.liveReconnecting = true;
        main.liveBar.setVisibility(View.VISIBLE);
    }

    /** The settings popup (photo quality, face mode, manual mode, ...). */
    static void showMenuPopup(Main main, View anchor) {
        // Built once, on first use, with the camera sizes of that moment; later calls only show
        // the same panel again.
        if (main.menuPanel == null) {
            RelativeLayout submenus = (RelativeLayout) main.findViewById(R.id.dock_menu_host);
            CameraSettingsBuilder settings = new CameraSettingsBuilder(main.cameraParams(), main.deviceManager);
            main.menuPanel = new PopupPanel(main, (ViewGroup) main.findViewById(R.id.dock_menu_host),
                    settings.buildMenus(main, submenus, new MenuEvents(main)));
            main.menuPanel.setListener(new MenuPanelListener(main));
        }
        main.menuPanel.show();
    }

    static void showMessageDialog(Main main, String title, String message) {
        // A finishing activity gets no dialog, so nothing is shown on a window that is going away.
        if (main.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(main).setTitle(title).setMessage(message).setPositiveButton(R.string.dock_ok, null).show();
    }

    /** The encoder failed: the recording ends and the user is told. */
    static void showRecordError(Main main) {
        main.stopVideo();
        showMessageDialog(main, "", main.getString(R.string.dock_record_error));
    }

    /** The live recording ends (the live broadcast). */
    static void stopLiveRecording(Main main) {
        if (main.cameraView.recording) {
            main.stopVideo();
        }
    }

    // The static helpers its listener classes call.

    /** The follow toggle (and the live bar's): faces are followed or not. */
    static void toggleFollowFaces(Main main) {
        toggleFaceTracking(main);
        // enableFaceTracking and disableFaceTracking already set trackToggle; copying the button's
        // new state keeps the two equal either way.
        main.trackToggle.setSelected(main.trackingButton.isSelected());
    }

    /** The tracking button. */
    static void toggleFaceTrackingButton(Main main) {
        toggleFaceTracking(main);
    }

    private static void toggleFaceTracking(Main main) {
        // Turning tracking off also resets the shutter and currentMode, and closes the panel only
        // if it still carries the FaceTracking tag.
        if (main.trackingButton.isSelected()) {
            disableFaceTracking(main);
            main.auxController.reset();
            main.auxController.clearStates();
            main.currentMode = 0;
            if ("FaceTracking".equals(main.overlayPanel.getTag())) {
                main.closeOverlayPanel();
            }
        } else {
            enableFaceTracking(main);
        }
    }

    /** Switches between the back and the front camera. */
    static void switchCamera(Main main) {
        main.cameraView.switchCamera();
        // previewCamera is read again after the switch, and switchState becomes true for camera id
        // 1.
        main.previewCamera = main.cameraView.getCamera();
        main.switchState = main.cameraView.getCameraId() == 1;
    }

    /** Shows the view for a moment. */
    static void showViewBriefly(final View view) {
        view.setVisibility(View.VISIBLE);
        // The hide is queued on the view 1.5 s later; a second call queues a second hide.
        view.postDelayed(() -> view.setVisibility(View.GONE), 1500);
    }

    /** A move point got its position and preview frame. */
    static void addMovePoint(Main main, MovePoint point) {
        // Clearing pendingPoint lets capturePoint accept the next press.
        main.pendingPoint = null;
        main.movePoints.add(point);
        main.updatePointsPanel();
    }

    static void showToastDialog(Main main, String title, String message, int drawable) {
        main.showToastDialog(title, message, drawable);
    }

    /**
     * The move-point video starts: the gimbal goes to the first point, then to each next one in
     * duration / (points - 1) seconds; the video records at speed from the first point to the last.
     */
    static void startMoveVideo(Main main, List<MovePoint> points, int speed, int duration) {
        if (points.size() < 2) {
            return;
        }
        List<GimbalPosition> positions = new ArrayList<GimbalPosition>();
        // For example, 3 points over 60 s give 30 s per leg, while 10 points over 5 s give 5 / 9 =
        // 0 in integer math, which is raised to 1.
        int step = Math.max(1, duration / (points.size() - 1));
        for (int i = 0; i < points.size(); i++) {
            GimbalPosition position = new GimbalPosition();
            position.setPan(points.get(i).pan);
            position.setTilt(points.get(i).tilt);
            // The first position has time 0, so the gimbal goes straight there before the timed
            // legs begin.
            position.setTime(i == 0 ? 0 : step);
            positions.add(position);
        }
        // The points panel closes before the sweep starts; movePoints itself is not cleared here.
        main.closeOverlayPanel();
        main.sweepController.setListener(new MoveSweepPositionListener(main, speed, positions.size()));
        main.sweepController.sweep(positions, duration);
    }

    /** A snapshot of the preview (the live broadcast uploads it). */
    static void takeSnapshot(Main main) {
        main.uiHandler.post(new SnapshotCaptureTask(main));
    }

    /** The tracking mode is chosen again on the dock's shutter. */
    static void activateTrackingMode(Main main, int mode) {
        // Modes outside 501-504 change nothing.
        if (mode == 501) {
            main.auxController.activateOne();
        } else if (mode == 502) {
            main.auxController.activateTwo();
        } else if (mode == 503) {
            main.auxController.activateThree();
        } else if (mode == 504) {
            main.auxController.activateFour();
        }
    }

    /** Shows the chosen speed and duration in the move-point popup. */
    static void showMoveVideoSummary(Main main, int speed, int duration) {
        // Does nothing before the popup exists, and the popup's content must contain the summary
        // view.
        if (main.popupWindow != null) {
            TextView summary = (TextView) main.popupWindow.getContentView().findViewById(R.id.dock_fast_summary);
            summary.setText(main.getString(R.string.dock_fast_video_summary, speed, duration));
        }
    }

    /** Closes the live bar. */
    static void closeLiveBar(Main main) {
        // Only the bar hides; streaming and polling continue.
        main.liveVisible = false;
        main.liveBar.setVisibility(View.GONE);
    }

    /** The fast video's speed chooser. */
    static void showFastSpeedChooser(Main main) {
        List<ChoicePanel.Choice> choices = new ArrayList<ChoicePanel.Choice>();
        // Each choice's key is the speed string itself, which FastSpeedChoiceListener parses back
        // into an int. For example, the key "5" records at 5.
        for (String speed : FAST_SPEEDS) {
            choices.add(new ChoicePanel.Choice(speed, main.getString(R.string.dock_speed_option, Integer.parseInt(speed))));
        }
        // The panel is shared with the live menu, so it is reset and given this listener, which
        // replaces the live menu's listener.
        main.choicePanel.reset();
        main.choicePanel.setTitle(main.getString(R.string.dock_speed_title));
        main.choicePanel.setOptions(choices);
        main.choicePanel.setListener(new FastSpeedChoiceListener(main));
        main.choicePanel.show();
    }

    /** The third video mode: move points for the gimbal to sweep through. */
    static void startMovePointMode(Main main) {
        // Old points are dropped so that every run starts empty.
        main.movePoints.clear();
        main.hideModeButtons();
        main.showFastVideoPopup();
    }

    /** The video button: stops a recording, else offers the video modes. */
    static void stopVideoOrToggleModes(Main main) {
        if (main.cameraView.recording) {
            main.stopVideo();
        } else {
            // When not recording, each press switches the mode row between shown and hidden.
            main.modeRow.setVisibility(main.modeRow.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /** The dock settings, for their answer (100 opens the face position editor). */
    static void openSettings(Main main) {
        Intent intent = new Intent(main, Setting.class);
        intent.putExtra(CameraParams.class.getCanonicalName(), main.cameraParams());
        main.startActivityForResult(intent, REQUEST_SETTINGS);
    }

    /** The flash choices; the front camera has no flash. */
    static void showFlashPanel(final Main main) {
        // A second press while the flash choices show closes them instead, so the button works as
        // a toggle.
        if ("FlashLight".equals(main.overlayPanel.getTag()) && main.overlayPanel.getVisibility() == View.VISIBLE) {
            main.closeOverlayPanel();
            return;
        }
        View panel = LayoutInflater.from(main).inflate(R.layout.dock_flash_panel, main.overlayPanel, true);
        panel.findViewById(R.id.dock_flash_off).setOnClickListener(v -> chooseFlash(main, Camera.Parameters.FLASH_MODE_OFF));
        panel.findViewById(R.id.dock_flash_on).setOnClickListener(v -> chooseFlash(main, Camera.Parameters.FLASH_MODE_ON));
        panel.findViewById(R.id.dock_flash_auto).setOnClickListener(v -> chooseFlash(main, Camera.Parameters.FLASH_MODE_AUTO));
        main.overlayPanel.setTag("FlashLight");
        main.overlayPanel.setVisibility(View.VISIBLE);
        // The panel closes by itself after a while.
        main.flashTask = () -> {
            if ("FlashLight".equals(main.overlayPanel.getTag())) {
                main.closeOverlayPanel();
            }
        };
        main.mainHandler.postDelayed(main.flashTask, 5000);
    }

    private static void chooseFlash(Main main, String mode) {
        main.cameraView.setFlashMode(mode);
        // Every mode except off marks the button selected; for example, auto selects it.
        main.flashButton.setSelected(!Camera.Parameters.FLASH_MODE_OFF.equals(mode));
        hideFlashLightTip(main);
    }

    /** The hand-driven mode (700): a pad turns the dock. */
    static void toggleManualMode(final Main main) {
        // A second press leaves the mode through stopManualMode.
        if (main.manualButton.isSelected()) {
            main.stopManualMode();
            return;
        }
        main.manualButton.setSelected(true);
        main.currentMode = 700;
        View pad = LayoutInflater.from(main).inflate(R.layout.dock_manual_pad, main.overlayPanel, true);
        // The pad's arrows send shutter modes 71 and 70, which lie in the same range the remote's
        // arrow keys use.
        pad.findViewById(R.id.dock_manual_left).setOnClickListener(v -> main.auxController.setMode(71));
        pad.findViewById(R.id.dock_manual_right).setOnClickListener(v -> main.auxController.setMode(70));
        pad.findViewById(R.id.dock_manual_stop).setOnClickListener(v -> main.deviceManager.stopMoving());
        main.overlayPanel.setTag("Manual");
        main.overlayPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Following an object: a box drawn around it on the preview steers the dock. Each press starts
     * afresh (the toolbar stops any tracking first); the normal mode button ends it.
     */
    static void startObjectTracking(Main main) {
        // An earlier session is stopped first, which also hides the view that is shown again
        // below.
        if (main.trackingSession != null) {
            main.stopObjectTracking();
        }
        main.objectView.setVisibility(View.VISIBLE);
        main.objectView.setCameraView(main.cameraView);
        main.objectView.setMirrored(main.cameraView.getCameraId() == 1);
        main.objectView.startTracking(2);
        main.trackingSession = main.objectView;
        main.objectButton.setSelected(true);
    }

    /** The live broadcast's bar; with no broadcast on the air its menu (records, start, home) opens. */
    static void showLiveBar(Main main) {
        main.liveVisible = true;
        main.liveBar.setVisibility(View.VISIBLE);
        main.refreshLiveShareIcon();
        // liveAction must be non-null here; unlike most live helpers, this one does not check it.
        if (!main.liveAction.isStreaming()) {
            showLiveMenu(main);
        }
    }

    /**
     * The beta option: hand (object) detection, which starts a countdown picture. Each press starts
     * it afresh; the toolbar's other buttons stop it.
     */
    static void startHandDetection(Main main) {
        DetectionManager.getInstance().start2();
    }

    /** A panorama with the dock. */
    static void startPanorama(Main main) {
        // Each run takes PANORAMA_SHOTS pictures, and onPause ends a running panorama through
        // dismissPanorama.
        main.panoramaController.start(PANORAMA_SHOTS);
    }

    /** The move-point video reached its last point: the recording ends. */
    static void stopMoveVideoRecording(Main main) {
        if (main.cameraView.recording) {
            main.stopVideo();
        }
    }

    /** The move-point mode ends. */
    static void endMovePointMode(Main main) {
        // Resets all move-point state, so a dock reading that arrives late finds no pendingPoint
        // and places nothing.
        main.picBotMode = 0;
        main.movePoints.clear();
        main.pendingPoint = null;
        if ("MovePoints".equals(main.overlayPanel.getTag())) {
            main.closeOverlayPanel();
        }
    }

    /** The gimbal told where the pending move point is: its preview frame is taken. */
    static void grabMovePointFrame(Main main) {
        // With no pending point, nothing is grabbed, so a stray call is ignored.
        if (main.pendingPoint == null) {
            return;
        }
        main.previewCamera = main.cameraView.getCamera();
        main.cameraView.grabFrame(new MovePointFrameCallback(main, main.pendingPoint));
    }

    /** The infrared toggle: the remote's light is followed (600) or not. */
    static void toggleInfraredTracking(Main main) {
        // Turning off sends cmd62 only to a connected remote. Turning on needs a connected remote
        // and tells modeListener mode 600; without a remote, the connect dialog shows and nothing
        // is selected.
        if (main.irToggle.isSelected()) {
            main.irToggle.setSelected(false);
            if (main.deviceManager.getRemoteConnection() != null && main.deviceManager.isRemoteConnected()) {
                main.deviceManager.getRemoteConnection().sendCommand(IspCommands.cmd62);
            }
        } else if (main.deviceManager.isRemoteConnected()) {
            main.irToggle.setSelected(true);
            main.modeListener.onTrackingModeChanged(600, -1);
        } else {
            main.showConnectDialog();
        }
    }

    /** The live broadcast's menu: past broadcasts, start, home. */
    static void showLiveMenu(Main main) {
        // The choice keys must match the strings that LiveMenuChoiceListener compares: records,
        // start and home.
        List<ChoicePanel.Choice> choices = new ArrayList<ChoicePanel.Choice>();
        choices.add(new ChoicePanel.Choice("records", main.getString(R.string.dock_live_records)));
        choices.add(new ChoicePanel.Choice("start", main.getString(R.string.dock_live_start)));
        choices.add(new ChoicePanel.Choice("home", main.getString(R.string.dock_live_home)));
        main.choicePanel.reset();
        main.choicePanel.setTitle(main.getString(R.string.dock_live_title));
        main.choicePanel.setOptions(choices);
        main.choicePanel.setListener(new LiveMenuChoiceListener(main));
        main.choicePanel.show();
    }

    /** The thumbnail's size: 240 px, or 408 px in the large display mode. */
    static void setPreviewSize(Main main, int size) {
        main.previewSize = size;
    }

    /**
     * The photo button (source 10, also the dock's shutter button): in the move-point mode it adds
     * a point, else the dock's shutter counts down (the remote countdown) and takes a picture. A
     * tracking mode pauses for the picture and resumes after it.
     */
    static void takePicture(Main main, int source) {
        // Both the mode and the MovePoints tag are required, so a press while the points panel is
        // closed takes a normal picture.
        if (main.picBotMode == 3 && "MovePoints".equals(main.overlayPanel.getTag())) {
            capturePoint(main);
            return;
        }
        // The countdown uses the stored remote delay, and source becomes the shutter mode, for
        // example 10 for the photo button.
        main.auxController.setDelay(Preferences.getCountDownSecRemote(main));
        main.auxController.setMode(source);
        main.auxController.startCountdown(main.countdownListener);
    }

    /** A move point: the gimbal is asked where it points (pan, then tilt), then a frame is taken. */
    private static void capturePoint(Main main) {
        // A press while a point is still waiting is ignored. The capture button is disabled and a
        // loading view shown while the point waits.
        if (main.pendingPoint != null) {
            return;
        }
        main.pendingPoint = new MovePoint();
        main.captureButton.setEnabled(false);
        WFApp.getInstance().showLoading(main, "");
        // With a dock, cmd97 asks for the pan, which comes back as 1020; DockEvents then asks for
        // the tilt, and the 1040 reply posts MovePointCaptureTask. Without a dock, the task is
        // posted at once and pan and tilt stay 0.
        if (main.deviceManager.isDockConnected()) {
            main.deviceManager.getDockConnection().writeCommand(IspCommands.cmd97);
        } else {
            main.mainHandler.post(new MovePointCaptureTask(main));
        }
    }

    /** Looks for docks and remotes again. */
    static void scanDevices(Main main) {
        // Bluetooth is set up again when needed. With no adapter, or with the adapter off, the
        // scan is skipped and the empty view stays as it is.
        if (!main.deviceManager.isBluetoothReady()) {
            main.deviceManager.initBluetooth();
        }
        if (main.deviceManager.getBluetoothAdapter() == null || !main.deviceManager.getBluetoothAdapter().isEnabled()) {
            return;
        }
        main.devicePicker.hideEmptyView();
        main.deviceManager.startScan(main.pickerScan);
    }

    /** The first move point is reached: the video starts at the chosen speed. */
    static void startMoveVideoRecording(Main main, int speed) {
        // Every move speed is at least 15, so startRecording skips the follow-faces question here.
        main.recordSpeedFactor = speed;
        main.startRecording(speed);
    }

    /** A broadcast was published (1) or deleted (0): the list is read again (the live broadcast). */
    static void reloadLiveList(Main main, int published) {
        // The published flag does not change anything here; both cases send one immediate 101.
        main.liveHandler.sendEmptyMessage(101);
    }

    /** A live platform is picked; a running stream stops first. */
    static void selectLivePlatform(Main main, int viewId) {
        // Any id other than the Facebook and YouTube ids maps to 2; for example,
        // live_platform_other gives 2.
        int platform = viewId == R.id.live_platform_facebook ? 0 : viewId == R.id.live_platform_youtube ? 1 : 2;
        if (main.liveAction == null) {
            return;
        }
        // A running stream is stopped first, under a loading view, and PlatformSwitchStopListener
        // is given the new platform.
        if (main.liveAction.isStreaming()) {
            WFApp.getInstance().showLoading(main, "");
            main.liveAction.stop(new PlatformSwitchStopListener(main, platform));
        } else {
            // When no stream is running, the switch happens at once and the icons update
            // immediately.
            main.liveAction.switchPlatform(platform);
            main.refreshLiveShareIcon();
        }
    }

    // Named listeners of this screen's own.

    /** The device picker's scan: docks and remotes found, each list under its header. */
    final class PickerScan implements BleDockManager.ScanListener {
        @Override
        public void onScanStateChanged(boolean enabled) {
            // The end of a scan refreshes the empty view; found devices refresh it only when there
            // are rows.
            if (!enabled) {
                devicePicker.updateEmptyView();
            }
        }

        @Override
        public void onDevicesFound(List<UpgradeInfo> docks, List<UpgradeInfo> remotes) {
            // A null row leads each non-empty group as its header. For example, 2 docks and 1
            // remote give 5 rows.
            List<UpgradeInfo> rows = new ArrayList<UpgradeInfo>();
            if (!docks.isEmpty()) {
                rows.add(null);
                rows.addAll(docks);
            }
            if (!remotes.isEmpty()) {
                rows.add(null);
                rows.addAll(remotes);
            }
            devicePicker.setDevices(rows);
            if (!rows.isEmpty()) {
                devicePicker.updateEmptyView();
            }
        }
    }

    /**
     * What the dock sends: its update mode (240) starts the firmware update; the gimbal's moves
     * done (1000 pan, 1010 tilt) and readings (1020 pan, 1040 tilt) go to the sweep, and the
     * readings also place a pending move point; its shutter (400) and record (401) buttons.
     */
    final class DockEvents implements BleDockManager.CommandCallback {
        @Override
        public void onCommand(int commandId, byte[] data) {
            switch (commandId) {
                case 240:
                    deviceManager.startDockUpdate(new FirmwareUpdateListener(Main.this));
                    break;
                case 1000:
                    sweepController.onPanDone();
                    break;
                case 1010:
                    sweepController.onTiltDone();
                    break;
                case 1020:
                    sweepController.onPanReading(data);
                    if (pendingPoint != null) {
                        pendingPoint.pan = AngleUtils.parsePan(data);
                        // With a point pending, cmd98 asks for the tilt, which comes back as 1040
                        // and completes the point.
                        deviceManager.getDockConnection().writeCommand(IspCommands.cmd98);
                    }
                    break;
                case 1040:
                    sweepController.onTiltReading(data);
                    if (pendingPoint != null) {
                        pendingPoint.tilt = AngleUtils.parseTilt(data);
                        // The tilt completes the point, so its frame capture is posted to the main
                        // handler.
                        mainHandler.post(new MovePointCaptureTask(Main.this));
                    }
                    break;
                case 400:
                    // The dock's shutter uses source 10, the same as the photo button.
                    takePicture(Main.this, 10);
                    break;
                case 401:
                    if (cameraView.recording) {
                        stopVideo();
                    } else {
                        startRecording(1);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * What the remote sends: its arrow keys (70-78) turn the dock by hand through the shutter
     * (700), its update mode (101) starts the remote's firmware update, key 77 switches the
     * camera, and its shutter (10) and record (20) buttons do what the dock's (400, 401) do.
     */
    final class RemoteEvents implements BleDockManager.CommandCallback {
        @Override
        public void onCommand(int commandId, byte[] data) {
            // 77 is tested before the 70-78 range, so that key switches the camera instead of
            // turning the dock.
            if (commandId == 101) {
                deviceManager.startRemoteUpdate(new FirmwareUpdateListener(Main.this));
            } else if (commandId == 77) {
                switchCamera(Main.this);
                mainHandler.post(new CameraSwitchReportTask(Main.this));
            } else if (commandId >= 70 && commandId <= 78) {
                auxController.setMode(commandId);
            } else if (commandId == 10 || commandId == 20) {
                // 10 and 20 are mapped to 400 and 401 and passed to a new DockEvents, so remote
                // presses take the same paths as the dock's buttons.
                new DockEvents().onCommand(commandId == 10 ? 400 : 401, data);
            }
        }
    }

    /** The settings popup's changes. */
    static final class MenuEvents implements MenuCallback {
        private final Main main;

        MenuEvents(Main main) {
            this.main = main;
        }

        @Override
        public void onFaceModeChanged() {
            // A face mode change takes effect at once only while tracking is on, through a full
            // off-and-on cycle.
            if (main.trackingButton.isSelected()) {
                disableFaceTracking(main);
                enableFaceTracking(main);
            }
        }

        @Override
        public void onCustomSettingClick() {
            main.menuPanel.hide();
            main.refreshFunState();
        }

        /** The stored photo quality and exposure reach the open camera at once. */
        @Override
        public void onPhotoQualityChanged() {
            main.cameraView.setAspectRatio(main.cameraView.getAspectRatio());
        }

        @Override
        public void onExposureChanged() {
            // Exposure uses the same re-apply step as photo quality.
            onPhotoQualityChanged();
        }

        /** Headset audio starts or stops as the stored switch now says. */
        @Override
        public void onBluetoothChanged() {
            if (Preferences.getBluetoothHeadset(main)) {
                BluetoothAudioManager.getInstance().startSco();
            } else {
                BluetoothAudioManager.getInstance().stopSco();
            }
        }
    }
}
