/*
 * One gimbal target with pan and tilt angles plus a time, which SweepController reads directly as
 * seconds; a time of 0 means an absolute move.
 */
package com.torrodor.gimbal;

public final class GimbalPosition {

    int pan;
    int tilt;

    int time;

    public final void setPan(final int pan) {
        this.pan = pan;
    }

    public final void setTilt(final int tilt) {
        this.tilt = tilt;
    }

    public final void setTime(final int time) {
        this.time = time;
    }

    @Override
    public final String toString() {
        return new StringBuilder().append("pan:").append(pan).append(" tilt:").append(tilt).append(" time:").append(time).toString();
    }

}
