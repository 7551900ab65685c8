/*
 * Tracks shutter selections as a stack of integer codes and turns them into listener calls, remote
 * and dock commands, and face-view modes. dispatchCommand uses the stack's current contents to
 * decide whether a code is pushed, replaces others or is dropped. It also flags a capture when 700
 * lands on another code, schedules the matching mode flag and face mode 700 ms later, and steers
 * the dock for 700. releaseCommand undoes a code's flag and, for a user release, trims the stack
 * and may dispatch the code beneath again. The activate methods toggle single modes, and
 * startCountdown takes a picture either at once or after a timed countdown that ends by releasing
 * 700.
 */
package com.torrodor.camera;

import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.RequiresApi;

import com.torrodor.ble.BleDockManager;
import com.torrodor.ble.IspCommands;
import com.torrodor.device2.DeviceInfo;

import java.util.Stack;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class ShutterController {

    /**
     * The four mode flags are set 700 ms after 501 to 504 are dispatched and cleared on release;
     * isBusy reports whether any is set.
     */
    boolean autoExposureSet = false;
    boolean autoFocusSet = false;
    boolean whiteBalanceSet = false;
    boolean faceSet = false;
    /**
     * Codes run from bottom to top, with get(0) as the bottom; the branches in dispatchCommand
     * never let it grow past three entries.
     */
    private Stack<Integer> commandStack = new Stack();
    private BleDockManager host = null;
    private int delaySeconds = 0;
    private boolean countingDown = false;
    private CountDownTimer countdownTimer;
    private CameraView cameraView = null;
    /**
     * Last rounded number of seconds left during a countdown; it starts at delaySeconds.
     */
    int countdownValue;
    private ShutterListener listener = null;
    /**
     * Carries only the delayed mode job, so clearing all its callbacks never touches the countdown
     * posted on uiHandler.
     */
    private Handler handler = new Handler();
    /**
     * The mode code whose flag is waiting on the 700 ms job, or 0 when none is waiting.
     */
    private int pendingMode = 0;
    StickFaceView faceView = null;
    StickFaceSurfaceView faceSurfaceView = null;
    Handler uiHandler = new Handler();

    // Codes 501-504 set the four mode flags; 700 drives the dock using arg 70-78.
    private void dispatchCommand(final int command, final int arg) {
        // Set to 1 when a 700 is pushed on top of another code; onReady is sent near the end of
        // the method.
        int performCapture = 0;
        if (commandStack.isEmpty()) {
            // A 700 on an empty stack is not kept, but its dock steering further down still runs.
            if (command != 700) {
                commandStack.push(command);
            }
        } else if (commandStack.contains(command)) {
            // Re-selecting a held mode: if 600 is on top, it is dropped after sending cmd62 to a
            // connected remote, and a [mode, 700] stack is reset to just this mode.
            if (command == 501
                    || command == 502
                    || command == 503
                    || command == 504) {
                if (commandStack.peek() == 600) {
                    if (host.getRemoteConnection() != null
                            && host.getRemoteConnection().connected) {
                        host.getRemoteConnection().sendCommand(IspCommands.cmd62);
                    }
                    commandStack.pop();
                } else {
                    if (commandStack.size() == 2
                            && commandStack.peek() == 700) {
                        commandStack.clear();
                        commandStack.push(command);
                    }
                }
            } else {
                // For a 600 or 700 already held, only two stacks change: [600, 700] plus 600
                // becomes [600], and [600, mode] plus 600 becomes [mode, 600], because remove(0)
                // drops the bottom 600 before it is pushed again.
                if (commandStack.size() == 2
                        && commandStack.get(0) == 600
                        && commandStack.get(1) == 700) {
                    if (command == 600) {
                        commandStack.clear();
                        commandStack.push(command);
                    }
                } else if (commandStack.size() == 2
                        && commandStack.get(0) == 600
                        && (commandStack.get(1) == 501
                        || commandStack.get(1) == 502
                        || commandStack.get(1) == 503 || commandStack
                        .get(1) == 504)) {
                    if (command == 600) {
                        // With isResume true, releaseCommand clears the flag and notifies the
                        // listener but leaves the stack to this method.
                        releaseCommand(commandStack.peek(), true);
                        commandStack.remove(0);
                        commandStack.push(command);
                    }
                }
            }
        } else {

            // Example: [501] plus 503 differ by 2, under 5, so 501 is released and replaced,
            // giving [503]. [501] plus 700 differ by 199, so 501's flag is cleared but 501 stays
            // below, giving [501, 700] and a capture.
            if (commandStack.size() == 1) {
                if (Math.abs(commandStack.peek() - command) < 5) {
                    int prev = commandStack.pop();
                    releaseCommand(prev, true);
                    commandStack.push(command);
                } else {
                    releaseCommand(commandStack.peek(), true);
                    commandStack.push(command);
                    if (commandStack.peek() == 700) {
                        performCapture = 1;
                    }
                }

            } else if (commandStack.size() == 2) {

                // With two entries, [mode, 600] plus 700 releases 600, which sends cmd62 to a
                // connected remote, and grows to three entries with a capture. A stack that
                // already holds three takes no new code.
                if (((commandStack.get(0) == 501
                        || commandStack.get(0) == 502
                        || commandStack.get(0) == 503
                        || commandStack.get(0) == 504)
                        && commandStack.get(1) == 600 && command == 700)) {
                    releaseCommand(commandStack.peek(), true);
                    commandStack.push(command);
                    if (commandStack.peek() == 700) {
                        performCapture = 1;
                    }
                } else if (((commandStack.get(0) == 501 || commandStack
                        .get(0) == 502
                        || commandStack.get(0) == 503 || commandStack
                        .get(0) == 504)
                        && commandStack.get(1) == 600 && (command == 501
                        || command == 502
                        || command == 503 || command == 504))) {
                    // [mode, 600] plus another mode ends 600 with cmd62 and restarts the stack
                    // with the new mode alone.
                    if (host.getRemoteConnection() != null
                            && host.getRemoteConnection().connected) {
                        host.getRemoteConnection().sendCommand(IspCommands.cmd62);
                    }
                    commandStack.clear();
                    commandStack.push(command);
                } else if (commandStack.get(0) == 600
                        && (commandStack.get(1) == 501
                        || commandStack.get(1) == 502
                        || commandStack.get(1) == 503 || commandStack
                        .get(1) == 504)
                        && command == 700) {
                    // [600, mode] plus 700 clears the mode's flag and grows to three entries with
                    // a capture.
                    releaseCommand(commandStack.peek(), true);
                    commandStack.push(command);
                    if (commandStack.peek() == 700) {
                        performCapture = 1;
                    }
                } else if ((commandStack.get(0) == 501
                        || commandStack.get(0) == 502
                        || commandStack.get(0) == 503 || commandStack
                        .get(0) == 504)
                        && commandStack.get(1) == 700
                        && command == 600) {
                    // [mode, 700] plus 600 restarts the stack with 600.
                    commandStack.clear();
                    commandStack.push(command);
                } else if (commandStack.get(0) == 600
                        || commandStack.get(1) == 700 && command == 501
                        || command == 502
                        || command == 503 || command == 504) {
                    // Because && binds tighter than ||, this runs when the bottom is 600, when the
                    // top is 700 and the command is 501, or whenever the command is 502, 503 or
                    // 504, and then leaves only the new command.
                    commandStack.clear();
                    commandStack.push(command);
                }

            }
        }
        // An argument of 10 suppresses onReady; re-dispatches from releaseCommand pass -10 and the
        // activate methods pass -1, so neither suppresses it.
        if (performCapture != 0 && this.listener != null && arg != 10) {
            this.listener.onReady();
        }
        if (command == 501
                || command == 502
                || command == 503
                || command == 504) {
            // Applies a camera workaround on one manufacturer's devices, matched
            // case-insensitively.
            if (DeviceInfo.manufacturer.equalsIgnoreCase("Lenovo"))
                this.cameraView.applyLenovoWorkaround();
            if (listener != null) {
                listener.onCommand(command, arg);
            }
            // Cancels any earlier mode job, so only the latest selected mode gets its flag;
            // pendingMode lets the activate methods treat it as already on during the wait.
            handler.removeCallbacksAndMessages(null);
            pendingMode = command;
            // After 700 ms the flag is set, and each face view that is present gets face mode 1 to
            // 4, matching codes 501 to 504.
            handler.postDelayed(new Runnable() {
                public void run() {
                    pendingMode = 0;
                    switch (command) {
                        case 501:
                            autoExposureSet = true;
                            if (faceView != null)
                                faceView.setFaceMode(1);
                            if (faceSurfaceView != null)
                                faceSurfaceView.setFaceMode(1);
                            break;

                        case 502:
                            autoFocusSet = true;
                            if (faceView != null)
                                faceView.setFaceMode(2);
                            if (faceSurfaceView != null)
                                faceSurfaceView.setFaceMode(2);
                            break;

                        case 503:
                            whiteBalanceSet = true;
                            if (faceView != null)
                                faceView.setFaceMode(3);
                            if (faceSurfaceView != null)
                                faceSurfaceView.setFaceMode(3);
                            break;

                        case 504:
                            faceSet = true;
                            if (faceView != null)
                                faceView.setFaceMode(4);
                            if (faceSurfaceView != null)
                                faceSurfaceView.setFaceMode(4);
                            break;
                    }
                }
            }, 700);

        }
        // Runs for every 700, whatever happened to the stack. Arguments 70 to 75 turn the dock in
        // normal, fast and slow pairs, and getCameraFacing() returning 1 swaps the direction, so
        // 70 turns left instead of right. 78 sends cmd41, and other values do nothing.
        switch (command) {
            case 700:
                switch (arg) {
                    case 70:
                        if (cameraView.getCameraFacing() == 1) {
                            host.getDockConnection().turnLeft();
                        } else {
                            host.getDockConnection().turnRight();
                        }
                        break;
                    case 71:
                        if (cameraView.getCameraFacing() == 1) {
                            host.getDockConnection().turnRight();
                        } else {
                            host.getDockConnection().turnLeft();
                        }
                        break;
                    case 72:
                        if (cameraView.getCameraFacing() == 1) {
                            host.getDockConnection().turnLeftFast();
                        } else {
                            host.getDockConnection().turnRightFast();
                        }
                        break;
                    case 73:
                        if (cameraView.getCameraFacing() == 1) {
                            host.getDockConnection().turnRightFast();
                        } else {
                            host.getDockConnection().turnLeftFast();
                        }
                        break;
                    case 74:
                        if (cameraView.getCameraFacing() == 1) {
                            host.getDockConnection().turnLeftSlow();
                        } else {
                            host.getDockConnection().turnRightSlow();
                        }
                        break;
                    case 75:
                        if (cameraView.getCameraFacing() == 1) {
                            host.getDockConnection().turnRightSlow();
                        } else {
                            host.getDockConnection().turnLeftSlow();
                        }
                        break;
                    case 78:
                        host.getDockConnection().sendCommand(IspCommands.cmd41);
                        break;
                    default:
                        break;
                }
                break;
        }

    }

    private void releaseCommand(int command, final boolean isResume) {
        // Cancels the job still waiting for this code, so releasing within 700 ms of selecting
        // keeps the flag from being set later.
        if (command == pendingMode) {
            handler.removeCallbacksAndMessages(null);
            pendingMode = 0;
        }

        switch (command) {
            // 600 has no flag; after sending cmd62 to a connected remote, it falls through to the
            // 700 case and stops there.
            case 600:
                if (host.getRemoteConnection() != null
                        && host.getRemoteConnection().connected) {
                    host.getRemoteConnection().sendCommand(IspCommands.cmd62);
                }
            case 700:
                if (!commandStack.isEmpty()) {
                }
                break;
            case 501:
                this.autoExposureSet = false;
                break;

            case 502:
                this.autoFocusSet = false;
                break;

            case 503:
                this.whiteBalanceSet = false;
                break;

            case 504:
                this.faceSet = false;
                break;
        }
        // The listener hears every release, including internal ones where isResume is true.
        if (listener != null) {
            listener.onState(command);
        }

        // The stack is trimmed only for a user release, where isResume is false.
        if (!commandStack.isEmpty()) {
            if (commandStack.size() == 1) {
                if (!isResume) {
                    if (commandStack.peek() == command) {
                        commandStack.pop();
                    }
                }
            } else if (commandStack.size() == 2) {
                if (!isResume) {
                    // With [600, mode], the top is dropped whatever code was released. Any other
                    // pair loses its top, and the code beneath is popped and dispatched again with
                    // -10; releasing 700 from [501, 700] empties the stack, then dispatch pushes
                    // 501 back and schedules its flag again.
                    if ((commandStack.get(0) == 600 && (commandStack
                            .get(1) == 501
                            || commandStack.get(1) == 502
                            || commandStack.get(1) == 503 || commandStack
                            .get(1) == 504))) {
                        commandStack.pop();
                    } else {
                        commandStack.pop();
                        dispatchCommand(commandStack.pop(), -10);
                    }
                }
            } else if (commandStack.size() == 3) {
                // From three entries, the top is dropped only if it is the released code, and the
                // new top is dispatched again while still on the stack.
                if ((!isResume) && commandStack.peek() == command) {
                    commandStack.pop();
                    dispatchCommand(commandStack.peek(), -10);
                }
            }
        }
    }

    /**
     * Resets the countdown state variables
     */
    private void resetCountdown() {
        countdownValue = 0;
        countingDown = false;

        // Cancelling stops the ticks and the finish callback of a running countdown.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * Sets the interface to handle shutter selections
     *
     * @param listener shutter listener
     */
    public final void setListener(ShutterListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the delay time after tapping the shutter
     *
     * @param delay delay in seconds
     */
    public final void setDelay(final int delay) {
        // Zero makes startCountdown take the picture at once, with no callback calls.
        delaySeconds = delay;
    }

    public interface CountdownCallback {
        void onStart();

        /**
         * Receives the rounded seconds left plus one, so a 3 s delay reports 3, 2 and 1.
         */
        void onTick(int secondsLeft);

        void onFinish();
    }

    /** The name the screens implement; the same callback as CountdownCallback. */
    public interface CountdownListener extends CountdownCallback {
    }

    /**
     * Set the stick face view to sync from the shutter controller
     *
     * @param faceSurfaceView
     */
    public void setFaceSurfaceView(StickFaceSurfaceView faceSurfaceView) {
        this.faceSurfaceView = faceSurfaceView;
    }

    /**
     * Sets the stick face view to sync from the shutter controller
     *
     * @param faceView
     */
    public void setFaceView(StickFaceView faceView) {
        this.faceView = faceView;
    }

    public interface ShutterListener {
        /**
         * Tells the listener that a shutter command has been selected
         * param, command The command key
         * param ,arg The selected argument value
         */
        void onCommand(int command, int arg);

        /**
         * Tells the listener that a command has been released
         * param, command The released command key.
         */
        void onState(int command);

        /**
         * Tells the listener that the trigger command followed an earlier command.
         */
        void onReady();
    }

    /**
     * Starts capturing after the specified number of seconds of countdown
     */
    public final void startCountdown(final CountdownCallback callback) {

        // Nothing happens while the camera view is recording.
        if (cameraView.recording) {
            return;
        }
        try {
            if (delaySeconds == 0) {
                cameraView.takePicture();

            } else if (!countingDown) {
                // callback must not be null on this path, since onStart is called without a check.
                callback.onStart();
                countingDown = true;
                countdownValue = delaySeconds;

                final int countdownMillis = delaySeconds * 1000;
                // Adds 50 ms per second of delay, so 3 s gives 3150 ms. The first tick rounds 3.15
                // to 3, equal to countdownValue, so onTick(3) first fires once under 2500 ms
                // remain, then onTick(2) under 1500 ms and onTick(1) under 500 ms.
                final int totalTime = countdownMillis + (delaySeconds * 50);
                final int interval = 100;

                countdownTimer = new CountDownTimer(totalTime, interval) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Update countdown count
                        int seconds = Math
                                .round(millisUntilFinished / 1000.0f);
                        int index = seconds;
                        if (index != countdownValue) {
                            countdownValue = index;
                            if (callback != null) {
                                callback.onTick(countdownValue + 1);

                            }
                        }

                    }

                    @Override
                    public void onFinish() {
                        // 250 ms after the timer ends, this finishes and resets the countdown,
                        // takes the picture, then releases 700 as a user release so releaseCommand
                        // can restore an earlier mode.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finishCountdown(callback);
                                cameraView.takePicture();
                                releaseCommand(700, false);
                            }
                        }, 250);
                    }
                }.start();
            } else {
                // A second call while counting finishes at once; resetCountdown cancels the
                // running timer, so its own finish and capture never run.
                finishCountdown(callback);
                cameraView.takePicture();
            }
        } catch (RuntimeException re) {
            // Any RuntimeException from the steps above ends the method without being rethrown.
            new StringBuilder().append("error:").append(re.toString());
        }
    }

    /**
     * Finishes the countdown
     *
     * @param callback the countdown callback. may be null
     */
    private void finishCountdown(CountdownCallback callback) {
        if (callback != null)
            callback.onFinish();
        resetCountdown();
    }

    /**
     * Returns whether any of the four mode flags is set
     */
    public boolean isBusy() {
        return autoExposureSet || autoFocusSet || whiteBalanceSet || faceSet;
    }

    /** The name the dock camera screen uses for isBusy. */
    public boolean isActive() { return isBusy(); }

    /**
     * Will clear all the bools.. autoExposureSet, autoFocusSet, whiteBalanceSet, faceSet
     */
    public void clearStates() {
        // Only the flags are cleared; a mode job still waiting on handler can set its flag
        // afterwards.
        this.autoExposureSet = false;
        this.autoFocusSet = false;
        this.whiteBalanceSet = false;
        this.faceSet = false;
    }

    public final void setMode(int mode) {
        // Steering goes through the same stack logic as other 700 codes, with mode as the dock
        // argument.
        dispatchCommand(700, mode);
    }

    public final void activateOne() {
        // Toggle: a set or still-pending 501 is released as a user release, otherwise 501 is
        // dispatched with -1. The other three flags are cleared either way.
        if (autoExposureSet || pendingMode == 501) {
            releaseCommand(501, false);
        } else {
            dispatchCommand(501, -1);

        }
        this.autoFocusSet = false;
        this.whiteBalanceSet = false;
        this.faceSet = false;
    }

    public final void activateTwo() {
        // Same toggle for 502.
        if (autoFocusSet || pendingMode == 502) {
            releaseCommand(502, false);
        } else {
            dispatchCommand(502, -1);

        }
        this.autoExposureSet = false;
        this.whiteBalanceSet = false;
        this.faceSet = false;
    }

    public final void activateThree() {

        // Same toggle for 503.
        if (whiteBalanceSet || pendingMode == 503) {
            releaseCommand(503, false);
        } else {
            dispatchCommand(503, -1);

        }
        this.autoExposureSet = false;
        this.autoFocusSet = false;
        this.faceSet = false;
    }

    public final void activateFour() {

        // Same toggle for 504.
        if (faceSet || pendingMode == 504) {
            releaseCommand(504, false);
        } else {
            dispatchCommand(504, -1);

        }
        this.autoExposureSet = false;
        this.autoFocusSet = false;
        this.whiteBalanceSet = false;

    }

    public final void activateFive() {
        this.autoExposureSet = false;
        this.autoFocusSet = false;
        this.whiteBalanceSet = false;
        // Sets faceSet and face mode 11 at once, bypassing the stack, the listener and the 700 ms
        // job; a pending job on handler is not cancelled.
        this.faceSet = true;
        if (faceView != null)
            faceView.setFaceMode(11);
        if (faceSurfaceView != null)
            faceSurfaceView.setFaceMode(11);

    }

    /**
     * Clears the command stack
     */
    public final void clearStack() {
        if (commandStack != null) {
            if (!commandStack.isEmpty()) {
                commandStack.clear();
            }
        }
    }

    /**
     * Resets the shutter and countdown
     */
    public final void reset() {
        // Clears the stack and the countdown but leaves the mode flags and any pending mode job as
        // they are.
        clearStack();
        resetCountdown();
    }

    /**
     * Creates a new shutter controller
     *
     * @param host dock manager, must not be null
     */
    public ShutterController(BleDockManager host, CameraView cameraView,
                             final StickFaceView faceView,
                             final StickFaceSurfaceView faceSurfaceView) {
        // host must not be null, because several paths reach its connections directly.
        this.host = host;
        this.cameraView = cameraView;
        this.faceView = faceView;
        this.faceSurfaceView = faceSurfaceView;
    }
}
