/*
 * Runs the landscape stick camera screen. initViews builds the views, the stick link, the camera
 * listeners, the face overlay controller and the tracker, and wires every button to listener
 * classes that call back into the static helpers near the end. Those listener classes share this
 * screen's state by reading and writing its fields directly, such as modeIndex, flashMode,
 * currentFaceMode, pendingAction and trackerStart. Delayed work goes through handler as Runnable
 * objects kept in fields, so a later call can remove the previous post before adding a new one;
 * timerHandler only drives the one-second record clock. onResume reopens the camera, rebinds the
 * stick listeners and starts the background scan, and onPause undoes this, stopping any running
 * recording first.
 */
package com.torrodor.stick;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.wonderfie.util.ImageHelper;
import com.torrodor.analytics.AnalyticsTracker;
import com.torrodor.analytics.BleScanner;
import com.torrodor.analytics.FeatureConfig;
import com.torrodor.analytics.IntentFactory;
import com.torrodor.ble.BleController;
import com.torrodor.ble.BleDockManager;
import com.torrodor.ble.UpgradeInfo;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.ShutterController;
import com.torrodor.camera.StickFaceSurfaceView;
import com.torrodor.camera.StickFaceView;
import com.torrodor.device.DevicePicker;
import com.torrodor.gesture.GestureListener;
import com.torrodor.lib.CustomActivity;
import com.torrodor.lib.Preferences;
import com.torrodor.overlay.JoystickController;
import com.torrodor.overlay.MenuCallback;
import com.torrodor.overlay.PopupItemFactory;
import com.torrodor.overlay.PopupPanel;
import com.torrodor.recording.VideoRecorder;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.ui.R;
import com.torrodor.util.ProductPrefs;
import com.torrodor.util.SoundPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The selfie-stick camera screen, opened by Connect for the products "Selfie-Stick" and
 * "Stick-Agan". Photo and video (buttons and swipes), timer, flash, camera switch, gallery, the
 * stick's buttons (dock commands 800-813), face tracking with the stick (hardware or software
 * faces, modes 501-504, manual mode), the settings popup and screen, the face target editor and
 * the stick's reconnection. Its listeners are classes of their own beside it.
 */
public class Main extends CustomActivity {
    /** Request code of the settings screen; its result 100 opens the face target editor. */
    static final int REQUEST_SETTING = 1;
    /**
     * This value must equal the code LoadFaceClickListener passes to setResult, which is written
     * there as the literal 100.
     */
    static final int RESULT_LOAD_FACE = 100;

    CameraView cameraView;
    BleController stickDevice;
    BleDockManager deviceManager;
    DevicePicker deviceLink;
    BleScanner bleScanner;
    Handler handler;
    Handler timerHandler;
    /** The one-second record clock. */
    Runnable clockRunnable;
    /**
     * Wall-clock milliseconds that tickRecordClock and toggleRecording subtract from the current
     * time to get the recording length.
     */
    Long startTime = 0L;
    /**
     * Length of the last recording in milliseconds, stored when toggleRecording stops it.
     */
    long elapsedTime;
    /** The camera facing when the recording started (analytics). */
    int hasPendingCapture;
    /** 1 photo, 2 video. */
    int modeIndex = 1;
    /**
     * Countdown length taken from timerOptions; 0 means no timer, which updateTimerIcon shows as
     * the off label.
     */
    int timerSeconds;
    /**
     * Allowed timer values from FeatureConfig; the first entry is both the default and the
     * fallback for a stored value that is no longer offered.
     */
    List<Integer> timerOptions;
    Runnable pendingRunnable;
    /** 0 off, 1 auto, 2 on. */
    int flashMode;
    View flashButton;
    ImageView galleryButton;
    View faceButton;
    View soundButton;
    View autoButton;
    View toolbarContainer;
    ViewGroup faceMenuPanel;
    TextView statusText;
    /**
     * Read from Preferences.getShutterSound at start-up. A true value means muted, which matches
     * playCountdownBeep: it beeps only when that preference is false.
     */
    boolean soundMuted;
    StickFaceView stickFaceView;
    StickFaceSurfaceView faceSurfaceView;
    StickTracker faceTracker;
    ShutterController faceOverlayController;
    DisplayMetrics displayMetrics;
    ImageHelper imageLoader;
    /**
     * Height in pixels derived from 56 dp in initViews.
     */
    int previewHeight;
    long lastScanTime;
    long scanIntervalMs = 1000;
    /** The face detection question, closed when the stick drops. */
    Dialog orientationDialog;
    /** A posted step (the recording start) that a dropped stick cancels. */
    Object pendingAction;
    /**
     * Rotation handed to the joystick in hideControls, so the editor opens turned the same way as
     * the rest of the UI.
     */
    int uiRotation;

