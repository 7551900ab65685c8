package com.torrodor.camera;

/**
 * What the dock screen hears from its shutter controller (ShutterController): the countdown
 * before a picture and the tracking-mode changes. The two listeners are that controller's
 * CountdownCallback and ShutterListener under the dock screen's names, one method for one, so a
 * listener of either name can be handed to the controller.
 */
public final class CameraCallbacks {

    private CameraCallbacks() {
    }

    /** The countdown before the controller takes a picture. */
    public interface RecordingCountdownListener extends ShutterController.CountdownCallback {
        void onCountdownStart();

        /** Seconds left, counting down to 1. */
        void onCountdownTick(int seconds);

        void onCountdownEnd();

        /**
         * Each default forwards the controller's call to its dock-screen name, so an implementer
         * overrides only the three methods above and the object works as a CountdownCallback.
         */
        @Override
        default void onStart() {
            onCountdownStart();
        }

        @Override
        default void onTick(int secondsLeft) {
            onCountdownTick(secondsLeft);
        }

        @Override
        default void onFinish() {
            onCountdownEnd();
        }
    }

    /**
     * Tracking-mode changes: 501-504 are the face tracking modes, 600 the remote's infrared
     * tracking and 700 the dock driven by hand.
     */
    public interface ModeListener extends ShutterController.ShutterListener {
        /** A hand-driven move (700) came on top of a tracking mode. */
        void showManualModeTip();

        /** The mode was released. */
        void onModeSwitched(int mode);

        /** The tracking mode was chosen; cameraMode is -1 when the user chose it, else it resumes. */
        void onTrackingModeChanged(int trackingMode, int cameraMode);

        /**
         * The mapping is fixed: onReady is the manual-mode tip, onState the released mode, and
         * onCommand's two ints are the tracking mode and the camera mode, in that order.
         */
        @Override
        default void onReady() {
            showManualModeTip();
        }

        @Override
        default void onState(int command) {
            onModeSwitched(command);
        }

        @Override
        default void onCommand(int command, int arg) {
            onTrackingModeChanged(command, arg);
        }
    }
}
