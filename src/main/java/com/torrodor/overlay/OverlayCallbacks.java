package com.torrodor.overlay;

/** Events of the camera screen's overlay panel (the flash and face tracking panels). */
public final class OverlayCallbacks {

    private OverlayCallbacks() {
    }

    /**
     * Both panels report closing through this one method, with nothing telling which closed.
     */
    public interface Listener {
        /** The panel was closed and emptied. */
        void onPanelClosed();
    }
}
