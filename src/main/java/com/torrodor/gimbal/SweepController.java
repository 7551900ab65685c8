/*
 * Drives the dock's gimbal through a list of positions on a worker thread and reports each reached
 * index to a PositionListener. The worker holds lock while it writes commands and waits. The
 * callbacks onPanDone, onTiltDone, onPanReading and onTiltReading update shared flags and notify
 * the lock. A dock named GIMBAL_22 gets an absolute move to the first position, then one timed
 * command. Other docks are driven position by position: absolutely when time is 0, otherwise
 * relatively by the shortest angle. stop sets stopped and interrupts the worker, and cmd41 ends
 * every sweep.
 */
package com.torrodor.gimbal;

import android.os.Build;
import android.support.annotation.RequiresApi;

import com.torrodor.ble.BleController;
import com.torrodor.ble.BleDockManager;
import com.torrodor.ble.IspCommands;

import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class SweepController {

    public interface PositionListener {

        void onIndex(int index);
    }

    /**
     * Milliseconds the worker sleeps between the pan write and the tilt write of each move.
     */
    private static final int kWaitTimeInterval = 60;

    /**
     * The worker holds this monitor for the whole sweep; each wait() releases it so the callbacks
     * can notify.
     */
    private Object lock = new Object();

    private BleDockManager device;
    private PositionListener listener;

    /**
     * Index of the last position reached; -1 when none has been reached yet or after reset.
     */
    private int index = -1;

    /**
     * current is the last known gimbal position, and null forces a cmd97/cmd98 read before the
     * first timed move. pending collects that reading while it arrives.
     */
    private GimbalPosition current;
    private GimbalPosition pending;

    /**
     * These flags chain the position read: awaitingPanReading lets onPanReading accept the pan
     * reply, and that method then sets awaitingTiltReading for onTiltReading.
     */
    private boolean awaitingPanReading;
    private boolean awaitingTiltReading;

    /**
     * Both are set before an absolute move and cleared per axis by onPanDone and onTiltDone; the
     * worker is notified only once both are clear.
     */
    private boolean panPending;
    private boolean tiltPending;

    /**
     * Set by stop and checked by the worker after each wait to decide whether to go on.
     */
    private boolean stopped;

    private Thread worker;

    public SweepController(final BleDockManager device) {
        this.device = device;
    }

    private void reset() {
        current = null;
        pending = null;
        index = -1;
    }

    /**
     * The second acknowledgement does the notify. For example, if tilt is done first it clears
     * tiltPending, and this call then finds it clear and wakes the worker. A call with panPending
     * already false does nothing.
     */
    public final void onPanDone() {

        if (panPending) {
            panPending = false;

            if (!tiltPending) {
                synchronized (lock) {
                    lock.notify();
                }
            }
        }
    }

    public final void setListener(final PositionListener listener) {
        this.listener = listener;
    }

    /**
     * Each call starts a new worker thread, and listener callbacks run on it. The GIMBAL_22 path
     * reads the first and last elements, so positions must not be empty there, and time is in
     * seconds.
     */
    public final void sweep(final List<GimbalPosition> positions, final int time) {

        stopped = false;

        if ("GIMBAL_22".equalsIgnoreCase(this.device.getDockConnection().getDeviceName())) {
            worker = new Thread(new Runnable() {
                @Override
                public final void run() {
                    synchronized (lock) {
                        GimbalPosition pos = positions.get(0);
                        // Both axes are pending before the first write, so a pan reply that comes
                        // before the tilt write does not wake the wait below early.
                        panPending = true;
                        tiltPending = true;
                        device.getDockConnection().sendWordValue(pos.pan);
                        try {
                            Thread.sleep(kWaitTimeInterval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        device.getDockConnection().sendWordValueAlt(pos.tilt);

                        try {
                            // Woken once both axes report done, or ended early by the interrupt
                            // from stop.
                            lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (!stopped) {
                            BleController connection = device.getDockConnection();
                            // the sweep duration goes into bytes 3 and 4 of the shared command buffer
                            byte[] command = IspCommands.cmd101b;
                            // Written big-endian: time 300 (0x012C) puts 0x01 in byte 3 and 0x2C
                            // in byte 4, and bits above 16 are dropped.
                            command[3] = (byte) ((0xff00 & time) >> 8);
                            command[4] = (byte) (time & 0xff);
                            connection.writeCommand(command);
                            // Index 0 is reported when the timed command goes out, and the last
                            // index is reported after the wait below.
                            if (listener != null) {
                                PositionListener currentListener = listener;
                                positions.get(0);
                                currentListener.onIndex(0);
                            }

                            try {
                                // Waits up to time seconds, for example 5 gives 5000 ms; stop's
                                // interrupt ends the wait sooner.
                                lock.wait(time * 1000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        if (!stopped) {
                            // After the timed move the gimbal counts as being at the last
                            // position, which becomes current and the reported index.
                            index = positions.size() - 1;
                            current = positions.get(index);
                            if (listener != null) {
                                listener.onIndex(index);
                            }
                        } else {
                            reset();
                        }
                    }
                    // Sent after the sweep ends, whether it was stopped or not.
                    device.getDockConnection().writeCommand(IspCommands.cmd41);
                }
            });
        } else {
            worker = new Thread(new Runnable() {
                @Override
                public final void run() {
                    synchronized (lock) {
                        int total = positions.size();
                        for (int i = 0; i < total; i++) {
                            GimbalPosition position = positions.get(i);
                            // A time of 0 means an absolute move to the given angles, which ends
                            // when both axes acknowledge.
                            if (position.time == 0) {
                                // Both axes are pending before the first write (see above).
                                panPending = true;
                                tiltPending = true;
                                device.getDockConnection().sendWordValue(position.pan);
                                try {
                                    Thread.sleep(kWaitTimeInterval);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                device.getDockConnection().sendWordValueAlt(position.tilt);
                                try {
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // With no known start position it is read first: cmd97 asks for
                                // pan, onPanReading asks for tilt with cmd98, and onTiltReading
                                // notifies. pending then becomes current.
                                if (current == null) {
                                    pending = new GimbalPosition();
                                    device.getDockConnection().writeCommand(IspCommands.cmd97);
                                    awaitingPanReading = true;
                                    try {
                                        lock.wait();
                                        current = pending;
                                        pending = null;
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (!stopped) {
                                    // The move uses the shortest signed difference; for example,
                                    // current pan 350 to target 10 gives +20, which goes through
                                    // sendRatio1. A difference of 0 or less goes through
                                    // sendRatio2, and tilt picks sendRatio3 or sendRatio4 the same
                                    // way.
                                    int panDiff = AngleUtils.shortestAngleDiff(current.pan, position.pan);
                                    int tiltDiff = AngleUtils.shortestAngleDiff(current.tilt, position.tilt);
                                    if (panDiff > 0) {
                                        device.getDockConnection().sendRatio1(panDiff, position.time);
                                    } else {
                                        device.getDockConnection().sendRatio2(panDiff, position.time);
                                    }
                                    try {
                                        Thread.sleep(kWaitTimeInterval);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (tiltDiff > 0) {
                                        device.getDockConnection().sendRatio3(tiltDiff, position.time);
                                    } else {
                                        device.getDockConnection().sendRatio4(tiltDiff, position.time);
                                    }
                                    try {
                                        // Waits up to the position's time in seconds for the timed
                                        // move to run; stop's interrupt ends the wait sooner.
                                        lock.wait(position.time * 1000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // On stop the state is reset and the loop ends without reporting.
                            // Otherwise the target becomes current, so the next timed move starts
                            // from it without another read.
                            if (stopped) {
                                reset();
                                break;
                            } else {
                                current = position;
                                index = i;
                                if (listener != null) {
                                    listener.onIndex(index);
                                }
                            }
                        }
                        device.getDockConnection().writeCommand(IspCommands.cmd41);
                    }
                    worker = null;
                }
            });
        }
        worker.start();

    }

    /**
     * Acts only while a read is in progress, meaning awaitingPanReading is set and pending is
     * allocated; other pan replies are ignored.
     */
    public final void onPanReading(final byte[] data) {

        if (awaitingPanReading && pending != null) {
            awaitingPanReading = false;

            pending.pan = AngleUtils.parsePan(data);
            device.getDockConnection().writeCommand(IspCommands.cmd98);
            awaitingTiltReading = true;
        }

    }

    public final void onTiltDone() {

        if (tiltPending) {
            tiltPending = false;

            if (!panPending) {
                synchronized (lock) {
                    lock.notify();
                }
            }
        }

    }

    /**
     * Stores tilt and notifies while holding lock, so the worker waiting in the read step resumes
     * and takes pending as current.
     */
    public final void onTiltReading(final byte[] data) {

        if (awaitingTiltReading && pending != null) {
            synchronized (lock) {
                awaitingTiltReading = false;

                pending.tilt = AngleUtils.parseTilt(data);
                lock.notify();
            }
        }

    }

    /**
     * The interrupt wakes any wait or sleep in the worker, which prints the exception and then
     * sees stopped. reset also clears current, so the next timed sweep reads the position again.
     */
    public final void stop() {
        stopped = true;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        reset();
    }
}
