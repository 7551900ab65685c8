package com.torrodor.stick;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.torrodor.ble.BleController;
import com.torrodor.ble.BleDockManager;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.ShutterController;
import com.torrodor.camera.focus.PreviewLifecycle;
import com.torrodor.lib.Preferences;

import java.util.List;

/**
 * The selfie stick's face tracking: while it runs, it turns the stick toward the faces the
 * preview finds (the stick's target point, set with the joystick, is the aim), and in the auto
 * modes it takes a picture once the faces have stayed on the target for a second: 501 one face,
 * 502 two faces, 503 any faces; 504 only follows. The stick's tracking button (dock command 811)
 * switches to manual mode while a face mode is on; a picture ends it.
 */
final class StickTracker implements Runnable {
    private static final long TICK_MS = 200;
    /** Half the width of the band around the target where the stick stops, in frame widths. */
    private static final float DEAD_ZONE = 0.1f;
    /** Ticks the faces must stay on the target before an auto picture. */
    private static final int STEADY_TICKS = 5;
    private static final long SHOT_PAUSE_MS = 3000;

    private final Context context;
    private final BleDockManager dock;
    private final CameraView cameraView;
    private final ShutterController controller;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PreviewLifecycle hardwareShots;
    private PreviewLifecycle softwareShots;
    private Runnable capture;
    private boolean running;
    private int mode;
    /** -1 turning left, 1 turning right, 0 still. */
    private int turning;
    private int steady;
    private long lastShot;

    StickTracker(Context context, BleDockManager dock, CameraView cameraView, ShutterController controller) {
        this.context = context;
        this.dock = dock;
        this.cameraView = cameraView;
        this.controller = controller;
    }

    /** What reports an auto picture (start single, stop double, release multi), per face detection kind. */
    void setLifecycles(PreviewLifecycle hardware, PreviewLifecycle software) {
        hardwareShots = hardware;
        softwareShots = software;
    }

    /** Takes a picture (an auto picture). */
    void setCapture(Runnable capture) {
        this.capture = capture;
    }

    /** The face mode, 501 to 504, or 0 for none (follow only). */
    void setMode(int mode) {
        this.mode = mode;
        steady = 0;
    }

    void start() {
        if (!running) {
            running = true;
            steady = 0;
            handler.postDelayed(this, TICK_MS);
        }
    }

    void stop() {
        handler.removeCallbacks(this);
        if (running) {
            running = false;
            still();
        }
    }

    boolean isRunning() {
        return running;
    }

    /** 811, the stick's tracking button: manual mode (the 700 command) while a face mode is on. */
    void handleCommand(int cmd) {
        if (cmd == 811 && running && mode != 0) {
            still();
            controller.setMode(0);
        }
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        follow(cameraView.getFaceBounds());
        handler.postDelayed(this, TICK_MS);
    }

    private void follow(List<RectF> faces) {
        if (faces.isEmpty()) {
            still();
            steady = 0;
            return;
        }
        // One face (the largest) in the single and tracking modes, the middle of all otherwise.
        RectF aim = new RectF(faces.get(0));
        for (RectF face : faces) {
            if (mode == 501 || mode == 504 || mode == 0) {
                if (face.width() * face.height() > aim.width() * aim.height()) {
                    aim.set(face);
                }
            } else {
                aim.union(face);
            }
        }
        float offset = aim.centerX() - (0.5f + Preferences.getFaceTrackingMidpointStickHX(context));
        int direction = offset > DEAD_ZONE ? 1 : offset < -DEAD_ZONE ? -1 : 0;
        // The frames are not mirrored, so the front camera sees the stick's turns the other way.
        if (cameraView.getCameraFacing() == 1) {
            direction = -direction;
        }
        if (direction == 0) {
            still();
            autoShot(faces.size());
        } else {
            steady = 0;
            turn(direction);
        }
    }

    private void autoShot(int count) {
        boolean wanted = mode == 501 ? count == 1 : mode == 502 ? count == 2 : mode == 503;
        if (!wanted || cameraView.recording || System.currentTimeMillis() - lastShot < SHOT_PAUSE_MS) {
            steady = 0;
            return;
        }
        if (++steady < STEADY_TICKS) {
            return;
        }
        steady = 0;
        lastShot = System.currentTimeMillis();
        if (capture != null) {
            capture.run();
        }
        PreviewLifecycle shots = cameraView.isSoftwareDetection() ? softwareShots : hardwareShots;
        if (shots != null) {
            if (mode == 501) {
                shots.onStart();
            } else if (mode == 502) {
                shots.onStop();
            } else {
                shots.onRelease();
            }
        }
    }

    private void turn(int direction) {
        if (turning == direction) {
            return;
        }
        BleController stick = dock.getDockConnection();
        if (stick != null && stick.connected) {
            if (direction > 0) {
                stick.turnRight();
            } else {
                stick.turnLeft();
            }
            turning = direction;
        }
    }

    private void still() {
        if (turning != 0) {
            turning = 0;
            dock.stopMoving();
        }
    }
}
