package com.torrodor.camera;

/** How the live stream's connection fares; CameraView reports it while it streams. */
public interface LiveConnectionListener {
    void onPrepare();

    void onConnecting();

    void onConnected();

    void onDisconnected();

    /**
     * Kept apart from onDisconnected, so a listener can tell the two cases.
     */
    void onNetworkError();
}