    View shutterButton;
    View photoModeButton;
    View videoModeButton;
    View cameraBar;
    View toolbarToggle;
    TextView recordTime;
    View hintPanel;
    RotateLayout joystickLayer;
    JoystickController joystick;
    PopupPanel popupPanel;
    RelativeLayout popupHost;
    StickMenuCallback menu;
    SoundPlayer soundPlayer;
    /**
     * A second ShutterController from another package. It is fully qualified because the simple
     * name already refers to the imported camera class used for faceOverlayController.
     */
    com.torrodor.capture.ShutterController shutterSound;
    GestureDetector gestureDetector;
    Dialog bluetoothDialog;
    ScanCallback scanCallback;
    /** The face mode on (501-504), or 0. */
    int currentFaceMode;
    /**
     * The pending StickTrackerStarter, or null. A non-null value also counts as tracking in
     * toggleFaceTracking.
     */
    Runnable trackerStart;
    /**
     * Kept so that the next showHint can remove the earlier timeout before posting a new one.
     */
    Runnable hintTimeout;
    /**
     * Kept so that the next showFaceMenuTimed can remove the earlier timeout before posting a new
     * one.
     */
    Runnable menuTimeout;
    /**
     * Toolbar visibility saved by hideControls and restored by showControls. It starts true, so
     * the toolbar shows if nothing was saved.
     */
    boolean toolbarWasVisible = true;

