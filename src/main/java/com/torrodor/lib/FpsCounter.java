/*
 * Estimates frames per second from calls to tick: the first call only starts the clock, and every
 * fifth frame after it turns the time since the previous sample into a rate that getFps returns.
 */
package com.torrodor.lib;

import android.graphics.Color;
import android.graphics.Paint;

public final class FpsCounter {
    Paint paint;
    boolean initialized = false;

    private int frameCount;
    private double fps;
    private long lastSampleTime;
    private double millisPerSecond;

    public final void reset(){
        this.frameCount = 0;
        this.millisPerSecond = 1000.0D;
        this.lastSampleTime = System.currentTimeMillis();
        this.paint = new Paint();
        this.paint.setColor(Color.BLUE);
        this.paint.setTextSize(50.0F);
    }

    public final void tick() {
        if(!this.initialized) {
            reset();
            this.initialized = true;
        } else {
            ++this.frameCount;
            // Recompute the rate every 5 frames
            if(this.frameCount % 5 == 0) {
                long now = System.currentTimeMillis();
                // Five frames over 250 ms give 5 * 1000 / 250 = 20; getFps stays 0 until the first
                // sample, and a zero interval yields Infinity from the double division.
                double fps = (double)(5L) * this.millisPerSecond / (double)(now - this.lastSampleTime);
                this.lastSampleTime = now;
                this.fps = fps;
            }

        }
    }

    public final double getFps() {
        return this.fps;
    }
}
