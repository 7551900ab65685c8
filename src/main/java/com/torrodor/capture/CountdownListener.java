package com.torrodor.capture;

/**
 * Told each second of a countdown before a picture; seconds is the number shown.
 */
public interface CountdownListener {
    /**
     * seconds is the number to show at this tick.
     */
    void startCapture(int seconds);
}
