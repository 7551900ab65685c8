/*
 * Turns a tracked focus rectangle into dock movement: setFocusRect gets x and y offsets of the
 * focus rect against the preview rect, then either counts the target as reached and stops the dock
 * through resetFocus, or sends a direction code with the offsets through reportState. reportState
 * and resetFocus share lastTime, lastCode and the other last-sent values, which give both a 60 ms
 * throttle and let reportState drop repeats. computeDisplayRect has to run first, since
 * setFocusRect reads previewRect. In mode 1 a countdown overlay, made by createController, is
 * shown when the target first becomes centred and hidden when it leaves.
 */
package com.torrodor.camare;

import android.content.Context;
import android.graphics.RectF;
import android.widget.TextView;

import com.torrodor.ble.BleDockManager;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.CountdownOverlay;
import com.torrodor.camera.focus.FocusKeyMapper;
import com.torrodor.camera.focus.PreviewConfig;
import com.torrodor.camera.focus.RectUtils;
import com.torrodor.capture.ShutterController;
import com.torrodor.lib.Preferences;
import com.torrodor.util.ProductTypes;

public final class FocusController {

    private BleDockManager cameraController;
    private TextView textView;
    private CameraView cameraView;
    private boolean frontCamera = false;
    private int viewWidth;
    private int viewHeight;
    private PreviewConfig cameraInfo;
    public RectF previewRect;
    private Context context;
    private RectF focusRect;
    private ShutterController callback;
    /**
     * Only the value 1 is checked here, where it enables showing and hiding the countdown overlay
     * in setFocusRect.
     */
    private int mode;
    private boolean focused;
    private boolean forceFallback = false;
    /**
     * Arms a single overlay show per centred stretch; it is set back to true each time the target
     * leaves the centre.
     */
    private boolean firstTime = true;
    /**
     * Last offsets, code and focus state, which reportState compares against to skip repeats; the
     * centred branch zeroes them.
     */
    private int lastX;
    private int lastY;
    private byte lastCode;
    private boolean lastFocused;
    /**
     * Time in milliseconds of the last command or stop, which both reportState and resetFocus use
     * for their 60 ms throttle.
     */
    private long lastTime = 0;
    private int rotation;
    private CountdownOverlay overlay;
    /**
     * Stays 0 until updateThreshold runs with custom speed on; it is passed to computeOffsets.
     */
    private float threshold;

    /**
     * Picked by updateThreshold for tracking speed values 0, 1 and 2.
     */
    private static float thresholdSmall = 0.05f;
    private static float thresholdMedium = 0.1f;
    private static float thresholdLarge = 0.2f;

    public FocusController(Context context, BleDockManager controller, boolean frontCamera, int width, int height,
            PreviewConfig info, CameraView cameraView) {
        super();
        this.cameraController = controller;
        this.frontCamera = frontCamera;
        this.viewWidth = width;
        this.viewHeight = height;
        this.cameraInfo = info;
        this.context = context;
        this.cameraView = cameraView;
    }

    /**
     * Sends only when the code, offsets or focus state differ from the last call, and at most once
     * per 60 ms. The new values are recorded even when the send is throttled; for example, a send
     * at 0 ms and a change at 30 ms leave that change unsent until something changes again.
     */
    private void reportState(byte c, int x, int y) {
        if (lastX != x || lastY != y || lastCode != c || lastFocused != focused) {
            // Any reported change means the target is off target, so focused is cleared before it
            // is copied into lastFocused.
            focused = false;
            if (System.currentTimeMillis() - lastTime >= 60) {
                lastTime = System.currentTimeMillis();
                if (cameraController != null) {
                    cameraController.getDevice().sendTrackingCommand(c, x, y);
                }
            }
            lastX = x;
            lastY = y;
            lastCode = c;
            lastFocused = focused;
        }
    }

    /**
     * forceFallback makes this true; otherwise it is true only for a gimbal device, and false when
     * there is no controller.
     */
    private boolean isSupported() {
        boolean ret = false;
        if (forceFallback) {
            ret = true;
        } else {
            if (cameraController != null) {
                ret = ProductTypes.isGimbalDevice(cameraController.getDevice());
            }
        }
        return ret;
    }

