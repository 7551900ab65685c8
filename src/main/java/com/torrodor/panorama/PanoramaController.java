package com.torrodor.panorama;

import android.os.Handler;
import android.os.Looper;

import com.torrodor.ble.BleDockManager;
import com.torrodor.camera.CameraView;

/**
 * A panorama taken with the dock: from where the dock points, it takes a picture, turns the dock
 * one step (the direction key 39 held for a moment, then STOP) and takes the next picture, until
 * all shots are taken. Anything the user does meanwhile interrupts it (interrupt), and the
 * listener hears of it.
 */
public final class PanoramaController {

    public interface Listener {
        void onPanoramaInterrupted();
    }

    /** Time between a picture and the turn, and how long the turn key is held. */
    static final long SETTLE_MS = 1000;
    /**
     * Between two pictures: 1000 + 600 + 1000 = 2.6 s, so 5 shots take about 10.4 s after the
     * first.
     */
    static final long TURN_MS = 600;

    private final BleDockManager dock;
    private final CameraView camera;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private int shotsLeft;
    private volatile boolean running;

    private final Runnable shot = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            camera.takePicture();
            shotsLeft--;
            // After the last picture the panorama just ends: no turn follows and the listener is
            // not called.
            if (shotsLeft <= 0) {
                running = false;
            } else {
                handler.postDelayed(turn, SETTLE_MS);
            }
        }
    };

    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            dock.getDockConnection().sendKeyCommand((byte) 39, 1, 0);
            handler.postDelayed(stop, TURN_MS);
        }
    };

    private final Runnable stop = new Runnable() {
        @Override
        public void run() {
            // No running check: once a turn began the dock is always told to stop; the next shot
            // then checks running.
            dock.stopMoving();
            handler.postDelayed(shot, SETTLE_MS);
        }
    };

    public PanoramaController(BleDockManager dock, CameraView camera) {
        this.dock = dock;
        this.camera = camera;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Starts a panorama of this many pictures; does nothing while one runs. */
    public void start(int shots) {
        // Zero or fewer shots do nothing.
        if (running || shots <= 0) {
            return;
        }
        running = true;
        shotsLeft = shots;
        // The first picture is taken before any turn: 3 shots mean 3 pictures and 2 turns.
        handler.post(shot);
    }

    public boolean isRunning() {
        return running;
    }

    /** Stops a running panorama before its last picture: the dock stops and the listener is told. */
    public void interrupt() {
        if (!running) {
            return;
        }
        running = false;
        handler.removeCallbacks(shot);
        handler.removeCallbacks(turn);
        handler.removeCallbacks(stop);
        // The dock may be mid-turn, with the stop step just removed.
        dock.stopMoving();
        if (listener != null) {
            listener.onPanoramaInterrupted();
        }
    }
}