    @Override
    protected void initViews() {
        // The screen is locked to landscape before the layout is inflated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.stick_main);
        displayMetrics = getResources().getDisplayMetrics();
        // Two handlers on the creating thread. handler carries the posted UI steps and
        // timerHandler only the record clock, so either can be cleared without touching the other.
        handler = new Handler();
        timerHandler = new Handler();
        imageLoader = new ImageHelper();
        // Converts 56 dp to pixels with the display density; for example, density 2.0 gives 112
        // px, and 1.5 gives 84 px.
        previewHeight = (int) (56 * displayMetrics.density);

        cameraView = (CameraView) findViewById(R.id.stick_camera_view);
        stickFaceView = (StickFaceView) findViewById(R.id.stick_face_view);
        faceSurfaceView = (StickFaceSurfaceView) findViewById(R.id.stick_face_surface);
        statusText = (TextView) findViewById(R.id.stick_status_text);
        recordTime = (TextView) findViewById(R.id.stick_record_time);
        hintPanel = findViewById(R.id.stick_hint_panel);
        toolbarContainer = findViewById(R.id.stick_toolbar);
        toolbarToggle = findViewById(R.id.toolbar_toggle);
        cameraBar = findViewById(R.id.stick_camera_bar);
        faceMenuPanel = (ViewGroup) findViewById(R.id.stick_face_menu);
        flashButton = findViewById(R.id.flash_button);
        galleryButton = (ImageView) findViewById(R.id.gallery_button);
        faceButton = findViewById(R.id.faceTrackButton);
        soundButton = findViewById(R.id.stick_sound_button);
        autoButton = findViewById(R.id.stick_video_face_button);
        shutterButton = findViewById(R.id.shutterButton);
        photoModeButton = findViewById(R.id.photoModeButton);
        videoModeButton = findViewById(R.id.videoModeButton);
        popupHost = (RelativeLayout) findViewById(R.id.stick_popup_host);
        joystickLayer = (RotateLayout) findViewById(R.id.stick_joystick);

        // The stick.
        deviceManager = new BleDockManager(this);
        deviceManager.initBluetooth();
        stickDevice = deviceManager.getDockConnection();
        // One ScanCallback serves both the background BleScanner and the picker's scan, through
        // its two listener interfaces.
        scanCallback = new ScanCallback(this);
        deviceLink = new DevicePicker(this, (ViewGroup) findViewById(R.id.stick_device_picker), deviceManager);
        deviceLink.setListener(new DevicePickerListener(this));
        bleScanner = new BleScanner(this, ProductPrefs.getChoiceProduct(this));
        bleScanner.setListener(scanCallback);

        // The camera and its faces.
        cameraView.setFaceStateListener(new CameraCaptureListener(this));
        cameraView.setPreviewStateListener(new PreviewFaceModeListener(this));
        cameraView.setFaceDetectionListener(new DetectedFacesListener(this));
        cameraView.setFacesListener(new PreviewFacesListener(this));
        cameraView.setRectsListener(new FaceRectsListener(this));
        cameraView.setSizeListener(new PreviewSizeListener(this));
        // The overlay controller draws on both face views. StickTracker below takes it as an
        // argument, so it must be built first.
        faceOverlayController = new ShutterController(deviceManager, cameraView, stickFaceView, faceSurfaceView);
        faceOverlayController.setListener(new FaceModeListener(this));
        faceTracker = new StickTracker(this, deviceManager, cameraView, faceOverlayController);
        faceTracker.setLifecycles(new HardwareAutoShotReporter(this), new SoftwareAutoShotReporter(this));
        // Auto captures from the tracker are posted to handler as PictureTaker runs, instead of
        // running inside the tracker's callback.
        faceTracker.setCapture(() -> handler.post(new PictureTaker(this)));
        soundPlayer = new SoundPlayer(this);
        // Sound id 2 is the one that playCountdownBeep plays.
        soundPlayer.loadSound(2, R.raw.shutter_beep);
        shutterSound = new com.torrodor.capture.ShutterController(this, soundPlayer, cameraView);
        soundMuted = Preferences.getShutterSound(this);

        // Buttons.
        View.OnClickListener toolbar = new ToolbarClickListener(this);
        // All toolbar buttons share one ToolbarClickListener instance; the camera bar buttons
        // below share one CameraBarClickListener in the same way.
        for (int id : new int[] {R.id.shutter_button, R.id.switch_camera_button, R.id.timer_button, R.id.mode_button,
                R.id.flash_button, R.id.gallery_button, R.id.toolbar_toggle}) {
            findViewById(id).setOnClickListener(toolbar);
        }
        View.OnClickListener camera = new CameraBarClickListener(this);
        for (int id : new int[] {R.id.faceTrackButton, R.id.shutterButton, R.id.photoModeButton, R.id.switchCameraButton,
                R.id.videoModeButton}) {
            findViewById(id).setOnClickListener(camera);
        }
        autoButton.setOnClickListener(new VideoFaceTrackingClickListener(this));
        // The choice of face tracking during video is restored from preferences;
        // toggleVideoFaceTracking keeps the button and the preference in step afterwards.
        autoButton.setSelected(Preferences.getIsChoiceVideoFaceTracking(this));
        menu = new StickMenuCallback(this);
        // The button is lit when the sound is on, since a true soundMuted means muted.
        soundButton.setSelected(!soundMuted);
        soundButton.setOnClickListener(v -> {
            // Flips the stored preference first, then lets the menu callback update the screen
            // from the new value.
            Preferences.setShutterSound(this, !Preferences.getShutterSound(this));
            menu.onShutterSoundChanged();
        });
        findViewById(R.id.stick_menu_button).setOnClickListener(v -> showMenu());
        findViewById(R.id.stick_settings_button).setOnClickListener(
                v -> startActivityForResult(new Intent(this, Setting.class), REQUEST_SETTING));
        findViewById(R.id.stick_device_button).setOnClickListener(v -> showDevicePicker());

        // The settings popup and the face target editor.
        MenuBridge bridge = new MenuBridge(this);
        popupPanel = new PopupPanel(this, popupHost, null);
        popupPanel.setListener(bridge);
        joystick = new JoystickController(joystickLayer, true);
        // Confirming or cancelling the face target editor returns to the camera controls.
        joystick.setListener(new FaceTargetJoystickListener(this));

        // Swipes and the long press on the preview.
        GestureListener gestures = new GestureListener();
        gestures.setCallback(new PreviewGestureCallback(this));
        gestureDetector = new GestureDetector(this, gestures);
        // The layer takes the whole gesture (PreviewGestureCallback answers false to the down event).
        findViewById(R.id.stick_touch_layer).setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            return true;
        });

        // get(0) is read both as the default and as the fallback, so timerOptions must not be
        // empty.
        timerOptions = FeatureConfig.getStickTimerSec();
        timerSeconds = Preferences.getTimerSecNew(this, timerOptions.get(0));
        // A stored value that is not offered is replaced; for example, a stored 7 with options [0,
        // 3, 10] becomes 0.
        if (!timerOptions.contains(timerSeconds)) {
            timerSeconds = timerOptions.get(0);
        }
        // The icons are updated only after timerSeconds, flashMode and modeIndex hold their start
        // values.
        updateTimerIcon();
        updateFlashIcon();
        updateModeButtons();
        // Kept as a single object, so that removeCallbacks in toggleRecording finds the clock that
        // was posted.
        clockRunnable = this::tickRecordClock;
        // Bound here at creation and again on every resume with fresh listener objects.
        bindDeviceListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is released in onPause and opened again here.
        cameraView.openCamera();
        bindDeviceListeners();
        // The shutter sound may have been changed in Settings.
        menu.onShutterSoundChanged();
        // The scanner reports a switched-off adapter, which brings up the Bluetooth prompt.
        startBleScan();
    }

    @Override
    protected void onPause() {
        stopBleScan();
        stopDeviceScan();
        // A running recording is stopped through toggleRecording, so the clock and the mode
        // buttons are reset before the camera is released.
        if (cameraView.recording) {
            toggleRecording();
        }
        // Tracking stops before the camera is released, so the tracker does not keep working on a
        // closed camera.
        stopStickTracking();
        cameraView.releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending post, including the hint, menu and tracker timeouts,
        // so none of them runs after destruction.
        handler.removeCallbacksAndMessages(null);
        timerHandler.removeCallbacksAndMessages(null);
        faceTracker.stop();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must match; any other result from the settings screen leaves the controls as
        // they are.
        if (requestCode == REQUEST_SETTING && resultCode == RESULT_LOAD_FACE) {
            // Hiding the controls also opens the joystick editor.
            hideControls();
        }
    }

    // ---- The stick ----

    /** The stick's commands go to DockCommandHandler, its link changes to DockStateListener. */
    void bindDeviceListeners() {
        deviceManager.setDockCallback(new DockCommandHandler(this));
        deviceManager.setDockStateListener(new DockStateListener(this));
    }

    /** The background scan: nearby sticks for the picker, and the Bluetooth state. */
    void startBleScan() {
        bleScanner.start();
    }

    void stopBleScan() {
        bleScanner.stop();
    }

    /** The picker's scan, which lists the sticks found (and the linked one). */
    void startDeviceScan() {
        // Nothing is scanned while Bluetooth is not ready; the picker is left as it is.
        if (!deviceManager.isBluetoothReady()) {
            return;
        }
        if (deviceLink.isShowing()) {
            // The empty view is hidden while results may still arrive; ScanCallback updates it
            // again when the scan stops or a dock list comes in.
            deviceLink.hideEmptyView();
        }
        deviceManager.startScan(scanCallback);
    }

    void stopDeviceScan() {
        deviceManager.stopScan();
    }

    void showDevicePicker() {
        deviceLink.show();
        startDeviceScan();
    }

    /** Asks to turn Bluetooth on; BluetoothPromptListener does it and scans. */
    void showBluetoothPrompt() {
        // Never stacks a second prompt on top of one that is showing, and never shows one on an
        // activity that is finishing.
        if (isFinishing() || (bluetoothDialog != null && bluetoothDialog.isShowing())) {
            return;
        }
        // One listener answers both buttons.
        BluetoothPromptListener answer = new BluetoothPromptListener(this);
        bluetoothDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.stick_bluetooth_off)
                .setPositiveButton(R.string.stick_yes, answer)
                .setNegativeButton(R.string.stick_no, answer)
                .show();
    }

    // ---- Controls ----

    /** Shows the camera controls again (and closes the face target editor). */
    void showControls() {
        // The editor is closed only when its layer is visible.
        if (joystickLayer.getVisibility() == View.VISIBLE) {
            joystick.hide();
        }
        // The controls are restored only when the bar is hidden, so a repeated call does not apply
        // the saved toolbar state again.
        if (cameraBar.getVisibility() != View.VISIBLE) {
            cameraBar.setVisibility(View.VISIBLE);
            toolbarToggle.setVisibility(View.VISIBLE);
            toolbarContainer.setVisibility(toolbarWasVisible ? View.VISIBLE : View.GONE);
        }
    }

    /** Hides the camera controls for the face target editor (the joystick), which it opens. */
    void hideControls() {
        // The toolbar state is saved only while the bar is visible; a second call while it is
        // hidden would otherwise record GONE and lose the real state.
        if (cameraBar.getVisibility() == View.VISIBLE) {
            toolbarWasVisible = toolbarContainer.getVisibility() == View.VISIBLE;
        }
        cameraBar.setVisibility(View.GONE);
        toolbarToggle.setVisibility(View.GONE);
        toolbarContainer.setVisibility(View.GONE);
        faceMenuPanel.setVisibility(View.GONE);
        // The rotation is set before the joystick is shown, so it appears turned the right way.
        joystick.setRotation(uiRotation);
        joystick.show();
    }

    /** Back to the plain camera: tracking, face mode, face menu, hint and faces cleared. */
    void resetUi() {
        // currentFaceMode and the tracker mode are both set to 0, so markFaceMenu and the tracker
        // stay in agreement.
        stopStickTracking();
        faceOverlayController.clearStack();
        currentFaceMode = 0;
        faceTracker.setMode(0);
        // Removing the menu views makes the next showFaceMenu inflate a fresh menu.
        faceMenuPanel.removeAllViews();
        faceMenuPanel.setVisibility(View.GONE);
        faceButton.setSelected(false);
        hintPanel.setVisibility(View.GONE);
        stickFaceView.clear();
        faceSurfaceView.clear();
    }

    void showMenu() {
        // The items are rebuilt on every open, each time with a new MenuBridge.
        popupPanel.replaceItems(new PopupItemFactory(null).buildItems(this, popupHost, new MenuBridge(this)));
        popupPanel.show();
    }

    /** A hint in the middle of the screen for three seconds. */
    void showHint(String title, String msg, int drawableId) {
        ((TextView) findViewById(R.id.stick_hint_title)).setText(title);
        ((TextView) findViewById(R.id.stick_hint_message)).setText(msg);
        ((ImageView) findViewById(R.id.stick_hint_image)).setImageResource(drawableId);
        hintPanel.setVisibility(View.VISIBLE);
        // Removing the previous timeout restarts the three seconds; for example, a hint at 0 s and
        // another at 2 s keep the panel visible until 5 s.
        if (hintTimeout != null) {
            handler.removeCallbacks(hintTimeout);
        }
        hintTimeout = new HintTimeout(this);
        handler.postDelayed(hintTimeout, 3000);
    }

    void updateTimerIcon() {
        View timer = findViewById(R.id.timer_button);
        // Lit for any positive timer; for example, 3 shows the seconds string and 0 shows the off
        // string.
        timer.setSelected(timerSeconds > 0);
        setLabel(timer, timerSeconds > 0 ? getString(R.string.stick_timer_seconds, timerSeconds)
                : getString(R.string.stick_timer_off));
    }

    /** The flash button's colour (its background level) and word show the mode. */
    void updateFlashIcon() {
        // The drawable level equals flashMode (0, 1 or 2). Any value other than 1 or 2 gets the
        // off label.
        flashButton.getBackground().setLevel(flashMode);
        setLabel(flashButton, getString(flashMode == 1 ? R.string.stick_flash_auto
                : flashMode == 2 ? R.string.stick_flash_on : R.string.stick_flash_off));
    }

    /** The placeholder buttons carry their state in words too. */
    private static void setLabel(View button, String text) {
        // Views that are not TextViews show their state only through selection or drawable level.
        if (button instanceof TextView) {
            ((TextView) button).setText(text);
        }
    }

    void updateModeButtons() {
        photoModeButton.setSelected(modeIndex == 1);
        videoModeButton.setSelected(modeIndex == 2);
        // Level 2 while recording, 1 in video mode and 0 in photo mode; recording takes precedence
        // over the mode.
        shutterButton.getBackground().setLevel(cameraView.recording ? 2 : modeIndex == 2 ? 1 : 0);
    }

    private void tickRecordClock() {
        // For example, 125000 ms since the start gives 125 s, shown as 02:05. Minutes are not
        // capped at 59, so one hour reads 60:00.
        long seconds = (System.currentTimeMillis() - startTime) / 1000;
        // Locale.US keeps the digits ASCII whatever the device language.
        recordTime.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
        // Reposts itself every second until toggleRecording removes clockRunnable. Each delay
        // starts after the work is done, so small delays add up.
        timerHandler.postDelayed(clockRunnable, 1000);
    }

    // ---- Face tracking ----

    boolean isTracking() {
        // The null check covers calls made before initViews has built the tracker.
        return faceTracker != null && faceTracker.isRunning();
    }

    /** Turns tracking on: the face button lit, the stick follows the faces (StickTrackerStarter, shortly). */
    void startFaceTracking() {
        faceButton.setSelected(true);
        // An earlier pending start is removed, so rapid calls start the tracker only once, 300 ms
        // after the last call.
        if (trackerStart != null) {
            handler.removeCallbacks(trackerStart);
        }
        trackerStart = new StickTrackerStarter(this);
        handler.postDelayed(trackerStart, 300);
    }

    void stopFaceTracking() {
        // Unlike stopStickTracking alone, this also clears the overlay stack and sets the face
        // mode back to 0.
        stopStickTracking();
        faceOverlayController.clearStack();
        currentFaceMode = 0;
        faceTracker.setMode(0);
    }

    /** The stick stops following; the face mode flags are cleared. */
    void stopStickTracking() {
        // trackerStart is nulled so that toggleFaceTracking no longer treats a cancelled start as
        // tracking.
        if (trackerStart != null) {
            handler.removeCallbacks(trackerStart);
            trackerStart = null;
        }
        if (faceTracker != null) {
            faceTracker.stop();
        }
        if (faceOverlayController != null) {
            faceOverlayController.clearStates();
        }
    }

    /** Software face detection, drawn on the face surface. */
    void showFaceSurface() {
        // The hardware face view is cleared before it is hidden, so no stale rectangles appear
        // when it comes back.
        stickFaceView.clear();
        stickFaceView.setVisibility(View.GONE);
        faceSurfaceView.setVisibility(View.VISIBLE);
        cameraView.setSoftwareDetection(true);
    }

    /** The face modes; each starts its mode through the shutter controller (FaceModeListener hears it). */
    void showFaceMenu() {
        // The menu is inflated once; later calls reuse its buttons until resetUi or
        // toggleFaceTracking removes them.
        if (faceMenuPanel.getChildCount() == 0) {
            LayoutInflater.from(this).inflate(R.layout.stick_face_menu, faceMenuPanel, true);
            faceMenuPanel.findViewById(R.id.stick_face_single).setOnClickListener(v -> faceOverlayController.activateOne());
            faceMenuPanel.findViewById(R.id.stick_face_couple).setOnClickListener(v -> faceOverlayController.activateTwo());
            faceMenuPanel.findViewById(R.id.stick_face_auto).setOnClickListener(v -> faceOverlayController.activateThree());
            faceMenuPanel.findViewById(R.id.stick_face_tracking).setOnClickListener(v -> faceOverlayController.activateFour());
        }
        // The buttons are marked before the menu is shown, so the lit button matches
        // currentFaceMode from the start.
        markFaceMenu();
        faceMenuPanel.setVisibility(View.VISIBLE);
    }

    /** The face menu closes by itself after five seconds (FaceMenuTimeout). */
    void showFaceMenuTimed() {
        // Removing the previous timeout restarts the five seconds on every call.
        if (menuTimeout != null) {
            handler.removeCallbacks(menuTimeout);
        }
        menuTimeout = new FaceMenuTimeout(this);
        handler.postDelayed(menuTimeout, 5000);
    }

    private void markFaceMenu() {
        // Button i is lit when currentFaceMode is 501 + i, so the order of this array fixes which
        // id stands for which mode.
        int[] ids = {R.id.stick_face_single, R.id.stick_face_couple, R.id.stick_face_auto, R.id.stick_face_tracking};
        for (int i = 0; i < ids.length; i++) {
            View button = faceMenuPanel.findViewById(ids[i]);
            // For example, mode 503 lights only stick_face_auto, and 0 lights none. The null check
            // covers a menu that has not been inflated yet.
            if (button != null) {
                button.setSelected(currentFaceMode == 501 + i);
            }
        }
    }

    // ---- Capture ----

    /** Stops a recording, or starts one (startRecording). */
    void toggleRecording() {
        if (cameraView.recording) {
            // The clock is removed first, so no tick can write the text after it is hidden.
            timerHandler.removeCallbacks(clockRunnable);
            elapsedTime = System.currentTimeMillis() - startTime;
            cameraView.stopRecording();
            recordTime.setVisibility(View.GONE);
            // Re-enables the mode buttons that showRecordingStarted locked.
            photoModeButton.setEnabled(true);
            videoModeButton.setEnabled(true);
            updateModeButtons();
        } else {
            // Starting takes the same static path as the toolbar shutter and the stick.
            startRecording(this);
        }
    }

    private void switchCamera() {
        cameraView.switchCamera();
    }

    private void toggleMode() {
        // Flips between 1 and 2; any other value becomes 1.
        modeIndex = modeIndex == 1 ? 2 : 1;
        updateModeButtons();
    }

    private void openGallery() {
        try {
            // A missing gallery app is only logged, and the album event is tracked either way.
            startActivity(IntentFactory.createPhotoIntent(this));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        AnalyticsTracker.trackAlbum(stickDevice);
    }

    // ---- The helpers its listener classes call ----

    /** Cancels the posted step a dropped stick leaves behind. */
    static void cancelPendingAction(Main main) {
        // Only a Runnable can be removed from handler. pendingAction is cleared in every case, so
        // a later cancel does nothing.
        if (main.pendingAction instanceof Runnable) {
            main.handler.removeCallbacks((Runnable) main.pendingAction);
        }
        main.pendingAction = null;
    }

    /** Manual mode ended (a picture was taken): its hint goes; the face mode resumes by itself. */
    static void hideManualModeHint(Main main) {
        main.hintPanel.setVisibility(View.GONE);
    }

    /** Before a picture: the shutter sound (unless muted) and a last focus. */
    static void prepareCapture(Main main) {
        main.shutterSound.startCapture(1);
    }

    /** The camera finds no faces itself: asks whether to use software face detection. */
    static void askSoftwareFaceDetection(Main main) {
        // A choice that was stored earlier skips the question, and the face button is simply
        // enabled.
        if (CameraView.isFaceModeChosen(main)) {
            main.handler.post(new FaceButtonEnabler(main));
            return;
        }
        // Yes starts software detection. No stores the choice, so the question is not asked again,
        // and enables the face button.
        main.orientationDialog = new AlertDialog.Builder(main)
                .setMessage(R.string.stick_software_face_question)
                .setPositiveButton(R.string.stick_yes, (d, which) -> main.handler.post(new SoftwareFaceStarter(main)))
                .setNegativeButton(R.string.stick_no, (d, which) -> {
                    CameraView.setFaceModeChosen(main, true);
                    main.handler.post(new FaceButtonEnabler(main));
                })
                .show();
    }

    /** No face detection at all: face tracking is off. */
    static void disableFaceTracking(Main main) {
        // Tracking stops before the button is disabled, so no tracker or pending start outlives a
        // button that can no longer be pressed.
        main.stopFaceTracking();
        main.faceButton.setEnabled(false);
        main.faceButton.setSelected(false);
    }

    /** The camera's own face detection, drawn on the face view. */
    static void useCameraFaceDetection(Main main) {
        // The reverse of showFaceSurface: detection goes back to the camera, and the surface is
        // cleared before it is hidden.
        main.cameraView.setSoftwareDetection(false);
        main.faceSurfaceView.clear();
        main.faceSurfaceView.setVisibility(View.GONE);
        main.stickFaceView.setVisibility(View.VISIBLE);
    }

    /** Face tracking can be used: the face button is on and the overlays start empty. */
    static void enableFaceButton(Main main) {
        main.faceButton.setEnabled(true);
        main.stickFaceView.clear();
        main.faceSurfaceView.clear();
    }

    /** The flash button of the front camera (which has no flash) is hidden. */
    static void hideFlashButton(View view) {
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the buttons beside
        // it do not move.
        view.setVisibility(View.INVISIBLE);
    }

    /** A face mode turned on or off: the stick's tracking follows it and the face menu shows it. */
    static void applyFaceMode(Main main, int faceMode, boolean on) {
        // Turning a mode on replaces any other mode and starts tracking only if it is not already
        // running; for example, turning 502 on while 501 is active just switches the mode.
        if (on) {
            main.currentFaceMode = faceMode;
            main.faceTracker.setMode(faceMode);
            if (!main.isTracking()) {
                main.startFaceTracking();
            }
        } else if (main.currentFaceMode == faceMode) {
            main.currentFaceMode = 0;
            main.faceTracker.setMode(0);
        }
        main.markFaceMenu();
    }

    /** A countdown second: a beep (unless muted). */
    static void playCountdownBeep(Main main, TextView text, int seconds) {
        // Each positive second beeps, so for 3, 2, 1 and 0 only the last one is silent.
        if (seconds > 0 && !Preferences.getShutterSound(main)) {
            main.soundPlayer.playSound(2);
        }
    }

    /** A video was saved: its first frame becomes the gallery thumbnail (GalleryThumbnailSetter). */
    static void showVideoThumbnail(final Main main, String folder, String file, long ms) {
        // The path is read once, on the calling thread, before the polling starts.
        final String path = VideoRecorder.firstFramePath;
        new Thread(() -> {
            Bitmap frame = null;
            // The recorder writes the first frame on a thread of its own.
            for (int i = 0; i < 40 && path != null && frame == null; i++) {
                frame = BitmapFactory.decodeFile(path);
                if (frame == null) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // An interrupt ends the polling without a thumbnail.
                        return;
                    }
                }
            }
            if (frame != null) {
                // Views may only be changed on the UI thread, so the bitmap is handed over through
                // runOnUiThread.
                main.runOnUiThread(new GalleryThumbnailSetter(main, frame));
            }
        }).start();
    }

    /** Zoom in: a click is a big step, each repeat while held a small one. */
    static void zoomIn(Main main, boolean click) {
        // Passes a step of 5 for a click and 1 for each repeat; zoomOut passes the same steps
        // negated.
        main.cameraView.zoom(click ? 5 : 1);
    }

    static void zoomOut(Main main, boolean click) {
        main.cameraView.zoom(click ? -5 : -1);
    }

    /** Saves a picture (or a grabbed frame) on a thread of its own (PictureSaver). */
    static void savePicture(Main main, byte[] data, boolean show) {
        // Each save runs on its own new thread, so several saves can run at the same time.
        new Thread(new PictureSaver(main, data, show)).start();
    }

    /** The picture with the timer: a countdown on screen (CountdownTextListener), then the picture. */
    static void startCountdown(Main main) {
        // The delay is set before the countdown starts, so it uses the current timerSeconds.
        main.faceOverlayController.setDelay(main.timerSeconds);
        main.faceOverlayController.startCountdown(new CountdownTextListener(main));
    }

    /** The face menu's time is up: it closes (the face mode stays). */
    static void hideFaceMenu(Main main) {
        main.faceMenuPanel.setVisibility(View.GONE);
    }

    /** The recording starts: the shutter turns to stop, the clock shows, the mode is locked. */
    static void showRecordingStarted(Main main) {
        // The start has run, so a dropped stick no longer has anything to cancel.
        main.pendingAction = null;
        main.recordTime.setText("00:00");
        main.recordTime.setVisibility(View.VISIBLE);
        main.photoModeButton.setEnabled(false);
        main.videoModeButton.setEnabled(false);
        // Level 2 is the same value updateModeButtons uses while recording.
        main.shutterButton.getBackground().setLevel(2);
    }

    /** The hint's time is up. */
    static void hideHint(Main main) {
        main.hintPanel.setVisibility(View.GONE);
    }

    /** Face tracking while recording, on or off (kept as a setting). */
    static void toggleVideoFaceTracking(Main main) {
        // The button's selection is the source of truth; the preference copies it, and
        // startRecording reads the preference.
        boolean on = !main.autoButton.isSelected();
        main.autoButton.setSelected(on);
        Preferences.setIsChoiceVideoFaceTracking(main, on);
    }

    /** The toolbar's shutter: a photo, or the recording started or stopped. */
    static void pressShutter(Main main) {
        // A running recording is stopped whatever the mode; otherwise photo mode takes a photo and
        // video mode starts a recording.
        if (main.cameraView.recording) {
            main.toggleRecording();
        } else if (main.modeIndex == 1) {
            takePhoto(main);
        } else {
            startRecording(main);
        }
    }

    /** The next timer value (TimerCycler). */
    static void nextTimer(Main main) {
        main.handler.post(new TimerCycler(main));
    }

    /** Photo or video, from the toolbar. */
    static void toggleModeIfIdle(Main main) {
        // The mode cannot change during a recording, just as the mode buttons are disabled then.
        if (!main.cameraView.recording) {
            toggleMode(main);
        }
    }

    /** The next flash mode: off, auto, on; reported by FlashModeReporter. */
    static void nextFlashMode(Main main) {
        // Cycles 0, 1, 2 and back to 0; for example, 2 + 1 = 3, and 3 % 3 = 0.
        main.flashMode = (main.flashMode + 1) % 3;
        main.cameraView.setFlashMode(main.flashMode);
        main.updateFlashIcon();
        // Posted after the change, so FlashModeReporter reads the new mode.
        main.handler.post(new FlashModeReporter(main));
    }

    static void openGallery(Main main) {
        main.openGallery();
    }

    /** One photo, with the timer (TimedPhotoTaker). */
    static void takePhoto(Main main) {
        main.handler.post(new TimedPhotoTaker(main));
    }

    static void toggleMode(Main main) {
        main.toggleMode();
    }

    static void switchCamera(Main main) {
        main.switchCamera();
    }

    /** A picture while recording: the next preview frame (DirectPictureTaker). */
    static void takePictureWhileRecording(Main main) {
        main.handler.post(new DirectPictureTaker(main));
    }

    /** A picture from the stick's button, at once (PictureTaker). */
    static void takePictureNow(Main main) {
        main.handler.post(new PictureTaker(main));
    }

    /** The camera facing, 0 back or 1 front, for the analytics. */
    static int getCameraFacing(Main main) {
        return main.cameraView.getCameraFacing();
    }

    /** Starts a recording (RecordingStarter), with face tracking after it when that is chosen (FaceTrackingStarter). */
    static void startRecording(Main main) {
        // A second start during a recording is ignored.
        if (main.cameraView.recording) {
            return;
        }
        // Switches to video mode first, so the mode buttons show video while the start is pending.
        if (main.modeIndex != 2) {
            main.toggleMode();
        }
        RecordingStarter start = new RecordingStarter(main);
        // Stored so that cancelPendingAction can remove the start if the stick drops before it
        // runs; showRecordingStarted clears it once it has run.
        main.pendingAction = start;
        main.handler.post(start);
        if (Preferences.getIsChoiceVideoFaceTracking(main)) {
            // Tracking is posted 1 s after the start. This delayed post is not stored, so
            // cancelPendingAction does not remove it.
            main.handler.postDelayed(new FaceTrackingStarter(main), 1000);
        }
    }

    /** The face button lit and the face menu open, before tracking starts. */
    static void selectFaceButton(Main main) {
        main.faceButton.setSelected(true);
        main.showFaceMenu();
        main.showFaceMenuTimed();
    }

    /** Face tracking on or off. */
    static void toggleFaceTracking(Main main) {
        // A pending start counts as on, so a second tap within 300 ms cancels it instead of
        // posting another.
        if (main.isTracking() || main.trackerStart != null) {
            main.stopFaceTracking();
            // Removing the menu views makes the next open inflate the menu again.
            main.faceMenuPanel.removeAllViews();
            main.faceMenuPanel.setVisibility(View.GONE);
            main.faceButton.setSelected(false);
        } else {
            main.showFaceMenu();
            main.showFaceMenuTimed();
            main.startFaceTracking();
        }
    }

    /** The other camera (toolbar button and the stick's mode button). */
    static void switchToOtherCamera(Main main) {
        main.switchCamera();
    }

    /**
     * The settings popup speaks PopupItemFactory's names; StickMenuCallback holds the screen's answers under
     * the stick screen's names. The popup's custom face row closes the popup and opens the editor.
     */
    static final class MenuBridge implements MenuCallback, PopupPanel.PanelListener {
        private final Main main;

        MenuBridge(Main main) {
            this.main = main;
        }

        @Override
        public void onFaceModeChanged() {
            main.menu.onFaceTrackingSelected();
        }

        @Override
        public void onSoundChanged() {
            main.menu.onShutterSoundChanged();
        }

        @Override
        public void onCustomSettingsClick() {
            // The popup is hidden before the menu callback runs.
            main.popupPanel.hide();
            main.menu.onPanelDismissed();
        }

        @Override
        public void onShow() {
            main.menu.onMenuOpened();
        }

        @Override
        public void onHide() {
            main.menu.onMenuClosed();
        }
    }

    /** The two scans: the background scanner (sticks nearby, Bluetooth off) and the picker's. */
    static final class ScanCallback implements BleScanner.BleScanListener, BleDockManager.ScanListener {
        private final Main main;

        ScanCallback(Main main) {
            this.main = main;
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onDevicesFound(Map<String, BluetoothDevice> primaryDeviceList,
                Map<String, BluetoothDevice> secondaryDeviceList) {
            // Results are ignored while the picker is closed, and only the primary list is passed
            // on.
            if (main.deviceLink.isShowing()) {
                main.deviceLink.updateDevices(primaryDeviceList, null);
            }
        }

        @Override
        public void onError(boolean openEnabled, boolean resume) {
            // Only an error that asks for Bluetooth to be turned on brings up the prompt.
            if (openEnabled) {
                main.showBluetoothPrompt();
            }
        }

        @Override
        public void onScanStateChanged(boolean enabled) {
            // A scan that stops while the picker is open shows the picker's empty state.
            if (!enabled && main.deviceLink.isShowing()) {
                main.deviceLink.updateEmptyView();
            }
        }

        @Override
        public void onDevicesFound(List<UpgradeInfo> dockList, List<UpgradeInfo> remoteList) {
            if (!main.deviceLink.isShowing()) {
                return;
            }
            List<UpgradeInfo> rows = new ArrayList<UpgradeInfo>();
            List<UpgradeInfo> docks = new ArrayList<UpgradeInfo>(dockList);
            // Only dockList fills the rows, headed by a null entry; for example, two docks give
            // [null, dock1, dock2], and no docks give an empty list.
            if (!docks.isEmpty()) {
                rows.add(null);
                rows.addAll(docks);
            }
            main.deviceLink.setDevices(rows);
            // Runs after setDevices, so the empty view is judged on the new rows.
            main.deviceLink.updateEmptyView();
        }
    }
}