    /**
     * Supported devices aim at the inner rect; the others get a rect that depends on whether the
     * front camera is used.
     */
    public final void computeDisplayRect() {
        if (isSupported()) {
            previewRect = RectUtils.getInnerRect(context, cameraInfo);
        } else {
            previewRect = RectUtils.getRectWithFlag(context, frontCamera, cameraInfo);
        }
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * A null or empty rect is ignored and all tracking state is kept.
     */
    public final void setFocusRect(RectF rect) {
        if (rect == null || rect.isEmpty()) {
            return;
        }
        focusRect = rect;
        // Element 0 is the x offset and element 1 the y offset; both zero is handled as centred.
        int[] bytes = RectUtils.computeOffsets(frontCamera, viewWidth, viewHeight, threshold, cameraInfo, focusRect,
                previewRect);
        int x = bytes[0];
        int y = bytes[1];
        // Centred: the dock is stopped, the state is marked focused, and the last command is
        // zeroed, so the next off-centre offset always counts as a change.
        if (x == 0 && y == 0) {
            resetFocus();
            focused = true;
            lastFocused = focused;
            lastX = 0;
            lastY = 0;
            lastCode = 0;
            if (firstTime) {
                if (mode == 1) {
                    if (overlay != null) {
                        overlay.show();
                        firstTime = false;
                    }
                }
            }
        } else {
            // The direction code comes from the two rects, the rotation and the camera facing.
            byte c = FocusKeyMapper.directionKeyCode(focusRect, previewRect, rotation,
                    cameraView.getCameraFacing());
            // The target counts as reached once the focus rect or its center lies inside the preview rect
            boolean statusCheck = isSupported() && (previewRect.contains(focusRect)
                    || previewRect.contains(focusRect.centerX(), focusRect.centerY()));
            // On a supported device a focus rect that is inside the preview rect, or has its
            // center inside it, counts as reached even though its offsets are not zero.
            if (statusCheck) {
                resetFocus();
                focused = true;
            } else if (cameraController != null && cameraController.dockMode == 1) {
                if (x == 0) {
                    switch (c) {
                        case 37:
                        case 38:
                            resetFocus();
                            focused = true;
                            break;
                        default:
                            reportState(c, x, y);
                            break;
                    }
                } else {
                    reportState(c, x, y);
                }
            } else if (cameraController != null && cameraController.dockMode == 2) {
                if (x == 0) {
                    switch (c) {
                        case 39:
                        case 40:
                            resetFocus();
                            focused = true;
                            break;
                        default:
                            reportState(c, x, y);
                            break;
                    }
                } else {
                    reportState(c, x, y);
                }
            } else {
                reportState(c, x, y);
            }
            // Leaving the centre re-arms the one-time overlay show, and in mode 1 hides the
            // overlay now.
            firstTime = true;
            if (mode == 1) {
                if (overlay != null) {
                    overlay.hide();
                }
            }
        }
    }

    public final void setTextView(TextView textView) {
        this.textView = textView;
    }

    public final void setCameraInfo(PreviewConfig cameraInfo) {
        this.cameraInfo = cameraInfo;
    }

    public final void setCallback(ShutterController callback) {
        this.callback = callback;
    }

    /**
     * The stop is skipped only when the last action was under 60 ms ago and lastCode is already 0;
     * so a stop straight after a direction command still goes out.
     */
    public final void resetFocus() {
        if (System.currentTimeMillis() - lastTime < 60 && lastCode == 0) {
            return;
        }
        lastTime = System.currentTimeMillis();
        lastCode = 0;
        if (cameraController != null) {
            cameraController.stopMoving();
        }
    }

    /**
     * Only takes effect when custom speed is on; other speed values leave the threshold as it was.
     */
    public final void updateThreshold() {
        if (Preferences.getTrackingSpeedCustom(context)) {
            int value = Preferences.getTrackingSpeed(context);
            if (value == 0) {
                threshold = thresholdSmall;
            } else if (value == 1) {
                threshold = thresholdMedium;
            } else if (value == 2) {
                threshold = thresholdLarge;
            }
        }
    }

    /**
     * The overlay takes the text view and callback set so far; setting them later does not reach
     * this overlay.
     */
    public final void createController() {
        overlay = new CountdownOverlay(context, textView, callback, cameraView);
    }

    /**
     * Does nothing until createController has run; firstTime is not changed.
     */
    public final void refreshOverlay() {
        if (overlay != null) {
            overlay.hide();
        }
    }

    public final int getMode() {
        return mode;
    }
}
