/*
 * Runs a timed dock sequence as a chain of messages on this handler. A countdown on a Timer marks
 * the sequence running and posts message 1; each step then posts the next, with its delays
 * scheduled on a second Handler. One round makes four key-command steps, each followed by a pan
 * whose direction depends on the camera view's facing and alternates between rounds. setController
 * and setCameraView must be called first, since the steps use both without null checks.
 */
package com.torrodor.camera.focus;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;

import com.torrodor.ble.BleDockManager;
import com.torrodor.ble.IspCommands;
import com.torrodor.camera.CameraView;

import java.util.Timer;
import java.util.TimerTask;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class ShutterHandler extends Handler {
    private CameraView cameraView;
    private BleDockManager controller;
    private ShutterListener listener;
    private Timer timer;
    /**
     * Number of message 2 steps in the current round; message 3 moves to the next round once it
     * reaches 4.
     */
    private int burstCount = 0;
    /**
     * Rounds completed; its parity picks the pan direction in message 4.
     */
    private int toggleCount = 0;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * this ShutterHandler; every delayed step goes through it.
     */
    private Handler delayHandler = new Handler();
    /**
     * Set only by the countdown; messages 1 to 5 send no commands while it is false.
     */
    private boolean running = false;

    public final void startShutterTimer() {
        timer = new Timer();
        // The first run is immediate and later ones come each second, so countdown reaches 0 on
        // the tenth run, about nine seconds after the call.
        timer.scheduleAtFixedRate(new TimerTask() {
            int countdown = 10;

            @Override
            public final void run() {
                new StringBuilder("timer倒數:").append(this.countdown);
                int countdown = (this.countdown - 1);
                this.countdown = countdown;
                if (countdown == 0) {
                    // running becomes true only when a listener is set; without one, message 1
                    // still arrives but sends nothing.
                    if (ShutterHandler.this.listener != null) {
                        ShutterHandler.this.listener.onFocusLockChanged(true);
                        ShutterHandler.this.running = true;
                    }
                    ShutterHandler.this.sendMessage(ShutterHandler.this.obtainMessage(1));
                    ShutterHandler.this.timer.cancel();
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

    public final void setListener(ShutterListener listener) {
        this.listener = listener;
    }

    // Message flow: 1 starts, 2 steps, 4 reverses, 3 decides between another step and 5 (next round), 0 stops
    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        int msgId = msg.what;
        if (msgId == 0) {
            // Stop cancels a pending countdown, and otherwise only acts on a running sequence;
            // running itself is never reset here, so a later message 1 can restart without the
            // countdown.
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            if (this.running) {
                this.burstCount = 0;
                this.toggleCount = 0;
                this.controller.getDockConnection().sendCommand(IspCommands.STOP);
                if (this.listener != null) {
                    this.listener.onSequenceFinished();
                    this.listener.onFocusLockChanged(false);
                }
                if (this.timer != null) {
                    this.timer.cancel();
                    this.timer = null;
                }
                // Pending runnables sit on delayHandler and each posts the next message, so both
                // queues must be cleared or a queued runnable would keep the chain going after the
                // stop.
                this.delayHandler.removeCallbacksAndMessages(null);
                removeCallbacksAndMessages(null);
            }
        } else if (msgId == 1) {
            this.burstCount = 0;
            this.toggleCount = 0;
            if (this.running && this.controller.getDockConnection() != null && this.controller.getDockConnection().connected) {
                // Facing 1 sends code 37 and any other facing sends 39; one second later STOP ends
                // it and the first step begins.
                if (this.cameraView.getCameraFacing() == 1) {
                    this.controller.getDockConnection().sendKeyCommand((byte) 37, 0, 2);
                } else {
                    this.controller.getDockConnection().sendKeyCommand((byte) 39, 0, 2);
                }
                this.delayHandler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        controller.getDockConnection().sendCommand(IspCommands.STOP);
                        sendMessage(obtainMessage(2));
                    }
                }, 1000);
            }
        } else if (msgId == 2) {
            if (this.running && this.controller.getDockConnection() != null && this.controller.getDockConnection().connected) {
                // Counted before the delays, so the following message 3 sees the new value.
                // Example: the fourth message 2 of a round raises burstCount to 4, so the message
                // 3 after its pan sends message 5.
                this.burstCount++;
                this.delayHandler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        controller.getDockConnection().sendKeyCommand((byte) 37, 1, 0);
                    }
                }, 100);
                // From key command to STOP takes 8.4 seconds; with a second before the pan and a
                // second before the next decision, each step takes about 10.4 seconds.
                this.delayHandler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        controller.getDockConnection().sendCommand(IspCommands.STOP);
                        sendMessage(obtainMessage(4));
                    }


                }, 8400);
            }
        } else if (msgId == 3) {
            if (this.running) {
                this.delayHandler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        if (burstCount < 4) {
                            sendMessage(obtainMessage(2));
                        } else {
                            sendMessage(obtainMessage(5));
                        }
                    }
                }, 1000);
            }
        } else if (msgId == 4) {
            if (this.running && this.controller.getDockConnection() != null && this.controller.getDockConnection().connected) {
                this.delayHandler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        // For facing 1, even rounds pan clockwise and odd rounds
                        // counter-clockwise; other facings use the opposite order.
                        if (cameraView.getCameraFacing() == 1) {
                            if (toggleCount % 2 == 0) {
                                controller.getDockConnection().panClockwise();
                            } else {
                                controller.getDockConnection().panCounterClockwise();
                            }
                        } else if (toggleCount % 2 == 0) {
                            controller.getDockConnection().panCounterClockwise();
                        } else {
                            controller.getDockConnection().panClockwise();
                        }
                        sendMessage(obtainMessage(3));
                    }
                }, 1000);
            }
        } else if (msgId == 5 && this.running) {
            this.burstCount = 0;
            // Incrementing here flips the pan direction for the whole next round.
            this.toggleCount++;
            this.controller.getDockConnection().sendCommand(IspCommands.STOP);
            sendMessage(obtainMessage(2));
        }
    }

    public interface ShutterListener {
        void onSequenceFinished();

        void onFocusLockChanged(boolean shouldLock);
    }

}
