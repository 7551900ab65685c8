/*
 * Plays the shutter sound and, for camera id 0, starts a capture runnable owned by the CameraView.
 * Each entry point first re-reads the silent flag from Preferences. The sound then runs on its own
 * thread beside the capture. For any other camera id the sound plays on the calling thread and no
 * capture starts. The two Runnable fields read the shared soundPlayer and silent fields when they
 * run.
 */
package com.torrodor.capture;

import android.content.Context;

import com.torrodor.camera.CameraView;
import com.torrodor.lib.Preferences;
import com.torrodor.util.SoundPlayer;

public final class ShutterController implements CountdownListener {

    private CameraView cameraView;
    private Context context;
    private boolean silent;
    private SoundPlayer soundPlayer;

    /**
     * Plays the sound twice, 450 ms apart, and the sleep blocks whichever thread runs it. An
     * interrupt during the sleep prints the trace and skips the second sound.
     */
    public volatile Runnable delayedShutter = new Runnable() {

        @Override
        public final void run() {
            try {
                if (soundPlayer != null && !silent) {
                    soundPlayer.playSound(2);
                }
                Thread.sleep(450L);
                if (soundPlayer != null && !silent) {
                    soundPlayer.playSound(2);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    public volatile Runnable shutterSound = new Runnable() {

        @Override
        public final void run() {
            if (soundPlayer != null && !silent) {
                soundPlayer.playSound(2);
            }
        }
    };

    public ShutterController(Context context, SoundPlayer soundPlayer,
                             CameraView cameraView) {
        this.context = context;
        this.soundPlayer = soundPlayer;
        this.cameraView = cameraView;
    }

    public final void startCapture(int mode) {
        // Sound is suppressed while this is true, and it is re-read on every call so a changed
        // setting applies to the next shot.
        silent = Preferences.getShutterSound(context);
        if (cameraView.getCameraId() == 0) {
            if (mode > 3) {
                new Thread(shutterSound).start();
                new Thread(cameraView.captureRunnable).start();
            } else if (mode <= 1) {
                new Thread(shutterSound).start();
                new Thread(cameraView.singleCaptureRunnable).start();
            } else {
                new Thread(shutterSound).start();
                new Thread(cameraView.captureRunnable).start();
            }
        } else if (soundPlayer != null && !silent) {
            soundPlayer.playSound(2);
        }
    }

    /**
     * Same branching as startCapture but only plays the sound and never starts a capture runnable.
     */
    public final void startQuickCapture(int mode) {
        silent = Preferences.getShutterSound(context);
        if (cameraView.getCameraId() == 0) {
            if (mode > 3) {
                new Thread(shutterSound).start();
            } else if (mode <= 1) {
                new Thread(shutterSound).start();
            } else {
                new Thread(shutterSound).start();
            }
        } else if (soundPlayer != null && !silent) {
            soundPlayer.playSound(2);
        }
    }
}
