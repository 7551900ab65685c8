/*
 * Waits a short countdown on a Timer, then, on this handler's own queue, brings the dock's mode in
 * line with the camera view's facing. It tells a DockListener when a change starts and, 2.5
 * seconds later, that it is done. startDockTimer posts message 1 from the timer thread, and
 * message 0 stops everything and reports a timeout. setController and setCameraView must be called
 * before message 1 is handled, since that branch uses both without a null check.
 */
package com.torrodor.camera.focus;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;

import com.torrodor.ble.BleDockManager;
import com.torrodor.camera.CameraView;

import java.util.Timer;
import java.util.TimerTask;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class DockHandler extends Handler {
    private CameraView cameraView;
    private BleDockManager controller;
    private DockListener listener;
    private Timer timer;

    public final void startDockTimer() {
        timer = new Timer();
        // Runs at once and then every second; remaining goes 2, 1, 0, so message 1 is sent on the
        // second run, about one second after the call.
        timer.scheduleAtFixedRate(new TimerTask() {
            int remaining = 2;

            @Override
            public final void run() {
                new StringBuilder("dockTimer倒數:").append(this.remaining);
                int remaining = this.remaining;
                remaining--;
                this.remaining = remaining;
                if (remaining == 0) {
                    // The timer thread only posts here; the dock work itself runs in handleMessage
                    // on this handler's looper.
                    sendMessage(obtainMessage(1));
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
            }
        }, 0, 1000);
    }

    public final void setController(BleDockManager controller) {
        this.controller = controller;
    }

    public final void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    public final void setListener(DockListener dockListener) {
        this.listener = dockListener;
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        if (message.what == 0) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // Clearing the queue also drops a pending onDockChanged(true) callback posted by
            // message 1, so a timeout is not followed by a completion report.
            removeCallbacksAndMessages(null);
            if (listener != null) {
                listener.onDockTimeout();
            }
        } else if (message.what == 1 && controller.getDockConnection() != null && controller.getDockConnection().connected) {
            // Bring the dock mode in line with the active camera
            if (cameraView.getCameraFacing() == 1 && controller.dockMode == 2) {
                if (listener != null) {
                    listener.onDockChanged(false);
                }
                controller.getDockConnection().switchToFrontCameraMode();
            } else if (cameraView.getCameraFacing() == 0 && controller.dockMode == 1) {
                if (listener != null) {
                    listener.onDockChanged(false);
                }
                controller.getDockConnection().switchToRearCameraMode();
            }
            // Posted whenever the dock is connected, even when neither mode switch applied, so
            // onDockChanged(true) follows every message 1 handled while connected.
            postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (listener != null) {
                        listener.onDockChanged(true);
                    }
                }
            }, 2500);
        }
    }

    public interface DockListener {
        void onDockTimeout();

        void onDockChanged(boolean result);
    }


}
