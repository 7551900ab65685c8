package com.torrodor.capture;

/**
 * Told each second of a face-triggered countdown, with the number shown.
 */
public interface CountdownListener {
    void startCapture(int mode);
}
